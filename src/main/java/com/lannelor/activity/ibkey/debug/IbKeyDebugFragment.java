/*
 * Shows the debug screen with the version, the key identifier, a reset button and a request-push
 * button, and forwards taps on them to a listener. Its inputs travel in the arguments bundle built
 * by createFragment and are read back in onCreateGuarded, so they survive fragment recreation. The
 * reset button's visibility can change at any time through allowResetIbKey. The push button is
 * either wired or hidden once, when the view is built.
 */
package com.lannelor.activity.ibkey.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

public class IbKeyDebugFragment extends IbKeyBaseFragment      
{
	/**
	 * Argument keys written by createBundle and read by onCreateGuarded; both sides must use the
	 * same keys.
	 */
	private static final String VERSION 				= "version";
    private static final String IDENTIFIER 			    = "identifier";
    private static final String PUSH 			        = "push";

	private String m_version;
	private String m_identifier;
	private boolean m_allowPush;
	/**
	 * Not part of the arguments; the controller sets it through allowResetIbKey, possibly before
	 * the view exists.
	 */
	private boolean m_allowResetIbKey;

	/**
	 * May be null, so each click handler checks it before forwarding.
	 */
	private OnIbKeyDebugFragmentListener m_listener;

	public interface OnIbKeyDebugFragmentListener 
	{
	    void onVersionClicked();
        void onResetIbKeyClicked();
		void onRequestPushClicked();
	}
	
	@Override public CharSequence getTitleText() { return L.getWhiteLabeledString(R.string.IBKEY_DEBUG_TITLE2, "${keyApp}"); }

	public static Bundle createBundle(final int progressMessageId, final String version, final String identifier, final boolean allowPush)
	{
		// Starts from the base bundle so the progress message id is kept alongside the debug
		// values.
		Bundle result						        = IbKeyBaseFragment.createBundle(progressMessageId);
		result.putString(VERSION, version);
		result.putString(IDENTIFIER, identifier);
		result.putBoolean(PUSH, allowPush);
		return result;
	}
	
	public static IbKeyDebugFragment createFragment(final int progressMessageId, final String version, final String identifier, final boolean allowPush)
	{
		IbKeyDebugFragment result			        = new IbKeyDebugFragment();
		result.setArguments(createBundle(progressMessageId, version, identifier, allowPush));
		return result;
	}

    @Override public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
        // getArguments() is expected to be set here, as createFragment always attaches the bundle.
        m_version = getArguments().getString(VERSION);
        m_identifier = getArguments().getString(IDENTIFIER);
        m_allowPush = getArguments().getBoolean(PUSH);
    }

    @Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View result = inflater.inflate(R.layout.ibkey_debug_fragment, container, false);

        final View versionBtn = result.findViewById(R.id.versionButton);
        versionBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m_listener != null) m_listener.onVersionClicked();
            }
        });
        ((TextView) versionBtn.findViewById(R.id.versionTextView)).setText(m_version);

        ((TextView) result.findViewById(R.id.identifierTextView)).setText(m_identifier);
        m_resetIbKeyBtn = result.findViewById(R.id.resetIbKeyButton);
        m_resetIbKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m_listener != null) m_listener.onResetIbKeyClicked();
            }
        });
        // Applies a reset flag that was set before the view was created.
        BaseUIUtil.visibleOrGone(m_resetIbKeyBtn, m_allowResetIbKey);
        ((TextView) m_resetIbKeyBtn.findViewById(R.id.resetIbKeyLabel)).setText(L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_LABEL, "${keyApp}"));
        ((TextView) m_resetIbKeyBtn.findViewById(R.id.resetIbKeyDescription)).setText(L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}"));

        final View pushBtn = result.findViewById(R.id.requestPushButton);
        // Without push permission the button is hidden and never gets a click listener.
        if (m_allowPush) {
            pushBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (m_listener != null) m_listener.onRequestPushClicked();
                }
            });
            ((TextView) pushBtn.findViewById(R.id.requestPushDescription)).setText(L.getWhiteLabeledString(R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION, "${keyApp}"));
        }
        else pushBtn.setVisibility(View.GONE);
        
        return result;
    }

    /**
     * Null until onCreateViewGuarded runs, so until then allowResetIbKey only stores the flag.
     */
    private View m_resetIbKeyBtn;
    public void allowResetIbKey(final boolean allowReset) 
    {
        m_allowResetIbKey = allowReset;
        if (m_resetIbKeyBtn != null) {
            BaseUIUtil.visibleOrGone(m_resetIbKeyBtn, m_allowResetIbKey);
        }
    }

    public void setOnIbKeyDebugFragmentListener(OnIbKeyDebugFragmentListener ofdl) { m_listener = ofdl; }
}

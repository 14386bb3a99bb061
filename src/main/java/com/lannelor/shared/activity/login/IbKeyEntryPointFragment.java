/*
 * Shows a login entry screen with up to four buttons (register, register badge, authenticate,
 * banking) and forwards each click to one listener. A bit mask picks which buttons are visible.
 * Text and icon settings can be made before the view exists: they are stored in fields and applied
 * in onCreateView, or applied at once if the view is already built. Visibility is applied in
 * onViewCreated, and again whenever the flags change after that.
 */
package com.lannelor.shared.activity.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import control.Control;

public class IbKeyEntryPointFragment extends Fragment {
    private Button m_authenticateBtn;
    private Button m_bankingBtn;
    private Button m_registerBadgeBtn; // optional register badge
    private View m_registerContainer; // container for register button

    /**
     * -1 has every bit set, so until setButtonFlags is called all four buttons are visible.
     */
    private int m_buttonFlags = -1;

    // Optional customization properties before the fragment is "created":
    private int m_registerBadgeText = 0; // customizable text for register badge (0 = default)
    private int m_bankingText = 0; // customizable text for banking button (0 = default)
    private int m_bankingIcon = 0; // customizable icon for banking button (0 = default)

    /**
     * Bit values meant to be ORed together, e.g. REGISTER | BANKING = 5 shows only the register
     * container and the banking button.
     */
    public static final int REGISTER = 1;
    public static final int AUTHENTICATE = 2;
    public static final int BANKING = 4;
    public static final int REGISTER_BADGE = 8; // for register badge visibility - independent from register button visibility

    private OnIbKeyEntryPointFragmentListener m_listener;

    public void setButtonFlags(final int flags)
    {
        // The value is always stored, so a call made before onCreateView still takes effect when
        // onViewCreated runs updateButtons.
        m_buttonFlags = flags;
        // m_registerContainer is assigned first in onCreateView, so a non-null value means every
        // button field is already set.
        if(m_registerContainer != null) // is the view created already?
        {
            updateButtons();
        }
    }

    /**
     * Customize the register badge text.
     * 
     * @param textResId String resource ID
     */
    public void setRegisterBadge(final int textResId)
    {
        // Stored so that onCreateView can apply it if the view is inflated later; a value of 0
        // keeps the layout's own text.
        m_registerBadgeText = textResId;
        if(m_registerBadgeBtn != null)
        {
            m_registerBadgeBtn.setText(textResId);
        }
    }

    /**
     * Customize the banking button text and icon.
     * 
     * @param textResId String resource ID for banking button text
     * @param iconResId Drawable resource ID for banking button icon
     */
    public void setBankingButton(final int textResId, final int iconResId)
    {
        // Before the view exists only the fields are updated, and onCreateView applies any
        // non-zero values later.
        if(m_bankingBtn != null)
        {
            // Compares against the previously stored values, so text or icon is only touched when
            // it actually changes; both fields are overwritten afterwards either way.
            if(m_bankingText != textResId) {
                m_bankingBtn.setText(textResId);
            }
            if(m_bankingIcon != iconResId) {
                setupCompoundDrawableIfNeeded(m_bankingBtn, iconResId);
            }
        }
        m_bankingText = textResId;
        m_bankingIcon = iconResId;
    }

    private int getIbKeyIcon()
    {
        // White-labeled builds take the icon from the theme's ibKeyIcon attribute and return the
        // resource it resolves to; all other builds use a fixed drawable.
        if (Control.whiteLabeled()) {
            TypedValue typedValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(R.attr.ibKeyIcon, typedValue, true);
            return typedValue.resourceId;
        } else {
            return R.drawable.ic_ibkey_binarycolor;
        }
    }

    private void updateButton(final View button, final int flag)
    {
        // A button is shown when its bit is set in the mask, e.g. flags 5 with AUTHENTICATE (2)
        // gives 5 & 2 = 0, so that button becomes GONE.
        button.setVisibility(((m_buttonFlags & flag) > 0) ? View.VISIBLE : View.GONE);
    }

    private void updateButtons()
    {
        // The register button is hidden through its container rather than itself, while the badge
        // has its own bit and is shown or hidden separately.
        updateButton(m_registerContainer, REGISTER);
        updateButton(m_authenticateBtn, AUTHENTICATE);
        updateButton(m_bankingBtn, BANKING);
        updateButton(m_registerBadgeBtn, REGISTER_BADGE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        final View rootView = inflater.inflate(R.layout.ibkey_entrypoint_fragment_2, container, false);

        m_registerContainer = rootView.findViewById(R.id.registerContainer);
        // The register button is only held in a local variable; after this method it can only be
        // reached through m_registerContainer.
        final Button b = m_registerContainer.findViewById(R.id.registerButton);
        setupCompoundDrawableIfNeeded(b, getIbKeyIcon());
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every click handler checks for a listener, so clicks before
                // setOnIbKeyEntryPointFragmentListener, or with none set, are ignored.
                if(m_listener != null)
                {
                    m_listener.onRegisterClicked();
                }
            }
        });

        // Badge button (independent from register button)
        m_registerBadgeBtn = rootView.findViewById(R.id.registerBadgeButton);
        if(m_registerBadgeText != 0)
        {
            m_registerBadgeBtn.setText(m_registerBadgeText);
        }
        m_registerBadgeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(m_listener != null)
                {
                    m_listener.onRegisterBadgeClicked();
                }
            }
        });

        m_authenticateBtn = rootView.findViewById(R.id.authenticateButton);
        // The label is built from a string resource with the "${keyApp}" placeholder passed to
        // L.getWhiteLabeledString.
        m_authenticateBtn.setText(L.getWhiteLabeledString(R.string.IBKEY_ENTRYPOINT_AUTHENTICATE, "${keyApp}"));
        setupCompoundDrawableIfNeeded(m_authenticateBtn, getIbKeyIcon());
        m_authenticateBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(m_listener != null)
                {
                    m_listener.onAuthenticateClicked();
                }
            }
        });

        m_bankingBtn = rootView.findViewById(R.id.debitCardButton);
        // A value of 0 means no customization was made, so the text and icon from the layout stay.
        if(m_bankingText != 0)
        {
            m_bankingBtn.setText(m_bankingText);
        }
        if(m_bankingIcon != 0)
        {
            setupCompoundDrawableIfNeeded(m_bankingBtn, m_bankingIcon);
        }
        m_bankingBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(m_listener != null)
                {
                    m_listener.onBankingClicked();
                }
            }
        });
        // Clearing the tint lets white-labeled icons draw in their own colours instead of the tint
        // the layout gives them.
        if (Control.whiteLabeled()) {
            b.setCompoundDrawableTintList(null);
            m_authenticateBtn.setCompoundDrawableTintList(null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set all button fields, so flags set before the view existed
        // are applied here.
        updateButtons();
    }

    // Currently does nothing: compound drawables are not applied.
    private static void setupCompoundDrawableIfNeeded(TextView textView, int iconRes) {
    }

    /**
     * The bounds must be set by hand because setCompoundDrawablesRelative uses them as they are;
     * the icon is sized as a square of the navigation icon dimension and placed at the start side,
     * which is the left in left-to-right layouts and the right in right-to-left ones.
     */
    public static void setupCompoundDrawable(TextView textView, int iconRes) {
        Context context = textView.getContext();
        final Drawable drawable = ContextCompat.getDrawable(context, iconRes);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.design_navigation_icon_size);
        drawable.setBounds(0, 0, iconSize, iconSize);
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    public int getButtonFlags()
    {
        return m_buttonFlags;
    }

    public void setOnIbKeyEntryPointFragmentListener(final OnIbKeyEntryPointFragmentListener l)
    {
        m_listener = l;
    }

    /**
     * Receives one callback per button; the register badge has its own callback, separate from the
     * register button.
     */
    public interface OnIbKeyEntryPointFragmentListener
    {
        void onRegisterClicked();
        void onRegisterBadgeClicked();
        void onAuthenticateClicked();
        void onBankingClicked();
    }
}

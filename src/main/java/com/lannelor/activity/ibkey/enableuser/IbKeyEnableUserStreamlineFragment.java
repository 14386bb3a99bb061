/*
 * Shows a migration landing screen, and a listener receives the continue-button press. The title,
 * details, warning and button texts are white-labeled strings with the key-app name put in, and
 * the warning is parsed as HTML. On each post-resume it makes the host activity's toolbar
 * transparent, and it reports an empty title.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

public class IbKeyEnableUserStreamlineFragment extends IbKeyBaseFragment {

    /**
     * Optional; presses made before setFragmentListener is called are ignored.
     */
    private FragmentListener m_listener;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_streamline_fragment, container, false);
        ((TextView)view.findViewById(R.id.title)).setText(L.getWhiteLabeledString(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));        ((TextView)view.findViewById(R.id.details)).setText(L.getWhiteLabeledString(R.string.IBKEY_MIGRATE_TO_DEVICE_DETAILS, "${keyApp}"));
        ((TextView)view.findViewById(R.id.warning_text)).setText(Html.fromHtml(L.getWhiteLabeledString(R.string.IBKEY_MIGRATE_TO_DEVICE_WARNING,"${keyApp}")));
        Button btn = view.findViewById(R.id.continue_btn);
        btn.setText(L.getWhiteLabeledString(R.string.MIGRATE_IBKEY,"${keyApp}"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing listener just makes the button do nothing.
                if (m_listener != null) {
                    m_listener.onMigrateIbIbKey();
                }
            }
        });
        return view;
    }

    @Override
    public void onPostResumeGuarded() {
        // This runs on every resume, so the transparent toolbar comes back after the user returns
        // to the screen. The cast requires the host to be a BaseActivity.
        super.onPostResumeGuarded();
        ((BaseActivity) getActivity()).getTwsToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public CharSequence getTitleText() {
        // An empty title keeps the toolbar text blank over this screen.
        return "";
    }

    public void setFragmentListener(FragmentListener listener) {
        m_listener = listener;
    }

    public interface FragmentListener {
        void onMigrateIbIbKey();
    }
}

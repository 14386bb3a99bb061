package com.lannelor.activity.portfolio;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.config.ConfigurationActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.lannelor.shared.i18n.L;

/**
 * Class for BottomSheet Dialog which introduces "BaseCurrency"
 */
public class IntroBottomSheetDialog extends TwsBottomSheetDialogFragment {

    /**
     * Only intro type that changes the sheet's content; any other value leaves the layout's
     * default message text.
     */
    public static final int BASE_CURRENCY = 0;

    private static final String INTRO_TYPE = "INTRO_TYPE";
    private int m_introType;

    /**
     * The type travels in the arguments bundle, not a field, so it survives the fragment being
     * recreated by the system.
     */
    public static BottomSheetDialogFragment create(final int introType ) {
        final IntroBottomSheetDialog fragment = new IntroBottomSheetDialog();
        final Bundle args = new Bundle();
        args.putInt( INTRO_TYPE, introType );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Overridden method that sets content view.
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Returns the View for the fragment's UI.
     */
    @Override
    public View onCreateViewGuarded( final LayoutInflater inflater, final ViewGroup container,  final Bundle savedInstanceState ) {
        final View v = inflater.inflate( R.layout.portfolio_base_currency_intro_bottom_sheet, container, false );
        // Without a matching type the message view keeps whatever text the layout gives it.
        if (m_introType == BASE_CURRENCY) {
            final TextView msgTV = v.findViewById(R.id.italicized_message);
            //noinspection deprecation
            msgTV.setText( Html.fromHtml(L.getString(R.string.BASE_CURRENCY_SHEET_MESSAGE)) );
        }

        v.findViewById(R.id.change_configuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Dismissed before launching so the sheet is gone when the configuration
                    // screen opens; a detached fragment does nothing.
                    dismiss();
                    ConfigurationActivity.startConfigurationActivityForResult(activity, "SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
                }
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as 0, which equals BASE_CURRENCY, so a bundle without the type
            // still shows the base currency message.
            m_introType = args.getInt(INTRO_TYPE);
        }
    }
}

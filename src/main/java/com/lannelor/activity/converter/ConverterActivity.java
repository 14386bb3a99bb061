/*
 * Hosts a single ConverterFragment, started in read-write mode with an optional starting currency
 * passed as an intent extra that the fragment receives as its arguments. The activity wires its
 * reset button to the fragment and builds order dialogs by id, taking them from the fragment's
 * subscription or AlertsDialogFactory and falling back to the base class for anything else.
 */
package com.lannelor.activity.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;

public class ConverterActivity extends BaseSingleFragmentActivity<ConverterFragment>  {
	public static void startActivity(BaseActivity a, String initialCurrency) {
        // The launch goes through RoRwSwitchLogic in read-write mode with the converter request
        // code, rather than starting the intent directly.
        RoRwSwitchLogic.startActivityRwMode( a, getStartIntent(a, initialCurrency), ActivityRequestCodes.CONVERTER_REQUEST_CODE );
	}

	public static Intent getStartIntent(Context context, String initialCurrency) {
		Intent intent = new Intent(context, ConverterActivity.class);
        intent.putExtra( "com.lannelor.converter.fx_currency", initialCurrency );
		// With CLEAR_TOP and SINGLE_TOP together, an existing converter in the task has the
		// activities above it closed and receives the intent itself instead of a second instance
		// being created.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	public ConverterFragment createFragment() {
		ConverterFragment fragment = new ConverterFragment();
		// All intent extras, including the starting currency, become the fragment's arguments; an
		// intent without extras gives null arguments.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
    public void onNavMenuClick(final View v) {
		super.onBackPressed();
	}

	@Override
	public void onCreateGuarded( Bundle savedInstanceState ) {
		// The container type is set before super.onCreateGuarded so the base setup uses it; the
		// reset button is looked up only afterwards, once the content exists.
		setRootContainerType( BaseActivity.ContainerType.COORDINATOR_LAYOUT );
        super.onCreateGuarded(savedInstanceState);

		View resetBtn = findViewById(R.id.reset);

		resetBtn.setOnClickListener(v -> {
            // The fragment is checked at click time, since it may not exist yet when the button is
            // pressed.
            if(fragment() != null) {
                fragment().reset();
            }
        });
	}

    /**
     * Both runnables call fragment() only when run, so they reach the fragment current at that
     * moment, not the one at construction.
     */
    private final Runnable ORDER_TRANSMITER = () -> fragment().getSubscription().transmitOrder();

    private final Runnable FRAGMENT_ORDER_TRANSMITER = () -> fragment().transmitOrder( Config.INSTANCE.basicDisplayMode() );


    @Override
	public Dialog onCreateDialog( int id, Bundle args ) {
		Dialog dialog = null;

        switch( id )  {
		case 11:  {
			// Id 11 asks for confirmation; OK runs ORDER_TRANSMITER, Cancel does nothing, and the
			// dialog can also be dismissed with back.
			dialog = BaseUIUtil.createOKCancelDialog( this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, null );
			dialog.setCancelable( true );
		} break;
		case 13:  {
			// The subscription may return null here, in which case the base class is asked below.
			dialog = fragment().getSubscription().confirmationDialog();
		}  break;
		case 16:  {
			dialog = fragment().getSubscription().warningDialog();
		}  break;
		case 94:  {
            // The same dialog id is passed on to the factory, and confirming runs the fragment
            // transmit with the basic display mode flag.
            dialog = AlertsDialogFactory.createPaperAccountNoLongerInPreviewMode( this, FRAGMENT_ORDER_TRANSMITER, null, true, id );
        }  break;
			case 91:  {

                dialog = AlertsDialogFactory.createTradingNotAllowedForPendingAccounts(
                        this, id );
            }  break;

        }

        // Ids not handled above, and handled ids whose builder returned null, go to the base
        // class.
        if( dialog == null )  dialog = super.onCreateDialog( id, args );
        return dialog;
	}

    @Override  public boolean supportsTheming()  { return true; }
    @Override  public int customTitleLayoutId()  { return R.layout.window_title_converter; }
    @Override public boolean isTransparent()  { return false; }

}

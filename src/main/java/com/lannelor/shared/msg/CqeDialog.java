/*
 * Cancelable alert dialog showing an HTML message above CQE content, which CqeDialogLogic renders
 * from a CqeServiceResponse. That content can be refreshed later through updateUi or
 * removeLoading. Each button dismisses the dialog, runs its own action, then runs the shared
 * dismissRunnable. The factories build an OK-only dialog, a dialog with custom captions, or an
 * order-failure dialog that maps reject options onto the buttons.
 */
package com.lannelor.shared.msg;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.OrderFailResponse;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import cqe.CqeServiceResponse;

public class CqeDialog extends AppCompatBaseDialog {
    public CqeDialog( Context context, String message, CqeServiceResponse response, Runnable dismissRunnable, String positiveButtonText, Runnable positiveAction, String negativeButtonText, Runnable negativeAction ) {
        super(context);

        setCancelable( true );

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup container = (ViewGroup) inflater.inflate( R.layout.cqe_dialog, null );
        setView( container );

        m_cqeDialogLogic = new CqeDialogLogic( container );

        TextView text = container.findViewById( R.id.default_message );
        text.setText( Html.fromHtml( message ) );

        // A null or empty caption falls back to the localized OK.
        positiveButtonText = BaseUtils.isNull( positiveButtonText ) ? L.getString( R.string.OK ) : positiveButtonText;
        // Order of steps: dismiss first, then the button's action, then dismissRunnable.
        setButton( BUTTON_POSITIVE, positiveButtonText, ( (dialog, which) -> {
            dismiss();
            if ( positiveAction != null ) positiveAction.run();
            if ( dismissRunnable != null ) dismissRunnable.run();
        } ) );

        // The neutral button appears only with a non-empty caption; without one, negativeAction is
        // never used.
        if ( BaseUtils.isNotNull( negativeButtonText ) ){
            setButton( BUTTON_NEUTRAL, negativeButtonText, ( (dialog, which) -> {
                dismiss();
                if ( negativeAction != null ) negativeAction.run();
                if ( dismissRunnable != null ) dismissRunnable.run();
            } ) );
        }

        m_cqeDialogLogic.updateUi( response );
    }

    public void updateUi( CqeServiceResponse response ){
        m_cqeDialogLogic.updateUi( response );
    }

    public void removeLoading(){
        m_cqeDialogLogic.removeLoading();
    }

    /**
     * One OK button and no action apart from dismissRunnable.
     */
    public static CqeDialog createDefaultCqeDialog( Context context, String message, CqeServiceResponse response, Runnable dismissRunnable ){
        return new CqeDialog( context, message, response, dismissRunnable, L.getString( R.string.OK ), null, null, null );
    }

    public static CqeDialog createCustomCqeDialog( Context context, String message, CqeServiceResponse response, Runnable dismissRunnable, String positiveButtonCaption, Runnable positiveAction, String negativeButtonCaption, Runnable negativeAction ){
        return new CqeDialog( context, message, response, dismissRunnable, positiveButtonCaption, positiveAction, negativeButtonCaption, negativeAction );
    }

    public static CqeDialog createOrderFailCqeDialog( Context context, String message, CqeServiceResponse response, Runnable dismissRunnable, OrderFailResponse orderFailResponse ){
        // Null or empty options give the default dialog. Options [Edit, Cancel] put Edit on the
        // neutral button and Cancel on the positive one. Three or more options set neither button,
        // so the null caption falls back to OK and the result matches the default dialog.
        if( orderFailResponse == null || orderFailResponse.orderRejectOptions().isEmpty() ){
            return createDefaultCqeDialog( context, message, response, dismissRunnable );
        } else {
            OrderFailResponse.Option middleOption = null;
            Runnable middleAction = null;
            OrderFailResponse.Option bottomOption = null;
            Runnable bottomAction = null;
            if ( orderFailResponse.orderRejectOptions().size() == 1 ){
                bottomOption = (OrderFailResponse.Option) orderFailResponse.orderRejectOptions().get( 0 );
            } else if ( orderFailResponse.orderRejectOptions().size() == 2 ){
                middleOption = (OrderFailResponse.Option) orderFailResponse.orderRejectOptions().get( 0 );
                bottomOption = (OrderFailResponse.Option) orderFailResponse.orderRejectOptions().get( 1 );
            }

            if( middleOption != null ) {
                // This final copy is what lets the lambda capture the option.
                final OrderFailResponse.Option option = middleOption;
                // An option with an empty URL gets no action, so its button only dismisses.
                // Otherwise the click opens the URL through BaseClient.
                middleAction = BaseUtils.isNotNull( option.actionURL() ) ? () -> BaseClient.instance().openUrl( option.actionURL() ) : null;
            }
            if( bottomOption != null ){
                final OrderFailResponse.Option option = bottomOption;
                bottomAction = BaseUtils.isNotNull( option.actionURL() ) ? () -> BaseClient.instance().openUrl( option.actionURL() ) : null;
            }
            // the last option goes on the positive button, the one before it on the neutral button
            return createCustomCqeDialog( context, message, response, dismissRunnable, bottomOption != null ? bottomOption.caption() : null, bottomAction, middleOption != null ? middleOption.caption() : null, middleAction );
        }
    }

    public final CqeDialogLogic m_cqeDialogLogic;
}

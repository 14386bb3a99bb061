/*
 * Feature-intro dialog that invites the user to try the trading assistant. Try it records in
 * Config that the assistant was shown and starts the activity class from the class provider.
 * Remind later and the default action both call FeatureIntro.MTA.showLater. No thanks has no
 * action attached.
 */
package com.lannelor.shared.activity.mta;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.FeatureIntroDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.FeatureIntro;

public class MtaInvitingDialog extends FeatureIntroDialog
{
    public final Runnable m_tryIt = new Runnable()
    {
        @Override
        public void run()
        {
            Config.INSTANCE.mtaShown(true);

            SharedFactory.getMainProvider(activity());

            // The activity class comes from the factory's class provider, so each build launches
            // its own assistant screen.
            getContext().startActivity(new Intent(getContext(), SharedFactory.getClassProvider().getMtaActivity()));
        }
    };
    
    public final Runnable m_remindMe = new Runnable()
    {
        @Override
        public void run()
        {
            FeatureIntro.MTA.showLater();
        }
    };

    public MtaInvitingDialog(Activity activity) 
    {
        super(activity, 
                55, // MTA feature intro dialog id
                false, 
                false, 
                L.getString(R.string.TRADING_ASSISTANT));
        
        // The same runnable as the Remind later button, so the default action defers the intro
        // just as that button does.
        setDefaultAction(m_remindMe);
        setMessage(R.string.MOBILE_TRADING_ASSISTANT_INVITE_MSG);
        setPositiveButton(L.getString(R.string.TRY_IT), m_tryIt);
        setNegativeButton(L.getString(R.string.NO_THANKS), null);
        setNeutralButton(L.getString(R.string.REMIND_LATER), m_remindMe);
        setOkButtonBlueBackGround();
    }

}

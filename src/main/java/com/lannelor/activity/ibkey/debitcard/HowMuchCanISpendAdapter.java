package com.lannelor.activity.ibkey.debitcard;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.HowMuchCanISpendAction;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import utils.DateFormatHelper;
import utils.S;

public class HowMuchCanISpendAdapter {

    public static final String UPDATED_JUST_NOW = L.getString( R.string.IBKEY_UPDATED_JUST_NOW );
    public static final String UPDATED_X_SECONDS_AGO = L.getString( R.string.IBKEY_UPDATED_X_SECONDS_AGO );
    public static final String UPDATED_ONE_MINUTE_AGO = L.getString( R.string.IBKEY_UPDATED_ONE_MINUTE_AGO );
    public static final String UPDATED_X_MINUTES_AGO = L.getString( R.string.IBKEY_UPDATED_X_MINUTES_AGO );
    public static final String UPDATED_ON_X = L.getString( R.string.IBKEY_UPDATED_ON_X );

    public final OnHowMuchCanISpendAdapterListener m_listener;

    public boolean s_isEnglishLanguage;
    public Updater m_updater;
    public final DateFormat TIMESTAMP_FORMAT = DateFormatHelper.TIME_FORMAT;
    public String m_lastAmount;
    public long m_lastTimestamp = -1;

    public TextView m_howMuchCanISpendLabel;
    public TextView m_checkButton;
    public TextView m_youCanSpendLabel;
    public TextView m_availableAmount;
    public TextView m_updatedTime;

    public HowMuchCanISpendAdapter( View v, String lastAmount, long l_lastTimestamp, OnHowMuchCanISpendAdapterListener listener ) {
        // Only English gets the relative "updated ... ago" texts; other languages show a fixed
        // time.
        s_isEnglishLanguage = BaseUtils.equals( Locale.ENGLISH.getLanguage(), LanguageManager.getCurrentAppLang() );
        m_listener = listener;
        // Without support the whole container is hidden and the views stay null, so later update
        // calls would fail.
        if( !HowMuchCanISpendAction.s_hmcisSupport.simulated( true ) ) {
            v.findViewById( R.id.hmcisContainer ).setVisibility( View.GONE );
            return;
        }
        m_howMuchCanISpendLabel = v.findViewById( R.id.howMuchCanISpendLabel );
        m_checkButton = v.findViewById( R.id.checkButton );
        m_youCanSpendLabel = v.findViewById( R.id.youCanSpendLabel );
        m_availableAmount = v.findViewById( R.id.availableAmount );
        m_updatedTime = v.findViewById( R.id.updated );

        m_checkButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                m_listener.onCheckClicked();
            }
        } );

        updateAmount( l_lastTimestamp, lastAmount );
    }

    public void onAmountReceived( HowMuchCanISpendAction.HowMuchCanISpendResult result ) {
        updateAmount( result.timestamp(), result.getDisplayAmount() );
    }

    public final void updateAmount( long timestamp, String lastAmount ) {
        // The amount is shown only with a non-null value and a positive timestamp; otherwise the
        // check button stays visible.
        boolean hasAmount = BaseUtils.isNotNull( lastAmount ) && timestamp > 0;
        if( hasAmount ) {
            m_lastAmount = lastAmount;
            m_availableAmount.setText( lastAmount );
            m_lastTimestamp = timestamp;
            setupUpdatedLabel();
        }
        updateVisibility( hasAmount );
    }

    /**
     * For the English language calculate different updated texts depending of the amount of seconds
     * For the other languages show only the update time
     */
    public final void setupUpdatedLabel() {
        if( s_isEnglishLanguage ) {
            // Each call stops the previous updater before starting a new thread.
            destroy();
            m_updater = new Updater( m_lastTimestamp );
            m_updater.start();
        } else {
            m_updatedTime.setText( String.format( UPDATED_ON_X, TIMESTAMP_FORMAT.format( new Date( m_lastTimestamp ) ) ) );
        }
    }

    /**
     * Must be called to stop on going update task
     */
    public void destroy() {
        if( m_updater != null ) {
            m_updater.stopTimer();
            m_updater = null;
        }
    }

    public final void updateVisibility( boolean hasAmount ) {
        BaseUIUtil.visibleOrGone( m_howMuchCanISpendLabel, !hasAmount );
        BaseUIUtil.visibleOrGone( m_checkButton, !hasAmount );
        BaseUIUtil.visibleOrGone( m_youCanSpendLabel, hasAmount );
        BaseUIUtil.visibleOrGone( m_availableAmount, hasAmount );
        BaseUIUtil.visibleOrGone( m_updatedTime, hasAmount );
    }

    public interface OnHowMuchCanISpendAdapterListener {
        void onCheckClicked();
    }

    public long lastTimestamp() {
        return m_lastTimestamp;
    }

    public String lastAmount() {
        return m_lastAmount;
    }

    /**
     * This class collect all type of updates (depending of how long they have passed from the
     * last API response up to the values set for enum UpdatePeriod)
     */
    public enum UpdatePeriod {
        LESS_THAN_TEN_SECONDS( 0, 9, 0 ) {
            @Override
            public String getLabelText( long amountOfSeconds ) {
                return UPDATED_JUST_NOW;
            }
        },
        /**
         * A step of 10 changes the seconds text only at each ten-second boundary.
         */
        LESS_THAN_ONE_MINUTE( 10, 59, 10 ) {
            @Override
            public String getLabelText( long amountOfSeconds ) {
                return String.format( UPDATED_X_SECONDS_AGO, amountOfSeconds );
            }
        },
        LESS_THAN_TWO_MINUTES( 60, 119, 0 ) {
            @Override
            public String getLabelText( long amountOfSeconds ) {
                return UPDATED_ONE_MINUTE_AGO;
            }
        },
        /**
         * Bounds overlap at 119 with the previous period, but getPeriod returns the first match in
         * declaration order, so 119 falls in LESS_THAN_TWO_MINUTES.
         */
        MORE_THAN_TWO_MINUTES( 119, Long.MAX_VALUE, 60 ) {
            @Override
            public String getLabelText( long amountOfSeconds ) {
                return String.format( UPDATED_X_MINUTES_AGO, amountOfSeconds / 60 );
            }
        };

        private long m_lowerBound;
        private long m_upperBound;
        private long m_step;

        UpdatePeriod( long lowerBound, long upperBound, long step ) {
            m_lowerBound = lowerBound;
            m_upperBound = upperBound;
            m_step = step;
        }

        public boolean sameText( long currentAmount, long lastAmount ) {
            // A step of 0 means the period has a single fixed text.
            if( m_step == 0 ) {
                return true;
            }
            return ( currentAmount / m_step ) == ( lastAmount / m_step );
        }

        public static UpdatePeriod getPeriod( long amountOfSeconds ) {
            UpdatePeriod[] values = values();
            for( UpdatePeriod value : values ) {
                if( value.fitsInPeriod( amountOfSeconds ) ) {
                    return value;
                }
            }
            // Only negative counts reach this point, and no label is set for them.
            return null;
        }

        public boolean fitsInPeriod( long amountOfSeconds ) {
            return ( amountOfSeconds >= m_lowerBound ) && ( amountOfSeconds <= m_upperBound );
        }

        public abstract String getLabelText( long amountOfSeconds );
    }

    /**
     * This is a task launching every 2 sec, over each tick , before updating asks for the period how amount
     * of seconds has happened from the Last API response received, and checks in which period of the enum UpdatePeriod
     * checks if a new text has to be displayed
     */
    public class Updater extends Thread {
        public UpdatePeriod m_lastPeriod;
        public long m_lastCount;
        public long m_counter;
        public boolean m_continueUpdating = true;

        public Updater( long l_lastTimestamp ) {
            // A zero timestamp starts counting from now; a future timestamp is clamped to 0
            // seconds.
            if( l_lastTimestamp == 0 ) {
                m_counter = 0;
            } else {
                final long now = System.currentTimeMillis();
                final long diff = Math.max( now - l_lastTimestamp, 0 );
                m_counter = diff / 1000;
            }
        }

        /**
         * Sets the label text for the last prepared period; posted to the UI thread
         */
        public Runnable m_uiUpdater = new Runnable() {
            @Override
            public void run() {
                UpdatePeriod lastPeriod;
                long lastCount;
                // This locks the Updater, pairing with the lock in prepareUpdate.
                synchronized( Updater.this ) {
                    lastPeriod = m_lastPeriod;
                    lastCount = m_lastCount;
                }
                if( lastPeriod != null ) {
                    String text = lastPeriod.getLabelText( lastCount );
                    // Set new label
                    m_updatedTime.setText( text );
                }
            }
        };

        @Override
        public void run() {
            try {
                while( true ) {
                    if( prepareUpdate() ) {
                        BaseTwsPlatform.invokeInUIThread( m_uiUpdater );
                    }
                    // The counter moves by 2 per sleep rather than by real elapsed time, so it can
                    // lag behind the clock.
                    sleep( 2000 );
                    m_counter += 2;
                    // The stop flag is checked only after sleeping, so the thread can run for up
                    // to 2 seconds after stopTimer.
                    if( !m_continueUpdating ) {
                        break;
                    }
                }
            } catch( InterruptedException e ) {
                S.err( e );
            }
        }

        /**
         * Collects the amount of seconds that have passed from the last API response received
         * Checks in which period any significant change of text has happened.
         * @return true if it needs to update a new label, otherwise false.
         */
        public final boolean prepareUpdate() {
            // Remove the last digit (round to lower 10), just to check if we have updated last
            // second display. We want the label to remain the same for 10 seconds and we only
            // consider a new number once last 10 seconds passed, changing only in those steps
            final long count = m_counter / 10 * 10;
            // Count 0 is never skipped, so the first pass always prepares the "just now" text.
            if( count == m_lastCount && count != 0 ) {
                // Skip if still in the same ten-second step
                return false;
            }
            UpdatePeriod period = UpdatePeriod.getPeriod( count );
            if( m_lastPeriod != null && m_lastPeriod == period && period.sameText( count, m_lastCount ) ) {
                // Same period and text, just return
                return false;
            } else {
                synchronized( Updater.this ) {
                    m_lastPeriod = period;
                    m_lastCount = count;
                    return true;
                }
            }
        }

        public final void stopTimer() {
            m_continueUpdating = false;
        }
    }
}

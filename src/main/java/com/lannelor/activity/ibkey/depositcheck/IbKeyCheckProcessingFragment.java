/*
 * Shows two progress steps, uploading and then scanning, each SCHEDULED, IN_PROGRESS or COMPLETED.
 * A StepViewModel holds each step's state and its views, and setState redraws at once when views
 * are bound. States are saved as enum ordinals and restored in onCreateGuarded, before
 * onCreateViewGuarded binds the views. setView then draws the restored state.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;

public class IbKeyCheckProcessingFragment extends IbKeyBaseFragment
{
    private static final String UPLOADING_STATE = "IbKeyCheckProcessingFragment.updatingState";
    private static final String SCANNING_STATE = "IbKeyCheckProcessingFragment.scanningState";

    /**
     * Both step models live as long as the fragment; only their views are rebound on each
     * onCreateViewGuarded.
     */
    @NonNull
    private final StepViewModel m_uploading = new StepViewModel(R.string.IBKEY_DEPOSITCHECK_PROCESSING_STEP_0);
    @NonNull
    private final StepViewModel m_scanning = new StepViewModel(R.string.IBKEY_DEPOSITCHECK_PROCESSING_STEP_1);

    @NonNull
    public StepState getUploadingCheckState()
    {
        return m_uploading.getState();
    }

    @NonNull
    public StepState getScanningCheckState()
    {
        return m_scanning.getState();
    }

    public void setUploadingCheckState(@NonNull StepState state)
    {
        m_uploading.setState(state);
    }

    public void setScanningCheckState(@NonNull StepState state)
    {
        m_scanning.setState(state);
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        if (savedInstanceState != null)
        {
            // The current state is the fallback when no value was saved. The saved int indexes
            // StepState.values(): IN_PROGRESS is saved as 1 and restored as values()[1].
            int ordinalDefault = m_uploading.getState().ordinal();
            int ordinal = savedInstanceState.getInt(UPLOADING_STATE, ordinalDefault);
            StepState state = StepState.values()[ordinal];
            m_uploading.setState(state);

            ordinalDefault = m_scanning.getState().ordinal();
            ordinal = savedInstanceState.getInt(SCANNING_STATE, ordinalDefault);
            state = StepState.values()[ordinal];
            m_scanning.setState(state);
        }
    }

    @NonNull
    @UiThread
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ibkey_check_processing_fragment, container, false);

        m_uploading.setView(view.findViewById(R.id.uploadingCheck));
        m_scanning.setView(view.findViewById(R.id.scanningCheck));

        return view;
    }

    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState)
    {
        super.onSaveInstanceGuarded(outState);

        int ordinal = m_uploading.getState().ordinal();
        outState.putInt(UPLOADING_STATE, ordinal);
        ordinal = m_scanning.getState().ordinal();
        outState.putInt(SCANNING_STATE, ordinal);
    }

    /**
     * The order of these constants is the saved format, because states are stored by ordinal.
     */
    public enum StepState
    {
        SCHEDULED,
        IN_PROGRESS,
        COMPLETED,
    }

    public static class StepViewModel
    {
        @StringRes
        public final int m_textResId;
        @NonNull
        public StepState m_state;

        @Nullable
        public TextView m_text;
        @Nullable
        public ViewFlipper m_viewFlipper;
        @Nullable
        public View m_content;

        public StepViewModel(@StringRes int textResId)
        {
            m_textResId = textResId;
            m_state = StepState.SCHEDULED;
        }

        /**
         * Needs setView first. COMPLETED shows flipper child 0 with the text not activated.
         * IN_PROGRESS shows child 1 with the text activated. SCHEDULED makes the content
         * INVISIBLE, which keeps its layout space, and leaves the flipper and text as they were.
         */
        public final void applyState()
        {
            switch (m_state)  //exhaustive
            {
            case COMPLETED:
                m_content.setVisibility(View.VISIBLE);
                m_viewFlipper.setDisplayedChild(0);
                m_text.setActivated(false);
                break;
            case IN_PROGRESS:
                m_content.setVisibility(View.VISIBLE);
                m_viewFlipper.setDisplayedChild(1);
                m_text.setActivated(true);
                break;
            case SCHEDULED:
                m_content.setVisibility(View.INVISIBLE);
                break;
            }

        }

        /**
         * Binds the views and draws the current state at once, so a state set or restored earlier
         * appears right away.
         */
        public void setView(@NonNull View content)
        {
            m_content = content;

            m_text = (TextView)content.findViewById(R.id.textView);
            m_text.setText(m_textResId);

            m_viewFlipper = (ViewFlipper)content.findViewById(R.id.viewFlipper);
            applyState();
        }

        public void setState(@NonNull StepState state)
        {
            m_state = state;

            // Before setView, m_text is null, so the state is only stored and applied when views
            // are bound.
            if (m_text != null)
                applyState();
        }

        @NonNull
        public StepState getState()
        {
            return m_state;
        }
    }
}

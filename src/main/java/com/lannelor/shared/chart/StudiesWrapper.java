/*
 * Builds and manages the indicator list inside the chart settings dialog. The constructor inflates
 * a holder and fills it with one StudyWrapper row per selected study. The add button opens a
 * reused AddStudyDialog; when that dialog is dismissed, it saves the config and, if the selection
 * changed, rebuilds the rows and expands the last one. Rows call back into this object to expand
 * one study at a time, to track the row awaiting removal confirmation through m_preDeleteStudy,
 * and to save. Every save collapses all rows, clears the pending removal, stores the studies
 * config string in Config and notifies the chart.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import chart.StudiesSettings;
import chart.StudySettings;

import com.lannelor.shared.R;
import com.lannelor.shared.persistent.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.S;

public class StudiesWrapper
{
    public final ViewGroup m_root;
    public ChartSettingsDialog m_dialog;
    public final String m_secType;
    public ChartSettingsStudiesHelper.IChartNotifier m_chartNotifier;

    /**
     * Rows in the same order as StudiesSettings.getSelectedStudies(), rebuilt from scratch by
     * refreshSelectedStudies, so an index here matches the selection order.
     */
    public final List m_wrappers = new ArrayList();
    public AddStudyDialog m_addStudyDialog;
    /**
     * Row currently showing the confirm-removal label, or null; the row sets it through
     * setPreDelete.
     */
    public StudyWrapper m_preDeleteStudy;

    public StudiesWrapper(ChartSettingsDialog dialog, String secType, ChartSettingsStudiesHelper.IChartNotifier chartNotifier)
    {
        m_dialog = dialog;
        m_secType = secType;
        m_chartNotifier = chartNotifier;

        Context ctx = m_dialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        m_root = (ViewGroup)inflater.inflate(R.layout.studies_holder, null);

        refreshSelectedStudies(ctx);

        // "Add Indicator" button click
        m_root.findViewById(R.id.add_study).setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Any pending removal confirmation is dropped before the add dialog opens.
                    cancelPreDelete();

                    Activity activity = m_dialog.getOwnerActivity();
                    onAddStudy(activity);
                }
            }
        );
    }

    /**
     * Closes the child dialogs first, then saves, which also collapses every row and writes the
     * config.
     */
    public void dismiss()
    {
        if (m_addStudyDialog != null)
        {
            m_addStudyDialog.dismiss();
            m_addStudyDialog = null;
        }

        for (Object wrapper : m_wrappers)
        {
            ((StudyWrapper)wrapper).dismiss();
        }

        saveStudiesConfig();
    }

    /**
     * Discards all row views and wrappers inside the studies holder and recreates them from the
     * current selection; the add button outside the holder is untouched.
     */
    public void refreshSelectedStudies(final Context ctx)
    {
        ViewGroup studiesHolder = (ViewGroup)m_root.findViewById(R.id.studies_holder);
        studiesHolder.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(ctx);
        m_wrappers.clear();

        List studies = Arrays.asList(StudiesSettings.getSelectedStudies());
        for (final Iterator itr = studies.iterator(); itr.hasNext(); )
        {
            final StudySettings study = (StudySettings)itr.next();
            View studyItem = inflater.inflate(R.layout.study_item, studiesHolder, false);

            final StudyWrapper studyWrapper	= new StudyWrapper(studyItem, study, StudiesWrapper.this);
            m_wrappers.add(studyWrapper);

            studiesHolder.addView(studyItem);
        }
    }

    public void refresh()
    {
        Context ctx = m_dialog.getContext();
        refreshSelectedStudies(ctx);
    }

    public void refreshCheckboxes()
    {
        for (Object wrapper : m_wrappers)
        {
            ((StudyWrapper)wrapper).refreshCheckbox();
        }
    }

    /**
     * The add dialog is created on first use only and kept, so its dismiss listener is registered
     * once; later calls just show it again.
     */
    public final void onAddStudy(Activity activity)
    {
        if (m_addStudyDialog == null)
        {
            m_addStudyDialog = new AddStudyDialog(activity, m_secType, m_dialog.darkTheme());
            m_addStudyDialog.setOwnerActivity(m_dialog.getOwnerActivity());
            m_addStudyDialog.setOnDismissListener
                    (
                            new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dlg)
                                {
                                    String userConfig			= StudiesSettings.getStudiesConfig();
                                    String lastSelectedConfig	= Config.INSTANCE.chartUserStudiesConfig();
                                    // Compared before saveStudiesConfig runs, because saving
                                    // writes the current config into Config and would make both
                                    // strings equal.
                                    boolean change				= ! userConfig.equals(lastSelectedConfig);

                                    saveStudiesConfig();

                                    // on user added/removed studies - update the config and chart
                                    if (change)
                                    {
                                        // when he adds the 1st study - turn on the checkbox as well
                                        if ( ! m_dialog.isStudiesCheckBoxChecked())
                                        {
                                            m_dialog.setStudiesCheckBoxChecked(true);
                                        }

                                        // show the new added/removed studies
                                        refreshSelectedStudies(m_root.getContext());

                                        // open the last added study
                                        int numStudies = m_wrappers.size();
                                        if (numStudies > 0)
                                        {
                                            // The wrapper at the last position is opened through
                                            // openStudyParams, which also collapses any other open
                                            // row.
                                            StudyWrapper wrapper = (StudyWrapper)m_wrappers.get(numStudies - 1);
                                            openStudyParams(wrapper);
                                        }
                                    }
                                }
                            }
                    );
        }
        m_addStudyDialog.show();
    }

    /**
     * Removes the study from the shared selection and rebuilds the rows; m_preDeleteStudy is
     * cleared because the row it pointed to was discarded by the rebuild.
     */
    public void onRemoveStudy(StudySettings study)
    {
        StudiesSettings.removeSelectedStudy(study);
        refreshSelectedStudies(m_root.getContext());
        m_preDeleteStudy = null;

        saveStudiesConfig();
    }

    public void cancelPreDelete()
    {
        if (m_preDeleteStudy != null)
        {
            m_preDeleteStudy.cancelPreDelete();
            m_preDeleteStudy = null;
        }
    }

    /**
     * Collapsing each row runs its params save and restores its summary text before the config is
     * persisted.
     */
    public void saveStudiesConfig()
    {
        for (Object wrapper : m_wrappers)
        {
            ((StudyWrapper)wrapper).expand(false);
        }
        cancelPreDelete();

        saveToSubscription();
    }

    /**
     * Toggles the given row and collapses every other open one, saving only when some row was
     * collapsed. For example, with B open, clicking A collapses B and expands A, so it saves;
     * clicking A again collapses it and saves; expanding A with nothing open does not save.
     */
    public void openStudyParams(StudyWrapper studyWrapper)
    {
        boolean configChanged = false;

        int count = m_wrappers.size();
        for (int i = 0; i < count; i ++)
        {
            StudyWrapper anotherStudyWrapper = (StudyWrapper)m_wrappers.get(i);

            if (anotherStudyWrapper != studyWrapper)
            {
                if (anotherStudyWrapper.expanded())
                {
                    anotherStudyWrapper.expand(false);
                    configChanged = true;
                }
            }
            else
            {
                if ( ! studyWrapper.expanded())
                {
                    studyWrapper.expand(true);
                }
                else
                {
                    studyWrapper.expand(false);
                    configChanged = true;
                }
            }
        }

        if (configChanged)
        {
            cancelPreDelete();
            saveToSubscription();
        }
    }

    /**
     * Stores the current studies config string as the last user selection in Config, then calls
     * notifySubscription on the chart notifier.
     */
    public final void saveToSubscription()
    {
        String userSelectedStudiesConfig = StudiesSettings.getStudiesConfig();
        S.log("save last user selected studies config: " + userSelectedStudiesConfig, true);

        Config.INSTANCE.chartUserStudiesConfig(userSelectedStudiesConfig);
        m_chartNotifier.notifySubscription();
    }

    public Dialog dialog()
    {
        return m_dialog;
    }

    public View root()
    {
        return m_root;
    }

    public String secType()
    {
        return m_secType;
    }

    public void setPreDelete(StudyWrapper wrapper) { m_preDeleteStudy = wrapper; }
}

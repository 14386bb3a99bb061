/*
 * Binds one study row of the settings list to its StudySettings and to the owning StudiesWrapper.
 * Tapping the header ticks the row, turns on the dialog's studies checkbox and asks the owner to
 * toggle this row's parameter panel. The checkbox writes study.enabled and saves, and the remove
 * label works as a two-step confirmation. The parameter panel is built once and moved in and out
 * of m_paramsHolder by expand, and expanded() reads its state from whether that holder has
 * children.
 */
package com.lannelor.shared.chart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import chart.StudySettings;

import com.lannelor.shared.R;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;

public class StudyWrapper
{
    public final ViewGroup m_expander;
    public final View			m_topSeparator;
    public final StudySettings m_study;
    public final StudyParamsWrapper m_paramsWrapper;
    public final CheckBox		m_chb;
    public final TextView 		m_params;
    public final TextView		m_remove;
    public final ViewGroup		m_paramsHolder;
    public final ChevronView	m_chevron;

    /**
     * True after the first remove tap, until a second tap removes the study or cancelPreDelete
     * resets it.
     */
    public boolean				m_preDelete	= false;

    public StudyWrapper(final View view, final StudySettings study, final StudiesWrapper studiesDialogWrapper)
    {
        m_study = study;

        // click study header
        view.findViewById(R.id.study_header).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                studiesDialogWrapper.cancelPreDelete();

                                // If the box was unchecked, this fires the checked-change listener
                                // below, which enables the study and saves the config.
                                m_chb.setChecked(true);

                                // when he adds a study - turn on the checkbox as well
                                ChartSettingsDialog dlg	= (ChartSettingsDialog)studiesDialogWrapper.dialog();
                                dlg.setStudiesCheckBoxChecked(true);

                                studiesDialogWrapper.openStudyParams(StudyWrapper.this);
                            }
                        }
                );

        TextView nameView = (TextView)view.findViewById(R.id.study_name);
        m_params = (TextView)view.findViewById(R.id.study_params);

        nameView.setText(study.name());
        m_params.setText(study.paramString());

        m_chb = (CheckBox)view.findViewById(R.id.study_cb);
        // Disabled while chart studies are off in Config, though the checked state still mirrors
        // study.enabled.
        m_chb.setEnabled(Config.INSTANCE.chartStudies());
        m_chb.setChecked(study.enabled());

        m_chb.setOnCheckedChangeListener
        (
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked)
                {
                    studiesDialogWrapper.cancelPreDelete();

                    study.enabled(checked);
                    studiesDialogWrapper.saveStudiesConfig();
                }
            }
        );

        // btn remove clicked
        m_remove = (TextView)view.findViewById(R.id.remove_study);
        m_remove.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A second tap while confirming removes the study; the owner then rebuilds all
                    // rows, discarding this one.
                    if (m_preDelete)
                    {
                        studiesDialogWrapper.onRemoveStudy(study);
                    }
                    else
                    {
                        // The first tap clears any other row's pending removal before this row
                        // registers itself, so only one row shows the confirm label.
                        studiesDialogWrapper.cancelPreDelete();
                        m_remove.setText(R.string.CONFIRM_REMOVAL);
                        m_preDelete = true;
                        studiesDialogWrapper.setPreDelete(StudyWrapper.this);
                    }
                }
            }
        );

        m_paramsHolder	= (ViewGroup)view.findViewById(R.id.params_holder);
        m_expander		= (ViewGroup)view.findViewById(R.id.expander);
        m_topSeparator	= view.findViewById(R.id.study_top_separator);

        // Created once per row; its panel root is reused on every expand.
        m_paramsWrapper			= new StudyParamsWrapper(studiesDialogWrapper.dialog(), study, studiesDialogWrapper.secType());
        m_chevron				= (ChevronView)view.findViewById(R.id.expand_chevron);
    }

    public void cancelPreDelete()
    {
        // restore the remove button label
        m_remove.setText(R.string.REMOVE_INDICATOR);
        m_preDelete	= false;
    }

    public void refreshCheckbox()
    {
        // the checkbox is enabled only while chart studies are turned on
        m_chb.setEnabled(Config.INSTANCE.chartStudies());
    }

    /**
     * Returns false only when the params save fails, in which case the row stays expanded.
     * Expanding assumes the panel is not already attached, since a view can have only one parent;
     * openStudyParams only expands a collapsed row.
     */
    public boolean expand(boolean expand)
    {
        if ( ! expand)
        {
            // collapse
            boolean saved = m_paramsWrapper.saveParams();

            if (saved)
            {
                m_paramsHolder.removeAllViews();
                m_expander.setVisibility(View.GONE);
                // The summary text, blanked while expanded, is re-read from the study on collapse.
                m_params.setText(m_study.paramString());
                m_chevron.direction(Chevron.Direction.DOWN);
                m_topSeparator.setVisibility(View.GONE);

                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // expand clicked and expander params closed
            m_paramsHolder.addView(m_paramsWrapper.root());
            m_expander.setVisibility(View.VISIBLE);
            m_expander.requestFocus(); // remove focus from editable values fields
            m_params.setText("");
            m_chevron.direction(Chevron.Direction.UP);
            m_topSeparator.setVisibility(View.VISIBLE);

            return true;
        }
    }

    /**
     * Expanded exactly when the params panel is attached to the holder.
     */
    public boolean expanded()
    {
        return (m_paramsHolder.getChildCount() != 0);
    }

    public void dismiss()
    {
        m_paramsWrapper.dismiss();
    }

    public String toString()
    {
        return "StudyWrapper[" + "study=" + m_study + "]";
    }
}

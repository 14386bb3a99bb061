/*
 * Shows a bottom-sheet picker of chart studies that lists study groups, all studies sorted by name
 * with a text filter, or the studies of one chosen group. AddStudyDialog builds an
 * AddStudyDialogWrapper over its inflated layout. The wrapper owns the display mode, rebuilds the
 * rows through fillStudies on each mode switch, and routes row clicks from StudyWrapper and
 * StudyGroupWrapper back to onStudySelected. FilterTextHandler watches the filter editor and hides
 * rows whose name or id lacks the typed text. Choosing a study either opens a subscription dialog
 * or adds an enabled copy to StudiesSettings and dismisses the dialog.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import chart.StudiesSettings;
import chart.StudyGroup;
import chart.StudySettings;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.AnimationEndListener;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.ui.TwsBottomSheetDialog;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import utils.S;

public class AddStudyDialog extends TwsBottomSheetDialog {
    /**
     * Orders studies by name with null names first. Names that are the same reference, including
     * two nulls, compare equal, and other names use String.compareTo, so "ADX" sorts before "ATR".
     */
    public static final Comparator<StudySettings> STUDIES_COMPARATOR =
            new Comparator<StudySettings>() {
                @Override
                public int compare(StudySettings study, StudySettings t1) {
                    return study.name() == t1.name()
                            ? 0 :
                            (BaseUtils.isNull(study.name())  ?  -1 :
                                    (BaseUtils.isNull(t1.name()) ? 1 : study.name().compareTo(t1.name()))
                            );
                }
            };
    /**
     * Replaced by each initWrapper call; onBackPressed reads its display mode to decide between
     * stepping back and closing.
     */
    public AddStudyDialogWrapper m_wrapper;

    public AddStudyDialog(Activity context, String secType, boolean darkTheme) {
        super(context, darkTheme ? R.style.ChartDialogDark : R.style.ChartDialog);
        setOwnerActivity(context);
        View dialogContainer = getLayoutInflater().inflate(R.layout.studies_add_dialog, null);
        // The wrapper is built before setContentView, so its first fillStudies has already created
        // the rows when the view is attached.
        initWrapper(dialogContainer, secType);
        setContentView(dialogContainer);
        ChartSettingsDialog.alignView(dialogContainer);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a fresh wrapper over the same view. The previous wrapper's text watcher is removed
     * first; otherwise it would keep filtering its own stale rows whenever the editor changes.
     */
    public void initWrapper(View dialogView, String secType) {
        if (m_wrapper != null) {
            m_wrapper.m_filterEditor.removeTextChangedListener(m_wrapper.m_filterTextHandler);
        }
        m_wrapper = new AddStudyDialogWrapper(this, dialogView, secType);
    }

    @Override
    public void onBackPressed() {
        // Only a single group's study list steps back, with animation, to the group list; in the
        // two top-level modes back closes the dialog as usual.
        if (m_wrapper.m_displayMode == StudiesDisplayMode.SELECTED_GROUP) {
            m_wrapper.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public static enum StudiesDisplayMode {
        GROUPS,
        ALL_STUDIES,
        SELECTED_GROUP;
    }

    /**
     * Binds one row view to its study or group. A click on the row is forwarded to onClicked with
     * the bound object, and filterOutByName switches the row between VISIBLE and GONE.
     */
    public static abstract class AbstractWrapper {
        public final TextView m_nameTextView;
        public final View m_container;
        public final Object m_studyContext;
        public final AddStudyDialogWrapper m_dialogWrapper;

        /**
         * Upper-cased row name, computed on the first non-null filter and reused after that; rows
         * are rebuilt on every fill, so it never outlives the name shown.
         */
        public String m_textForFiltering;

        public AbstractWrapper(final View container, final Object studyContext, final AddStudyDialogWrapper dialogWrapper) {
            this.m_studyContext = studyContext;
            this.m_container = container;
            this.m_dialogWrapper = dialogWrapper;
            this.m_nameTextView = (TextView) container.findViewById(R.id.study_name);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AbstractWrapper.this.onClicked(m_studyContext);
                }
            });
        }

        public abstract void onClicked(Object studyContext);

        /**
         * Matching is a case-insensitive substring search. For a row "Moving Average", the filter
         * "aver" becomes "AVER" and is found in "MOVING AVERAGE". The filter "avg" becomes "AVG",
         * is not found, and the decision falls to matchByContext. When BaseUtils.isNull reports no
         * filter, the row is just made visible.
         */
        public final void filterOutByName(String filterBy) {
            if (BaseUtils.isNull(filterBy)) {
                if (m_container.getVisibility() != View.VISIBLE) {
                    m_container.setVisibility(View.VISIBLE);
                }
                return;
            }

            if (BaseUtils.isNull(m_textForFiltering)) {
                m_textForFiltering = m_nameTextView.getText().toString().toUpperCase();
            }

            filterBy = filterBy.toUpperCase();

            boolean visible = m_textForFiltering.contains(filterBy);

            if (!visible) {
                visible = matchByContext(filterBy);
            }

            m_container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public abstract boolean matchByContext(String uppedFilter);
    }

    public static class StudyWrapper extends AbstractWrapper {
        /**
         * Upper-cased study id, so a filter typed in any case can also match the id.
         */
        public final String m_studyId;

        @Override
        public void onClicked(Object studyContext) {
            onClicked((StudySettings) studyContext);
        }

        @Override
        public boolean matchByContext(String filterBy) {
            return m_studyId.contains(filterBy);
        }

        public StudyWrapper(final View container, final StudySettings studyContext, final AddStudyDialogWrapper dialogWrapper) {
            super(container, studyContext, dialogWrapper);
            m_nameTextView.setText(studyContext.name());
            m_studyId = studyContext.id().toUpperCase();
            // Studies that carry service ids get a distinct text colour; the same condition makes
            // onStudySelected open a subscription dialog instead of adding the study.
            if (BaseUtils.isNotNull(studyContext.serviceIds())) {
                m_nameTextView.setTextColor(m_nameTextView.getResources().getColor(R.color.study_dlg_sudy_subscribe_text));
            }
        }

        public void onClicked(StudySettings studyContext) {
            m_dialogWrapper.onStudySelected(studyContext);
        }
    }

    public static class StudyGroupWrapper extends AbstractWrapper {
        @Override
        public void onClicked(Object studyContext) {
            onClicked((StudyGroup) studyContext);
        }

        /**
         * Groups match by their displayed name only; the id fallback applies to studies alone.
         */
        @Override
        public boolean matchByContext(String uppedFilter) {
            return false;
        }

        public StudyGroupWrapper(final View container, final StudyGroup studyContext, final AddStudyDialogWrapper dialogWrapper) {
            super(container, studyContext, dialogWrapper);
            m_nameTextView.setText(studyContext.groupName());
        }

        public void onClicked(StudyGroup studyContext) {
            m_dialogWrapper.onStudySelected(studyContext);
        }
    }

    /**
     * Holds the dialog's view state and drives it. m_displayMode chooses what fillStudies builds,
     * m_wrappers holds one AbstractWrapper per shown row for filtering, and the four slide
     * animations run the switch into and out of a single group.
     */
    public static final class AddStudyDialogWrapper {
        public final ViewGroup m_studiesRoot;
        public final NestedScrollView m_scroll;
        public final List m_wrappers = new ArrayList();
        public final TextView m_rightCmdTxtField;
        public final TwsToolbar m_toolbar;
        public final AddStudyDialog m_dialog;
        public final View m_view;
        public StudiesDisplayMode m_displayMode = StudiesDisplayMode.GROUPS;
        public final FilterTextHandler m_filterTextHandler = new FilterTextHandler(this);
        public final EditText m_filterEditor;
        public final Animation m_slideLeftOut;
        public final Animation m_slideLeftIn;
        public final Animation m_slideRightIn;
        public final Animation m_slideRightOut;
        public final String m_secType;
        /**
         * Both are computed once per wrapper from StudiesSettings.DEF_STUDIES, and each list shown
         * is built from m_supportedGroups.
         */
        public final boolean m_isGroupAvailable;
        public final List m_supportedGroups;

        public AddStudyDialogWrapper(final AddStudyDialog addStudyDialog, final View view, final String secType) {
            m_isGroupAvailable = isGroupsAvailable();
            m_supportedGroups  = supportedGroups();
            m_dialog = addStudyDialog;
            m_secType = secType;

            this.m_view = view;
            m_filterEditor = (EditText) view.findViewById(R.id.studies_filter_editor);
            // The editor is cleared before this handler is added as a text watcher, so the reset
            // does not reach the handler.
            m_filterEditor.setText("");

            BaseUIUtil.configureTextEditor(m_filterEditor, m_filterTextHandler, R.id.studies_filter_editor, null);
            m_filterEditor.addTextChangedListener(m_filterTextHandler);

            m_toolbar = (TwsToolbar) view.findViewById(R.id.window_title);
            m_toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            m_rightCmdTxtField = (TextView) view.findViewById(R.id.right_cmd_txt);
            m_rightCmdTxtField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightCmdPressed();
                }
            });

            m_slideLeftOut = AnimationUtils.loadAnimation(addStudyDialog.getContext(), R.anim.slide_left_out);
            // All four slides run for 200 ms, whatever durations the animation resources declare.
            m_slideLeftOut.setDuration(200);
            m_slideLeftIn = AnimationUtils.loadAnimation(addStudyDialog.getContext(), R.anim.slide_left_in);
            m_slideLeftIn.setDuration(200);
            m_slideRightOut = AnimationUtils.loadAnimation(addStudyDialog.getContext(), R.anim.slide_right_out);
            m_slideRightOut.setDuration(200);
            m_slideRightIn = AnimationUtils.loadAnimation(addStudyDialog.getContext(), R.anim.slide_right_in);
            m_slideRightIn.setDuration(200);
            m_studiesRoot = (ViewGroup) view.findViewById(R.id.studies_holder);
            m_scroll = (NestedScrollView) view.findViewById(R.id.scroll);
            // Starts in GROUPS, or in ALL_STUDIES when no default group has an id. The call fills
            // m_studiesRoot, m_scroll, the editor and the toolbar, so it must come after all of
            // them are assigned.
            switchDisplayMode(m_isGroupAvailable ? m_displayMode : StudiesDisplayMode.ALL_STUDIES, null);
        }

        public final void switchDisplayMode(StudiesDisplayMode mode, StudyGroup fillStudiesForGroup) {
            m_displayMode = mode;
            fillStudies(fillStudiesForGroup);
            // Each switch rebuilds the rows and scrolls back to the top.
            m_scroll.scrollTo(0, 0);
        }

        /**
         * Toggles between the two top-level views. In SELECTED_GROUP the link is hidden and not
         * clickable, and the else branch only logs.
         */
        public final void onRightCmdPressed() {
            if (m_displayMode == StudiesDisplayMode.ALL_STUDIES) {
                switchDisplayMode(StudiesDisplayMode.GROUPS, null);
            } else if (m_displayMode == StudiesDisplayMode.GROUPS) {
                switchDisplayMode(StudiesDisplayMode.ALL_STUDIES, null);
            } else {
                S.err(String.format("AddStudyDialog - ignoring 'Right' link pressing since wrong mode '%s'", m_displayMode));
            }
        }

        /**
         * From a group's list it plays slide-right-out, then slide-right-in, and swaps in the
         * group list when the second animation starts, so the new rows are what slides in. The
         * navigation button stays disabled meanwhile, so repeated taps cannot stack animations;
         * fillStudies enables it again.
         */
        public final void onBackPressed() {
            if (m_displayMode == StudiesDisplayMode.ALL_STUDIES || m_displayMode == StudiesDisplayMode.GROUPS) {
                m_dialog.dismiss();
            } else if (m_displayMode == StudiesDisplayMode.SELECTED_GROUP) {
                m_toolbar.getNavigationView().setClickable(false);
                m_slideRightOut.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        m_slideRightIn.setAnimationListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                switchDisplayMode(StudiesDisplayMode.GROUPS, null);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {}
                        });
                        m_studiesRoot.startAnimation(m_slideRightIn);
                    }
                });
                m_studiesRoot.startAnimation(m_slideRightOut);
            } else {
                S.err(String.format("AddStudyDialog - ignoring 'Back' link pressing since wrong mode '%s'", m_displayMode));
            }
        }

        /**
         * True when at least one default group has an id according to BaseUtils.isNull; the
         * collected list serves only that emptiness test.
         */
        public static boolean isGroupsAvailable() {
            final List groups = new ArrayList();

            for (StudyGroup group: (List<StudyGroup>) StudiesSettings.DEF_STUDIES) {
                if (BaseUtils.isNull(group.groupId())) {
                    continue;
                }
                groups.add(group);
            }

            return !groups.isEmpty();
        }

        /**
         * Copies every default group but keeps only studies whose worstLineAttribute is at most
         * SUPPORTED_LINE_PLACEMENT; a group left with no studies is still returned and shown.
         */
        public static List supportedGroups() {
            final List ret = new ArrayList();

            StudyGroup group;
            for (StudyGroup defGroup: (List<StudyGroup>) StudiesSettings.DEF_STUDIES) {
                group = new StudyGroup(defGroup.groupId(), defGroup.groupName());
                ret.add(group);
                for (StudySettings study: (List<StudySettings>) defGroup.studies()) {
                    if (study.worstLineAttribute() <= StudiesSettings.SUPPORTED_LINE_PLACEMENT) {
                        group.addStudy(study);
                    }
                }
            }

            return ret;
        }

        /**
         * With null, gathers the studies of all groups into a HashSet, so a study listed in
         * several groups appears once under StudySettings equality. With a group, takes only the
         * first supported group equal to it. The result is sorted with STUDIES_COMPARATOR, and no
         * match gives an empty list.
         */
        public final List supportedSortedStudies(StudyGroup constrainByGroup) {
            final Set set = new HashSet();

            for (StudyGroup group: (List<StudyGroup>) m_supportedGroups) {
                if (constrainByGroup == null || constrainByGroup.equals(group)) {
                    set.addAll(group.studies());
                    if (constrainByGroup != null) {
                        break;
                    }
                }
            }

            final List list = new ArrayList();
            if (!set.isEmpty()) {
                list.addAll(set);
                Collections.sort(list, STUDIES_COMPARATOR);
            }

            return list;
        }

        /**
         * Rows and wrappers are always cleared first, so m_wrappers matches exactly the rows
         * shown. The right link appears only in top-level modes when groups exist, and the filter
         * editor only in ALL_STUDIES.
         */
        public void fillStudies(StudyGroup selectedGroup) {
            final LayoutInflater inflater = LayoutInflater.from(m_dialog.getContext());
            m_studiesRoot.removeAllViews();
            m_wrappers.clear();

            final boolean activateGroupsCmd = m_isGroupAvailable && (m_displayMode == StudiesDisplayMode.GROUPS || m_displayMode == StudiesDisplayMode.ALL_STUDIES);
            m_rightCmdTxtField.setVisibility(!activateGroupsCmd ? View.GONE : View.VISIBLE);
            m_rightCmdTxtField.setClickable(activateGroupsCmd);
            m_toolbar.getNavigationView().setClickable(true);
            m_filterEditor.setVisibility(m_displayMode  == StudiesDisplayMode.ALL_STUDIES ? View.VISIBLE : View.GONE);

            List studies = null;
            if (m_displayMode == StudiesDisplayMode.GROUPS) {
                studies = m_supportedGroups;
                View container;
                for (StudyGroup group: (List<StudyGroup>) m_supportedGroups) {
                    container = inflater.inflate(R.layout.studies_add_dialog_item, m_studiesRoot, false);
                    m_studiesRoot.addView(container);
                    m_wrappers.add(new StudyGroupWrapper(container, group, this));
                }

                m_toolbar.setTitleText(L.getString(R.string.SELECT_GROUP));
                m_rightCmdTxtField.setText(R.string.SORTED);
            } else if (m_displayMode == StudiesDisplayMode.ALL_STUDIES) {
                studies = supportedSortedStudies(null);
                View container;
                for (StudySettings study: (List<StudySettings>)studies) {
                    container = inflater.inflate(R.layout.studies_add_dialog_item, m_studiesRoot, false);
                    m_studiesRoot.addView(container);
                    m_wrappers.add(new StudyWrapper(container, study, this));
                }

                m_toolbar.setTitleText(L.getString(R.string.SELECT_STUDY));
                m_rightCmdTxtField.setText(R.string.GROUPS);
                // Re-applies the last typed filter to the newly built rows, which would otherwise
                // all start visible after a return from GROUPS.
                m_filterTextHandler.applyLastFilter();
            } else if (m_displayMode == StudiesDisplayMode.SELECTED_GROUP) {
                // A null group leaves the list empty and only logs.
                if (selectedGroup != null) {
                    studies = supportedSortedStudies(selectedGroup);
                    View container;
                    for (StudySettings study: (List<StudySettings>)studies) {
                        container = inflater.inflate(R.layout.studies_add_dialog_item, m_studiesRoot, false);
                        m_studiesRoot.addView(container);
                        m_wrappers.add(new StudyWrapper(container, study, this));
                    }
                    m_toolbar.setTitleText(L.getString(R.string.SELECT_STUDY));
                } else {
                    S.err( "AddStudyDialog - failed to fill studies for selected group since group is null. ");
                }
            }

            if (Control.logAll()) {
                S.log(String.format("AddStudyDialog - filling studies modode='%s', selectedGroup='%s', content %s",
                        m_displayMode, selectedGroup, studies), true);
            }
        }

        /**
         * Studies with service ids are not added. Their name and ids go in a Bundle to dialog 86
         * on the owner activity, or on SharedFactory.topMostActivity when there is no owner, and
         * the picker stays open.
         */
        public void onStudySelected(StudySettings study) {
            if (!BaseUtils.isNull(study.serviceIds())) {
                Bundle bundler = new Bundle();
                bundler.putString("com.lannelor.study.name", study.name());
                bundler.putString("com.lannelor.study.service_ids", study.serviceIds());
                Activity context = m_dialog.getOwnerActivity();
                if  (context == null) {
                    context = SharedFactory.topMostActivity();
                }
                if (context != null) {
                    // study subscription dialog
                    context.showDialog(86, bundler);
                } else {
                    S.err("AddStudyDialog - failed to open study - subscription dialog since no Activity found");
                }

                return;
            }

            // Otherwise the copy is enabled, given defaults for m_secType and added to the
            // selected studies. The wrapper is then rebuilt, which clears the filter and returns
            // to the start mode before dismissal.
            study = study.copy();
            study.enabled(true);
            study.applyDefaults(m_secType);
            StudiesSettings.addSelectedStudy(study);
            m_dialog.initWrapper(m_view, m_secType);
            m_dialog.dismiss();
        }

        /**
         * Mirrors the back animation with the left slides; the chosen group's studies replace the
         * group list as slide-left-in starts.
         */
        public void onStudySelected(final StudyGroup group) {
            m_toolbar.getNavigationView().setClickable(false);
            m_slideLeftOut.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    m_slideLeftIn.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            switchDisplayMode(StudiesDisplayMode.SELECTED_GROUP, group);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {}
                    });
                    m_studiesRoot.startAnimation(m_slideLeftIn);
                }
            });
            m_studiesRoot.startAnimation(m_slideLeftOut);
        }
    }

    /**
     * Keeps the last trimmed filter text and applies it to whichever wrappers the dialog wrapper
     * holds at that moment; commitText does nothing.
     */
    public static class FilterTextHandler extends TextWatcherAdapter implements BaseUIUtil.TextEditorCommitCallBack {
        public final AddStudyDialogWrapper m_dialogWrapper;
        public String m_lastFilter;

        public FilterTextHandler(AddStudyDialogWrapper dialogWrapper) {
            this.m_dialogWrapper = dialogWrapper;
        }

        @Override
        public void commitText(EditText v) {}

        @Override
        public void afterTextChanged(Editable editable) {
            final String filterBy = BaseUtils.notNull(editable.toString()).trim();

            // An edit that changes only letter case or surrounding spaces is ignored, since
            // matching is case-insensitive on trimmed text.
            if (!S.equalsIgnoreCase(m_lastFilter, filterBy)) {
                m_lastFilter = filterBy;
                applyLastFilter();
            }
        }

        public final void applyLastFilter() {
            for (Object obj : m_dialogWrapper.m_wrappers) {
                AbstractWrapper w = (AbstractWrapper)obj;
                w.filterOutByName(m_lastFilter);
            }
        }
    }
}

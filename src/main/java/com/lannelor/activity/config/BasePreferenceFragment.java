/*
 * Base class for the app's preference screens, built on SharedPreferenceFragmentCompat.
 * onCreateView may wrap the preference list in a max-width layout and keeps whichever root it
 * returns, which findViewById then searches. Each onResume registers a fresh shared-preferences
 * listener that forwards key changes to onPreferencesChanged, and the matching onPause unregisters
 * it. Resume also refreshes read-only text summaries, the upload-log click handler, the
 * page-configuration and feedback icons, and notifies a RootContainerActivity host. Subclasses use
 * the recursive helpers to remove, retitle, hide or white-label preferences by key.
 */
package com.lannelor.activity.config;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import lang.CL;

import utils.AutomationTestIds;
import utils.Log;
import utils.S;

@SuppressWarnings({"unused", "SameParameterValue"})
public abstract class BasePreferenceFragment extends SharedPreferenceFragmentCompat implements IBaseFragment
{
    // Set in onResume and cleared in onPause, so it is non-null only while the fragment is
    // resumed.
    private SharedPreferences m_prefs;
    // Kept in a field because SharedPreferences holds registered listeners weakly, and onPause
    // needs this exact instance to unregister it.
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;
    // Holds whatever onCreateView returned, either the wide-screen wrapper or the plain preference
    // view, so lookups also reach wrapper views.
    private View m_rootView;

    // Called for every changed key while the fragment is resumed, after the EXTENDED_LOG handling
    // in the listener.
    public void onPreferencesChanged(String key)
    {
        // override in child
    }

    @Override public View findViewById(int id)
    {
        // Valid only after onCreateView has assigned m_rootView.
        return m_rootView.findViewById(id);
    }

    @NonNull
    @Override  public BaseSubscription getSubscription()
    {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @NonNull
    public BaseSubscription locateSubscription()
    {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    // Wraps the default adapter so that rows for plain preferences get dividers and, in automation
    // contexts, an accessibility description.
    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen)
    {
        return new PreferenceGroupAdapter(preferenceScreen)
        {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position)
            {
                super.onBindViewHolder(holder, position);
                Preference pref = getItem(position);
                // Groups such as categories keep the default divider and description handling.
                if (pref instanceof PreferenceGroup)
                {
                    return;
                }

                holder.setDividerAllowedAbove(true);
                holder.setDividerAllowedBelow(true);

                // The description is looked up in AutomationTestIds.PREFERENCES_MAP by the
                // displayed title. It is applied only in aqa mode or when hosted by
                // LoginOptionsActivity.
                if ((Config.INSTANCE.aqaMode() || (getActivity() instanceof LoginOptionsActivity)) && BaseUtils.isNotNull(pref.getTitle()))
                {
                    BaseUIUtil.accessabilityDescription(holder.itemView, (String) AutomationTestIds.PREFERENCES_MAP.get(pref.getTitle().toString()));
                }
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();

        m_prefs = getPreferenceManager().getSharedPreferences();
        // A new listener is created on every resume because onPause drops the previous one.
        m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
               // Extended logging is read by the logger itself, so it has to re-read its config
               // before subclasses react.
               if ("EXTENDED_LOG".equals(key))
               {
                   Log.instance().applyConfig();
               }
               onPreferencesChanged(key);
            }
        };
        m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);

        // Runs on each resume, so disabled text preferences show their current stored text as the
        // summary.
        processReadOnlyTextPrefs(getPreferenceScreen());

        Uploader.installPreferenceClickListener(findPreference("UPLOAD_LOG"), getActivity(), false);

        if (this instanceof IPageConfigurable)
        {
            // The icon is shown only when the page returns a non-null list of config items.
            VerticalEllipsisForConfig.showHidePageConfigurationIcon(getActivity().getWindow().getDecorView(), !S.isNull(((IPageConfigurable) this).configItemsList()));
        }

        showHideFeedbackIcon();

        if (getActivity() instanceof RootContainerActivity)
        {
            ((RootContainerActivity) getActivity()).onFragmentResumed(this);
        }
    }

    // Does nothing on impact builds. Otherwise the icon is shown only if this fragment allows
    // feedback and the host is an ISharedBaseActivity that wants the button.
    public void showHideFeedbackIcon()
    {
        if (!AllowedFeatures.impactBuild())
        {
            FragmentActivity activity = getActivity();
            boolean showFeedbackIcon = allowFeedback() &&
                    ((activity instanceof ISharedBaseActivity) && ((ISharedBaseActivity) activity).showFeedbackButton());


            BaseUIUtil.visibleOrGone(getActivity().getWindow().getDecorView().findViewById(R.id.impact_feedback_icon), showFeedbackIcon);
            // The cast is sound here because showFeedbackIcon can only be true when the activity
            // implements ISharedBaseActivity.
            if (showFeedbackIcon)
            {
                ((ISharedBaseActivity) activity).setupFeedbackListeners();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The guard covers a pause without a matching resume. Nulling both fields afterwards makes
        // the next onResume start clean.
        if ((m_prefs != null) && (m_prefChangeListener != null))
        {
            m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
        }

        m_prefChangeListener = null;
        m_prefs = null;
    }

    // A null key returns false without searching. Otherwise only the first match found depth-first
    // is removed.
    public boolean removePreference(String key)
    {
        return BaseUtils.isNotNull(key) && removePreference(key, getPreferenceScreen());
    }

    // Walks the group in order. A direct key match is removed from its own parent, and a nested
    // group is searched recursively, stopping at the first removal. For example, a key inside a
    // category is removed from that category, not from the screen.
    private static boolean removePreference(String key, PreferenceGroup group)
    {
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference pref = group.getPreference(i);
            if (BaseUtils.notNull(pref.getKey()).equals(key))
            {
                return group.removePreference(pref);
            }

            if (pref instanceof PreferenceGroup)
            {
                if (removePreference(key, (PreferenceGroup) pref))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Goes through the preference manager and silently ignores keys that are not on the screen.
    public void preferenceTitle(String key, String title)
    {
        Preference pref = getPreferenceManager().findPreference(key);
        if (pref != null)
        {
            pref.setTitle(title);
        }
    }

    // Requires the key to exist, because the result of findPreference is used directly.
    public void setPreferenceVisible(CharSequence key, boolean visible)
    {
        findPreference(key).setVisible(visible);
    }

    // Rewrites the current title through CL.applyWhiteLabeledTags, so the preference must already
    // have a title.
    public void applyWhiteLabeledPreference(Preference pref, String... keyApp)
    {
        pref.setTitle(CL.applyWhiteLabeledTags(pref.getTitle().toString(), keyApp));
    }

    // Unlike the Preference overload, this one ignores keys that cannot be found.
    public void applyWhiteLabeledPreference(CharSequence key, String... keyApp)
    {
        Preference pref = findPreference(key);

        if (pref != null)
        {
            applyWhiteLabeledPreference(pref, keyApp);
        }
    }

    // Static and recursive, so it reaches nested categories. Only EditTextPreferences that are
    // already disabled are changed.
    public static void processReadOnlyTextPrefs(PreferenceGroup preferenceGroup)
    {
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
        {
            Preference pref = preferenceGroup.getPreference(i);
            if ((pref instanceof EditTextPreference) && !pref.isEnabled())
            {
                // disabled text preferences show their value as a non-selectable summary
                EditTextPreference ePref = (EditTextPreference)pref;
                ePref.setSummary(ePref.getText());
                // Without this the disabled preference would be drawn greyed out; it keeps its
                // normal look but cannot be tapped.
                ePref.setShouldDisableView(false);
                ePref.setSelectable(false);
            }

            if (pref instanceof PreferenceGroup)
            {
                processReadOnlyTextPrefs((PreferenceGroup)pref);
            }
        }
    }

    @Override
    public boolean onPrepareDialog(int id, @Nullable Dialog dialog, @Nullable Bundle args)
    {
        return false;
    }

    // The wrapper is used on wide screens unless the host is a BaseActivity that declares no
    // wide-screen support. For example, a non-BaseActivity host on a wide screen is wrapped.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity activity = getActivity();

        if (BaseUIUtil.isWideScreen(getContext()) && !((activity instanceof BaseActivity) && !((BaseActivity) activity).supportsWideScreen()))
        {
            View wideRootView = inflater.inflate(R.layout.tws_root_max_width_content, container, false);
            ViewGroup contentView = wideRootView.findViewById(R.id.content);
            View oldContentView = wideRootView.findViewById(R.id.contentViewStub);
            ViewGroup.LayoutParams params = oldContentView.getLayoutParams();

            // The preference view replaces the placeholder stub and takes over the stub's layout
            // params, so it inherits the max-width sizing.
            contentView.removeView(oldContentView);
            contentView.addView(rootView, params);

            m_rootView = wideRootView;
        }
        else
        {
            m_rootView = rootView;
        }

        return m_rootView;
    }

    @NonNull
    @Override
    public Fragment getFragment()
    {
        return this;
    }
}

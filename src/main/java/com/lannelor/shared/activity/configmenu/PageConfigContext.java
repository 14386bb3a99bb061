/*
 * Describes one item of a page configuration menu: its title, type, callbacks, value and display
 * flags. Every constructor except the separator and custom ones fills in defaults and ends in the
 * eleven-argument one, which replaces a missing test id with "NULL" and leaves the custom layout
 * fields empty. The separator and custom constructors set every final field themselves.
 * PageConfigType picks the item layout for normal and bottom sheet menus and reports whether an
 * item dismisses the menu and whether it is an action, checkbox or switch.
 */
package com.lannelor.shared.activity.configmenu;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import utils.S;

public class PageConfigContext {

    /**
     * Listener type stored, together with a layout resource, for CUSTOM items built by the layout
     * constructor.
     */
    public interface ICustomContextListener {
        void onViewInflated(View customContext, IPageConfigurable pageConfigurable);
    }

    public final String m_title;
    public String m_subtitle;
    /**
     * Fixed for the item's life; its layout and its dismiss, action, checkbox and switch tests
     * come from PageConfigType.
     */
    public final PageConfigType m_configType;
    public final Runnable m_callBack;
    public final Runnable m_infoCallBack;
    public final boolean m_enabled;
    public final String m_testId;
    /**
     * Boxed so it can be null; separator and custom items start with null, and iconRes(Integer)
     * may change it later.
     */
    public Integer m_iconRes;
    /**
     * Stays settable after construction through configValue(Object); null for separator and custom
     * items.
     */
    public Object m_configValue;
    public boolean m_addSeparatorMarginTop;
    public boolean m_addSeparatorMarginBottom;
    public final boolean m_highlightTitle;
    public final boolean m_highlightBackground;
    /**
     * Left null, like m_titleColorAtr, unless set through its setter.
     */
    public Integer m_iconTintAttr = null;
    /**
     * Non-zero only for CUSTOM items built by the layout constructor; every other constructor sets
     * 0.
     */
    public final int m_customContextLayoutRes;
    public final ICustomContextListener m_customContextListener;
    public boolean m_higlightIcon;
    /**
     * Defaults to Gravity.START; titleGravity(int) overrides it.
     */
    public int m_titleGravity = Gravity.START;
    public Integer m_titleColorAtr = null;
    public boolean m_applyTextColorAsIconInt;

    /**
     * Only SEPARATOR is accepted; any other type throws IllegalArgumentException. The item gets
     * test id Separator, no title and no callbacks.
     */
    public PageConfigContext(PageConfigType configType) {
        if (configType == PageConfigType.SEPARATOR) {
            m_title = null;
            m_configType = configType;
            m_callBack = null;
            m_configValue = null;
            m_enabled = true;
            m_infoCallBack = null;
            m_testId = "Separator";
            m_iconRes = null;
            m_applyTextColorAsIconInt = true;
            m_highlightTitle = false;
            m_highlightBackground = false;
            m_customContextLayoutRes = 0;
            m_customContextListener = null;
        } else {
            throw new IllegalArgumentException("Use this constructor only for separator menu item");
        }
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, String testId) {
        // Goes through the seven-argument constructor to the main one with no icon,
        // applyTextColorAsIconInt true and neither highlight.
        this(title, configType, callBack, configValue, true, testId, null);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, String testId, boolean highlightTitle, boolean highlightBackground) {
        // Sets the two highlight flags while keeping the item enabled, with no info callback and
        // no icon.
        this(title, configType, callBack, configValue, true, testId, null, null, true, highlightTitle,
                highlightBackground);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, String testId, Runnable infoCallBack) {
        this(title, configType, callBack, configValue, true, testId, infoCallBack);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, boolean enabled, String testId) {
        this(title, configType, callBack, configValue, enabled, testId, null);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, boolean enabled, String testId, Runnable infoCallBack) {
        this(title, configType, callBack, configValue, enabled, testId, infoCallBack, null, true, false, false);
    }

    public PageConfigContext(int titleRes, PageConfigType configType, Runnable callBack,
                             Object configValue, String testId, Integer iconRes) {
        // The title is looked up with L.getString once, when the item is built, and stored as a
        // fixed string.
        this(L.getString(titleRes), configType, callBack, configValue, true, testId, null, iconRes);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, String testId, Integer iconRes) {
        this(title, configType, callBack, configValue, true, testId, null, iconRes);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                             Object configValue, boolean enabled, String testId, Integer iconRes,
                             boolean applyTextColorAsIconInt) {
        // The only path besides the setter that lets a caller choose applyTextColorAsIconInt.
        this(title, configType, callBack, configValue, enabled, testId, null,
                iconRes, applyTextColorAsIconInt, false, false);
    }

    /**
     * Builds a CUSTOM item from a layout resource and listener; unlike the main constructor it
     * stores testId as given, with no null check.
     */
    public PageConfigContext(int customContextLayoutRes, ICustomContextListener customContextListener, String testId) {
        m_title = null;
        m_configType = PageConfigType.CUSTOM;
        m_callBack = null;
        m_configValue = null;
        m_enabled = true;
        m_infoCallBack = null;
        m_testId = testId;
        m_iconRes = null;
        m_applyTextColorAsIconInt = true;
        m_highlightTitle = false;
        m_highlightBackground = false;
        m_customContextLayoutRes = customContextLayoutRes;
        m_customContextListener = customContextListener;
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                              Object configValue, boolean enabled, String testId, Runnable infoCallBack, Integer iconRes) {
        this(title, configType, callBack, configValue, enabled, testId, infoCallBack, iconRes, true, false, false);
    }

    public PageConfigContext(String title, PageConfigType configType, Runnable callBack,
                              Object configValue, boolean enabled, String testId,
                              Runnable infoCallBack, Integer iconRes, boolean applyTextColorAsIconInt, boolean highlightTitle,
                              boolean highlightBackground) {
        m_title = title;
        m_configType = configType;
        m_callBack = callBack;
        m_configValue = configValue;
        m_enabled = enabled;
        m_infoCallBack = infoCallBack;

        // When BaseUtils.isNull reports the id missing, a warning names the title and the id
        // becomes the string NULL.
        if (BaseUtils.isNull(testId)) {
            S.warning("Trying to create PageConfigContext in " + title + " with no id!");
            m_testId = "NULL";
        } else {
            m_testId = testId;
        }
        m_iconRes = iconRes;
        m_applyTextColorAsIconInt = applyTextColorAsIconInt;
        m_highlightTitle = highlightTitle;
        m_highlightBackground = highlightBackground;

        // Items built here never carry a custom layout; these stay 0 and null.
        m_customContextLayoutRes = 0;
        m_customContextListener = null;
    }

    public void addSeparatorMarginBottom(boolean addSeparatorMarginBottom) {
        m_addSeparatorMarginBottom = addSeparatorMarginBottom;
    }

    public boolean addSeparatorMarginBottom() {
        return m_addSeparatorMarginBottom;
    }

    public void addSeparatorMarginTop(boolean addSeparatorMarginTop) {
        m_addSeparatorMarginTop = addSeparatorMarginTop;
    }

    public boolean addSeparatorMarginTop() {
        return m_addSeparatorMarginTop;
    }

    /**
     * Stays settable after construction, unlike the highlight flags.
     */
    public void applyTextColorAsIconInt(boolean applyTextColorAsIconInt) {
        m_applyTextColorAsIconInt = applyTextColorAsIconInt;
    }

    public boolean applyTextColorAsIconInt() {
        return m_applyTextColorAsIconInt;
    }

    public Runnable callBack() {
        return m_callBack;
    }

    public PageConfigType configType() {
        return m_configType;
    }

    public Object configValue() {
        return m_configValue;
    }

    /**
     * Replaces the value after construction; no other field changes with it.
     */
    public void configValue(Object o) {
        m_configValue = o;
    }

    public int customContextLayoutRes() { return m_customContextLayoutRes; }

    public ICustomContextListener customContextListener() { return m_customContextListener; }

    public boolean enabled() {
        return m_enabled;
    }

    public Integer getIconTintAttr() {
        return m_iconTintAttr;
    }

    /**
     * True exactly when an info callback was given; there is no separate flag.
     */
    public boolean hasInfoIcon() {
        return m_infoCallBack != null;
    }

    public boolean highlightBackground() {
        return m_highlightBackground;
    }

    public void highlightIcon(boolean higlightIcon) {
        m_higlightIcon = higlightIcon;
    }

    public boolean highlightIcon() {
        return m_higlightIcon;
    }

    public boolean highlightTitle() {
        return m_highlightTitle;
    }

    public Integer iconRes() {
        return m_iconRes;
    }

    public void iconRes(Integer iconRes) {
        this.m_iconRes = iconRes;
    }

    public Runnable infoCallBack() {
        return m_infoCallBack;
    }

    public void setIconTintAttr(Integer iconTintAttr) {
        this.m_iconTintAttr = iconTintAttr;
    }

    public String subtitle() {
        return m_subtitle;
    }

    public void subtitle(String subtitle) {
        this.m_subtitle = subtitle;
    }

    public String testId() {
        return m_testId;
    }

    public String title() {
        return m_title;
    }

    public Integer titleColorAttr() {
        return m_titleColorAtr;
    }

    public void titleColorAttr(Integer titleColorAtr) {
        this.m_titleColorAtr = titleColorAtr;
    }

    public int titleGravity() {
        return m_titleGravity;
    }

    public void titleGravity(int titleGravity) {
        this.m_titleGravity = titleGravity;
    }

    /**
     * Constants without a body use the shared page_config_item layout; SEPARATOR, FEEDBACK and
     * CUSTOM override layoutResId, and only FEEDBACK and CUSTOM override bottomSheetLayoutResId.
     */
    public enum PageConfigType {
        ACTION, ACTION_DO_NOT_DISMISS, TEXT_FIELD, CHECK_BOX, CHECK_BOX_DISMISS, SWITCH, SWITCH_PRIVACY, SWITCH_DISMISS, SEPARATOR {
			@Override
			public int layoutResId() {
				return R.layout.separator_1dp_with_margin;
			}
		},
		FEEDBACK {
			@Override
			public int layoutResId() {
				return R.layout.page_config_feedback_old;
			}

			@Override
			public int bottomSheetLayoutResId() {
				return R.layout.page_config_feedback;
			}
		},
		CUSTOM {
			@Override
			public int layoutResId() { return R.layout.page_config_custom; }

			@Override
			public int bottomSheetLayoutResId() { return R.layout.page_config_custom; }
		};

		/**
		 * Same value for every constant; only reached through the base layoutResId.
		 */
		private final int m_layoutResId = R.layout.page_config_item;

		/**
		 * True for ACTION, TEXT_FIELD, CHECK_BOX_DISMISS and SWITCH_DISMISS;
		 * ACTION_DO_NOT_DISMISS, CHECK_BOX, SWITCH, SWITCH_PRIVACY, SEPARATOR, FEEDBACK and CUSTOM
		 * give false.
		 */
		public boolean dismiss() {
            return this == ACTION || this == TEXT_FIELD || this == CHECK_BOX_DISMISS || this == SWITCH_DISMISS;
        }

        /**
         * TEXT_FIELD counts as an action, and ACTION_DO_NOT_DISMISS is an action that does not
         * dismiss.
         */
        public boolean isAction() {
            return this == ACTION || this == ACTION_DO_NOT_DISMISS || this == TEXT_FIELD;
        }

        public boolean isCheckbox() {
            return this == CHECK_BOX || this == CHECK_BOX_DISMISS;
        }

        /**
         * SWITCH_PRIVACY is a switch but not one of the dismissing types.
         */
        public boolean isSwitch() {
            return this == SWITCH || this == SWITCH_DISMISS || this == SWITCH_PRIVACY;
        }

		public int layoutResId() {
			return m_layoutResId;
		}

		/**
		 * Falls back to the normal layout, so SEPARATOR uses its separator layout in both menus,
		 * while FEEDBACK swaps page_config_feedback_old for page_config_feedback.
		 */
		public int bottomSheetLayoutResId() {
			return layoutResId();
		}
    }
}

/*
 * Builds one row of a page configuration menu from a PageConfigContext. The constructor picks a
 * normal or bottom-sheet layout for the context's type, inflates it, and then takes one of two
 * paths. For CUSTOM it hands a stub-inflated layout to the context's listener; otherwise it binds
 * the title, subtitle, toggle, info icon and icon views. Click listeners read and write the
 * context's configValue, run its callbacks and may ask the IPageConfigurable owner to dismiss the
 * dialog. applyCheckBoxState can be called again later to push the stored boolean back into the
 * toggle views.
 */
package com.lannelor.activity.configmenu;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import utils.S;

public class PageConfigMenuDataHolder {

  /**
   * Not final, and the click listeners below read it when they fire, so replacing it changes what
   * later clicks read and write.
   */
  public PageConfigContext              m_configContext;
  public final View                     m_actionView;
  public final IPageConfigurable        m_pageConfigurable;
  /**
   * These view references are assigned only on the non-CUSTOM path, so for CUSTOM rows they stay
   * null.
   */
  public View                           m_container;
  public TextView                       m_title;
  public TextView                       m_subtitle;
  public CheckBox                       m_checkBox;
  public SwitchCompat                   m_switch;
  public View                           m_infoIcon;
  public ImageView                      m_icon;
  public TextView m_idView;


  public PageConfigMenuDataHolder(com.lannelor.shared.activity.configmenu.PageConfigContext config,
                                  LayoutInflater inflater,
                                  ViewGroup container,
                                  com.lannelor.shared.activity.configmenu.IPageConfigurable pageConfigurable,
                                  Activity activityContext) {
    this(config, inflater, container, pageConfigurable, activityContext, false);
  }

  /**
   * A disabled context is still drawn, at reduced opacity, but its container gets no click
   * listener, so taps on it do nothing.
   */
  public PageConfigMenuDataHolder(com.lannelor.shared.activity.configmenu.PageConfigContext config,
                                  LayoutInflater inflater,
                                  ViewGroup container,
                                  com.lannelor.shared.activity.configmenu.IPageConfigurable pageConfigurable,
                                  Activity activityContext, boolean useBottomSheetLayout) {
    m_configContext = config;
    m_pageConfigurable = pageConfigurable;
    // Read once here, so a later change to the context's enabled flag does not restyle an already
    // built row.
    boolean isEnabled = m_configContext.enabled();

    final com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType configType = config.configType();
    int layoutRes;
    if (useBottomSheetLayout) {
      layoutRes = configType.bottomSheetLayoutResId();
    } else {
      layoutRes = configType.layoutResId();
    }
    m_actionView = inflater.inflate(layoutRes, container, false);
    // For example, a disabled entry renders at 0.4 alpha and an enabled one at full opacity.
    m_actionView.setAlpha(isEnabled ? 1.0f : 0.4f);

    if (configType == com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType.CUSTOM) {
      ViewStub stub = m_actionView.findViewById(R.id.page_config_stub);
      int customContextLayoutRes = m_configContext.customContextLayoutRes();
      // Inflate into a throwaway container to obtain the custom layout's params for the stub
      ViewGroup dummyContainer = new FrameLayout(stub.getContext());
      // Inflating into an empty parent makes the custom root child 0 of that parent, with
      // LayoutParams built from its own width and height attributes.
      inflater.inflate(customContextLayoutRes, dummyContainer);
      stub.setLayoutParams(dummyContainer.getChildAt(0).getLayoutParams());
      // The stub then inflates the same resource, so the custom view replaces the stub in the row
      // with the sizes read above.
      stub.setLayoutResource(customContextLayoutRes);
      View customView = stub.inflate();

      // The listener receives the live inflated view and the owner, so it can wire its own
      // controls.
      m_configContext.customContextListener().onViewInflated(customView, pageConfigurable);
    } else {
      if (m_configContext.highlightBackground()) {
        m_actionView.setBackgroundColor(BaseUIUtil.getColorFromTheme(m_actionView, R.attr.accent_color_10));
      }

      m_container = m_actionView.findViewById(R.id.item_container);
      m_title = m_actionView.findViewById(R.id.item_title);
      m_subtitle = m_actionView.findViewById(R.id.item_subtitle);
      m_checkBox = m_actionView.findViewById(R.id.item_check_box);
      m_switch = m_actionView.findViewById(R.id.item_switch);
      m_infoIcon = m_actionView.findViewById(R.id.item_info);
      m_icon = m_actionView.findViewById(R.id.item_icon);

      // SEPARATOR and FEEDBACK rows skip all of this binding; for them only the feedback setup and
      // the automation id lookup below apply.
      if (configType != com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType.SEPARATOR &&
          configType != com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType.FEEDBACK) {

        // One layout can hold both a checkbox and a switch; the type decides which one is shown.
        BaseUIUtil.visibleOrGone(m_checkBox, configType.isCheckbox());
        BaseUIUtil.visibleOrGone(m_switch, configType.isSwitch());
        BaseUIUtil.accessabilityDescription(m_title, m_configContext.title(), config.testId());
        m_title.setText(m_configContext.title());
        Integer titleColorAttr = m_configContext.titleColorAttr();

        // An explicit color attribute wins. Otherwise highlightTitle picks the accent color and
        // the default is the theme's primary text color.
        if (titleColorAttr != null) {
          m_title.setTextColor(BaseUIUtil.getColorFromTheme(m_title, titleColorAttr));
        } else {
          m_title.setTextColor(BaseUIUtil.getColorFromTheme(m_title, m_configContext.highlightTitle() ? R.attr.colorAccent : android.R.attr.textColorPrimary));
        }
        m_title.setGravity(m_configContext.titleGravity());

        // The subtitle is hidden when BaseUtils.isNull reports it empty, but its text and gravity
        // are still applied.
        BaseUIUtil.visibleOrGone(m_subtitle, !BaseUtils.isNull(m_configContext.subtitle()));
        m_subtitle.setText(m_configContext.subtitle());
        m_subtitle.setGravity(m_configContext.titleGravity());

        if (configType.isAction()) {
          // The callback runs before the optional dismiss, so it still executes while the dialog
          // is open.
          if (isEnabled) {
            m_container.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                m_configContext.callBack().run();
                if (configType.dismiss()) {
                  m_pageConfigurable.dismissPageConfigurationDialog();
                }
              }
            });
          }
        }

        else if (configType.isCheckbox() || configType.isSwitch()) {
          // Seeds the toggle from the stored value before any click can flip it.
          applyCheckBoxState();

          if (isEnabled) {
            m_container.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Both views are flipped to keep them in step, and the one matching the type
                // supplies the new state. For example, if the stored value is TRUE, a tap yields
                // FALSE, which differs, so FALSE is stored and the callback runs.
                m_checkBox.setChecked(!m_checkBox.isChecked());
                m_switch.setChecked(!m_switch.isChecked());
                Boolean newCheckBoxState = (configType.isCheckbox() ? m_checkBox : m_switch).isChecked();
                Boolean prevCheckBoxState = (Boolean) m_configContext.configValue();

                // The callback fires only on a real change or when no value was stored yet. The
                // dismiss below happens either way.
                if (prevCheckBoxState == null || prevCheckBoxState.booleanValue() != newCheckBoxState.booleanValue()) {
                  m_configContext.configValue(newCheckBoxState);
                  m_configContext.callBack().run();
                }


                if (configType.dismiss()) {
                  m_pageConfigurable.dismissPageConfigurationDialog();
                }
              }
            });
          }
        }

        // When hasInfoIcon is false, the icon keeps whatever visibility the layout gives it.
        if (m_configContext.hasInfoIcon()) {
          m_infoIcon.setVisibility(View.VISIBLE);
          m_infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              m_configContext.infoCallBack().run();
            }
          });
        }

        // These flags let each view draw its own disabled state on top of the alpha set earlier.
        m_actionView.setEnabled(isEnabled);
        m_container.setEnabled(isEnabled);
        m_title.setEnabled(isEnabled);
        m_checkBox.setEnabled(isEnabled);
        m_switch.setEnabled(isEnabled);

        if (m_configContext.iconRes() != null) {
          m_icon.setVisibility(View.VISIBLE);

          // Taking a new drawable from the constant state and mutating it means the tint below
          // applies only to this row and does not affect other uses of the same resource.
          Drawable mutateFavIcon = AppCompatResources.getDrawable(container.getContext(), m_configContext.iconRes())
              .getConstantState()
              .newDrawable()
              .mutate();

          // Tint precedence is accent when highlighted, then the title's current text color
          // (already set above), then the tint attribute; with none of these the icon stays
          // untinted.
          if (m_configContext.highlightIcon()) {
            DrawableCompat.setTint(mutateFavIcon, BaseUIUtil.getColorFromTheme(m_title, R.attr.colorAccent));
          } else if (m_configContext.applyTextColorAsIconInt()) {
            DrawableCompat.setTint(mutateFavIcon, m_title.getCurrentTextColor());
          } else if (m_configContext.getIconTintAttr() != null) {
            DrawableCompat.setTint(mutateFavIcon, BaseUIUtil.getColorFromTheme(m_title, m_configContext.getIconTintAttr()));
          }

          m_icon.setImageDrawable(mutateFavIcon);

        } else {
          m_icon.setVisibility(View.GONE);
        }
      }

      if (configType == com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType.FEEDBACK) {
        // Turning off parent hierarchy animation makes changes inside this row animate without
        // also animating the views that contain it.
        LayoutTransition lt = new LayoutTransition();
        lt.setAnimateParentHierarchy(false);
        ((LinearLayout) m_actionView).setLayoutTransition(lt);

        // Clicks on FEEDBACK rows go to sendFeedback, so activityContext must be a BaseActivity
        // there.
        m_actionView.setOnClickListener(view -> sendFeedback(activityContext));
      }

      // Runs for every non-CUSTOM type, separators included. A layout without this view only logs
      // a warning.
      m_idView = m_actionView.findViewById(R.id.automationId);

      if (m_idView != null) {//Might be null
        m_idView.setText(m_configContext.testId());
      } else {
        S.warning("Trying to create PageConfigMenuDataHolder in " + m_configContext.title() + " with no id!");
      }
    }
  }


  /**
   * The cast requires a BaseActivity. The dialog is dismissed first, then the feedback form starts
   * with the activity's screen name.
   */
  public final void sendFeedback(Activity activityContext) {

    BaseActivity act = (BaseActivity) activityContext;

    m_pageConfigurable.dismissPageConfigurationDialog();
    act.getOrCreateFeedbackLogic().startFeedbackForm(act.screenNameForFeedback());
  }

  /**
   * Does nothing for types that are neither checkbox nor switch. Both views receive the value,
   * matching the click handler that flips both.
   */
  public final void applyCheckBoxState() {
    if (!m_configContext.configType().isCheckbox() && !m_configContext.configType().isSwitch()) {
      return;
    }

    // A missing stored value leaves both views unchanged and only logs an error; a non-Boolean
    // value would fail the cast.
    if (m_configContext.configValue() != null) {
      Boolean value = (Boolean) m_configContext.configValue();
      m_checkBox.setChecked(value);
      m_switch.setChecked(value);
    } else {
      S.err("Page config CheckBox failed to be initialized by initial state");
    }
  }

  @Override
  public String toString() {
    // Produces the config type's enum name and the title, for use in log messages.
    return "[" + m_configContext.configType().name() + ": title=" + m_configContext.title() + "]";
  }

  public View actionView() {
    return m_actionView;
  }
}

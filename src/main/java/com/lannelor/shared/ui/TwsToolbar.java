/*
 * Lays out a custom toolbar row whose children are sorted by a role stored in their LayoutParams:
 * navigation, title, tools and several single-instance buttons. Each onMeasure rebuilds the role
 * fields by scanning the children (clearRoles, then setViewsToRoles). The scan creates default
 * views for empty roles when the XML flags read in init enable them, and records duplicate-role
 * children for removal in onLayout. Measuring adds widths into m_widthUsed and keeps the tallest
 * child in m_maxHeight. onLayout places navigation at the start, end-side buttons from the end,
 * tool views up to a limit, and the title last in the space left or on a second row. The role
 * getters rerun the scan when their field is null, and setNavigationType pushes drawable changes
 * to registered listeners and to the navigation icon.
 */
package com.lannelor.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.R;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.app.InNutshellFyiCounterHandler;
import com.lannelor.shared.fyi.FyiUnreadCounterMgr;
import com.lannelor.shared.fyi.TwsNotificationButton;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.ui.TwsPushMessageHandler;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.AllowedFeatures;
import control.Control;

import cqe.CQEManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lang.CL;

import utils.NamedLogger;
import utils.Optional;

/**
 * Fully custom implementation of the Android Toolbar. 
 *
 */
public class TwsToolbar extends ViewGroup
{
  /**
   * One logger shared by every toolbar and by LayoutParams, used for role conflicts and for
   * failures caught in the tint and text setters.
   */
  public static final ILog s_logger = new NamedLogger("TwsToolbar");
  /**
   * Filled by setViewsToRoles, which walks children from last to first, so after a scan this holds
   * TOOL children in reverse child order; onLayout places them from the end edge in this list
   * order.
   */
  public final ArrayList<View> m_toolViews = new ArrayList<View>(2);
  /**
   * Child indices of views that lost a role to another view with the same role, recorded in
   * descending order and consumed by the next onLayout.
   */
  public final ArrayList<Integer> m_removableViews = new ArrayList<Integer>(0);
  /**
   * The free area during onLayout, in this view's own coordinates; each layoutFromStart or
   * layoutFromEnd call shrinks it by the width the placed child took, margins included.
   */
  public final Rect m_containerRect = new Rect();
  /**
   * Scratch rect reused for each child: the slot the child may occupy before gravity is applied.
   */
  public final Rect m_childRect = new Rect();
  /**
   * Scratch rect that receives the gravity-adjusted bounds passed to child.layout.
   */
  public final Rect m_childGravityRect = new Rect();
  /**
   * Second-row area under the navigation row, used for the title only when m_newLineTitle is set.
   */
  public final Rect m_customRect = new Rect();
  /**
   * Width consumed so far in the current onMeasure; each measured child is given the width spec
   * minus this value.
   */
  public int m_widthUsed;
  /**
   * Reset to 0 by onMeasure and never increased here, so every child is measured against the full
   * height spec.
   */
  public int m_heightUsed;
  /**
   * FAQ button width, read from the same toolbar_button_size attribute as the action button size
   * but falling back to a minimum-width dimension.
   */
  public int m_faqActionButtonWidth;
  /**
   * Tallest child height plus its vertical margins, gathered during onMeasure.
   */
  public int m_maxHeight;
  /**
   * Role views stay null until a role scan assigns them; a default view is created only for roles
   * whose default flag allows it.
   */
  public View m_navigationView;
  public View m_titleView;
  public View m_notificationView;
  public View m_privacyModeToggleView;
  public View m_feedbackView;
  public View m_faqView;
  public View m_optionsMenuView;
  public View m_searchView;  
  /**
   * Flags read from XML that decide whether setViewsToRoles creates a default view when no child
   * claims the role.
   */
  public boolean m_titleDefault;
  public boolean m_notificationDefault;
  public SearchDefault m_searchDefault;
  public boolean m_privacyModeDefault;
  public boolean m_feedbackDefault;
  public boolean m_faqDefault;
  public boolean m_optionsMenuDefault;
  /**
   * Drawable currently shown by the navigation view; starts equal to m_navDrawableDefault and
   * changes through setNavigationType.
   */
  public NavDefaultDrawable m_navDrawable;
  /**
   * Drawable chosen in XML, or defaultMenuOpener when the attribute is absent; kept unchanged
   * after init.
   */
  public NavDefaultDrawable m_navDrawableDefault;
  /**
   * Title text color; null when the attribute is absent, which leaves the color from the text
   * appearance.
   */
  public Integer m_colorDefault;
  /**
   * Icon tint; null means the icons keep their own drawable colors.
   */
  public Integer m_tint;
  /**
   * When true, the title sits on its own row below the icons instead of sharing their row.
   */
  public boolean m_newLineTitle;
  /**
   * Chooses whether the title or the tool views are measured first and so get first claim on the
   * remaining width.
   */
  public boolean m_measureTitleBeforeTools;
  /**
   * Height in pixels of the first row when the title is on a second row; -1 when unset, which
   * makes the first row span the whole height.
   */
  public int m_childHeight;
  public int m_titleTextAppearance;
  public int m_actionButtonSize;
  public int m_notificationActionButtonSize;
  public int m_actionButtonPadding;
  
  /**
   * In impact builds a true value switches the ACCOUNT icon to its notification variant; it is
   * read only when the icon is next rebuilt.
   */
  public boolean m_hasImpactExcessLiqNotification;
  /**
   * A set, so registering the same listener twice keeps one entry; the order in which listeners
   * are called is not defined.
   */
  public final Set<NavDrawableChangeListener> m_navDrawableChangeListeners = new HashSet<>();
  
  /** Provides a callaback on change of NavDefaultDrawable. */
  public interface NavDrawableChangeListener
  {
    void onNavDrawableChanged(TwsToolbar.NavDefaultDrawable navDrawableDefault);
  }
   
  /** The layout parameter LayoutParams of  TwsToolbar. */
  public static class LayoutParams extends MarginLayoutParams
  {
    /** The supported roles in the TwsToolbar. */
    public enum Role
    {
      NAVIGATION,
      TITLE,
      TOOL,
      APPICON,
      NOTIFICATION, 
      SEARCH,
      PRIVACY_TOGGLE,
      FEEDBACK,
      FAQ,
      OPTIONS_MENU
    }
    
    /** The role for the view for which it is used the LayoutParams. */
    public Role m_role = Role.TOOL;
    /** The gravity of the view. */
    public int m_gravity = Gravity.CENTER;

    /**
     * Reads role and gravity from XML. The role is stored as an enum ordinal, so an out-of-range
     * value throws inside the try; the exception is logged and both fields keep their defaults of
     * TOOL and CENTER.
     */
    public LayoutParams(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      
      final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwsToolbarLayoutParams);
      try
      {
        m_role = Role.values()[a.getInt(R.styleable.TwsToolbarLayoutParams_role, m_role.ordinal())];
        m_gravity = a.getInt(R.styleable.TwsToolbarLayoutParams_android_layout_gravity, m_gravity);
      }
      catch(Exception e)
      {
        s_logger.err(e);
      }
      finally
      {
        // Recycling in finally returns the TypedArray even when reading an attribute failed.
        a.recycle();
      }
    }

    /**
     * Used by all the code-built defaults; width and height are pixel sizes or the ViewGroup
     * WRAP_CONTENT/MATCH_PARENT constants.
     */
    public LayoutParams(int width, int height, int gravity, Role role)
    {
      super(width, height);
      this.m_role = role;
      this.m_gravity = gravity;
    }
    /**
     * Copies sizes and margins only; the field initializers still apply, so the role is TOOL and
     * the gravity CENTER.
     */
    public LayoutParams(MarginLayoutParams source)
    {
      super(source);
    }
    /**
     * Copies width and height only, with zero margins, role TOOL and gravity CENTER.
     */
    public LayoutParams(ViewGroup.LayoutParams source)
    {
      super(source);
    }
  }
  
  /** Creates the toolbar from XML attributes. */
  public TwsToolbar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs, 0);
  }
  
  /** Initialization. */
  public final void init(Context context, AttributeSet attrs, int defStyle)
  {
    final TypedArray a = context.getTheme().obtainStyledAttributes(
      attrs, R.styleable.TwsToolbar, defStyle, 0);
    
    try
    {
      // The navigation drawable is stored as an enum ordinal; without the attribute it falls back
      // to defaultMenuOpener.
      m_navDrawableDefault = NavDefaultDrawable.values()[a.getInt(R.styleable.TwsToolbar_navigation_default_drawable, defaultMenuOpener().ordinal())];
      m_navDrawable = m_navDrawableDefault;
      m_titleDefault = a.getBoolean(R.styleable.TwsToolbar_title_default, true);
      m_notificationDefault = a.getBoolean(R.styleable.TwsToolbar_notification_default, false);
      m_searchDefault = SearchDefault.values()[a.getInt(R.styleable.TwsToolbar_search_default, SearchDefault.NONE.ordinal())];
      m_privacyModeDefault = a.getBoolean(R.styleable.TwsToolbar_privacymode_default, false);
      // Without the attribute, feedback defaults on only when the build is not an impact build and
      // feedback is allowed.
      m_feedbackDefault = a.getBoolean(R.styleable.TwsToolbar_feedback_default, !AllowedFeatures.impactBuild() && AllowedFeatures.allowFeedback());
      m_faqDefault = a.getBoolean(R.styleable.TwsToolbar_faq_default, false);
      m_optionsMenuDefault = a.getBoolean(R.styleable.TwsToolbar_optionsmenu_default, false);

      m_newLineTitle = a.getBoolean(R.styleable.TwsToolbar_new_line_title, false);
      m_measureTitleBeforeTools = a.getBoolean(R.styleable.TwsToolbar_measure_title_before_tools, false);
      m_childHeight = a.getDimensionPixelSize(R.styleable.TwsToolbar_child_height, -1);

      m_titleTextAppearance = a.getResourceId(R.styleable.TwsToolbar_title_text_appearance, R.style.windowTitleText);
      // The hasValue guard keeps m_colorDefault null when no color is given, so the title keeps
      // its appearance color.
      if (a.hasValue(R.styleable.TwsToolbar_titleTextColor))
      {
        m_colorDefault = a.getColor(R.styleable.TwsToolbar_titleTextColor, 0xFF00FF00);
      }
      
      if (a.hasValue(R.styleable.TwsToolbar_tint))
      {
        m_tint = a.getColor(R.styleable.TwsToolbar_tint, 0xFF00FF00);
      }
      else
      {
        // With no tint attribute the icons take the title color, so a title color alone also tints
        // every icon.
        m_tint = m_colorDefault;
      }

      // All three sizes read the same toolbar_button_size attribute: when it is set, buttons, the
      // notification height and the FAQ width all share it; when it is absent, the notification
      // height becomes WRAP_CONTENT.
      m_actionButtonSize = a.getDimensionPixelSize(R.styleable.TwsToolbar_toolbar_button_size, L.getDimensionPixels(R.dimen.action_button_size));
      m_notificationActionButtonSize = a.getDimensionPixelSize(R.styleable.TwsToolbar_toolbar_button_size, ViewGroup.LayoutParams.WRAP_CONTENT);
      
      m_faqActionButtonWidth = a.getDimensionPixelSize(R.styleable.TwsToolbar_toolbar_button_size, L.getDimensionPixels(R.dimen.abc_action_button_min_width_material));

      // One padding value applied to all four sides of the action buttons; 0 when absent.
      m_actionButtonPadding = a.getDimensionPixelSize(R.styleable.TwsToolbar_toolbar_button_padding, 0);

    }
    finally
    {
      a.recycle();
    }
  }
  
  /** Gets the measured width of the view for the provided param and the margins. */
  public final int getMeasuredFullWidth(View view)
  {
    // Returns 0 for a null or GONE view so callers can reserve space for optional views; for
    // example, a 48px view with 10px margins on each side gives 68. The cast relies on
    // checkLayoutParams having converted every child's params.
    int result = 0;
    if (view != null
        && view.getVisibility() != View.GONE)
    {
       final LayoutParams lp = (LayoutParams) view.getLayoutParams();
       result = lp.leftMargin + view.getMeasuredWidth() + lp.rightMargin;
    }
    return result;
  }
  
  /** Creates the view that implements the navigation. */
  public final ImageView createNavigationView(final NavDefaultDrawable navigation)
  {
    // The view takes its default look from the toolbarNavigationButtonStyle theme attribute.
    ImageView result = new ImageView(getContext(), null, R.attr.toolbarNavigationButtonStyle);
    result.setTag("navigation");
    setNavigationViewParams(result, navigation);
    setActionButtonPadding(result);
    // The description comes from the enum constant, so NONE gets an empty string.
    result.setContentDescription(navigation.contentDescription());
    return result;
  }

  /**
   * Applies m_actionButtonPadding equally on every side.
   */
  private void setActionButtonPadding(View view)
  {
    view.setPadding(m_actionButtonPadding, m_actionButtonPadding, m_actionButtonPadding, m_actionButtonPadding);
  }

  /**
   * Sets the icon and scale type, then the accessibility text: HAMBURGER reads as the navigation
   * menu, BACK and CLOSE share the back text, ACCOUNT the account menu text, and NONE gets none.
   */
  public final void setNavigationViewParams(ImageView result, NavDefaultDrawable navigation)
  {
    setNavigationIcon(result, navigation);
    result.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    if(navigation == NavDefaultDrawable.HAMBURGER) BaseUIUtil.accessabilityDescription(result, R.string.NAV_MENU, "NAV_MENU");
    else if(navigation == NavDefaultDrawable.BACK || navigation == NavDefaultDrawable.CLOSE) BaseUIUtil.accessabilityDescription(result, R.string.BACK, "BACK");
    else if(navigation == NavDefaultDrawable.ACCOUNT ) BaseUIUtil.accessabilityDescription(result, R.string.ACCOUNT_MENU, "ACCOUNT_MENU");
  }

  /**
   * A null view is ignored, which lets setNavigationType run even when getNavigationView finds no
   * navigation view.
   */
  public final void setNavigationIcon(ImageView result, NavDefaultDrawable navigation)
  {
    if (result == null)
    {
      return;
    }

    // NONE hides the view as GONE so it takes no width in measure or layout.
    BaseUIUtil.visibleOrGone(result, navigation != NavDefaultDrawable.NONE);
    result.setImageResource(getNavigationIcon(navigation));
    if (m_tint != null)
    {
       // For a layered hamburger, only the bar layer takes the tint and the dot layer gets its own
       // notification color, so the dot stays distinguishable.
       if(NavDefaultDrawable.HAMBURGER == navigation && result.getDrawable() instanceof LayerDrawable)
       {
        LayerDrawable layerDrawable = (LayerDrawable) result.getDrawable();
         final Drawable hamburger = layerDrawable.findDrawableByLayerId(R.id.hamburger);
         final Drawable notificationDot = layerDrawable.findDrawableByLayerId(R.id.notification);
         hamburger.setColorFilter(m_tint,PorterDuff.Mode.SRC_ATOP);
         notificationDot.setColorFilter(L.getColor(R.color.toolbar_navigation_notification_color), PorterDuff.Mode.SRC_ATOP);
       }
       else if(navigation == NavDefaultDrawable.ACCOUNT && result.getDrawable() instanceof LayerDrawable)
       {
         LayerDrawable layerDrawable = (LayerDrawable) result.getDrawable();
         // The filter is cleared on the whole layer list first, then only the account layer is
         // tinted, so the other layers keep their own colors.
         layerDrawable.clearColorFilter();
         final Drawable accountDrawable = layerDrawable.findDrawableByLayerId(R.id.account);
         accountDrawable.setColorFilter(m_tint.intValue(), PorterDuff.Mode.SRC_ATOP);
       }
       else
       {
         // Single-layer icons are tinted as a whole.
         result.setColorFilter(m_tint.intValue());
       }
    }

    Drawable nav = result.getDrawable();
    if (nav != null)
    {
      // Auto-mirroring flips the icon in right-to-left layouts, so an arrow points toward the
      // start edge.
      nav.setAutoMirrored(true);
    }
  }
  
  /**
   * Maps a drawable choice to a drawable resource id, returning 0 for NONE. For ACCOUNT, the
   * pending count comes from the pending task descriptor. In impact builds, either pending tasks
   * or the excess-liquidity flag selects the notification variant; otherwise only pending tasks
   * do.
   */
  public final int getNavigationIcon(NavDefaultDrawable navDrawableDefault)
  {
    int result=0;

    switch(navDrawableDefault)
    {
      case HAMBURGER:
        result = showHamburgerWithNotification() ? R.drawable.tws_toolbar_notification_hamburger : R.drawable.tws_toolbar_hamburger;
        break;
      case BACK:
        result = R.drawable.tws_toolbar_navigation_up;
        break;
      case CLOSE:
        result = R.drawable.tws_toolbar_close;
        break;
      case ACCOUNT:
        final boolean pending = CQEManager.getInstance().portalPendgingTaskDescriptor().qty() > 0;
        if (AllowedFeatures.impactBuild())
        {
          if (!m_hasImpactExcessLiqNotification && !pending)
          {
            result = R.drawable.tws_toolbar_account;
          }
          else
          {
            result = R.drawable.impact_toolbar_notification_account;
          }
        }
        else
        {
          if (pending)
          {
            result = R.drawable.toolbar_notification_account;
          }
          else
          {
            result = R.drawable.ic_account;
          }
        }
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Rebuilds the icon for the current drawable, so unread and pending state is read again; the
   * listeners are also called again.
   */
  public void updateNavigationIcon()
  {
    setNavigationType(m_navDrawable);
  }
  
  /**
   * True when any unread source applies: a non-null FYI count other than "0", unread bulletins,
   * unread push messages, or an in-nutshell counter above 0. With no login subscription, bulletins
   * and the in-nutshell counter count as nothing to show.
   */
  public final boolean showHamburgerWithNotification()
  {
    ILoginSubscription loginSubscription = SharedFactory.getClient().loginSubscription();
    boolean bulletinUnread = loginSubscription != null && !loginSubscription.asyncNotificationManager().bulletinsMessageHandler().allBulletinsRead();
    boolean fyiUnread = !TwsPushMessageHandler.instance().allMessagesRead();
    String fyiCount = FyiUnreadCounterMgr.INSTANCE.getCount();
    //if fyiCount is 0, but has unread fyi there should be notification
    boolean fyiCountNotNull = BaseUtils.isNotNull(fyiCount) && !(fyiCount.equals("0"));
    boolean showNotification = fyiCountNotNull || bulletinUnread || fyiUnread;
    InNutshellFyiCounterHandler inNutshellFyiCounterHandler = loginSubscription != null ? loginSubscription.asyncNotificationManager().inNutshellFyiCounterHandler() : null;
    return (inNutshellFyiCounterHandler != null && inNutshellFyiCounterHandler.count()> 0) || showNotification;
  }

  /** Creates the default view used for navigation. */
  public final View createDefaultNavigationView()
  {
    // Only the four visible drawables produce a view; NONE returns null, so no default navigation
    // view is added.
    View result = null;    
    switch(m_navDrawable)
    {
      case HAMBURGER:
      case BACK: 
      case CLOSE:
      case ACCOUNT:
        result = createNavigationView(m_navDrawable);
        break;
      default:
        break;
    }
    if (result != null) result.setId(R.id.nav_icon);
    return result;
  }

  /** Adds a navigation drawable change listener, and calls its event procedure immediately. */
  public void addNavDrawableChangeListener(NavDrawableChangeListener listener)
  {
    // The immediate call brings a new listener in line with the current drawable without waiting
    // for the next change.
    m_navDrawableChangeListeners.add(listener);
    listener.onNavDrawableChanged(m_navDrawable);
  }

  /**
   * The field is updated before listeners run so they see the new value. getNavigationView may
   * trigger a role scan if no navigation view is assigned yet.
   */
  public void setNavigationType(NavDefaultDrawable navDrawable)
  {
    m_navDrawable = navDrawable;
    m_navDrawableChangeListeners.forEach( change -> change.onNavDrawableChanged(navDrawable) );
    setNavigationIcon((ImageView)getNavigationView(), navDrawable);
  }

  /** The drawables supported by the navigation view. */
  public enum NavDefaultDrawable
  {
    NONE,
    HAMBURGER       {
                      @Override public String contentDescription() { return L.getString(R.string.MENU); }
                    },
    BACK            {
                      @Override public String contentDescription() { return L.getString(R.string.BACK); }
                    },
    CLOSE           {
                      @Override public String contentDescription() { return L.getString(R.string.CLOSE); }
                    },
    ACCOUNT         {
                      @Override public String contentDescription() { return CL.get(CL.ACCOUNT); }
                    };

    
    /**
     * Default for constants without their own override, which is only NONE.
     */
    public String contentDescription() { return ""; }
  }
  
  /**
   * Default search button mode: NONE creates none, NORMAL a full-size button placed from the end,
   * and MINI a small button placed from the start after the title.
   */
  public enum SearchDefault
  {
    NONE,
    NORMAL,
    MINI
  }

  /**
   * ACCOUNT is chosen in impact builds or when the legacy menu is off; HAMBURGER only when the
   * legacy menu is shown outside impact builds.
   */
  public static NavDefaultDrawable defaultMenuOpener()
  {
    if (AllowedFeatures.impactBuild() || !Config.INSTANCE.showLegacyMenu())
    {
      return NavDefaultDrawable.ACCOUNT;
    }
    return NavDefaultDrawable.HAMBURGER;
  }

  /** Creates the layout parameter for the default navigation view. */
  public final LayoutParams createDefaultNavigationViewLayoutParams()
  {
    // A square button of m_actionButtonSize with the same navigation margin on both sides.
    final LayoutParams lpNavigation = new LayoutParams(m_actionButtonSize, m_actionButtonSize,
      Gravity.CENTER, LayoutParams.Role.NAVIGATION);
    int margin = getResources().getDimensionPixelSize(R.dimen.toolbar_navigation_margin);
    lpNavigation.setMarginStart(margin);
    lpNavigation.setMarginEnd(margin);
    return lpNavigation;
  }
  
  /** Creates the default view used for the title. */
  public final View createDefaultTitleView()
  {
    // Default title: a single-line text view that ellipsizes at the end and takes the activity
    // title, or empty text when the context has no activity.
    final AdjustableTextView result = new AdjustableTextView(getContext());
    result.setTextAppearance(getContext(), m_titleTextAppearance);
    
    if (m_colorDefault != null)
    {
      result.setTextColor(m_colorDefault);
    }

    // Converts the pixel dimension to dip by dividing by density; for example, 24px at density 2.0
    // gives a 12dip minimum.
    result.minTextSizeDip(getResources().getDimension(R.dimen.window_title_text_size_toolbar_min) / getResources().getDisplayMetrics().density);
    result.setMaxLines(1);
    result.setEllipsize(TextUtils.TruncateAt.END);
    result.setTag("title");
    result.setAccessibilityHeading(true);
    final Activity a = BaseUIUtil.getActivityFromContext(getContext());
    result.setText(a == null ? "" : a.getTitle());
    return result;
  }
  
  /** Creates the layout parameter for the default title view. */
  public final TwsToolbar.LayoutParams createDefaultTitleViewLayoutParams()
  {
    // The start margin always applies; an equal end margin is added only on a title row of its
    // own, since a same-row title is bounded by icons instead.
    int title_margin_left = getResources().getDimensionPixelSize(R.dimen.toolbar_title_margin_left);
    
    final TwsToolbar.LayoutParams lpTitle = new TwsToolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER, LayoutParams.Role.TITLE);
    lpTitle.setMarginStart(title_margin_left);
    if (m_newLineTitle)
    {
      lpTitle.setMarginEnd(title_margin_left);
    }
    return lpTitle;
  }
  
  /** Creates the default view used for notifications. */
  public final View createDefaultNotificationView()
  {
    TwsNotificationButton result = new TwsNotificationButton(getContext());
    result.setId(R.id.fyi_icon);
    result.setTag("notification");
    if (m_tint != null)
    {
      result.setTint(m_tint);
    }
    return result;
  }
  
  /** Creates the layout parameter for the default notification view. */
  public final TwsToolbar.LayoutParams createDefaultNotificationViewLayoutParams()
  {
    // The notification height follows toolbar_button_size or wraps its content; the 10 margins are
    // raw pixels, not density-scaled.
    final TwsToolbar.LayoutParams result = new TwsToolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, m_notificationActionButtonSize, Gravity.CENTER, LayoutParams.Role.NOTIFICATION);
    result.setMarginStart(10);
    result.setMarginEnd(10);
    return result;
  }
  
  /** Creates the layout parameter for the default privacy toggle view. */
  public final TwsToolbar.LayoutParams createPrivacyModeToggleViewLayoutParams()
  {
    // Square button of m_actionButtonSize, centered.
    return new TwsToolbar.LayoutParams(m_actionButtonSize, m_actionButtonSize, Gravity.CENTER, LayoutParams.Role.PRIVACY_TOGGLE);
  }
  
  /** Creates the layout parameter for the default feedback view. */
  public final TwsToolbar.LayoutParams createFeedbackViewLayoutParams()
  {
    // Square button of m_actionButtonSize, centered.
    return new TwsToolbar.LayoutParams(m_actionButtonSize, m_actionButtonSize, Gravity.CENTER, LayoutParams.Role.FEEDBACK);
  }

  public final LayoutParams createFaqViewLayoutParams()
  {
    // Width from m_faqActionButtonWidth, height wraps the content.
    return new TwsToolbar.LayoutParams(m_faqActionButtonWidth, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.FAQ);
  }
  /** Creates the default view used for feedback. */
  public final View createFeedbackView()
  {
    // Starts GONE, so it takes no width in measure or layout until something makes it visible.
    final ImageView result = new ImageView(getContext(), null, R.attr.windowTitleButtonStyle);
    result.setId(R.id.impact_feedback_icon);
    if (m_tint != null)
    {
      ImageViewCompat.setImageTintList(result, ColorStateList.valueOf(m_tint));
    }
    result.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_impact_feedback_like));
    
    // The tag is the lowercase role name, "feedback".
    result.setTag(LayoutParams.Role.FEEDBACK.toString().toLowerCase());
    result.setContentDescription(L.getString(R.string.FEEDBACK));
    result.setVisibility(View.GONE);
    setActionButtonPadding(result);
    return result;
  }

  public final View createFaqView()
  {
    final ImageView faqIconView = new ImageView(getContext(), null, R.attr.windowTitleButtonStyle);
    faqIconView.setId(R.id.impact_faq_icon);
    if (m_tint != null)
    {
      ImageViewCompat.setImageTintList(faqIconView, ColorStateList.valueOf(m_tint));
    }
    faqIconView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_impact_faq));

    // Unlike the feedback view, the tag keeps the enum's uppercase name, "FAQ".
    faqIconView.setTag(LayoutParams.Role.FAQ.toString());
    setActionButtonPadding(faqIconView);
    return faqIconView;
  }


  /** Creates the default view used for the search. */
  public final View createDefaultSearchView()
  {
    // NORMAL uses the full button style with action padding; every other mode gets the small style
    // with no extra padding.
    final ImageView result;
    if (m_searchDefault == SearchDefault.NORMAL)
    {
      result = new ImageView(getContext(), null, R.attr.windowTitleButtonStyle);
      result.setImageResource(R.drawable.search);
      setActionButtonPadding(result);
    }
    else
    {
      result = new ImageView(getContext(), null, R.attr.windowTitleButtonSmallStyle);
      result.setImageResource(R.drawable.tws_toolbar_search);
    }
    
    if (m_tint != null)
    {
      result.setColorFilter(m_tint);
    }
    
    result.setTag("search");
    BaseUIUtil.accessabilityDescription(result, R.string.SEARCH, "SEARCH");
    return result;
  }
  
  public final TwsToolbar.LayoutParams createDefaultSearchViewLayoutParams()
  {
    TwsToolbar.LayoutParams lpSearch;
    if (m_searchDefault == SearchDefault.NORMAL)
    {
      lpSearch = new TwsToolbar.LayoutParams(m_actionButtonSize, m_actionButtonSize,
        Gravity.CENTER, LayoutParams.Role.SEARCH);
    }
    else
    {
      // MINI search is a square the size of the big title text dimension, with a standard inset on
      // both sides.
      lpSearch = new TwsToolbar.LayoutParams(
        L.getDimensionPixels(R.dimen.window_title_text_size_big),
        L.getDimensionPixels(R.dimen.window_title_text_size_big),
        Gravity.CENTER, LayoutParams.Role.SEARCH);
      lpSearch.setMarginStart(L.getDimensionPixels(R.dimen.standart_inset));
      lpSearch.setMarginEnd(L.getDimensionPixels(R.dimen.standart_inset));
    }
    return lpSearch;
  }
  
  /** Creates the default view used for the privacy mode toggling. */
  public final CheckableImageView createPrivacyModeToggleView()
  {
    final CheckableImageView result = new CheckableImageView(getContext(), null, R.attr.windowTitleButtonStyle);
    // With no tint or title color set, the privacy toggle keeps the drawable's own colors.
    result.setImageResource(AllowedFeatures.impactBuild() ? R.drawable.ic_impact_privacy : R.drawable.design_password_eye);
    if (m_tint != null)
    {
      result.setColorFilter(m_tint.intValue());
    }
    result.setTag("privacy");
    setActionButtonPadding(result);
    return result;
  }
  
  /** Creates and returns the default options menu view. */
  public final ImageView createOptionsMenuView()
  {
    // Clicks reach the activity's page-config menu handler only when the context is an
    // ISharedBaseActivity; otherwise no click listener is set.
    final ImageView result = new ImageView(getContext(), null, R.attr.windowTitleButtonStyle);
    result.setId(R.id.vertical_ellipsis_icon_id);
    result.setImageResource(R.drawable.tws_toolbar_menu);    
    if (m_tint != null)
    {
      result.setColorFilter(m_tint);
    }
    result.setTag("optionsmenu");
    if (getContext() instanceof ISharedBaseActivity)
    {
      result.setOnClickListener(view -> ((ISharedBaseActivity)getContext()).onPageConfigMenuClick(view));
    }
    
    return result;
  }
  
  /** Creates the layout parameter for the options menu view. */
  public final TwsToolbar.LayoutParams createOptionsMenuLayoutParams()
  {
    // Width comes from the overflow-button minimum width dimension, height from
    // m_actionButtonSize.
    return new TwsToolbar.LayoutParams(
      L.getDimensionPixels(R.dimen.abc_action_button_min_width_overflow_material),
      m_actionButtonSize, Gravity.CENTER, LayoutParams.Role.OPTIONS_MENU);
  }

  /** Lays out the child from the start edge of the given rect, taking RTL into account. */
  public final void layoutFromStart(View child, Rect accessibleRect)
  {
    // In right-to-left layout the start edge is the right edge.
    if (isInRtl())
    {
      layoutFromRight(child, accessibleRect);
    }
    else
    {
      layoutFromLeft(child, accessibleRect);
    }
  }

  /** Lays out the child from the end edge of the given rect, taking RTL into account. */
  public final void layoutFromEnd(View child, Rect accessibleRect)
  {
    // In right-to-left layout the end edge is the left edge.
    if (isInRtl())
    {
      layoutFromLeft(child, accessibleRect);
    }
    else
    {
      layoutFromRight(child, accessibleRect);
    }
  }

  /** Lays out the child from the left edge of the given rect and shrinks the rect; {@link LayoutParams#m_gravity} is applied. */
  public final void layoutFromLeft(View child, Rect accessibleRect)
  {
    // GONE children are skipped and leave the rect unchanged. Example: rect left 0, margins 8 and
    // 8, width 48 gives a slot from 8 to 56 and moves the rect's left edge to 64. The slot spans
    // the rect's height minus the vertical margins, and gravity positions the child inside it.
    if (child.getVisibility() != GONE)
    {
      final LayoutParams lp = (LayoutParams) child.getLayoutParams();
      
      m_childRect.left = accessibleRect.left + lp.leftMargin;
      m_childRect.top = accessibleRect.top + lp.topMargin;
      m_childRect.right = accessibleRect.left + lp.leftMargin + child.getMeasuredWidth();
      m_childRect.bottom = accessibleRect.bottom - lp.bottomMargin;
      Gravity.apply(lp.m_gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), m_childRect, m_childGravityRect);
      child.layout(m_childGravityRect.left, m_childGravityRect.top, m_childGravityRect.right, m_childGravityRect.bottom);
      
      accessibleRect.left = accessibleRect.left + lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
    }
  }
  
  /** Lays out the child from the right edge of the given rect and shrinks the rect; {@link LayoutParams#m_gravity} is applied. */
  public final void layoutFromRight(View child, Rect accessibleRect)
  {
    // Mirror of layoutFromLeft: with rect right 1080, margins 8 and 8, width 48, the slot runs
    // from 1024 to 1072 and the rect's right edge moves to 1016.
    if (child.getVisibility() != GONE)
    {
      final LayoutParams lp = (LayoutParams) child.getLayoutParams();
      
      m_childRect.left = accessibleRect.right - lp.rightMargin - child.getMeasuredWidth();
      m_childRect.top = accessibleRect.top + lp.topMargin;
      m_childRect.right = accessibleRect.right - lp.rightMargin;
      m_childRect.bottom = accessibleRect.bottom - lp.bottomMargin;
      Gravity.apply(lp.m_gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), m_childRect, m_childGravityRect);
      child.layout(m_childGravityRect.left, m_childGravityRect.top, m_childGravityRect.right, m_childGravityRect.bottom);
      
      accessibleRect.right = accessibleRect.right - lp.rightMargin - child.getMeasuredWidth() - lp.leftMargin;
    }
  }
  /** It sets a view to the provided role. If a view is already set to the given role it keeps that one and marks the new one for removal. */
  public final View setViewToSingletonRole(final View arg, final int viewIndex, final View viewByRole, final String errorMessage)
  {
    // The view already holding the role is kept and returned; the new child's index is queued for
    // removal. Because the scan runs from last child to first, the last child in child order wins
    // each role.
    if (viewByRole != null)
    {
      s_logger.debug(errorMessage);
      m_removableViews.add(viewIndex);
      return viewByRole;
    }
    return arg;
  }
  /** Sets the views to the roles. */
  public final void setViewsToRoles()
  {
    // Walking backwards makes the recorded removal indices descend, which onLayout's in-order
    // removal depends on.
    for (int i=getChildCount()-1; i >= 0; i--)
    {
      final View child = getChildAt(i);
      final LayoutParams lp = (LayoutParams) child.getLayoutParams();
      switch (lp.m_role)
      {
        case APPICON:
          // APPICON children are logged and left without a role, so they are neither measured nor
          // laid out.
          s_logger.err("TwsToolbar.LayoutParams.Role.APPICON is not supported yet.");
          break;
        case NAVIGATION:
          m_navigationView = setViewToSingletonRole(child, i, m_navigationView, "More than one View find for NAVIGATION role in TwsToolbar.");
          break;
        case TITLE:
          m_titleView = setViewToSingletonRole(child, i, m_titleView, "More than one View find for TITLE role in TwsToolbar.");
          break;
        case TOOL:
          m_toolViews.add(child);
          // A tool child with the vertical-ellipsis id gets the menu description.
          if ((child.getId() == R.id.vertical_ellipsis_icon_id))
          {
            BaseUIUtil.accessabilityDescription(child, R.string.MENU, "MENU");
          }
          break;
        case NOTIFICATION:
          m_notificationView = setViewToSingletonRole(child, i, m_notificationView, "More than one View find for Notification role in TwsToolbar.");
          break;
        case SEARCH:
          m_searchView = setViewToSingletonRole(child, i, m_searchView, "More than one View find for Search role in TwsToolbar.");
          break;
        case PRIVACY_TOGGLE:
          m_privacyModeToggleView = setViewToSingletonRole(child, i, m_privacyModeToggleView, "More than one View find for Privacy toggle role in TwsToolbar.");
          break;
        case FEEDBACK:
          m_feedbackView = setViewToSingletonRole(child, i, m_feedbackView, "More than one View find for Feedback role in TwsToolbar.");
          break;
        case FAQ:
          m_faqView = setViewToSingletonRole(child, i, m_faqView, "More than one View find for FAQ role in TwsToolbar.");
          break;
        case OPTIONS_MENU:
          m_optionsMenuView = setViewToSingletonRole(child, i, m_optionsMenuView, "More than one View find for Options Menu role in TwsToolbar.");
          // Describes whichever view kept the role, which may be an earlier one than this child.
          BaseUIUtil.accessabilityDescription(m_optionsMenuView, R.string.MENU, "MENU");
          break;
        default:
          s_logger.err("Unsupported or null TwsToolbar.LayoutParams.Role!");
      }
    }
    
    // Defaults are added with addViewInLayout, which does not request a new layout, because this
    // runs inside onMeasure and the getters. The next scan finds these children by role, so they
    // are not created twice.
    if (m_navigationView == null) 
    {
      m_navigationView = createDefaultNavigationView();
      if(m_navigationView != null)
      {
        LayoutParams lpNavigation = createDefaultNavigationViewLayoutParams();
        addViewInLayout(m_navigationView, -1, lpNavigation);
      }
    }
    // Each default below is created only when no child claimed the role and its XML flag allows
    // it.
    if (m_notificationView == null && m_notificationDefault)
    {
      m_notificationView = createDefaultNotificationView();
      LayoutParams lpNavigation = createDefaultNotificationViewLayoutParams();
      addViewInLayout(m_notificationView, -1, lpNavigation);
    }
    if (m_searchView == null  && m_searchDefault != SearchDefault.NONE)
    {
      m_searchView = createDefaultSearchView();
      LayoutParams lpSearch = createDefaultSearchViewLayoutParams();
      addViewInLayout(m_searchView, -1, lpSearch);
    }
    if (m_privacyModeToggleView == null && m_privacyModeDefault)
    {
      m_privacyModeToggleView = createPrivacyModeToggleView();
      LayoutParams lpSearch = createPrivacyModeToggleViewLayoutParams();
      addViewInLayout(m_privacyModeToggleView, -1, lpSearch);
     }
    if (m_feedbackView == null && m_feedbackDefault)
    {
      m_feedbackView = createFeedbackView();
      LayoutParams lpFeedback = createFeedbackViewLayoutParams();
      addViewInLayout(m_feedbackView, -1, lpFeedback);
    }
    if (m_faqView == null && m_faqDefault)
    {
      m_faqView = createFaqView();
      LayoutParams lpFaq = createFaqViewLayoutParams();
      addViewInLayout(m_faqView, -1, lpFaq);
    }
    if (m_optionsMenuView == null && m_optionsMenuDefault)
    {
      m_optionsMenuView = createOptionsMenuView();
      LayoutParams lpOptionsMenu = createOptionsMenuLayoutParams();
      addViewInLayout(m_optionsMenuView, -1, lpOptionsMenu);
    }
    // The title default is added last, so it becomes the last child.
    if (m_titleView == null && m_titleDefault)
    {
      m_titleView = createDefaultTitleView();
      TwsToolbar.LayoutParams lpTitle = createDefaultTitleViewLayoutParams();
      addViewInLayout(m_titleView, -1, lpTitle);
    }
  }

  /** Clears the roles from its views. */
  public final void clearRoles()
  {
    // Drops every role assignment and pending removal; callers follow it with setViewsToRoles, or
    // the getters would return null.
    m_navigationView = null;
    m_titleView = null;    
    m_toolViews.clear(); 
    m_notificationView= null;
    m_privacyModeToggleView = null;
    m_feedbackView = null;
    m_faqView = null;
    m_optionsMenuView = null;
    m_searchView = null;
    m_removableViews.clear();
  }

  /** Measure the views of the TOOL role. */
  public final void measureViewsOfToolRole(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    // Each tool is measured against the width left after earlier children, so under a tight width
    // spec later tools get less room.
    for (View child: m_toolViews)
    {
      if (child.getVisibility() == View.GONE) continue;
      
      measureChildWithMargins(child, widthMeasureSpec, m_widthUsed, heightMeasureSpec, m_heightUsed);
      ViewGroup.MarginLayoutParams lp = (LayoutParams)child.getLayoutParams();
      m_widthUsed += child.getMeasuredWidth() + lp.leftMargin+lp.rightMargin;
      m_maxHeight = Math.max(m_maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
    }    
  }

  /** Measure a view of a singleton role. */
  public final void measureViewOfSingletonRole(final View arg, final int widthMeasureSpec, final int heightMeasureSpec)
  {
    // Null or GONE views use no width; otherwise the view's width and margins add to m_widthUsed.
    if (arg == null || arg.getVisibility() == View.GONE) return;
    
    measureChildWithMargins(arg, widthMeasureSpec, m_widthUsed, heightMeasureSpec, m_heightUsed);
    ViewGroup.MarginLayoutParams lp = (LayoutParams)arg.getLayoutParams();
    m_widthUsed += arg.getMeasuredWidth() + lp.leftMargin+lp.rightMargin;
    m_maxHeight = Math.max(m_maxHeight, arg.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
  }
  
  /** Measure the views of the TITLE role. */
  public final void measureViewOfTitleRole(final View arg, final int widthMeasureSpec, final int heightMeasureSpec)
  {
    if (arg == null || arg.getVisibility() == View.GONE) return;
    
    // A title on its own row is measured against the full width and adds no width to the icon row,
    // though its height still counts toward m_maxHeight.
    measureChildWithMargins(arg, widthMeasureSpec, (m_newLineTitle ? 0 : m_widthUsed), heightMeasureSpec, m_heightUsed);
    LayoutParams lp = (LayoutParams)arg.getLayoutParams();
    if (!m_newLineTitle)
    {
      m_widthUsed += arg.getMeasuredWidth() + lp.leftMargin+lp.rightMargin;
    }
    m_maxHeight = Math.max(m_maxHeight, arg.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The role scan runs on every measure, so children added or removed since the last pass are
    // picked up.
    clearRoles();
    setViewsToRoles();
    
    m_widthUsed = 0;
    m_heightUsed = 0;
    m_maxHeight = 0;

    // Navigation and the single-role buttons are measured first and so get their width before the
    // tools and the title.
    measureViewOfSingletonRole(m_navigationView, widthMeasureSpec, heightMeasureSpec);
    measureViewOfSingletonRole(m_optionsMenuView, widthMeasureSpec, heightMeasureSpec);
    
    measureViewOfSingletonRole(m_notificationView, widthMeasureSpec, heightMeasureSpec);
    measureViewOfSingletonRole(m_privacyModeToggleView, widthMeasureSpec, heightMeasureSpec);
    measureViewOfSingletonRole(m_feedbackView, widthMeasureSpec, heightMeasureSpec);
    measureViewOfSingletonRole(m_faqView, widthMeasureSpec, heightMeasureSpec);
    measureViewOfSingletonRole(m_searchView, widthMeasureSpec, heightMeasureSpec);
    if (m_measureTitleBeforeTools)
    {
      measureViewOfTitleRole(m_titleView, widthMeasureSpec, heightMeasureSpec);    
      measureViewsOfToolRole(widthMeasureSpec, heightMeasureSpec);
    }
    else
    { 
      measureViewsOfToolRole(widthMeasureSpec, heightMeasureSpec);
      measureViewOfTitleRole(m_titleView, widthMeasureSpec, heightMeasureSpec);    
    }

    // With a separate title row, the first-row height is added on top; for example, tallest child
    // 48 and child height 56 give 104.
    if (m_childHeight > 0 && m_newLineTitle)
    {
      m_maxHeight = m_maxHeight + m_childHeight;
    }

    // resolveSize then limits the wanted size to what the measure spec allows.
    int width = Math.max(m_widthUsed, getSuggestedMinimumWidth());
    int height = Math.max(m_maxHeight, getSuggestedMinimumHeight());

    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }
  
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // Each entry in m_removableViews is a child index recorded by setViewsToRoles in descending
    // order, so removing them in list order keeps the remaining recorded indices valid.
    for (int i=0; i < m_removableViews.size(); i++)
    {
      // Removes exactly one child at each recorded index.
      removeViewsInLayout(m_removableViews.get(i), 1);
    }
    m_removableViews.clear();
    
    final int navigationHeight;
    // navigationHeight is in the parent's coordinates (top + height) and is made local by
    // subtracting top below. Example: top 0, child height 56, bottom 120, no padding gives a first
    // row from 0 to 56 and a title row from 56 to 120.
    if (m_childHeight > 0)
    {
      navigationHeight = top + m_childHeight;
    }
    else 
    {
      navigationHeight = bottom;
    }
    
    m_containerRect.left = getPaddingLeft();
    m_containerRect.top = getPaddingTop();    
    m_containerRect.right = right - left - getPaddingRight();
    m_containerRect.bottom = navigationHeight - top - getPaddingBottom();
    final Rect titleRect;
    if (m_newLineTitle)
    {
      m_customRect.set(getPaddingLeft(), navigationHeight - top - getPaddingBottom(), 
                       right - left - getPaddingRight(), bottom - top - getPaddingBottom());
      titleRect = m_customRect;
    }
    else
    {
      titleRect = m_containerRect;
    }
    
    final int backNotificationLimit;
    if (m_navigationView != null)
    {
      // Navigation claims the start edge first, before anything else takes space.
      layoutFromStart(m_navigationView, m_containerRect);
    }
    
    // The end side fills outward in: options menu at the very end, then FAQ, feedback and, in
    // impact builds only, the notification button.
    if (m_optionsMenuView != null)
    {
      layoutFromEnd(m_optionsMenuView, m_containerRect);
    }
    if (m_faqView != null)
    {
      layoutFromEnd(m_faqView, m_containerRect);
    }
    if (m_feedbackView != null)
    {
      layoutFromEnd(m_feedbackView, m_containerRect);
    }
    if (AllowedFeatures.impactBuild() && m_notificationView != null)
    {
      layoutFromEnd(m_notificationView, m_containerRect);
    }
    // The limit stops tools from crossing into reserved space. Outside impact builds it also keeps
    // room for the notification, which is placed after the tools. Example (left to right): left
    // 64, notification full width 68 gives a limit of 132.
    if (AllowedFeatures.impactBuild())
    {
      backNotificationLimit = isInRtl() ? m_containerRect.right : m_containerRect.left;
    }
    else
    {
      backNotificationLimit = isInRtl() ? 
          m_containerRect.right - getMeasuredFullWidth(m_notificationView) :
          m_containerRect.left + getMeasuredFullWidth(m_notificationView);
    }
    for (View child: m_toolViews)
    {
      if (child.getVisibility() == View.GONE) continue;
      
      final LayoutParams lp = (LayoutParams)child.getLayoutParams();
      // Tool views are laid out only while they stay within the limit computed above.
      if (isInRtl() && (m_containerRect.left + lp.rightMargin + child.getMeasuredWidth() + lp.leftMargin) > backNotificationLimit  
          || !isInRtl() && (m_containerRect.right - lp.rightMargin - child.getMeasuredWidth() - lp.leftMargin) < backNotificationLimit) {
        // Stopping here means this tool and every later one in the list are not laid out in this
        // pass.
        break;
      }
      
      // Inline form of layoutFromEnd, so tools fill from the end edge toward the start.
      if (isInRtl()) 
      {
        m_childRect.right = m_containerRect.left + lp.leftMargin + child.getMeasuredWidth();
        m_childRect.left = m_containerRect.left + lp.leftMargin;
      }
      else 
      {
        m_childRect.left = m_containerRect.right - lp.rightMargin - child.getMeasuredWidth();
        m_childRect.right = m_containerRect.right - lp.rightMargin;
      }
      m_childRect.top = m_containerRect.top + lp.topMargin;
      m_childRect.bottom = m_containerRect.bottom - lp.bottomMargin;
      Gravity.apply(lp.m_gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), m_childRect, m_childGravityRect);
      child.layout(m_childGravityRect.left, m_childGravityRect.top, m_childGravityRect.right, m_childGravityRect.bottom);
      if (isInRtl())
      {
        m_containerRect.left = m_containerRect.left + lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
      }
      else
      {
        m_containerRect.right = m_containerRect.right - lp.rightMargin - child.getMeasuredWidth() - lp.leftMargin;
      }
    }    

    // Outside impact builds the notification takes the room the limit reserved, just before the
    // tools.
    if (!AllowedFeatures.impactBuild() && m_notificationView != null)
    {
      layoutFromEnd(m_notificationView, m_containerRect);
    }
    // Privacy toggle and NORMAL search are placed from the end after the tools and the
    // notification.
    if (m_privacyModeToggleView  != null)
    {
      layoutFromEnd(m_privacyModeToggleView, m_containerRect);
    }

    if (m_searchView  != null && m_searchDefault == SearchDefault.NORMAL)
    {
      layoutFromEnd(m_searchView, m_containerRect);
    }    

    // On a shared row the title gets whatever start-side space remains after all icons; on its own
    // row it uses the second-row rect.
    if (m_titleView != null)
    {
      layoutFromStart(m_titleView, titleRect);
    }
    
    // MINI search goes at the start of the remaining container space: right after the title on a
    // shared row, or right after navigation when the title has its own row.
    if (m_searchView  != null && m_searchDefault == SearchDefault.MINI)
    {
      layoutFromStart(m_searchView, m_containerRect);
    }    
  }
  
  /**
   * Children added without params become centered, wrap-content TOOL views.
   */
  @Override
  public ViewGroup.LayoutParams generateDefaultLayoutParams()
  {
    return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER, LayoutParams.Role.TOOL);
  }
  
  @Override
  public boolean checkLayoutParams(ViewGroup.LayoutParams p)
  {
    // Any other params type fails this check, so the framework converts it through
    // generateLayoutParams.
    return p instanceof TwsToolbar.LayoutParams;
  }

   @Override
  public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
  {
    // Margins are kept when the source has them; the role always becomes TOOL.
    return p instanceof MarginLayoutParams
       ? new LayoutParams((MarginLayoutParams) p)
       : new LayoutParams(p);
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
  {
    // The XML path reads role and gravity through the LayoutParams constructor.
    return new TwsToolbar.LayoutParams(getContext(), attrs);
  }

  /** Replaces the title view, using the default title layout parameters. */
  public void addTitleView(View titleView)
  {
    // Passing the current title again does nothing, so it is not removed and re-added.
    if (titleView != m_titleView)
    {
      addTitleView(titleView, createDefaultTitleViewLayoutParams());
    }
  }

  public final void addTitleView(View titleView, LayoutParams lp)
  {
    // Uses removeView and addView rather than the in-layout variants, so the change requests a new
    // layout. A TextView title gets the toolbar's text appearance, and every title gets the
    // "title" tag.
    removeView(m_titleView);   
    m_titleView = titleView;
    if (m_titleView instanceof TextView)
    {
      ((TextView)m_titleView).setTextAppearance(m_titleTextAppearance);
    }
    m_titleView.setTag("title");
    addView(m_titleView, lp);
  }
  
    
  public void addToolView(View toolView, int width, int height, int gravity)
  {
    // Index 0 inserts at the first child position and the front of m_toolViews.
    addToolView(toolView, width, height, 0, 0, gravity);
  }

  public void addToolView(View toolView, int width, int height, int leftMargin, int rightMargin, int gravity)
  {
    addToolView(toolView, width, height, leftMargin, rightMargin, gravity, 0);
  }

  public void addToolViewToTheEnd(View toolView, int width, int height, int leftMargin, int rightMargin, int gravity)
  {
    // The m_toolViews size is used as the child index too; either way the next onMeasure rebuilds
    // m_toolViews from the children.
    addToolView(toolView, width, height, leftMargin, rightMargin, gravity, m_toolViews.size());
  }

  public void addToolView(View toolView, int width, int height, int leftMargin, int rightMargin, int gravity, int index)
  {
    // The same index positions the child and the entry in m_toolViews.
    LayoutParams params = new LayoutParams(width, height, gravity, LayoutParams.Role.TOOL);
    params.leftMargin = leftMargin;
    params.rightMargin = rightMargin;
    addView(toolView, index, params);
    m_toolViews.add(index, toolView);
  }

  public void removeToolView(View toolView)
  {
    // Removes from both the children and the tool list so they stay in step until the next scan.
    removeView(toolView);
    m_toolViews.remove(toolView);
  }

  public void removeToolViews()
  {
    clearRoles();
    // The rescan first makes m_toolViews match the current children, then every tool child is
    // removed.
    setViewsToRoles();

    for (View child: m_toolViews)
    {
      removeView(child);
    }
  }

  public View getNavigationView()
  {
    // Rescanning can create and add default views, and with NONE navigation the field stays null
    // so every call rescans.
    if(m_navigationView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    return m_navigationView;
  }

  public Optional getNavigationViewOptional()
  {
    return Optional.ofNullable(getNavigationView());
  }

  public View getTitleView()
  {
    if(m_titleView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    return m_titleView;
  }
  
  public Optional getTitleViewOptional()
  {
    return Optional.ofNullable(getTitleView());
  }
  
  public View getNotificationView()
  {
    if (m_notificationView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    return m_notificationView;
  }
  
  public View getFeedbackView()
  {
    if (m_feedbackView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    return m_feedbackView;
  }
  
  public View getOptionsMenuView()
  {
    if (m_optionsMenuView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    return m_optionsMenuView;
  }
  
  public View getSearchView()
  {
    if (m_searchView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    return m_searchView;
  }

  public CheckableImageView getPrivacyModeToggleView()
  {
    if (m_privacyModeToggleView == null)
    {
      clearRoles();
      setViewsToRoles();
    }
    View result = m_privacyModeToggleView;
    // Returns null unless the assigned privacy view is a CheckableImageView.
    return result instanceof CheckableImageView ? (CheckableImageView)result : null;
  }
  
  public void setTitleColor(int color)
  {
    try
    {
      // A title that is not a TextView throws ClassCastException, which is caught and logged.
      TextView titleView = (TextView)getTitleView();
      if (titleView != null)
      {
        titleView.setTextColor(color);
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
  }
  
  public void setNavigationTintColor(int color)
  {
    try
    {
      // Storing the tint first means later icon rebuilds in setNavigationIcon use it; the current
      // view gets a whole-image filter.
      m_tint = color;
      ImageView navigation = (ImageView)getNavigationView();
      if (navigation != null)
      {
        navigation.setColorFilter(m_tint);
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
  }
  
  public void setNotificationTintColor(int color)
  {
    try
    {
      // A notification view that is not a TwsNotificationButton fails the cast, which is caught
      // and logged.
      TwsNotificationButton notificationIcon = (TwsNotificationButton)getNotificationView();
      if (notificationIcon != null)
      {
        notificationIcon.setTint(color);
        // Refreshes the button after the tint change.
        notificationIcon.updateNotificationButton();
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
  }
  
  public void highlightNotificationDot(boolean higlight)
  {
    try
    {
      TwsNotificationButton notificationIcon = (TwsNotificationButton)getNotificationView();
      if (notificationIcon != null)
      {
        notificationIcon.higlightDot(higlight);
        // Refreshes the button so the new dot highlight shows.
        notificationIcon.updateNotificationButton();
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
  }
  
  public void setSearchTintColor(int color)
  {
    try
    {
      ImageView searchIcon = (ImageView)getSearchView();
      if (searchIcon != null)
      {
        searchIcon.setColorFilter(color);
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
  }
  
  public void setFeedbackTintColor(int color)
  {
    try
    {
      ImageView feedbackIcon = (ImageView)getFeedbackView();
      if (feedbackIcon != null)
      {
        feedbackIcon.setColorFilter(color);
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
    
  }
  
  public void setOptionMenuTintColor(int color)
  {
    try
    {
      ImageView optionsMenu = (ImageView)getOptionsMenuView();
      if (optionsMenu != null)
      {
        optionsMenu.setColorFilter(color);
      }
    }
    catch (Exception e)
    {
      s_logger.err(e.getMessage());
    }
  }
  
  
  /**
   * Each setter catches its own failures, so one mismatched view does not stop the rest; the title
   * and privacy toggle are not tinted here.
   */
  public void setIconTintColors(int color)
  {
    setNavigationTintColor(color);
    setNotificationTintColor(color);
    setSearchTintColor(color);
    setFeedbackTintColor(color);
    setOptionMenuTintColor(color);
    
  }
  
  public void setTitleText(String text)
  {
    try
    {
      TextView titleView = (TextView)getTitleView();
      if (titleView != null)
      {
        // For white-labeled builds the text first passes through CL.applyWhiteLabeledTags.
        titleView.setText(Control.whiteLabeled() ? CL.applyWhiteLabeledTags(text, "Sample App") : text);
      }
    }
    catch (ClassCastException e)
    {
      s_logger.err("Text was tried to set to titleView at TwsToolbar, but it does not extend TextView.");
    }
  }

  public final boolean isInRtl()
  {
    // Follows the view's resolved layout direction, which the start/end helpers and the tool loop
    // all consult.
    return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  public void highlightItems()
  {
    // Uses the fields as they stand without rescanning, so views not yet assigned by a scan are
    // not highlighted; the title and FAQ views are never highlighted.
    if (m_navigationView != null) m_navigationView.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    if (m_feedbackView != null) m_feedbackView.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    if (m_notificationView != null) m_notificationView.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    if (m_optionsMenuView != null) m_optionsMenuView.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    if (m_privacyModeToggleView != null) m_privacyModeToggleView.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    if (m_searchView != null) m_searchView.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    
    for (View child: m_toolViews)
    {
      child.setBackgroundResource(R.drawable.nav_menu_highlight_background);
    }
  }

  public int actionButtonPadding() { return m_actionButtonPadding; }

  public int actionButtonSize()
  {
    return m_actionButtonSize;
  }

  public NavDefaultDrawable getNavDrawableDefault()
  {
    // Returns the drawable set in XML or by defaultMenuOpener, not the current one changed by
    // setNavigationType.
    return m_navDrawableDefault;
  }
  public void hasImpactExcessLiqNotification(boolean liqNotification){
    // Only stores the flag; updateNavigationIcon applies it by rebuilding the icon.
    m_hasImpactExcessLiqNotification = liqNotification;
  }

  public SearchDefault searchViewMode()
  {
    // Returns the search mode chosen in XML, which decides where onLayout places the search view.
    return m_searchDefault;
  }
}

package com.lannelor.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import utils.S;

/**
 * handles swiping left / right on a View, motion and auto animations while controlling a ViewFlipper object. This is not a re-use
 * component! i.e. must be called from activity, after setContentView() to initialize.
 * <p>
 *    Supports swiping <br>  or setting current page with 'go to' methods.
 *    also calls to showNext() / showPrevious() have effects like swiping <br>
 *    Calls to gotoPage() without swipe effect are also allowed. see gotoPage(int, boolean) <br>
 *    You can get notification for page change - as animations occur. see INotification.
 * </p>
 *
 */
public class ViewSwiper implements View.OnTouchListener, View.OnKeyListener
{
  // ================================ static =====================================
  public static final int SWIPE_MIN_DISTANCE = L.getDimensionPixels(R.dimen.swipe_min_distance);
  /**
   * Both thresholds are read once, when the class loads, and apply to all instances; they are
   * measured in pixels.
   */
  public static final int SWIPE_MIN_VELOCITY = L.getDimensionPixels(R.dimen.swipe_min_velocity);

  //  =======================================================================

  // ================================ Members =====================================
  public final ViewFlipper m_viewFlipper;
  public final Animation m_slideLeftIn;
  public final Animation m_slideLeftOut;
  public final Animation m_slideRightIn;
  public final Animation m_slideRightOut;
  public final GestureDetector m_gestureDetector;
  public final INotification m_viewChangeNotification;

  /**
   * an animation in progress? (cleared once both the 'in' and 'out' animations have ended)
   * Note: this is only used by this class : to block 2 simultaneous animations.
   * Changes (from others) to the flipper may cause it to still own old animation...
   */
  public boolean m_inAnimation;

  // ================================ public services =====================================
  public View getCurrentView()
  {
    return m_viewFlipper.getCurrentView();
  }

  public boolean isThereNextPage()
  {
    // The last index is getChildCount() - 1. With no children this compares against -1, so no
    // next page is reported.
    return m_viewFlipper.getDisplayedChild() < m_viewFlipper.getChildCount() - 1;
  }

  public boolean isTherePrevPage()
  {
    return m_viewFlipper.getDisplayedChild() != 0;
  }

  public Rect getFlipperSize()
  {
    return new Rect(0, 0, m_viewFlipper.getWidth(), m_viewFlipper.getHeight());
  }

  /**
   * Call this only after setContentView(), or findViewById finds no flipper. The four slide
   * animations are loaded once here and reused on every page change.
   */
  public ViewSwiper(final Activity activity, final int viewFlipperId, final INotification viewChangeNotification)
  {
    m_viewFlipper = (ViewFlipper) activity.findViewById(viewFlipperId);
    m_slideLeftIn = AnimationUtils.loadAnimation(activity, R.anim.slide_left_in);
    m_slideLeftOut = AnimationUtils.loadAnimation(activity, R.anim.slide_left_out);
    m_slideRightIn = AnimationUtils.loadAnimation(activity, R.anim.slide_right_in);
    m_slideRightOut = AnimationUtils.loadAnimation(activity, R.anim.slide_right_out);
    m_gestureDetector = new GestureDetector(new SwipeDetector());
    m_viewChangeNotification = viewChangeNotification;
  }

  public ArrayList getAllViews()
  {
    ArrayList<View> views = new ArrayList<>();
    for (int i = 0; i < m_viewFlipper.getChildCount(); ++i)
    {
      views.add(m_viewFlipper.getChildAt(i));
    }
    return views;
  }

  public void removeAllViews(){m_viewFlipper.removeAllViews();}

  // ================================ functions =====================================

  public int getViewsCount()
  {
    return m_viewFlipper.getChildCount();
  }

  public View getViewAt(final int viewIndex)
  {
    return m_viewFlipper.getChildAt(viewIndex);
  }

  public void addView(final View view)
  {
    m_viewFlipper.addView(view);
    // Child views get this swiper as their touch listener, so a fling on the page content reaches
    // the gesture detector.
    view.setOnTouchListener(this);
  }

  public int getCurrentIndex()
  {
    return m_viewFlipper.getDisplayedChild();
  }

  public boolean onTouchEvent(final MotionEvent event)
  {
    return m_gestureDetector.onTouchEvent(event);
  }

  @Override
  public boolean onTouch(final View view, final MotionEvent event)
  {
    return onTouchEvent(event);
  }

  @Override
  public boolean onKey(final View view, int keyCode, final KeyEvent event)
  {
    // Only key release acts, so one press moves one page and the key-down event is left to other
    // handlers.
    if (event.getAction() != KeyEvent.ACTION_UP)
    {
      return false;
    }

    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
    {
      // In right-to-left layouts the visual direction is reversed, so the right key goes to the
      // previous page.
      if (BaseUIUtil.isInRtl())
      {
        showPrevious();
      }
      else
      {
        showNext();
      }

      return true;
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
    {
      if (BaseUIUtil.isInRtl())
      {
        showNext();
      }
      else
      {
        showPrevious();
      }

      return true;
    }

    return false;
  }

  /**
   * show first next page, if there's one.
   * this function is normally called (mainly) from swipe gesture. but is valid to call it manually...
   */
  public void showNext()
  {
    if (!inAnimation() && isThereNextPage())
    {
      // The notification order is: before-change, then the flag is set, then the flip, then
      // after-change. onAnimationEnd follows later, once both slide animations have ended.
      setupAnimation(!BaseUIUtil.isInRtl(), false);
      viewChangeNotify(true);
      S.debug("showNext() inAnimation => true");
      m_inAnimation = true;
      m_viewFlipper.showNext();
      viewChangeNotify(false);
    }
  }

  /**
   * show first previous page, if there's one.
   * this function is normally called (mainly) from swipe gesture. but is valid to call it manually...
   */
  public void showPrevious()
  {
    if (!inAnimation() && isTherePrevPage())
    {
      setupAnimation(BaseUIUtil.isInRtl(), false);
      viewChangeNotify(true);
      S.debug("showPrevious() inAnimation => true");
      m_inAnimation = true;
      m_viewFlipper.showPrevious();
      viewChangeNotify(false);
    }
  }

  /**
   * goto invoked page, with animation, unless an animation is already in progress.
   *
   * @param pageIndex destination page to display
   */
  public void gotoPage(final int pageIndex)
  {
    // This overload drops the request while an animation runs. The two-argument overload does not
    // check, so it can force a jump mid-animation.
    if (!inAnimation())
    {
      gotoPage(pageIndex, false);
    }
  }

  /**
   * a function which allows to jump to page - with / or without animation effect.
   *
   * @param pageIndex                page index to go to
   * @param omitLeftRightTransitions when true, the page is shown without slide animation and no change
   *                                 notifications are sent.
   */
  public void gotoPage(final int pageIndex, final boolean omitLeftRightTransitions)
  {
    // The flag is raised only when a slide will actually run. Jumping to the page already shown
    // leaves it false, because setupAnimation(null, ...) attaches no listener that could clear it.
    m_inAnimation = !omitLeftRightTransitions && m_viewFlipper.getDisplayedChild() != pageIndex;
    // The direction is null for the same page and true when the target lies further in reading
    // direction. For example, in LTR going from 1 to 3 gives true (slide left); in RTL it gives
    // false.
    setupAnimation(pageIndex == getCurrentIndex() ? null : ((!BaseUIUtil.isInRtl() && pageIndex > getCurrentIndex()) || (BaseUIUtil.isInRtl() && pageIndex < getCurrentIndex())), omitLeftRightTransitions);
    if (!omitLeftRightTransitions)
    {
      viewChangeNotify(true); // before change
    }
    S.debug("gotoPage(suppressNotification=" + omitLeftRightTransitions + ") pageIndex=" + pageIndex + "; displayedChild=" + m_viewFlipper.getDisplayedChild() + "  inAnimation => " + m_inAnimation);

    m_viewFlipper.setDisplayedChild(pageIndex);

    if (!omitLeftRightTransitions)
    {
      viewChangeNotify(false); // after change
    }
  }

  /**
   * (re)set animation(s) for page being shown.
   * this services sets 'in' and 'out' animations of the flipper to the requested, if any.
   * if null is passed, the flipper animations are set to null.
   * <br>
   * also listeners are set on the new 'in' and 'out' animations so that when both have ended, attribute m_inAnimation is set to false.
   * this way inAnimation() can be called to check if there's an animation in progress.
   *
   * @param slideToLeft        animation for slide left or right being displayed.
   * @param omitLeftRightSlide should animation effect of 'floating lr' be avoided. (only appear animation)
   */
  public final void setupAnimation(final Boolean slideToLeft, final boolean omitLeftRightSlide)
  {
    // With no animation, both flipper animations are cleared. Otherwise a later setDisplayedChild
    // would replay the previous slide.
    final boolean noAnimation = omitLeftRightSlide || slideToLeft == null;
    final Animation slideIn = noAnimation ? null : (slideToLeft ? m_slideLeftIn : m_slideRightIn);

    m_viewFlipper.setInAnimation(slideIn);
    Animation slideOut = noAnimation ? null : (slideToLeft ? m_slideLeftOut : m_slideRightOut);
    m_viewFlipper.setOutAnimation(slideOut);

    if (!noAnimation)
    {
      // This counts the two animations still running. Each onAnimationEnd decrements it, and only
      // the second one to finish ends the animation state.
      final AtomicInteger counter = new AtomicInteger(2);
      final Animation slideInFinal = slideIn;
      slideIn.setAnimationListener(new Animation.AnimationListener()
      {
        @Override
        public void onAnimationStart(final Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(final Animation animation)
        {
          // The listener removes itself, because the same Animation objects are reused by later
          // setupAnimation calls and a stale listener would decrement an old counter.
          slideInFinal.setAnimationListener(null);
          notifyAnimationsFinishedIfNeeded(counter);
        }

        @Override
        public void onAnimationRepeat(final Animation animation)
        {
        }
      });

      final Animation slideOutFinal = slideOut;
      slideOut.setAnimationListener(new Animation.AnimationListener()
      {
        @Override
        public void onAnimationStart(final Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(final Animation animation)
        {
          slideOutFinal.setAnimationListener(null);
          notifyAnimationsFinishedIfNeeded(counter);
        }

        @Override
        public void onAnimationRepeat(final Animation animation)
        {
        }
      });
    }
  }

  public void notifyAnimationsFinishedIfNeeded(final AtomicInteger counter)
  {
    // This reaches zero once per setupAnimation call, after both 'in' and 'out' have ended.
    if (counter.decrementAndGet() == 0)
    {
      // The clear is deferred 20 ms onto the view's message queue rather than done inside the
      // animation callback.
      m_viewFlipper.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          m_inAnimation = false;
          viewChangeNotify(null); // null=anim end
        }
      }, 20);
    }
  }

  /**
   * send notification to the interested part.
   *
   * @param beforeChange true=before; false=after. null=end of animation chain)
   */
  public final void viewChangeNotify(final Boolean beforeChange)
  {
    if (m_viewChangeNotification != null)
    {
      if (beforeChange == null)
      {
        m_viewChangeNotification.onAnimationEnd();
      }
      else if (beforeChange)
      {
        m_viewChangeNotification.onBeforeChange();
      }
      else
      {
        m_viewChangeNotification.onAfterChange();
      }
    }
  }

  // ================================ private services =====================================

  public final boolean onFling(final float dx, final float dy, final float velocityX)
  {
    // A fling needs enough horizontal speed, and its horizontal travel must be more than twice its
    // vertical travel. Diagonal or vertical flings are ignored.
    if (Math.abs(velocityX) > SWIPE_MIN_VELOCITY && Math.abs(dx) > Math.abs(dy) * 2)
    {
      // dx is start minus end, so a positive dx means the finger moved right to left.
      if (dx > SWIPE_MIN_DISTANCE)
      {
        // right to left swipe
        if (BaseUIUtil.isInRtl())
        {
          showPrevious();
        }
        else
        {
          showNext();
        }
        return true;
      }
      else if (-dx > SWIPE_MIN_DISTANCE)
      {
        // left to right swipe
        if (BaseUIUtil.isInRtl())
        {
          showNext();
        }
        else
        {
          showPrevious();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * @return is there an animation in progress.
   */
  public boolean inAnimation()
  {
    return m_inAnimation;
  }

  // ================================ assistant classes =====================================
  /**
   * this is the listener for events like fling -- used to sense swipe.
   */
  public class SwipeDetector extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
    {
      boolean processed;
      try
      {
        // Raw (screen) coordinates are used, so the distance does not depend on which child view
        // received the touch. Any exception is logged and the fling is reported as not handled,
        // rather than being thrown into the touch dispatch.
        processed = ViewSwiper.this.onFling(e1.getRawX() - e2.getRawX(), e1.getRawY() - e2.getRawY(), velocityX);
      }
      catch (Exception e)
      {
        processed = false;
        S.err(e);
      }

      return processed;
    }
  }

  /**
   * handler for ViewSwiper notifications.
   * please note some notifications may be duplications and thus require the client to filter them.
   */
  public interface INotification
  {
    void onBeforeChange(); // before displayed child changes.

    void onAfterChange(); // after displayed child changes.

    void onAnimationEnd(); // Note: this may occur even though there was no change. so  filtering is needed, if action has side effect.
  }
}

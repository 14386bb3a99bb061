package com.lannelor.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SyncEventLinearLayout extends LinearLayout
{

  // relative offset of the touches for valid clicks
  public float m_lastX, m_lastY;
  // absolute offset of the touches for valid clicks
  public float[] m_offsetY;
  public float[] m_offsetX;
  public int m_touchSlop;

  public SyncEventLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public final void init(Context context)
  {
    m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    try
    {
      return super.dispatchTouchEvent(event);
    }
    catch (IllegalArgumentException ex)
    {
      // the exception is swallowed and the event treated as handled
      return true;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Multi-touch events are consumed and not forwarded to any child.
    if (event.getPointerCount() > 1)
    {
      return true;
    }

    float x = event.getX();
    float y = event.getY();
    int action = event.getAction();

    // For an event I need to know the offset of the childview relativ to the touched point
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      m_lastX = x;
      m_lastY = y;
      m_offsetX = new float[this.getChildCount()];
      m_offsetY = new float[this.getChildCount()];
      Rect clickedRect = new Rect();
      // find the clicked view and take the offset of it to the event
      // for determine the relative click position of the child
      float clickedLeft = 0.0f;
      float clickedTop = 0.0f;
      for (int i = 0; i < this.getChildCount(); i++)
      {
        this.getChildAt(i).getHitRect(clickedRect);
        if (clickedRect.contains((int) x, (int) y))
        {
          clickedLeft = clickedRect.left;
          clickedTop = clickedRect.top;
        }
      }
      // now calculate relative offsets for each child
      for (int i = 0; i < this.getChildCount(); i++)
      {
        this.getChildAt(i).getHitRect(clickedRect);
        // If the touch lies within this child's width from the clicked origin, the offset is that
        // origin; otherwise it steps by whole child widths. E.g. origin 0, width 100, x 250:
        // offset 200.
        if (clickedRect.width() >= x - clickedLeft)
        {
          m_offsetX[i] = clickedLeft;
        }
        else
        {
          m_offsetX[i] = clickedLeft + (int) ((x - clickedLeft) / clickedRect.width()) * clickedRect.width();
        }
        if (clickedRect.height() >= y - clickedTop)
        {
          m_offsetY[i] = clickedTop;
        }
        else
        {
          m_offsetY[i] = clickedTop + (int) ((y - clickedTop) / clickedRect.height()) * clickedRect.height();
        }
      }
    }

    // standard-behavior
    if (!(event.getAction() == MotionEvent.ACTION_UP) || ((int) Math.abs(x - m_lastX) >= m_touchSlop) ||
        ((int) Math.abs(y - m_lastY) >= m_touchSlop))
    {
      // now we send the new event to every childview
      for (int i = 0; i < this.getChildCount(); i++)
      {
        View view = this.getChildAt(i);
        event.setLocation(x - m_offsetX[i], y - m_offsetY[i]);
        // Each child gets its own copy of the event, because the shared event's location is reset
        // right after.
        view.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
        // and set, the event to the original location
        event.setLocation(x, y);
      }
      return true;
    }

    // This is the valid click. Now lets find the clicked childview and inactivate all other childviews.
    Rect clickedRect = new Rect();
    for (int i = 0; i < this.getChildCount(); i++)
    {
      View view = this.getChildAt(i);
      view.getHitRect(clickedRect);
      // On a click, only the child under the finger gets the UP; every other child gets CANCEL so
      // it does not also register a click.
      if (!clickedRect.contains((int) x, (int) y))
      {
        event.setAction(MotionEvent.ACTION_CANCEL);
      }
      event.setLocation(x - m_offsetX[i], y - m_offsetY[i]);
      view.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
      // and set, the event to the original location
      event.setLocation(x, y);
      // and set action back to orginal
      event.setAction(action);
    }
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    // Every event is taken over here, and onTouchEvent hands copies of it on to all children.
    return true;
  }
}

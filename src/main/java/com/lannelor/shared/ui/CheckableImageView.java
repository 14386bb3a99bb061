package com.lannelor.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with a checked state: the state is added to the drawable state, so selectors with state_checked apply.
 */
public class CheckableImageView extends AppCompatImageView implements Checkable
{
  private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

  private boolean m_checked;

  public CheckableImageView(Context context) {
    super(context);
  }

  public CheckableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setChecked(boolean checked) {
    if (m_checked != checked) {
      m_checked = checked;
      refreshDrawableState();
    }
  }

  @Override
  public boolean isChecked() {
    return m_checked;
  }

  @Override
  public void toggle() {
    setChecked(!m_checked);
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    int[] state = super.onCreateDrawableState(extraSpace + 1);
    if (m_checked) {
      mergeDrawableStates(state, CHECKED_STATE_SET);
    }
    return state;
  }
}

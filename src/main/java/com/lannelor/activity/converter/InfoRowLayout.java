/*
 * A constraint-layout row that tells DividerItemDecoration to paint no divider for it.
 */
package com.lannelor.activity.converter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lannelor.shared.ui.table.DividerItemDecoration;

public class InfoRowLayout extends ConstraintLayout implements DividerItemDecoration.INeedPaintDivider {

  public InfoRowLayout( Context context, AttributeSet attrs ) {
    super( context, attrs );
  }

  @Override public boolean needPaintDivider() {
    return false;
  }
}

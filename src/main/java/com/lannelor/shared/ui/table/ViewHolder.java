/*
 * Base class for a table cell's view logic, with no-op or null defaults that subclasses override.
 * It captures the theme's primary text colour and the context from the row view at construction.
 * Subclasses must implement update(BaseTableRow).
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.content.Context;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * Encapsulates common view interaction
 */
public abstract class ViewHolder {
  /**
   * Shared background colour, read once when the class loads.
   */
  public static final int DEFAULT_BG = L.getColor(R.color.transparent_black);

  public final int m_defaultFgColor;
  public final Context m_context;

  /**
   * With a null view there is no theme to read, so a fixed colour resource is used for the
   * foreground and the context stays null.
   */
  public ViewHolder(View view) {
    if (view != null) {
      this.m_defaultFgColor = BaseUIUtil.getColorFromTheme(view, R.attr.primary_text);
      this.m_context = view.getContext();
    }
    else{
      this.m_defaultFgColor = L.getColor(R.color.new_darker_text);
      this.m_context = null;
    }
  }

  public Context context() {
    return m_context;
  }

  /**
   * By default the row position is ignored and the call goes to the row-only update.
   */
  public void update(int pos, BaseTableRow row) {
    update(row);
  }

  public abstract void update(BaseTableRow row);

  /**
   * A null return from this and the getScreenWidthView methods means the holder supplies no such
   * view.
   */
  public View getRowHeader(View view, BaseTableRow row) {
    return null;
  }

  public int defaultFgColor() {
    return m_defaultFgColor;
  }

  public View getScreenWidthView(View view, BaseTableRow row) {
    return null;
  }

  public View getScreenWidthView(View view, int requestedState) {
    return null;
  }

  public void columnClickListener(View.OnClickListener listener) {
  }

  public int defaultBgColor() {
    return DEFAULT_BG;
  }
}

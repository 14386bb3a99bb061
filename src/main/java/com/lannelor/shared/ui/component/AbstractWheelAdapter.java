package com.lannelor.shared.ui.component;

/**
 * This only stores the selected index. No range check is made against the item count, so callers
 * must keep it valid.
 */
public abstract class AbstractWheelAdapter implements IWheelAdapter
{
  // Observers

  public int m_currentItem = 0;

  /**
   * Indicates the current selected item invoked after scrolling, etc.
   *
   * @return the current selected item
   */
  @Override
  public int currentItem()
  {
    return m_currentItem;
  }

  /**
   * sets the currently selected item in the wheel
   *
   * @param num the selected item number.
   */
  @Override
  public void currentItem(int num)
  {
    m_currentItem = num;
  }
}

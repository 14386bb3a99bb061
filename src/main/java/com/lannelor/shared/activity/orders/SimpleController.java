/*
 * Base class for order parameter rows that control only a container view. Visibility is read from
 * and set on that row. Value, string and object lookups return null, and update and setEditorValue
 * do nothing.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class SimpleController<T> extends AOrderParamItem<T, T>
{
	
	public final View m_row;

	public SimpleController(View container, Activity activity)
	{
		// Falls back to OrderChangeCallback.DUMMY_CALLBACK when no callback is supplied.
		this(container, activity, OrderChangeCallback.DUMMY_CALLBACK);
	}
	
	public SimpleController(View container, Activity activity, OrderChangeCallback callback)
	{
		// Integer.MAX_VALUE is passed for both the editor and label resource ids when none are
		// given.
		this(container, activity, callback, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	public SimpleController(View container, Activity activity, OrderChangeCallback callback, int editorResId, int labelResId)
	{
		super(new OrderParamUiResParams().activity(activity).container(container).editorId(editorResId).labelId(labelResId).callback(callback));
		m_row = container;
	}
	
	@Override
	public void update(Object value)
	{
	}
	
	@Override
	public boolean isVisible()
	{
		return m_row.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setContainerVisible(boolean visible)
	{
		// Hiding uses GONE, so a hidden row takes no layout space and isVisible then reports
		// false.
		m_row.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public T getValue()
	{
		return null;
	}
	
	@Override
	public String getString(T key)
	{
		return null;
	}
	
	@Override
	public T getObject(String value)
	{
		return null;
	}


	@Override
	public void setEditorValue(T value) {}
}

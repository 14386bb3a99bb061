/*
 * Wraps one TextView found inside a parent view and changes it only when its text, color or
 * visibility actually differ, asking the parent to relayout after a text change. A configurable
 * empty string stands in for missing text. Whenever the shown text counts as empty (null or a
 * single space), the background is forced transparent. The text color read at construction is kept
 * so that colors can fall back to it.
 */
package com.lannelor.shared.activity.contractdetails;

import amc.util.TwsColor;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class StringSubAdapter {

	public String m_emptyString = null;
	public View m_parent;
	public final TextView m_field;
	public final int m_defaultTextColor;

	public StringSubAdapter(View parent, int fieldId, PrivacyDisplayMode privacyDisplayMode) {
		this( parent, fieldId, privacyDisplayMode, " ");
	}

	public StringSubAdapter(View parent, int fieldId, PrivacyDisplayMode privacyDisplayMode, String emptyString) {
		this( parent, fieldId, privacyDisplayMode, true, emptyString);
	}

	/**
	 * When setSpaceUnlessNA is false, the field keeps whatever text the layout gave it until
	 * setText is first called.
	 */
	public StringSubAdapter(View parent, int fieldId, PrivacyDisplayMode privacyDisplayMode, boolean setSpaceUnlessNA, String emptyString) {
		m_parent = parent;
		m_field = BaseUIUtil.findTextView(parent, fieldId);

		if ( privacyDisplayMode != null )
			if (m_field instanceof PrivacyModeTextView) {
				((PrivacyModeTextView) m_field).initPrivacyDisplayMode(privacyDisplayMode);
			}

		// This is read before any setColor call, so it holds the layout's own text color.
		m_defaultTextColor = m_field.getCurrentTextColor();
		m_emptyString = emptyString;
		if( setSpaceUnlessNA )
			m_field.setText( m_emptyString);
	}

	public void setText( CharSequence txt ) {
		if( BaseUtils.isNull(txt)) {
			txt = m_emptyString;
		}

		// Skipping equal text avoids a needless parent relayout on every refresh with unchanged
		// data.
		if( ! BaseUtils .equals(txt, m_field.getText().toString()) ) {
			m_field.setText( txt);
			m_parent.requestLayout();
		}
		if( noText( txt) )
			m_field.setBackgroundColor( TwsColor.TRANSPARENT);
	}

	public void setColor( int color) {
		if( m_field.getTextColors().getDefaultColor() != color ) {
			m_field.setTextColor( BaseUtils.isNull(color) ? m_defaultTextColor : color);
		}
	}

	public final boolean noText( CharSequence txt) {
		return BaseUtils.isNull(txt) || " ".equals(txt);
	}

	public void setTextAndColor( CharSequence txt, int color) {
		setText( txt);
		setColor( color);
	}

	/**
	 * Text that looks empty, including the default single space, always gets a transparent
	 * background, whatever color is passed.
	 */
	public void setBackgroundColor( int color) {
		if( noText( m_field.getText().toString()) )
			color = TwsColor.TRANSPARENT;

		m_field.setBackgroundColor( color);
	}

	public void setVisibility( int visibility) {
		if( m_field.getVisibility() != visibility )
			m_field.setVisibility( visibility);
	}

	public void setColors( int foregroundColor, int backgroundColor ) {
		setColor( foregroundColor);
		setBackgroundColor( backgroundColor);
	}
	
	public void setTypefaceStyle(int typeface) {
	    m_field.setTypeface(null, typeface);
	}

	public View parent() {
		return m_parent;
	}

	public TextView textView() {
		return m_field;
	}
}

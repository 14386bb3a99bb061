/*
 * Lays out a window header from up to six known child slots: left and right edge views, views
 * beside the label, a bulletin indicator and the label. onMeasure sizes the header to its widest
 * and tallest child, then adjustComponents shrinks the widest text view with an end ellipsis when
 * the slots overflow, and lets it grow back later. onLayout packs the left slots from the left
 * padding and the right slots from the right padding. The label gets whatever width is left
 * between them.
 */
package com.lannelor.shared.activity.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;

public class HeaderLayout extends ViewGroup {

	public final static int[] ALLOWED_IDS = new int[] {
		R.id.header_label, R.id.header_right, R.id.header_left, R.id.header_to_left_of_label, R.id.header_to_right_of_label, R.id.bulletin_indicator};

	public final static int ID = R.id.window_header_layout;
	/**
	 * Read from the header_layout_align_center attribute. It only affects the vertical placement
	 * of header_to_right_of_label; every other slot is always centered.
	 */
	public boolean m_centerVertically = false; 
	
	public HeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setId(ID);
		for (int i=0; i<attrs.getAttributeCount(); i++) {
			if (notNull(attrs.getAttributeName(i)).equals("header_layout_align_center")) {
				m_centerVertically = attrs.getAttributeBooleanValue(i, false); 
			}
		}
	}
	
	public LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Returns null for a slot that is absent, GONE, or a TextView with empty text, so onLayout and
	 * adjustComponents treat such slots as taking no space.
	 */
	public final View getView(int id) {
		View view = findViewById(id);
		if (view != null && view.getVisibility() != View.GONE) {
		    if (view instanceof TextView) {
		        TextView tv = (TextView)view;
		        if (tv.getText().length() == 0) {
		            return null;
		        }
		    }
		    return view;
		}
		return null;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// absLeftX and absRightX bound the free interval: left slots push absLeftX right and right
		// slots pull absRightX left. For example, width 400 with padding 10, a 50-wide left view
		// and a 60-wide right view leave 60 to 330 for the label.
		int absLeftX = getPaddingLeft();
		int absRightX = getMeasuredWidth() - getPaddingRight();
		
		View header_left = getView(R.id.header_left);
		if (header_left != null) {
			layoutChild(header_left, getPaddingLeft(), getChildTop(header_left, true));
			absLeftX += header_left.getMeasuredWidth();
		}
		
		View header_to_left_of_label = getView(R.id.header_to_left_of_label);
		if (header_to_left_of_label != null) {
			layoutChild(header_to_left_of_label, absLeftX, getChildTop(header_to_left_of_label, true));
			absLeftX += header_to_left_of_label.getMeasuredWidth();
		} 
		
		View header_right = getView(R.id.header_right);
		if (header_right != null) {
			absRightX -= header_right.getMeasuredWidth();
			layoutChild(header_right, absRightX, getChildTop(header_right, true));
		} 
	
		View bulletin_indicator = getView(R.id.bulletin_indicator);
		// An INVISIBLE indicator is also skipped here, though getView only excludes GONE. Its
		// right margin is honoured when its params are MarginLayoutParams, and the clamp keeps it
		// from starting left of absLeftX.
		if (bulletin_indicator != null && bulletin_indicator.getVisibility() == View.VISIBLE) {
			
			absRightX -= bulletin_indicator.getMeasuredWidth();
			
			LayoutParams lp = bulletin_indicator.getLayoutParams();
			
			if (lp instanceof MarginLayoutParams) {
				absRightX -= ((MarginLayoutParams)lp).rightMargin;
			}
			
			if (absRightX < absLeftX) {
				absRightX = absLeftX;
			}
			
			layoutChild(bulletin_indicator, absRightX, getChildTop(bulletin_indicator, true));
		}

		View header_to_right_of_label = getView(R.id.header_to_right_of_label);
		if (header_to_right_of_label != null) {
			absRightX -= header_to_right_of_label.getMeasuredWidth();
			
			if (bulletin_indicator != null && bulletin_indicator.getVisibility() == View.VISIBLE) {
				// When the indicator is shown, an extra gap of half its left padding separates it
				// from this view.
				absRightX -= bulletin_indicator.getPaddingLeft() / 2;
			}
			
			if (absRightX < absLeftX) {
				absRightX = absLeftX;
			}
			
			layoutChild(header_to_right_of_label, absRightX, getChildTop(header_to_right_of_label, m_centerVertically));
		}
		
		View header_label = getView(R.id.header_label);
		if (header_label != null) {
			int width = absRightX - absLeftX;
			// Make sure we are not trying to set negative width
			if (width > 0) {
				// The label is remeasured to at most the remaining width. A height spec of 0 is
				// UNSPECIFIED mode, so its height is left free. When no width remains, its earlier
				// measurement is kept.
				int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
				header_label.measure(widthSpec, 0);
			}
			absLeftX = alignLabelLeft(absLeftX);
			layoutChild(header_label, absLeftX, getChildTop(header_label, true));
		}
	}
	
	public final int getChildTop(View child, boolean centerVertically) {
		if (centerVertically == false)
			return getPaddingTop();
		
		// Centers within the padded height and rounds. Height 100, padding 10 top and bottom and a
		// 41-high child give 19.5, which rounds to 20, so the top is 30.
		float childTop = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight())/2F;
		return getPaddingTop() + Math.round(childTop);
	}
	
	/**
	 * Currently it does nothing. Label is always aligned left.
	 * @param absLeftX
	 * @return
	 */
	public final int alignLabelLeft(int absLeftX) {
		return absLeftX;
	}
	
	public static void layoutChild(View view, int x, int y) {
		view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every non-GONE child counts here, including empty text views. The result is the widest
		// and tallest child plus padding, resolved against the parent's specs.
		int childCount = getChildCount();
		int measuredHeight = 0;
		int measuredWidth = 0;
		for (int i=0; i<childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				measuredHeight = Math.max(child.getMeasuredHeight(), measuredHeight);
				measuredWidth = Math.max(measuredWidth, child.getMeasuredWidth());
			}
		}
		measuredHeight += getPaddingTop() + getPaddingBottom();
		measuredWidth += getPaddingLeft() + getPaddingRight(); 
		int resolvedWidth = resolveSize(measuredWidth, widthMeasureSpec);
		int resolvedHeight = resolveSize(measuredHeight, heightMeasureSpec);
		
		setMeasuredDimension(resolvedWidth, resolvedHeight);

		adjustComponents(widthMeasureSpec, heightMeasureSpec);
	}
	
	public final void adjustComponents(int widthMeasureSpec, int heightMeasureSpec) {
        // See what is the widest text view in this group (big chance, that this is a label)
		int totalChildWidth = 0;
		int textViewWidth = 0;
		TextView widestTextView = null;
		
		// Only slots that getView returns are summed, so empty labels add no width.
		for (int i=0; i< ALLOWED_IDS.length; i++) {
			View child = getView(ALLOWED_IDS[i]);
			if (child != null) {
				int childWidth = child.getMeasuredWidth();
				totalChildWidth += childWidth;
				if ((child instanceof TextView) && (childWidth > textViewWidth)) {
					widestTextView = (TextView)child;
					textViewWidth = childWidth;
				}
			}
		}
		
		// This is how far the slots overflow the inner width. With an inner width of 300 and slots
		// of 100, 150 (the widest text) and 80, the overflow is 30, so the text view is fixed at
		// 120 and ellipsized.
		int widthExceeding = totalChildWidth - (getMeasuredWidth() - (getPaddingLeft() + getPaddingRight()));

		if (widthExceeding > 0 && widestTextView != null) {
			// Total child width exceeds group size, we will shrink widest text view's width to make it fit into the layout
			// But let's limit it
			int targetWidth = widestTextView.getMeasuredWidth() - widthExceeding;
			if (targetWidth < 10) {
				// Not good situation, because widest text is too small
				// We don't touch here anything
				return;
			}
			
			// Set preferred width
			widestTextView.getLayoutParams().width = targetWidth;
			
			// Remeasure text view
			measureChild(widestTextView, widthMeasureSpec, heightMeasureSpec);
			
			widestTextView.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			// Once space fits again, a width fixed by an earlier shrink is reset to WRAP_CONTENT
			// so the text can grow back, but only as far as the free space allows.
			if (widestTextView != null && widestTextView.getLayoutParams().width != LayoutParams.WRAP_CONTENT) {
				int shrunkWidth = widestTextView.getMeasuredWidth();
				// Reset to Layout.WRAP_CONTENT and remeasure
				widestTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				measureChild(widestTextView, widthMeasureSpec, heightMeasureSpec);
				// Natural width minus shrunk width is how much the text wants to grow, and it is
				// capped if that exceeds the free space. With 20 free, shrunk 120 and natural 150:
				// -20 + 150 - 120 = 10, so the width becomes 140.
				if (widthExceeding + widestTextView.getMeasuredWidth() - shrunkWidth > 0) {
					widestTextView.getLayoutParams().width = shrunkWidth - widthExceeding;
					measureChild(widestTextView, widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}

	@Override
	public void addView(View child) {
		// Each addView overload validates the id first, so an unknown child is rejected before it
		// joins the group.
		checkId(child.getId());
		super.addView(child);
	}

	@Override
	public void addView(View child, int index) {
		checkId(child.getId());
		super.addView(child, index);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		checkId(child.getId());
		super.addView(child, params);
	}

	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		checkId(child.getId());
		super.addView(child, index, params);
	}

	public final void checkId(int id) {
		boolean matchFound = false; 
		for (int i=0; i<ALLOWED_IDS.length; i++) {
			if (id == ALLOWED_IDS[i]) {
				matchFound = true;
				break;
			}
		}
		
		// isInEditMode lets layout previews in design tools render any child.
		if (!matchFound && !isInEditMode())
			throw new IllegalStateException("Only following ids are allowed in header layout: "
					+ R.id.header_label + "," + R.id.header_right + ","
					+ R.id.header_to_left_of_label + "," + R.id.header_to_right_of_label);
	}
	
	 @Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
	        // Children inflated from XML get MarginLayoutParams, which lets onLayout read the
	        // bulletin indicator's right margin.
	        return new MarginLayoutParams(getContext(), attrs);
	 }

	 @Override
	public LayoutParams generateLayoutParams(LayoutParams p) {
	        return new MarginLayoutParams(p);
	 }
	
	 public static String notNull(String text) {
		 return text == null ? "" : text; 
	 }
}

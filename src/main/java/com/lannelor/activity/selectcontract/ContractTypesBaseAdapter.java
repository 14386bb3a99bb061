/*
 * Adapts a list of groups for a RecyclerView, wrapping it with an empty top-margin row at position
 * 0 and a footer row with previous/next buttons at the last position. Subclasses supply the
 * content rows through createSpecViewHolder and bindSpecViewHolder, and receive indexes already
 * shifted back by one so they map straight into m_groups. The footer reads m_prev and m_next,
 * which prev and next set, and its buttons call prevTab and nextTab on the owning activity.
 * ArrowDrawable draws the footer button arrows as stroked paths, and the arrows are mirrored when
 * the layout runs right to left.
 */
package com.lannelor.activity.selectcontract;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

public abstract class ContractTypesBaseAdapter extends RecyclerView.Adapter
{
	public final LayoutInflater m_inflater;
	/**
	 * The content type is 0 and is handled by the default branch of onCreateViewHolder, so the
	 * margin and footer types only need to differ from it.
	 */
	public final static int ITEM_TYPE_TOP_MARGIN = 2;
	public final static int ITEM_TYPE_SPEC_CONTENT = 0;
	public final static int ITEM_TYPE_FOOTER = 1;
	public final QueryContractActivity m_activity;
	/**
	 * Footer button labels: a null label hides the matching button in updateView.
	 */
	public String m_prev;
	public String m_next;
	/**
	 * While this is null, getItemCount is 0 and nothing is shown, not even the margin or the
	 * footer.
	 */
	public List m_groups;

	// Holder for the empty top margin view
	public class SimpleViewHolder extends RecyclerView.ViewHolder
	{
		public SimpleViewHolder(View view)
		{
			super(view);
		}
	}

	public ContractTypesBaseAdapter(QueryContractActivity queryContractActivity)
	{
		m_activity = queryContractActivity;
		m_inflater = LayoutInflater.from(queryContractActivity);
	}

	@Override
	public int getItemCount()
	{
		// Two extra rows wrap the groups. For example, 3 groups give 5 rows: position 0 is the
		// margin, 1 to 3 are content and 4 is the footer. A non-null empty list still gives 2
		// rows, the margin and the footer.
		return m_groups == null ? 0 : m_groups.size() + 2/* top fake margin and footer*/;
	}

	@Override
	public int getItemViewType(int position)
	{
		int viewType;
		if (position == 0)
		{
			viewType = ITEM_TYPE_TOP_MARGIN;
		}
		else if (position == m_groups.size() + 1/*first margin*/)
		{
			viewType = ITEM_TYPE_FOOTER;
		}
		else
		{
			viewType = ITEM_TYPE_SPEC_CONTENT;
		}
		return viewType;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder vholder;

		switch (viewType)
		{
			case ITEM_TYPE_TOP_MARGIN:
			{
				View item = new View(parent.getContext());
				// The margin row is a bare full-width View whose height comes from the card_margin
				// dimension, so it needs no layout file.
				RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
						(int) L.getDimension(R.dimen.card_margin));
				item.setLayoutParams(params);
				vholder = new SimpleViewHolder(item);
				break;
			}
			case ITEM_TYPE_FOOTER:
			{
				View item = m_inflater.inflate(R.layout.query_contract_footer_item, parent, false);
				vholder = new ContractTypeFooterViewHolder(item);
				break;
			}
			default: // actual content
			{
				// The view type passed here is ITEM_TYPE_SPEC_CONTENT unless a subclass overrides
				// getItemViewType.
				vholder = createSpecViewHolder(parent, viewType);
				break;
			}
		}

		return vholder;
	}

	/**
	 * For spec. content use
	 */
	public abstract RecyclerView.ViewHolder createSpecViewHolder(ViewGroup parent, int viewType);

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		switch (position)
		{
			case 0:
				// nothing
				break;
			default:
			{
				// Positions 1 to size are content rows. Subtracting one turns them into indexes
				// into m_groups, so position 1 binds group 0.
				if (position != getItemCount() - 1) // not if last
				{
					// bind spec. holders
					bindSpecViewHolder(holder, position - 1/*first margin*/);
				}
				break;
			}
		}

		// The footer is bound outside the switch. The cast relies on getItemViewType returning the
		// footer type for the last index. With an empty list, position 1 is the footer and no
		// content gets bound.
		if (position == getItemCount() - 1) // if last
		{
			((ContractTypeFooterViewHolder) holder).updateView(m_prev, m_next);
		}
	}

	/**
	 * As onBindViewHolder use but pay attention to the items in the list
	 *
	 * @param position index of the item (section) in the groups list, the top margin item not counted
	 */
	public abstract void bindSpecViewHolder(RecyclerView.ViewHolder vholder, int position);

	public QueryContractActivity activity()
	{
		return m_activity;
	}

	public LayoutInflater inflater()
	{
		return m_inflater;
	}

	public List groups()
	{
		return m_groups;
	}

	public void groups(List groups)
	{
		m_groups = groups;
	}

	public void prev(String prev)
	{
		m_prev = prev;
	}

	public void next(String next)
	{
		m_next = next;
	}

	public class ContractTypeFooterViewHolder extends RecyclerView.ViewHolder
	{
		public final Button m_prev;
		public final Button m_next;

		public ContractTypeFooterViewHolder(View itemView)
		{
			super(itemView);

			m_prev = itemView.findViewById(R.id.prev_button);
			m_next = itemView.findViewById(R.id.next_button);
			// In RTL the next button gets a left-pointing arrow at its start and the prev button
			// gets a right-pointing arrow at its end. Each arrow is as wide as the text size and
			// 4/5 as tall, with the integer division done first: a text size of 40 gives 40/5*4 =
			// 32. Both arrows take the next button's text color.
			if (BaseUIUtil.isInRtl()) {
				m_next.setCompoundDrawables(new ArrowDrawable(m_next.getCurrentTextColor(), (int) m_next.getTextSize(), (int) m_next.getTextSize() / 5 * 4, false), null, null, null);
				m_prev.setCompoundDrawables(null, null, new ArrowDrawable(m_next.getCurrentTextColor(), (int) m_prev.getTextSize(), (int) m_prev.getTextSize() / 5 * 4, true), null);
			} else {
				m_next.setCompoundDrawables(null, null, new ArrowDrawable(m_next.getCurrentTextColor(), (int) m_next.getTextSize(), (int) m_next.getTextSize() / 5 * 4, true), null);
				m_prev.setCompoundDrawables(new ArrowDrawable(m_next.getCurrentTextColor(), (int) m_prev.getTextSize(), (int) m_prev.getTextSize() / 5 * 4, false), null, null, null);
			}
			BaseUIUtil.accessabilityDescription(m_prev, R.string.PREV_BUTTON, "PREV_BUTTON");
			BaseUIUtil.accessabilityDescription(m_next, R.string.NEXT_BUTTON, "NEXT_BUTTON");

			m_prev.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_activity.prevTab();
				}
			});

			m_next.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_activity.nextTab();
				}
			});
		}

		/**
		 * GONE hides a button with a null label so it takes no space, and a non-null label makes
		 * the button visible with that text.
		 */
		public void updateView(String prev, String next)
		{

			if (prev != null)
			{
				m_prev.setVisibility(View.VISIBLE);
				m_prev.setText(prev);
			}
			else
			{
				m_prev.setVisibility(View.GONE);
			}

			if (next != null)
			{
				m_next.setVisibility(View.VISIBLE);
				m_next.setText(next);
			}
			else
			{
				m_next.setVisibility(View.GONE);
			}
		}
	}

	public class ArrowDrawable extends Drawable
	{
		/**
		 * True makes the tip point right, because setBounds swaps left and right before building
		 * the path.
		 */
		public final boolean m_leftToRightDir;
		public Paint m_paint;
		public int m_color;
		public Path m_path;

		public ArrowDrawable(int color, int width, int height, boolean leftToRightDir)
		{
			m_color = color;
			m_paint = new Paint();
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setStrokeWidth(L.getDimensionPixels(R.dimen.quotes_search_arrow_thickness));
			m_paint.setAntiAlias(true);
			m_paint.setColor(m_color);
			m_leftToRightDir = leftToRightDir;
			// setBounds builds the path that draw uses, so m_leftToRightDir must already be
			// assigned before this call.
			setBounds(0, 0, width, height);
		}

		@Override
		public void draw(Canvas canvas)
		{
			canvas.drawPath(m_path, m_paint);
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom)
		{
			super.setBounds(left, top, right, bottom);
			// After the swap, "left" holds the x of the tip. For example, bounds 0,0,40,32 with
			// the flag true give left=40 and right=0. centerY is 16, the shaft runs from (0,16) to
			// (40,16) and the head runs (20,0) to (40,16) to (20,32).
			if (m_leftToRightDir) {
				int temp = left;
				left = right;
				right = temp;
			}
			// The same Path is reused on every bounds change: rewind clears the old lines before
			// the new ones are added.
			if (m_path != null)
				m_path.rewind();
			else
				m_path = new Path();

			// arrow tip is at "left"
			float centerY = (bottom - top) / 2 + top;
			m_path.moveTo(right, centerY);
			m_path.lineTo(left, centerY);
			m_path.moveTo(right + (left - right) / 2, top);
			m_path.lineTo(left, centerY);
			m_path.lineTo(right + (left - right) / 2, bottom);
		}

		/**
		 * Noop
		 */
		@Override
		public void setAlpha(int alpha)
		{

		}

		@Override
		public void setColorFilter(ColorFilter colorFilter)
		{

		}

		@Override
		public int getOpacity()
		{
			return 0;
		}
	}
}

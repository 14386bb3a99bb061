/*
 * Base RecyclerView adapter for the reorder/delete editors, backed by a raw ArrayList of rows
 * implementing IDeletableRow. It implements the touch contract: moves reorder m_data and notify
 * the view, and selection toggles a row background. Row holders wire a click to flip the delete
 * flag and a touch on the handle to start a drag through RowListener. Each toggle notifies the
 * listener via signalRowSelection.
 */
package com.lannelor.activity.quotes.edit;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.DeleteButtonColumn;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;

import utils.ExtensionsKt;

/**
 * Adapter for delete or reoder reucycler views
 */
public abstract class PageEditTableAdapter extends RecyclerView.Adapter<PageEditTableAdapter.RowViewHolder> implements ItemMoveCallback.ItemTouchHelperContract
{

	/**
	 * Reads the same list that getItemCount reports and that onRowMoved mutates, so callers see
	 * the current order.
	 */
	public final int getDataSize()
	{
		return m_data.size();
	}

	//------------------------------------------------------------------------------------------------------------------
  // callbacks from the rows to the hosting screen
  public interface RowListener
  {
    public void requestDrag( RecyclerView.ViewHolder viewHolder );

    public abstract void signalRowSelection();

    /**
     * Optional hooks with empty defaults; implementers override only what they need.
     */
    default public void updateAdapter()
    {
    }

    default public void saveAdapter()
    {

    }
  }

  // inner (non-static) view holder for a reorderable item
  public class RowViewHolder extends RecyclerView.ViewHolder
  {
    public RowViewHolder( View v, RowListener rowListener )
    {
      super( v );
      m_rowView = v;
      m_handleImg = v.findViewById( R.id.ImageButtonRearrange );
      // The theme's window background colour is read once, when the holder is created, and used as
      // the highlight while a row is dragged.
      m_windowBG = BaseUIUtil.getColorFromTheme( v, android.R.attr.windowBackground );
      m_rowListener = rowListener;
    }

    public void bind( final DeleteButtonColumn.IDeletableRow row )
    {
      // Listeners are set on each bind; the blank holder skips both the click and the handle.
      if (handleRowClick(row))
      {
       m_rowView.setOnClickListener( (v) -> rowClick( row ));
      }

      if (m_handleImg != null)
      {
        if (showHandlerImage(row))
        {
					m_handleImg.setOnTouchListener( (view, event) ->
					{
						// Returning false lets the touch still reach the view; a press only asks
						// the host to start a drag.
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							m_rowListener.requestDrag( this );
						}

						return false;
					} );
        }
        else
        {
          // Hides the handle for rows that may not be dragged.
          BaseUIUtil.visibleOrGone(m_handleImg, false);
        }
      }
    }

    public void rowClick( DeleteButtonColumn.IDeletableRow row )
    {
      markToDelete( row );
    }

    /**
     * handle a row item is selected
     */
    public void setRowState( boolean selected )
    {
      // Passing null removes the highlight, leaving the row with no background of its own.
      m_rowView.setBackground( selected ? new ColorDrawable( m_windowBG ): null );
    }

    public boolean handleRowClick(DeleteButtonColumn.IDeletableRow row)
    {
      return true;
    }

    public boolean showHandlerImage(DeleteButtonColumn.IDeletableRow row)
    {
      return true;
    }

    public final RowListener m_rowListener;
    public final View m_rowView;
    public final View m_handleImg;
    public final int m_windowBG;
  }

  //-----------------------------------------------------------------------------------------------------------
	public class BlankRowViewHolder extends RowViewHolder
	{
		/**
		 * A holder for rows that can be neither clicked nor dragged.
		 */
		public BlankRowViewHolder( View v, RowListener rowListener )
		{
			super(v, rowListener);
		}

		@Override
		public boolean handleRowClick(DeleteButtonColumn.IDeletableRow row)
		{
			return false;
		}

		@Override
		public boolean showHandlerImage(DeleteButtonColumn.IDeletableRow row)
		{
			return false;
		}
	}

  //----------------------------------------------------------------------------------------------------
  public PageEditTableAdapter(ArrayList data, RowListener listener)
  {
    m_data = data;
    m_listener = listener;
  }

	@Override public int getItemCount()
	{
		return m_data.size();
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override public void onRowMoved( int from, int to )
	{
		// m_data is reordered before the view is notified, so the data and the displayed rows stay
		// aligned.
		ExtensionsKt.move( m_data, from, to );

		notifyItemMoved( from, to );
	}

	@Override
	public void onRowSelected(RowViewHolder viewHolder)
	{
		viewHolder.setRowState(true);
	}

	@Override public void onRowClear( RowViewHolder viewHolder )
	{
		viewHolder.setRowState(false);
  }

  public void markToDelete( DeleteButtonColumn.IDeletableRow row )
  {
    if ( row != null )
    {
      // Each click flips the flag, so a second click unmarks the row.
      final boolean toDelete = !row.toDelete();

      row.toDelete( toDelete );

      if ( m_listener != null )
      {
        m_listener.signalRowSelection();
      }
    }
  }

  public DeleteButtonColumn.IDeletableRow getRowItem(int position)
  {
    // Throws for an out-of-range position, and throws on the cast if an element does not implement
    // IDeletableRow.
    return (DeleteButtonColumn.IDeletableRow)m_data.get( position );
  }

  public RowListener listener()
  {
    return m_listener;
  }

  public ArrayList rows()
  {
    return m_data;
  }

  public ArrayList m_data;
  public final RowListener m_listener;
}

/*
 * Adapts ItemTouchHelper gestures to an adapter contract. Vertical moves reorder rows through
 * onRowMoved, and horizontal swipes are reported only when enabled at construction. Selection and
 * clearing of a dragged row are forwarded so the adapter can highlight it and then remove the
 * highlight. Drags never start from a long press; the screen must call ItemTouchHelper.startDrag
 * itself.
 */
package com.lannelor.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback
{

  // --------------------
  // Internal interface
  // --------------------
  public interface ItemTouchHelperContract
  {
    /**
     * Positions are adapter positions taken at the moment of the event.
     */
    public void onRowMoved( int fromPosition, int toPosition );
    public void onRowSelected( PageEditTableAdapter.RowViewHolder myViewHolder );
    public void onRowClear( PageEditTableAdapter.RowViewHolder myViewHolder );
    public void onRowSwiped( int adapterPosition, PageEditTableAdapter.RowViewHolder viewHolder );
  }

	//----------------------------------------------------------------------------------------------------
  public ItemMoveCallback( ItemTouchHelperContract adapter)
  {
    // Swipe is disabled by default.
    this(adapter, false);
  }

  public ItemMoveCallback( ItemTouchHelperContract adapter, boolean swipeEnabled)
  {
    m_adapter = adapter;
    m_swipeEnabled = swipeEnabled;
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public void onSwiped( RecyclerView.ViewHolder viewHolder, int direction )
  {
    // The adapter position is read here, at swipe time; holders of any other type are ignored.
    if ( viewHolder instanceof PageEditTableAdapter.RowViewHolder )
    {
      m_adapter.onRowSwiped( viewHolder.getAdapterPosition(), (PageEditTableAdapter.RowViewHolder) viewHolder );
    }
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public int getMovementFlags( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder )
  {
    // Up/down drag and left/right swipe are always declared; whether swipe actually fires is
    // decided by isItemViewSwipeEnabled.
    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    final int swipeFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
    return makeMovementFlags( dragFlags, swipeFlags );
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean isLongPressDragEnabled()
  {
    // Long press is turned off so that drags begin only from the row handle's touch listener, via
    // requestDrag.
    return false;
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean isItemViewSwipeEnabled()
  {
    return m_swipeEnabled;
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
  {
    // Returning true tells ItemTouchHelper that the move was applied, so it keeps tracking the
    // drag from the new position.
    m_adapter.onRowMoved( source.getAdapterPosition(), target.getAdapterPosition() );
    return true;
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
  {
    // Any non-idle state, drag or swipe, highlights the row; the idle transition is left to
    // clearView.
    if ( actionState != ItemTouchHelper.ACTION_STATE_IDLE )
    {
      if ( viewHolder instanceof PageEditTableAdapter.RowViewHolder )
      {
        PageEditTableAdapter.RowViewHolder myViewHolder = (PageEditTableAdapter.RowViewHolder) viewHolder;
        m_adapter.onRowSelected( myViewHolder );
      }

    }

    super.onSelectedChanged( viewHolder, actionState );
  }

	//------------------------------------------------------------------------------------------------------------------
  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
  {
    // Runs when the interaction ends, after the base class resets the view, and removes the
    // highlight.
    super.clearView( recyclerView, viewHolder );

    if ( viewHolder instanceof PageEditTableAdapter.RowViewHolder )
    {
      PageEditTableAdapter.RowViewHolder myViewHolder = (PageEditTableAdapter.RowViewHolder) viewHolder;
      m_adapter.onRowClear( myViewHolder );
    }
  }

  //----------------------------------------------------------------------------------------------------
  public final ItemTouchHelperContract m_adapter;

  public final boolean m_swipeEnabled;
}

package com.lannelor.shared.ui;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.S;

/**
 * Adapter implementing a kind of selection, in the outer this called as activation (similar as nav drawer).
 * Has by default a position and a selected or not state.
 */
public abstract class SelectableAdapter<T, VH extends SelectableAdapter.ViewHolder> extends RecyclerView.Adapter<VH>
{

  //adapter listeners
  public OnItemClickListener m_itemClickListener;
  public OnItemSelectedListener m_itemSelectionListener;

  //recycler references
  public final List<RecyclerView> m_recyclerViews;

  //indicates if the selections are retained on data changed
  public final boolean m_retainSelectionOnChanged;

  //min activated elements
  public final int m_activateCountMin;
  //max activated elements
  public final int m_activateCountMax;
  //the position is the key the value is a sequential number representing the time the element has been activated
  public SparseIntArray m_checkStatesPos = new SparseIntArray();
  /**
   * Maps activation time to position; keys ascend with time, so index 0 is always the oldest
   * activation still held. Kept in step with m_checkStatesPos on every change.
   */
  public SparseIntArray m_checkStatesTime = new SparseIntArray();
  /**
   * Starts one above Integer.MIN_VALUE because MIN_VALUE is the "not activated" default read back
   * from m_checkStatesPos; a stamp equal to it would look absent.
   */
  public int m_timeStamp =  Integer.MIN_VALUE + 1;

  public SelectableAdapter()
  {
    this(1,1);
  }

  public SelectableAdapter(int activeCountMin, int activeCountMax)
  {
    this(activeCountMin,activeCountMax,false);
  }

  public SelectableAdapter(int activeCountMin, int activeCountMax, boolean retainSelectionOnChanged)
  {
    if (activeCountMin > activeCountMax) throw new IllegalArgumentException("activeCountMin == " + activeCountMin + " is more than activeCountMax ==" + activeCountMax);
    //register an observer to manage activations/selections
    registerAdapterDataObserver(new DataObserver());
    m_activateCountMin = activeCountMin;
    m_activateCountMax = activeCountMax;
    m_retainSelectionOnChanged = retainSelectionOnChanged;
    m_recyclerViews = new ArrayList<>(1);
  }

  @Override public void onAttachedToRecyclerView(final RecyclerView recyclerView)
  {
    if (!m_recyclerViews.contains(recyclerView))
    {
      m_recyclerViews.add(recyclerView);
    }
  }

  @Override public void onDetachedFromRecyclerView(final RecyclerView recyclerView)
  {
    m_recyclerViews.remove(recyclerView);
  }

  public void onBindViewHolder(VH holder, final int position)
  {
    // Binding reapplies the activated flag, because recycled holders keep the state of the row
    // they last showed.
    holder.setActivated(m_checkStatesPos.indexOfKey(position) >= 0);
    //unique shared element name needed for each view (have to be set in every case
    // (else the origin is not restored when starting an other shared element transition for the same view)
    if(holder.m_sharedElement != null)
    {
      ViewCompat.setTransitionName(holder.m_sharedElement, Integer.toString(position));
    }
  }

  public final void fireActivationChange(int [] newActIndexes, int [] newDeactIndexes)
  {
    onActivationChange(newActIndexes, newDeactIndexes);
    if (m_itemSelectionListener != null) m_itemSelectionListener.onSelectionChange(this, newActIndexes, newDeactIndexes);
  }

  public final void setViewHoldersActivated(int position, boolean activated)
  {
    //update in all recycler views
    for (final RecyclerView recyclerView : m_recyclerViews)
    {
      // Returns null when the row is off screen or not laid out; a rebind via notifyItemChanged
      // then reads the state from m_checkStatesPos instead.
      ViewHolder vH = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
      if (vH == null)
      {
        notifyItemChanged(position);
        // One notifyItemChanged rebinds the item in every attached RecyclerView, so the loop can
        // stop here.
        break;
      }
      vH.setActivated(activated);
    }
  }


  /**
   * Update activation/selection for an item. Will be called on every item activation change.
   *
   * @param position       position of the item to change activation/selection
   * @return true if an activation/selection differs from the before
   */
  public final boolean setItemActivated(int position, Point changedPos)
  {
    // Both coordinates reset to -1 so callers can tell "nothing activated" (x) and "nothing
    // deactivated" (y) apart from a real position.
    changedPos.set(-1,-1);
    //check if range is ok
    if (position >= getItemCount() || position < 0) return false;
    // Integer.MIN_VALUE marks a position with no activation, which no stored stamp can equal.
    int keyTime = m_checkStatesPos.get(position, Integer.MIN_VALUE);
    //position in the map?
    if (keyTime <= Integer.MIN_VALUE)
    {
      //check if maximum is reached, then remove the first activated
      if (m_checkStatesPos.size() >= m_activateCountMax)
      {
        // The oldest activation is dropped to make room, so with max 1 a new click replaces the
        // previous choice (radio-button behaviour).
        int removeTimePos = m_checkStatesTime.valueAt(0);
        m_checkStatesPos.delete(removeTimePos);
        m_checkStatesTime.removeAt(0);
        //update view holder
        setViewHoldersActivated(removeTimePos, false);
        //add to deactivated
        changedPos.y = removeTimePos;
      }
      //activate the view
      m_checkStatesPos.put(position, m_timeStamp);
      // append() is valid because stamps only grow, keeping m_checkStatesTime sorted;
      // post-increment gives each activation a unique, later stamp.
      m_checkStatesTime.append(m_timeStamp++, position);
      setViewHoldersActivated(position, true);
      changedPos.x = position;
      return true;
    }
    //do we deactivate the current (if more than minimum?)
    else if (m_checkStatesPos.size() > m_activateCountMin)
    {
      m_checkStatesPos.delete(position);
      m_checkStatesTime.delete(keyTime);
      //update view holder
      setViewHoldersActivated(position, false);
      changedPos.y = position;
      //there have been a change
      return true;
    }
    return false;
  }

  public final void clearActivationInternal()
  {
    m_checkStatesPos.clear();
    m_checkStatesTime.clear();
  }

  public boolean clearActivation()
  {
    //try to set all activations to false
    if (m_checkStatesPos.size() != 0)
    {
      for (int i = 0; i < m_checkStatesPos.size(); i++)
      {
        setViewHoldersActivated(m_checkStatesPos.keyAt(i), false);
      }
      clearActivationInternal();
      return true;
    }
    return false;
  }

  /**
   * Set the activation for some items.
   *
   * @param positions positions to set to active
   */
  public final void setItemsActivated(int... positions)
  {
    int[] changedAct;
    int[] changedDeact;
    // With a maximum of zero nothing can ever be activated, so the request is ignored without
    // firing.
    if (m_activateCountMax > 0)
    {
      //indicates if some items have been changed (activated/deactivated)
      boolean changed = false;
      // A null array means clear everything; deactivated positions are read before clearing, and
      // may be null when nothing was active.
      if (positions == null)
      {
        changedDeact = getSelectionPosition();
        changed = clearActivation();
      changedAct = null;
      }
      else
      {
        //lets construct the changelist
        changedAct = new int[positions.length];
        // Each call to setItemActivated adds at most one activation and one deactivation, so
        // positions.length bounds both lists; they are trimmed to the used length afterwards.
        changedDeact = new int[positions.length];
        Point changePos = new Point();
        int changeActI = 0;
        int changeDeactI = 0;
        //update what there are items to activate
        for (int i = 0; i < positions.length; i++)
        {
          changed |= setItemActivated(positions[i], changePos);
          if (changePos.x >= 0) changedAct[changeActI++] = changePos.x;
          if (changePos.y >= 0) changedDeact[changeDeactI++] = changePos.y;
        }
        //now remove the unused entries
        changedAct = Arrays.copyOf(changedAct, changeActI);
        changedDeact = Arrays.copyOf(changedDeact, changeDeactI);
      }
      //fire changes only if there are really some
      if (changed) fireActivationChange(changedAct, changedDeact);
    }
  }

  public void onActivationChange(int[] newActIndexes, int[] newDeactIndexes)
  {

  }

  /**
   * Returns the position for a given item. If item not found return -1.
   */
  public abstract int getPosition(T item);

  /**
   * Returns the data for a given position.
   */
  public abstract T getData(int position);

  public final void onItemClick(int position, View sharedElement)
  {
    // NO_POSITION comes from getAdapterPosition while the holder is being removed or before
    // layout; getData must not see it.
    if (position == RecyclerView.NO_POSITION) return;
    Object clickedItem = getData(position);
    // notify the subclass.
    onItemClick(position, clickedItem);
    //set the selectstate
    setItemsActivated(position);
    //fire event to activated
    if (m_itemClickListener != null) m_itemClickListener.onItemClick(this, clickedItem, sharedElement);
  }

  public void onItemClick(int position, Object clickedItem)
  {

  }

  @Nullable
  public List getSelectionData()
  {
    if (m_checkStatesPos.size() > 0)
    {
      List data = new ArrayList(m_checkStatesPos.size());
      for (int i = 0; i < m_checkStatesPos.size(); i++)
      {
        data.add(getData(m_checkStatesPos.keyAt(i)));
      }
      return data;
    }
    else
    {
      return null;
    }
  }


  /**
   * Returns the selected item, only incase that the number of items which can be selected at the moment is 1.
   */
  @Nullable
  public Object getSelection()
  {
    if (m_activateCountMax != 1)
    {
      throw new UnsupportedOperationException("Can not get THE selected item if maximum number of selected items is "
          + m_activateCountMax);
    }
    List selection = getSelectionData();
    //no selection made
    //noinspection SimplifiableIfStatement
    if (selection == null || selection.isEmpty()) return null;
    //return the selection of the element if size == 1
    return selection.get(0);

  }

  @Nullable
  public int[] getSelectionPosition()
  {
    if (m_checkStatesPos.size() > 0)
    {
      int[] positions = new int[m_checkStatesPos.size()];
      for (int i = 0; i < m_checkStatesPos.size(); i++)
      {
        positions[i] = m_checkStatesPos.keyAt(i);
      }
      return positions;
    }
    else
    {
      return null;
    }
  }

  public boolean isSelectedPosition(int pos)
  {
    return m_checkStatesPos.indexOfKey(pos) >= 0;
  }

  /**
   * Set the selection for a data object.
   */
  public void setSelection(Object data)
  {
    if (m_activateCountMax != 1)
    {
      throw new UnsupportedOperationException("Can not set THE selected item if maximum number of selected items is "
          + m_activateCountMax);
    }
    if (data == null)
    {
      setItemsActivated((int[]) null);
    }
    else
    {
      int position = getPosition((T) data);
      //check if we've found it
      if (position != RecyclerView.NO_POSITION)
      {
        setItemsActivated(position);
      }
      else
      {
        S.debug("Couldn't select item, because no item found in adapter for data = " + data);
      }
    }
  }

  public void setSelectionData(List data)
  {
    if (data == null)
    {
      setItemsActivated((int[]) null);
    }
    else
    {
      int[] positions = new int[data.size()];
      int i = 0;
      for (Object d : data)
      {
        positions[i++] = getPosition((T) d);
      }
      setItemsActivated(positions);
    }
  }

  public void setSelectionPosition(int... positions)
  {
    setItemsActivated(positions);
  }

  /**
   * Set the adapter listener for user item clicks.
   */
  public void setOnItemClickListener(OnItemClickListener itemClickListener)
  {
    m_itemClickListener = itemClickListener;
  }

  /**
   * Set the listener for item selections/activations.
   */
  public void setOnItemSelectedListener(OnItemSelectedListener itemSelectionListener)
  {
    m_itemSelectionListener = itemSelectionListener;
  }

  public interface OnItemClickListener<T>
  {

    /**
     * Fired if an item is clicked.
     *
     * @param adapter the adapter which belongs to the clicked item
     * @param item   the clicked item
     * @param sharedElement an optional shared element
     */
     void onItemClick(SelectableAdapter adapter, T item, View sharedElement);
  }

  public interface OnItemSelectedListener
  {
    void onSelectionChange(SelectableAdapter adapter, int[] posNew, int[] posRelease);
  }

  /**
   * Base class for a view holder which can be activated (acts like hover but is applied permanently).
   * Track selection/deselection.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder
  {

    public final SelectableAdapter m_adapter;

    //shared view for shared element transitions
    public final View m_sharedElement;

    /**
     * Constructor without a shared element.
     */
    public ViewHolder(final View itemView, SelectableAdapter adapter)
    {
      this(itemView,null,adapter);
    }
    /**
     * Constructor with a different shared element for anytime transitions.
     */
    public ViewHolder(final View itemView, final View sharedElement, SelectableAdapter adapter)
    {
      super(itemView);
      m_sharedElement = sharedElement;
      m_adapter = adapter;
      itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          onItemClick();
        }
      });
    }

    /**
     * Fired whenever a user presses an item.
     */
    public void onItemClick()
    {
      m_adapter.onItemClick(getAdapterPosition(),m_sharedElement);
    }

    public void setActivated(boolean activated)
    {
      itemView.setActivated(activated);
    }

    public int getMovementFlags()
    {
      return 0;
    }

    public void onSwiped(int direction)
    {

    }
  }

  /**
   * Callback implementation for viewholder handling of swipe/drag.
   */
  public static class ItemTouchCallback extends ItemTouchHelper.Callback
  {

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
      return ((ViewHolder) viewHolder).getMovementFlags();
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction)
    {
      ((ViewHolder) viewHolder).onSwiped(direction);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
      return false;
    }
  }

  /**
   * Data observer implementation.
   */
  public class DataObserver extends RecyclerView.AdapterDataObserver
  {

    @Override
    public void onChanged()
    {
      // A full dataset change gives no positions to remap, so activations are dropped unless the
      // adapter was built to keep them.
      if (!m_retainSelectionOnChanged) clearActivationInternal();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount)
    {
      //shift all keys to the right if bigger/equal to new insert
      if (m_checkStatesPos.size() > 0 && positionStart <= m_checkStatesPos.keyAt(m_checkStatesPos.size() - 1))
      {
        //find the first start to update the positions
        int startInd = m_checkStatesPos.indexOfKey(positionStart);
        // indexOfKey returns the bitwise complement of the insertion point when the key is
        // missing; ~ turns it into the first activated position at or after positionStart.
        startInd = startInd >= 0 ? startInd : ~startInd;
        //elements to update the positions
        int updateCount = m_checkStatesPos.size() - startInd;
        //we have to get the keys and remove and readd them
        int[] keysNew = new int[updateCount];
        int[] valuesNew = new int[updateCount];
        //now update all elements to past the last
        for (int i = 0; i < updateCount; i++)
        {
          // Always reads at startInd because the previous entry was just removed there, shifting
          // the next one into that index. E.g. insert 2 items at 3 with activations {1,4,6}: 4→6,
          // 6→8.
          int key = m_checkStatesPos.keyAt(startInd) + itemCount;
          int value = m_checkStatesPos.valueAt(startInd);
          //fill in data
          keysNew[i] = key;
          valuesNew[i] = value;
          //remove the old one
          m_checkStatesPos.removeAt(startInd);
          //put the new one into
          m_checkStatesTime.put(value, key);
        }
        //add all old elements again
        for (int i = 0; i < updateCount; i++)
        {
          int key = keysNew[i];
          int value = valuesNew[i];
          // append() keeps order because the shifted keys are still ascending and all larger than
          // the entries left before startInd.
          m_checkStatesPos.append(key, value);
        }
      }
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount)
    {
      //Update all activations on the right side of this left out range (remove)
      if (m_checkStatesPos.size() > 0 && positionStart <= m_checkStatesPos.keyAt(m_checkStatesPos.size() - 1))
      {
        //find the first start to update the positions
        int startInd = m_checkStatesPos.indexOfKey(positionStart);
        startInd = startInd >= 0 ? startInd : ~startInd;
        //now we get the first larger than the range
        int endInd = m_checkStatesPos.indexOfKey(positionStart + itemCount);
        endInd = endInd >= 0 ? endInd : ~endInd;
        //this is the count of removed elements and for this
        //we have to remove the entries
        int removeCount = endInd - startInd;
        for (int i = 0; i < removeCount; i++)
        {
          int value = m_checkStatesPos.valueAt(startInd);
          //delete the first element
          m_checkStatesPos.removeAt(startInd);
          //update
          m_checkStatesTime.delete(value);
        }
        //here we have to update all past the removed by the removed range
        if (startInd < m_checkStatesPos.size())
        {
          //elements to update the positions
          int updateCount = m_checkStatesPos.size() - startInd;
          //we have to get the keys and remove and readd them
          int[] keysNew = new int[updateCount];
          int[] valuesNew = new int[updateCount];
          //now update all elements to past the last
          for (int i = 0; i < updateCount; i++)
          {
            // Positions after the removed range move down by itemCount. E.g. remove 2 at 1 with
            // activations {0,5}: 5 becomes 3.
            int key = m_checkStatesPos.keyAt(startInd) - itemCount;
            int value = m_checkStatesPos.valueAt(startInd);
            //fill in data
            keysNew[i] = key;
            valuesNew[i] = value;
            //remove the old one
            m_checkStatesPos.removeAt(startInd);
            //put the new one into
            m_checkStatesTime.put(value, key);
          }
          //add all old elements again
          for (int i = 0; i < updateCount; i++)
          {
            int key = keysNew[i];
            int value = valuesNew[i];
            m_checkStatesPos.append(key, value);
          }
        }
      }
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
    {
      int[] keysNew = null;
      int[] valuesNew = null;
      //Update all activations on the right side of this left out range (remove)
      if (m_checkStatesPos.size() > 0 && fromPosition <= m_checkStatesPos.keyAt(m_checkStatesPos.size() - 1))
      {
        //find the first start to update the positions
        int startInd = m_checkStatesPos.indexOfKey(fromPosition);
        startInd = startInd >= 0 ? startInd : ~startInd;
        //now we get the first larger than the range
        int endInd = m_checkStatesPos.indexOfKey(fromPosition + itemCount);
        endInd = endInd >= 0 ?  endInd: ~endInd;
        //differenz between the old and the new pos
        int diff = toPosition - fromPosition;
        //here we have to update all past the removed by the removed range
        if (endInd>startInd)
        {
          //elements to update the positions
          int updateCount = endInd - startInd;
          //we have to get the keys and remove and readd them
          keysNew = new int[updateCount];
          valuesNew = new int[updateCount];
          //now update all elements to past the last
          for (int i = startInd; i < endInd; i++)
          {
            keysNew[i - startInd] = m_checkStatesPos.keyAt(i) + diff;
            valuesNew[i - startInd] = m_checkStatesPos.valueAt(i);
          }
        }
        //now really remove the entries from both hash maps
        onItemRangeRemoved(fromPosition, itemCount);
      }
      //reinsert, the positions does not need to be updated here
      onItemRangeInserted(toPosition, itemCount);
      //and now add the entries again to the hashmap
      if (keysNew != null && keysNew.length > 0)
      {
        for (int i = 0; i < keysNew.length; i++)
        {
          int key = keysNew[i];
          int value = valuesNew[i];
          m_checkStatesPos.put(key, value);
          m_checkStatesTime.put(value, key);
        }
      }
    }
  }
}

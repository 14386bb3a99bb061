package com.lannelor.shared.ui;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ExpandableAdapter extends MultiViewTypeAdapter {

	/**
	 * Adapter data item with inner representation of tree structure
	 */
	public interface Data {
		List getChildren();
		int getChildCount();
	}

	/**
	 * Data item with itself tree structure representation using nested list.
	 * get/count methods can be overridden if necessary.
	 */
	public static abstract class SimpleData implements Data {
		public final List m_children;

		/**
		 * Default constructor for item without children
		 */
		public SimpleData() { this(null); }
		/**
		 * Create item with children list specified as param
		 * @param children list of children items of this element
		 */
		public SimpleData(List children) { m_children = children; }
		/**
		 * Get list of children for this element
		 * @return list of children
		 */
		public List getChildren() { return m_children; }
		/**
		 * Get number of children items
		 * @return children count
		 */
		public int getChildCount() { return m_children == null ? 0 : m_children.size(); }
	}

	public boolean m_ignoreActivationChange;
	/**
	 * A flat list of the tree as shown: each expanded item is followed directly by its visible
	 * descendants.
	 */
	public List m_adapterData = Collections.EMPTY_LIST;

	public ExpandableAdapter() {
		super(0, Integer.MAX_VALUE);
	}

	public ExpandableAdapter(boolean isDataDynamic) {
		super(0, Integer.MAX_VALUE, isDataDynamic);
	}

	@Override
	public int getPosition(Object data) {
		return getPosition((Data)data);
	}


	@Override
	public Data getData(int position) {
		return (Data) m_adapterData.get(position);
	}

	public int getPosition(Data data) {
		return m_adapterData.indexOf(data);
	}

	@Override
	public int getItemCount() {
		return m_adapterData.size();
	}

	@Override
	public void onActivationChange(int[] activated, int deactivated[]) {
		// Set while setRootData applies a selection, because that data is already built expanded.
		if (m_ignoreActivationChange) {
			return;
		}

		int activeIdx = -1;
		int inactiveIdx = -1;
		if (activated != null) {
			activeIdx = activated.length - 1;
			Arrays.sort(activated);
		}
		if (deactivated != null) {
			inactiveIdx = deactivated.length - 1;
			Arrays.sort(deactivated);
		}
		// have we items in both lists?
		while (activeIdx >= 0 && inactiveIdx >= 0) {
			int active = activated[activeIdx];
			int inactive = deactivated[inactiveIdx];
			if (active > inactive) {
				--activeIdx;
				expand(active);
			} else {
				--inactiveIdx;
				collapse(inactive, getSelectionPosition());
			}
		}
		// now process remaining indexes of the list which is not exhausted yet
		expand(activated, activeIdx);
		collapse(deactivated, inactiveIdx);
	}

	/**
	 * Activated positions must be sorted ascending, as fillAdapterData and binary searches assume.
	 */
	public void setRootData(List rootData, int... activated) {
		if (activated != null && activated.length > 0) {
			m_adapterData = new ArrayList();
			fillAdapterData(-1, rootData, 0, activated, m_adapterData);
		} else {
			m_adapterData = new ArrayList(rootData);
		}
		notifyDataSetChanged();

		// Expansion was already done when building the list, so activation callbacks are
		// suppressed to avoid expanding twice.
		m_ignoreActivationChange = true;
		setSelectionPosition(activated);
		m_ignoreActivationChange = false;
	}

	public void setRootData(Data[] rootData, int... activated) {
		setRootData(Arrays.asList(rootData), activated);
	}

	public void removeItem(int position) {
		// Toggling the selection at a selected row before removing it deselects it first.
		if (isSelectedPosition(position)) {
			setSelectionPosition(position);
		}
		m_adapterData.remove(position);
		notifyItemRemoved(position);
	}

	public final void expand(int position) {
		List children = getData(position).getChildren();
		if (!CollectionUtils.isEmpty(children)) {
			m_adapterData.addAll(position + 1, children);
			notifyItemRangeInserted(position + 1, children.size());
		}
	}

	public final void expand(int[] positions, int fromIdx) {
		while (fromIdx >= 0) {
			expand(positions[fromIdx--]);
		}
	}

	/**
	 * diff is the active item's offset from its parent, e.g. parent 2 and active 5 copy three
	 * children before descending into item 5.
	 */
	public final void fillAdapterData(int parentPosition, List data, int fromIdx, int[] sortedActivated, List result) {
		int size = data == null ? 0 : data.size();
		if (size > 0) {
			int active = fromIdx < sortedActivated.length ? sortedActivated[fromIdx] : -1;
			int diff = active - parentPosition;
			if (fromIdx < sortedActivated.length && diff <= size) {
				// active position were found in children list
				// so add all precedent children,
				// then active one
				// and then iterate via children of active
				int activeChildIndex = fromIdx + 1;
				// copy precedent items to result list
				result.addAll(data.subList(0, diff));
				List activeData = getData(active).getChildren();
				fillAdapterData(active, activeData, activeChildIndex, sortedActivated, result);
				// Finds the first activated index at or after the current end of the result,
				// skipping entries already used inside the subtree.
				int nextIdx = Arrays.binarySearch(sortedActivated, activeChildIndex, sortedActivated.length, result.size());
				if (nextIdx < 0) {
					nextIdx = ~nextIdx;
				}
				fillAdapterData(result.size() - 1, data.subList(diff, data.size()), nextIdx, sortedActivated, result);
			} else {
				// no active element in this list, so just copy data to result list.
				result.addAll(data);
			}
		}//else empty list, nothing to do
	}

	/**
	 * Returns visible rows under a parent including nested expansions, e.g. 3 children with one
	 * expanded child of 2 gives 5.
	 */
	public final int countExpandedChildren(int parentPosition, int childToCount, int fromIdx, int[] sortedActivated) {
		if (childToCount > 0 && fromIdx < sortedActivated.length) {
			int active = sortedActivated[fromIdx];
			int diff = active - parentPosition;
			if (diff <= childToCount) {
				// active position was found in children list
				// so count all of the following elements
				// and repeat for children of active
				int activeChildren = getData(active).getChildCount();
				int childFromIdx = fromIdx + 1;
				int activeChildCount = countExpandedChildren(active, activeChildren, childFromIdx, sortedActivated);

				// Find position of next ahead of active item
				int nextPrntInd = Arrays.binarySearch(sortedActivated, childFromIdx, sortedActivated.length, active + activeChildCount + 1);
				if (nextPrntInd < 0) {
					nextPrntInd = ~nextPrntInd;
				}
				// next call will correct calculation if there are some expanded items in further rows
				return diff + activeChildCount + countExpandedChildren(active + activeChildCount, childToCount - diff, nextPrntInd, sortedActivated);
			}
		}
		//else there ara no expanded elements in parent group, so just return count that hasn't been processed yet
		return childToCount;
	}

	public final void collapse(int position, int[] selectedPositions) {
		// Binary search of selectedPositions is required to find out indexes of active elements that
		// may be children of current node. It can be 0.
		Data dataToCollapse = getData(position);
		int childCount = dataToCollapse.getChildCount();
		if (selectedPositions != null) {
			int prntInd = Arrays.binarySearch(selectedPositions, position + 1);
			if (prntInd < 0) {
				prntInd = ~prntInd;
			}
			childCount = countExpandedChildren(position, childCount, prntInd, selectedPositions);
		}
		// childCount is never negative here, so this runs even for zero and then removes an empty
		// range.
		if (childCount >= 0) {
			m_adapterData.subList(position + 1, position + 1 + childCount).clear();
			notifyItemRangeRemoved(position + 1, childCount);
		}
	}

	/**
	 * Positions are walked from the end back so earlier indexes stay valid after each collapse.
	 */
	public final void collapse(int[] positions, int fromIdx) {
		while (fromIdx >= 0) {
			collapse(positions[fromIdx--], getSelectionPosition());
		}
	}
}

/*
 * Animates the expanding or collapsing of a block of partitioned portfolio rows inside a recycler
 * view, as an Android Animation that never changes the transformation matrix. On each frame it
 * stores the interpolated time and has the adapter rebind every row. Rows added through addRow
 * point back to this animation, so their heights can be scaled by heightRatio. Callers choose the
 * direction with setExpanding or setCollapsing. Unless the animation was cancelled, queued finish
 * callbacks run on the model UI thread when it ends.
 */
package com.lannelor.shared.activity.partitions;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lannelor.shared.ui.AnimationEndListener;
import com.lannelor.shared.ui.component.TableRowCellContainerLayout;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class PartitionedPortfolioRowsAnimation extends Animation {
	public static int DEF_ROW_HEIGHT = 20;
	/**
	 * Once set, this overrides DEF_ROW_HEIGHT in getRowHeight.
	 */
	public static Integer s_rowHeight; 

	public final OneWayScrollPaceableRecyclerView m_recyclerView;
	public List<PartitionedPortfolioRow> m_rows = new ArrayList<PartitionedPortfolioRow>();
	/** animation is for this row */
	public final String m_rowId;
	public List<Runnable> m_finishCallbacks;
	public int m_framesCount;
	public boolean m_cancelled;
	public boolean m_expanding;
	public float m_interpolatedTime;
	public final int m_maxRowsToAnimate;
	
	
	
	/**
	 * The duration is 500 ms. The static mute flag on TableRowCellContainerLayout is set here and
	 * cleared in the end listener, whether or not the animation was cancelled.
	 */
	public PartitionedPortfolioRowsAnimation(String rowId, OneWayScrollPaceableRecyclerView recyclerView) {
		m_rowId = rowId;
		m_recyclerView = recyclerView;
		setDuration(500);
		setAnimationListener(new AnimationEndListener() {
			@Override public void onAnimationEnd(Animation a) {
				// A cancelled animation skips its callbacks and leaves the view's animation
				// reference in place.
				if (m_cancelled) {
					S.warning(" runFinishCallbacks is ignored on " + this);
				} else {
					runFinishCallbacksIfAny();
					m_recyclerView.setAnimation(null);
				}
				TableRowCellContainerLayout.s_muteOptimize = false;
				if (Control.logAll())  S.warning("PartitionedPortfolioRowsAnimation.finished in " + m_framesCount + " frames");
			}
		});
		TableRowCellContainerLayout.s_muteOptimize = true;
		
		// rows that fit into the list height, plus 40%
		int rowsVisible = m_recyclerView.getHeight() / getRowHeight(); 
		// For example, a 400-pixel list with 20-pixel rows shows 20 rows, and 20 * 7 / 5 gives 28.
		// Integer division truncates, so 3 rows give 4, and a list of height 0 gives 0.
		int extendedRowsVisible = rowsVisible * 7 / 5; 
		m_maxRowsToAnimate = extendedRowsVisible;
	}

	public boolean hasRows() {
		return !m_rows.isEmpty();
	}

	public int rowsNum() {
		return m_rows.size();
	}

	public PartitionedPortfolioRow firstRow() {
		return m_rows.isEmpty() ? null : m_rows.get(0);
	}

	@Override public void cancel() {
		S.warning("cancel() animation on " + this);
		m_cancelled = true;
		super.cancel();
	}
	
	public static int getRowHeight() {
		return s_rowHeight == null ? DEF_ROW_HEIGHT : s_rowHeight;
	}

	public void addRow(PartitionedPortfolioRow r) {
		r.animation(this);
		m_rows.add(r);
	}
	
	public void addOnFinishCallback(Runnable r) {
		if (m_finishCallbacks == null)  m_finishCallbacks = new ArrayList<Runnable>();
		m_finishCallbacks.add(r);
	}
	
	@Override public void applyTransformation(float interpolatedTime, Transformation t) {
		m_interpolatedTime = interpolatedTime;
		if (Control.logAll())  S.warning("PartitionedPortfolioRowsAnimation.applyTransformation() interpolatedTime=" + interpolatedTime);
		// The full rebind on every frame makes each row re-read heightRatio at the new time.
		m_recyclerView.getAdapter().notifyDataSetChanged();
		m_framesCount++;
    }
	
	/**
	 * For rows in the block, those fully inside the grown part get 1, and the row at the edge gets
	 * a fraction. For example, 4 rows expanding at ratio 0.6 give a block of 2.4, so rows 0 and 1
	 * get 1 and row 2 gets 0.4. An unknown row is logged and shown fully when expanding, or hidden
	 * when collapsing.
	 */
	public float heightRatio(PartitionedPortfolioRow row) {
		float ratio = ratio();
		float res = m_expanding ? ratio : 1 - ratio;
		int indexOf = m_rows.indexOf(row);
		if (indexOf != -1) {
			float heightOfAnimatedBlock = m_rows.size() * res;
			int height = indexOf + 1;
			return height <= heightOfAnimatedBlock ? 1 : heightOfAnimatedBlock - indexOf;
		} else {
			S.err("row not found in animation: " + row);
			return m_expanding ? 1 : 0;
		}
	}
	
	public void postListInvalidate() {
		m_recyclerView.postInvalidate();
	}
	
	/**
	 * The callbacks are posted to the model UI thread instead of running inline. Null entries are
	 * skipped, and the list is cleared after one pass, so each callback runs once.
	 */
	public void runFinishCallbacksIfAny() {
		if (m_finishCallbacks != null)  ((BaseFixedColumnTableModelAdapter)m_recyclerView.getAdapter()).runOnModelUiThread(new Runnable() {
			@Override public void run() {
				for (Runnable r : m_finishCallbacks) {
					if (r != null)  r.run();
				}
				m_finishCallbacks = null;
			}
		});
	}

	public void onRowsRemoved(int startPosition, int rowCount) {
		m_recyclerView.onRowsRemoved(startPosition, rowCount);
	}
	
	@Override public boolean willChangeTransformationMatrix() { return false; }
	
	public boolean isExpanding() { return m_expanding; }

	public int maxRowsToAnimate() { return m_maxRowsToAnimate; }

	public float ratio() { return m_interpolatedTime; }

	public String rowId() { return m_rowId; }

	public void setCollapsing() { m_expanding = false; }
	public void setExpanding() { m_expanding = true; }
}

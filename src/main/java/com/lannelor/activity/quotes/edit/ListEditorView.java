package com.lannelor.activity.quotes.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.EditableTable;
import com.lannelor.shared.ui.table.RowAdapter;
import com.lannelor.shared.util.AppUtils;

import data.rows.RowModel;

import java.util.ArrayList;

// Summary of how this class works:
//
// When the user long-presses an item (or presses its rearrange button), a bitmap of the item is created and
// drawn on top of the list in a separate floating window. As the user drags up and down, we recalculate the position of that
// row on every move event and draw it on top of the resulting position, leaving behind an empty space where
// the original row was originally positioned. To emulate the Android look and feel, we implement the growing/shrinking
// space of the dragged row by modifying the visibility of the rows after the window passes that point. We put that space
// back when the window moves or is removed.
//

public class ListEditorView<RowType extends RowModel> extends ListView {

    private RowAdapter<RowType> adapter; 

    private View dragView; // the floating image of the dragged row
    private WindowManager.LayoutParams dragLayoutParams; // The information we need to draw a row
    private WindowManager windowManager; // hosts the floating window
    private Bitmap dragBitmap; // the image shown in the floating window
    private int dragPosition; // the initial position of the item we're dragging
    private int dropPosition; // the final position of the item we're dragging
    private int grabOffsetY; // the offset from the top of the row to the finger position (e.y) where we grabbed the row
    private int rawYOffset; // the delta between the raw coordinate and the coordinate relative to its parent

    private int lowerScrollBound, upperScrollBound; // the bounds on the list that determine when we reposition the list to leave room for the draggable window
    private int listHeight; // cached so we don't have to recompute

    private Rect tempRect = new Rect();
    private int rowBottomOffset; // difference between the Y of pen-down and the bottom of the row containing it
    private int touchSlop;

    private boolean longPressTriggered = false;
    private Handler handler;
    private int downX, downY, downRawY;
    private int backgroundColor;
    private RowSelectionListener listener;

    public ListEditorView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        setScrollBarStyle(SCROLLBARS_INSIDE_INSET);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        handler = new Handler();
        backgroundColor = AppUtils.resolveColor(this, R.attr.table_header_bg);
    }

    public void setAdapter(RowAdapter<RowType> adapter){
        super.setAdapter(adapter);
        this.adapter = adapter;
    }
    
    public void setRowSelectionListener(RowSelectionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Starts a drag for the row under eventY, using the coordinates saved at pen-down rather than
     * the current event. When no row is there, nothing is set up, but the long-press flag is still
     * cleared so later events don't retry.
     */
    private void startDrag(int eventX, int eventY, int rawY) {
        int y = eventY;
        int i = getRowPositionAt(y);
        if (i != -1) {
            ViewGroup collapsed = (ViewGroup) getChildAt(i - getFirstVisiblePosition());
            View viewToDrag = collapsed.findViewById(R.id.CONTENT);
            
            if (viewToDrag == null) 
                viewToDrag = collapsed;
            
            // grabOffsetY and rowBottomOffset split the row around the finger. For a row spanning
            // 100..160 grabbed at y=130, both are 30.
            grabOffsetY = y - collapsed.getTop(); // difference between where we started the drag and the row
            rowBottomOffset = collapsed.getBottom() - y; // again, difference between the bottom, and where we started drag
            // rawYOffset converts list-relative Y into screen Y for the floating window, which is
            // placed in screen coordinates.
            rawYOffset = rawY - eventY;  // difference between where we started in Y and raw value
            // grabs bitmap
            viewToDrag.setDrawingCacheEnabled(true);
            viewToDrag.destroyDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(viewToDrag.getDrawingCache());
            createDragView(bitmap, eventY);

            // Both start at the grabbed row, so an immediate release moves the row onto itself.
            dropPosition = dragPosition = i;
            
            listHeight = getHeight();
            // Auto-scroll zones are the outer thirds of the list, but they are pulled back past
            // the start point by touchSlop. That way a drag that begins inside a zone doesn't
            // scroll until the finger moves.
            upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
            lowerScrollBound  = Math.max(y + touchSlop, listHeight * 2 /3);
        }
        longPressTriggered = false;
    }

    /**
     * Only the X range of the button is tested. Any Y within the row counts.
     */
    protected boolean isOverRearrangeButton(ViewGroup collapsed, int x, int y) {
        View view = collapsed.findViewById(R.id.ImageButtonRearrange);
        if (view != null)
            view.getHitRect(tempRect);
        return view != null && x < tempRect.right && x > tempRect.left;
    }
    
    /**
     * A dropPosition of -1 (no row under the finger) means the end of the data rows. If the last
     * row is a fake row, the target is pulled back one, so the fake row stays last.
     */
    protected void moveRow(int dragPosition, int dropPosition) {
        ArrayList<RowType> list = adapter.rows();
        int lastPosition = list.size() - 1;
        boolean addedRow = list.get(lastPosition).isFakeRow();
        int dragTo = dropPosition == -1 ? getCount() - getFooterViewsCount() - getHeaderViewsCount() : dropPosition;
        // added row is always at end, so don't let items be dropped at the end.
        if (addedRow && dragTo >= lastPosition) 
            dragTo--;
        RowAdapter.moveItem(list, dragPosition, dragTo);
        adapter.notifyRowsMoved();
    }
    
    public interface RowSelectionListener {
        void signalRowSelection();
    }

    protected void onDragPositionChanged(int oldDragPosition, int newDropPosition) {
    }
    
    /**
     * The caller must pass a row whose model is an EditableTable.SelectableRow, or the cast fails.
     */
    protected void toggleRowSelected(int dragPosition2) {
        EditableTable.SelectableRow row = (EditableTable.SelectableRow) adapter.getRow(dragPosition2);
        row.setSelected(!row.isSelected());
        if (listener != null)
            listener.signalRowSelection();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // A long press fires from a Handler with no event of its own. So the drag starts on the
        // next touch event, from the saved pen-down point.
        if (longPressTriggered) {
            startDrag(downX, downY, downRawY);
        }

        if (dragView != null) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The window is removed before the row moves. The move notifies the adapter,
                    // and then all row visibilities are restored.
                    removeDragView();
                    moveRow(dragPosition, dropPosition);
                    resetRowVisibility();
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    updateDragView(x, y);
                    
                    int nextDropPosition = getDropPositionAt(y);
                    // A negative position only ends handling for ACTION_DOWN. During MOVE it is
                    // stored, and -1 then means "drop at the end".
                    if (nextDropPosition < 0 && action != MotionEvent.ACTION_MOVE) {
                        break;
                    }
                    if (action == MotionEvent.ACTION_DOWN || nextDropPosition != dropPosition) {
                        onDragPositionChanged(dropPosition, nextDropPosition);
                        dropPosition = nextDropPosition;
                        updateRowVisibilities();
                    }

                    // Scroll speed in pixels per event: 4 inside a scroll zone, 16 in the outer
                    // half of that zone. The sign gives the direction.
                    int scrollGrace = 0;
                    updateScrollBounds(y);
                    if (y > lowerScrollBound) {
                        int maxY = listHeight;
                        scrollGrace = (y > (maxY + lowerScrollBound) / 2) ? 16: 4;
                    } else if (y < upperScrollBound) {
                        scrollGrace = (y < upperScrollBound / 2) ? -16 : -4;
                    }
                    if (scrollGrace != 0) {
                        // The list scrolls by nudging the middle row's top. If the middle lands on
                        // a divider gap, a point a little lower is probed instead.
                        int pos = getRowPositionAt(listHeight / 2);
                        if (pos == -1) {
                            pos = getRowPositionAt(listHeight / 2 + getDividerHeight() + 64);
                        }
                        View v = getChildAt(pos - getFirstVisiblePosition());
                        if (v != null) {
                            int newTop = v.getTop() - scrollGrace;
                            setSelectionFromTop(pos, newTop);
                        }
                    }

                    break;
            }
            // the list itself only sees a cancel while a row is dragged
            event.setAction(MotionEvent.ACTION_CANCEL);
            return super.onTouchEvent(event);
        }
        // From here down no drag is active. Only long-press detection and its cancellation happen
        // below.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int position = getRowPositionAt(y);
            if (position != -1) {
                // a press on the rearrange button starts the drag right away
                ViewGroup collapsed = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
                if (isOverRearrangeButton(collapsed, x, y)) {
                    longPressTriggered = true;
                } else {
                    // The long-press timer is only armed over a row, but the down point is always
                    // saved.
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
            }
            downX = x;
            downY = y;
            downRawY = (int) event.getRawY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving past touchSlop means a scroll, not a press, so the pending long-press is
            // dropped.
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                handler.removeCallbacks(longPressRunnable);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(longPressRunnable);
        }
        
        return super.onTouchEvent(event);
    }

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressTriggered = true;
        }
    };

    private void createDragView(Bitmap bitmap, int y) {
        Context context = getContext();
        // The row image is drawn in its own untouchable, unfocusable window. Touches keep reaching
        // the list, and the image can sit over anything.
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;

        dragLayoutParams.y = y - grabOffsetY + rawYOffset;

        dragLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        ImageView v = new ImageView(context);
        // The background fills the transparent parts of the translucent bitmap, so rows beneath
        // don't show through.
        v.setBackgroundColor(backgroundColor);
        v.setImageBitmap(bitmap);

        dragBitmap = bitmap;

        windowManager = (WindowManager) context.getSystemService("window");

        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    private void updateDragView(int x, int y) {
        dragLayoutParams.y = y - grabOffsetY + rawYOffset;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    /**
     * The WindowManager is fetched again here rather than reusing the field.
     */
    private void removeDragView() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(dragView);
        dragView = null;
        if (dragBitmap != null ) {
            dragBitmap = null;
        }
    }

    /**
     * Returns every visible row to its normal look after a drop. Fake rows show only their
     * fake-row view, real rows only their content, and expansion areas are hidden.
     */
    private void resetRowVisibility() {
        for (int i = 0; i < (getChildCount() - getFooterViewsCount()); ++i) {
            View v = getChildAt(i);
            // A null child means the layout is stale. A single relayout is tried before giving up.
            if (v == null) { // this will NPE if i goes off the edge
                layoutChildren();
                v = getChildAt(i);
                if (v == null) return;
            }
            
            // The row is looked up by adapter position, not by child index i.
            boolean expanded = adapter.getRow(getFirstVisiblePosition() + i).isFakeRow();
            View content = v.findViewById(R.id.CONTENT);
            if (content != null) {
                content.setVisibility(expanded ? View.GONE : View.VISIBLE);
            }
            View fakeRow = v.findViewById(R.id.FAKE_ROW);
            if (fakeRow != null) {
                fakeRow.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
            View expansion = v.findViewById(R.id.ViewExpandableArea);
            if (expansion != null) {
                expansion.setVisibility(View.GONE);
            }
        }
    }
    
    // shenanigans to make the inside of an expandable row look empty when necessary
    private void updateRowVisibilities() {
        // The dragged row is hidden. It is INVISIBLE while over its own slot, keeping the gap, and
        // GONE once it leaves, closing the gap. The row at the drop slot opens its expansion area
        // as the new gap.
        int newPos = dropPosition - getFirstVisiblePosition();
        View dragP = getChildAt(dragPosition - getFirstVisiblePosition());
        
        for (int i = 0; i < (getChildCount() - getFooterViewsCount()); ++i) {
            View v = getChildAt(i);
            if (v == null) break;

            boolean expanded = adapter.getRow(getFirstVisiblePosition() + i).isFakeRow();
            int visibility, expansionVisibility;
            if (v.equals(dragP)) {
                if (dropPosition == dragPosition) {
                    visibility = View.INVISIBLE;
                }
                else {
                    visibility = View.GONE;
                }
                expansionVisibility = View.GONE;
            } else if (i == newPos) {
                visibility = View.VISIBLE;
                expansionVisibility = View.VISIBLE;
            } else {
                visibility = View.VISIBLE;
                expansionVisibility = View.GONE;
            }
            View content = v.findViewById(R.id.CONTENT);
            if (content != null) {
                content.setVisibility(expanded ? View.GONE : visibility);
            }
            View fakeRow = v.findViewById(R.id.FAKE_ROW);
            if (fakeRow != null) {
                fakeRow.setVisibility(expanded ? visibility : View.GONE);
            }
            View expansionArea = v.findViewById(R.id.ViewExpandableArea);
            if (expansionArea != null) {
                expansionArea.setVisibility(expansionVisibility);
            }
        }

    }

    /**
     * Scans children bottom-up. It returns the adapter position of the row whose bounds contain y.
     * If y falls in a divider gap just below a row, it returns the next row. Otherwise it returns
     * -1.
     */
    private int getRowPositionAt(int y) {
        int result = -1;
        int last = -1;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            getChildAt(i).getHitRect(tempRect);
            if (last == -1) last = tempRect.bottom;
            if (tempRect.bottom >= y && tempRect.top <= y) {
                return getFirstVisiblePosition() + i;
            }
            // This clause will be true when we don't have a bounding rect that touches the point
            if (y < last && y > tempRect.bottom) {
                return getFirstVisiblePosition() + i + 1;
            }
        }

        return result;
    }

    /**
     * Probes at the dragged row's bottom edge rather than the finger, 3px up. A bottom above the
     * list top clamps to position 0.
     */
    private int getDropPositionAt(int top) {
        int with = top + rowBottomOffset - 3; // 3 is +/- a couple px for positioning
        if (with < 0) {
            return 0;
        }

        return getRowPositionAt(with);
    }

    /**
     * Once the finger leaves the start zone, the slop-widened scroll bounds from startDrag fall
     * back to the plain thirds.
     */
    private void updateScrollBounds(int y) {
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerScrollBound = listHeight * 2 / 3;
        }
    }

}

/*
 * Combines an editable text field, two step buttons and a popup list into a single control that
 * picks one entry from an ITwsSpinnerEditorAdapter. Typed text, list taps, step-button clicks and
 * restored state all go through setSelection. setSelection looks the text up with getPosition and
 * keeps m_selectedItemPosition and m_selectedItemText in step before notifying the
 * OnItemSelectedListener. setAdapter has to run before any selection work, because the lookups and
 * the popup bail out or warn while m_adapter is null. The popup opens from performClick, which
 * also captures the visible display frame that popup sizing and placement rely on.
 */
package com.lannelor.shared.ui.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.RepeatableClickListener;
import com.lannelor.shared.ui.TwsTouchDelegate;

import utils.S;

@SuppressLint("ViewConstructor")
@SuppressWarnings({"unchecked", "rawtypes"})
public class TwsSpinnerEditor<T extends TwsSpinnerEditor.ITwsSpinnerEditorAdapter> extends ViewGroup
{
    // Defaults the style attribute to the theme's spinner style.
    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spinnerStyle);
    }

    // Uses the library's popup layout and its list view id for the drop-down.
    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.layout.twsspinnereditor_popup, R.id.listView);
    }

    // Inflates the popup layout without a parent and finds the list inside it by id, so subclasses
    // can supply their own popup layout.
    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle, int listViewLayoutId, int listViewId) {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewLayout = layoutInflater.inflate(listViewLayoutId, null /*root*/);
        ListView listView = listViewLayout.findViewById(listViewId);

        init(context, attrs, defStyle, listViewLayout, listView);
    }

    // Final, so subclasses customise through onInit, which runs last and therefore sees every
    // child and the popup already built. The styled attributes are recycled in the finally block
    // even if reading one of them throws.
    public final void init(Context context, AttributeSet attrs, int defStyle, View listViewLayout, ListView listView) {
        m_inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        TypedArray styleAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwsSpinnerEditor, defStyle, 0);

        boolean showExtBtn;
        try {
            m_listView = listView;
            m_listView.setClickable(true);
            m_listView.setOnItemClickListener(new ItemClickListener());

            m_popupWindow = new PopupWindow(context, attrs, defStyle);
            m_popupWindow.setFocusable(true);
            m_popupWindow.setContentView(listViewLayout);

            // The step buttons are shown unless the style turns them off. The drop-down width
            // falls back to MATCH_PARENT, and a minimum width of -1 means the later Math.max never
            // widens the popup.
            showExtBtn = styleAttrs.getBoolean(R.styleable.TwsSpinnerEditor_plusMinusControls, true);
            m_dropDownWidth = styleAttrs.getLayoutDimension(R.styleable.TwsSpinnerEditor_android_dropDownWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            m_dropDownMinWidth = styleAttrs.getDimensionPixelSize(R.styleable.TwsSpinnerEditor_dropDownMinWidth, -1);
            // Bit flags for the sides to which the touch area grows: 1 top, 2 bottom, 4 left, 8
            // right.
            m_extendTouchArea = styleAttrs.getInt(R.styleable.TwsSpinnerEditor_extendedTouchArea, 0);

            // mirror the left (4) / right (8) extension flags for RTL layouts
            if(getLayoutDirection() == LAYOUT_DIRECTION_RTL){
                // The swap happens only when the value is exactly 4 or 8; a combined value such as
                // 5 or 12 passes through unchanged.
                if(m_extendTouchArea == 4){
                    m_extendTouchArea = 8;
                }else if(m_extendTouchArea == 8){
                    m_extendTouchArea = 4;
                }
            }
        }finally {
            styleAttrs.recycle();
        }

        m_selectedET = new EditText(context, attrs, android.R.attr.spinnerItemStyle);
        // No id (View.NO_ID) and saving disabled, so the framework does not save the field's text
        // itself; the text is saved once, through this view's SavedState.
        m_selectedET.setId(-1);
        m_selectedET.setSaveEnabled(false);
        m_selectedET.setBackground(null);
        m_selectedET.setOnEditorActionListener(this::onSelectedEditTextEditorActionChanged);
        m_selectedET.setOnFocusChangeListener(this::onSelectedEditTextFocusChanged);
        m_selectedET.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        m_selectedET.setFocusableInTouchMode(true);
        m_selectedET.setClickable(true);
        // Selecting all text on focus lets a tap replace the current value in one go.
        m_selectedET.setSelectAllOnFocus(true);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            m_selectedET.setLayoutParams(lp);
        m_selectedET.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        m_selectedET.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        Resources res = getResources();
        final int btnWidth = res.getDimensionPixelSize(R.dimen.plus_minus_icon_size);
        m_plusBtn = new View(context);
        m_plusBtn.setBackgroundResource(R.drawable.button_plus);
        // The listener on the plus button moves to the previous adapter index (delta -1); the
        // minus button below moves to the next one.
        m_plusBtn.setOnClickListener(new PlusMinusListener(-1));
        m_plusBtn.setOnTouchListener(new RepeatableClickListener());
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(btnWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            m_plusBtn.setLayoutParams(lp1);

        m_minusBtn = new Button(context);
        m_minusBtn.setBackgroundResource(R.drawable.button_minus);
        m_minusBtn.setOnClickListener(new PlusMinusListener(1));
        m_minusBtn.setOnTouchListener(new RepeatableClickListener());
            ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(btnWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            m_minusBtn.setLayoutParams(lp2);

        if(!showExtBtn){
            m_plusBtn.setVisibility(GONE);
            m_minusBtn.setVisibility(GONE);
        }

        // super.addView is called directly because this class's own addView overloads all throw;
        // the three children are fixed.
        super.addView(m_selectedET, -1, m_selectedET.getLayoutParams());
        super.addView(m_plusBtn, -1, m_plusBtn.getLayoutParams());
        super.addView(m_minusBtn, -1, m_minusBtn.getLayoutParams());

        onInit(context, attrs, defStyle, listViewLayout, listView);
    }

    // Hook for subclasses, called at the end of init; empty by default.
    public void onInit(Context context, AttributeSet attrs, int defStyle, View listViewLayout, ListView listView) {}

    public Spannable getText() { return m_selectedET.getText(); }

    // Copies the background drawable's padding into this view's padding; nothing changes when
    // there is no background.
    public final void applyBackgroundPadding(){
        Drawable dr = getBackground();
        if (dr != null) {
            Rect padding = new Rect();
            dr.getPadding(padding);
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    // Passes the enabled state on to the text field and both buttons, so none of them reacts while
    // the control is disabled.
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for(int i = 0 ; i < getChildCount() ; ++i){
            getChildAt(i).setEnabled(enabled);
        }
    }

    // Returns the widest of a few sample rows, used as the popup width for WRAP_CONTENT. It
    // measures up to three rows starting at the selection, plus the first row and the last row
    // when those lie outside that window. With no adapter the result is 0.
    public final int measureContentWidth() {
        applyBackgroundPadding();

        if (m_adapter == null) {
            return 0;
        }

        int widthResult = 0;
        int itemWidth = 0;
        int unspecifiedWidthMS = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int unspecifiedHeightMS = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxDisplayCount = 3;

        // An invalid selection (-1) is treated as position 0. Example: selection 5 of 10 rows
        // gives lastIndex 8, firstIndex 5 and displayCount 3, plus 1 for the first row and 1 for
        // the last, so 5 in total.
        int selPos = Math.max(0, m_selectedItemPosition);
        int lastIndex = Math.min(m_adapter.getCount(), selPos + maxDisplayCount) ;
        int firstIndex = Math.max(0, lastIndex - maxDisplayCount);
        int displayCount = lastIndex - firstIndex;
        if(firstIndex > 0){
            ++displayCount;
        }
        if(lastIndex < m_adapter.getCount()){
            ++displayCount;
        }

        int lastViewType = 0;
        View view = null;
        // Continuing the example, i runs 0..4 and gives types 5, 6, 7, then 8, which equals
        // lastIndex with firstIndex above 0 and so becomes row 0, then 9, which becomes the last
        // row (9). With firstIndex 0 only the last-row substitute is added.
        for (int i = 0; i < displayCount; i++) {
            int type = firstIndex + i;
            if(type >= lastIndex){
                if(firstIndex > 0 && type == lastIndex){
                    type = 0;
                }else{
                    type = m_adapter.getCount() - 1;
                }
            }
            int positionType = m_adapter.getItemViewType(type);
            // A measured view is passed back as convertView only while the view type stays the
            // same. On a change it is dropped, so the adapter never receives a view of the wrong
            // type.
            if(positionType != lastViewType) {
                view = null;
                lastViewType = positionType;
            }
            view = m_adapter.getView(type, view, this);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Rows without layout params get WRAP_CONTENT on both axes so that measure works; both
            // specs are UNSPECIFIED, so each row reports its natural width.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
            }
            view.measure(unspecifiedWidthMS, unspecifiedHeightMS);
            itemWidth = view.getMeasuredWidth();
            widthResult = Math.max(widthResult, itemWidth);
        }

        return widthResult;
    }

    // Working area during onLayout, shrunk from the end side as each button is placed.
    public final Rect m_containerRect = new Rect();
    // Places a measured view at the end edge of m_containerRect and removes its width from the
    // rect; GONE views take no space. Example, LTR, 300 px wide, no padding, 48 px buttons: plus
    // 252–300, minus 204–252, leaving 0–204. In RTL the same steps give plus 0–48, minus 48–96,
    // leaving 96–300.
    public final void layoutFromEnd(View view){
        if(view.getVisibility() == View.GONE)
            return;

        if(getLayoutDirection() == LAYOUT_DIRECTION_RTL){
            view.layout(m_containerRect.left, m_containerRect.top, m_containerRect.left + view.getMeasuredWidth(),
                    m_containerRect.top + view.getMeasuredHeight());
            m_containerRect.left += view.getMeasuredWidth();
        }else {
            view.layout(m_containerRect.right - view.getMeasuredWidth(), m_containerRect.top,
                    m_containerRect.right, m_containerRect.top + view.getMeasuredHeight());
            m_containerRect.right -= view.getMeasuredWidth();
        }
    }

    // This view's hit rectangle in the parent's coordinates, reused on every layout.
    public final Rect m_hitRect = new Rect();

    // Lets touches near this view count as touches on it, by stretching the hit rect to the
    // parent's edges on the flagged sides and installing a delegate on the parent. A value of 0
    // removes any delegate from the parent.
    public final void extendTouchArea(){
        View parent = (View) getParent();
        if(m_extendTouchArea == 0){
            parent.setTouchDelegate(null);
        }else{
            getHitRect(m_hitRect);

            // An empty rect means this view has not been positioned yet, so nothing is installed
            // and any existing delegate stays.
            if(m_hitRect.left == 0 && m_hitRect.top == 0 && m_hitRect.right == 0 && m_hitRect.bottom == 0){
                return;
            }

            boolean needSetDelegate = false;
            if((m_extendTouchArea & 4) > 0){ // left
                m_hitRect.left = 0;
                needSetDelegate = true;
            }
            if((m_extendTouchArea & 1) > 0){ // top
                m_hitRect.top = 0;
                needSetDelegate = true;
            }
            if((m_extendTouchArea & 8) > 0){ // right
                m_hitRect.right = parent.getWidth();
                needSetDelegate = true;
            }
            if((m_extendTouchArea & 2) > 0){ // bottom
                m_hitRect.bottom = parent.getHeight();
                needSetDelegate = true;
            }

            if(needSetDelegate){
                parent.setTouchDelegate(new TwsTouchDelegate(m_hitRect, this));
            }
        }
    }

    // Stores only the current text of the field. The selection is rebuilt from that text on
    // restore.
    @Override public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        Parcelable state = new SavedState(parcelable);

        ((SavedState)state).selectedText = m_selectedET.getText().toString();

        return state;
    }

    // The text is reapplied only if an adapter is already set; otherwise the saved text is
    // dropped. Restoring through setSelection can fire the selection listener.
    @Override public void onRestoreInstanceState(Parcelable state) {
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());

        if (m_adapter != null) {
            setSelection(saved.selectedText);
        }
    }

    // Children are measured against this view's own specs: the buttons keep their fixed width and
    // the field asks for MATCH_PARENT. The real split of the width happens in onLayout.
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // The rect is in local coordinates, so the width is r - l. The buttons are placed first, so
    // the field gets whatever width remains.
    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        m_containerRect.left = getPaddingLeft();
        m_containerRect.top = getPaddingTop();
        m_containerRect.right = r - l - getPaddingRight();
        m_containerRect.bottom = b - t - getPaddingBottom();

        layoutFromEnd(m_plusBtn);
        layoutFromEnd(m_minusBtn);

        m_selectedET.layout(m_containerRect.left, m_containerRect.top, m_containerRect.right, m_containerRect.bottom);

        // The touch area is recomputed after each layout, because the hit rect depends on the
        // final position.
        extendTouchArea();
    }

    @Override public void onDetachedFromWindow() {
        // Dismissing here keeps the popup from outliving the window it was shown in.
        m_popupWindow.dismiss();

        super.onDetachedFromWindow();
    }

    // Visible window frame, captured once on the first click and reused for the popup's height,
    // placement and list offset.
    public Rect m_displayFrame;

    // Opens the popup only when no click listener handled the click. Any unhandled click is
    // reported as handled, even if the popup is already open.
    @Override public boolean performClick() {
        boolean handled = super.performClick();
        if (!handled) {
            if (!m_popupWindow.isShowing()) {
                if (m_displayFrame == null) {
                    m_displayFrame = new Rect();
                    getWindowVisibleDisplayFrame(m_displayFrame);
                }

                hideSoftKeyboard();
                showPopupWindow();
            }
            handled = true;
        }
        return handled;
    }

    // Reads m_displayFrame, so it relies on performClick having set that first. The popup fills
    // the frame's height from its top, and the list is scrolled so that the selected row sits at
    // this view's vertical screen position.
    public final void showPopupWindow() {
        if (m_adapter == null) {
            return;
        }

        // Commits any text still being typed, so the list opens at the matching row.
        if (m_selectedET.hasFocus()) {
            //be sure that m_selectedItemPosition is updated
            setSelection(m_selectedET.getText());
        }

        int[] location = new int[2];
        getLocationOnScreen(location);

        // Setting the same adapter again makes the list drop its recycled row views and rebuild
        // them.
        m_listView.setAdapter(m_listView.getAdapter());//reset view holders
        // Offset example: view at screen y 400, frame top 50, popup background top padding 10
        // gives 340. That matches where the view sits inside the popup content.
        m_listView.setSelectionFromTop(m_selectedItemPosition, location[1] - getListViewTopOffset());

        // Resolves the configured width: WRAP_CONTENT measures sample rows, MATCH_PARENT uses this
        // view's inner width, and any other value is taken as pixels.
        int popupWidth = m_dropDownWidth;
        if (popupWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            popupWidth = measureContentWidth();
        } else if (popupWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            popupWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        }

        //noinspection ConstantConditions
        popupWidth = Math.max(popupWidth, m_dropDownMinWidth);

        Rect tempRect = new Rect();
        m_popupWindow.getBackground().getPadding(tempRect);
        // The popup background's padding is added so that the list content itself gets the
        // computed width.
        popupWidth += tempRect.left + tempRect.right;

        m_popupWindow.setWidth(popupWidth);
        m_popupWindow.setHeight(m_displayFrame.bottom - m_displayFrame.top);

        onShowPopupWindow();

        // Placement example, LTR: view at x 20 with left padding 8 puts the popup at x 12, so the
        // content starts at 20. RTL, view 300 wide at x 20 with popup 316 (300 + 8 + 8): 20 + 300
        // - 316 + 8 = 12, so the content ends at 320, the view's right edge.
        boolean reverseLayout = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In LTR the list content's left edge lines up with this view's left edge. In RTL the
        // right edges line up instead. Background padding is accounted for in both cases.
        m_popupWindow.showAtLocation(this, Gravity.NO_GRAVITY,
                (reverseLayout ? m_displayFrame.left + location[0] + getWidth() - popupWidth + tempRect.right : m_displayFrame.left + location[0] - tempRect.left),
                m_displayFrame.top);
    }

    // Cached in init and used to hide the keyboard before the popup opens.
    public InputMethodManager m_inputMethodManager;
    // Full display size, created lazily the first time the keyboard is confirmed hidden.
    public DisplayMetrics m_displayDisplayMetrics;

    // Hides the keyboard without waiting. The result comes back on this view's handler. If the
    // popup is already open and the saved frame is shorter than the display, because it was
    // measured while the keyboard was up, the frame is extended and the popup is resized to full
    // width and the new height. The extended frame stays in m_displayFrame for later popups.
    public void hideSoftKeyboard() {
        m_inputMethodManager.hideSoftInputFromWindow(getWindowToken(), /*flags*/ 0,
                new ResultReceiver(getHandler()) {
            @Override public void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    if (m_popupWindow.isShowing()){
                        if(m_displayDisplayMetrics == null) {
                            m_displayDisplayMetrics = new DisplayMetrics();
                            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getMetrics(m_displayDisplayMetrics);
                        }

                        if(m_displayFrame.bottom < m_displayDisplayMetrics.heightPixels){
                            m_displayFrame.bottom = m_displayDisplayMetrics.heightPixels;
                            m_popupWindow.update(ViewGroup.LayoutParams.MATCH_PARENT, m_displayFrame.bottom - m_displayFrame.top);
                        }
                    }
                }
            }
        });
    }

    // Carries the field's text through the framework's state saving; it starts as an empty string.
    public static class SavedState extends BaseSavedState {

        public String selectedText = "";

        @SuppressWarnings("hiding")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            // Reads fields in the same order writeToParcel writes them: the parent state first,
            // then the text.
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);

            selectedText = in.readString();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(selectedText);
        }
    }

    // Moves the selection by m_delta, clamps it to the adapter's range, shows the new text and
    // fires the listener.
    public class PlusMinusListener implements OnClickListener {
        public final int m_delta;

        public PlusMinusListener(int delta) {
            m_delta = delta;
        }

        public void onClick(final View v) {
            Adapter adapter = m_adapter;
            // With no adapter or fewer than two rows there is nothing to step through.
            if (adapter == null || adapter.getCount() <= 1)
                return;

            // Text being typed is committed first without firing the listener, so the step starts
            // from the matching row; the single fire happens below.
            if (m_selectedET.hasFocus()) {
                setSelection(m_selectedET.getText(), /*fire*/false, /*update*/true);
            }

            // Example: -1 (no selection) with delta 1 becomes 0, and with delta -1 becomes -2,
            // clamped to 0. A positive delta that wraps past Integer.MAX_VALUE is pinned there and
            // then clamped to the last row.
            int newIndex = m_selectedItemPosition + m_delta;
            if(m_delta > 0 && newIndex < m_selectedItemPosition){
                newIndex = Integer.MAX_VALUE;//overflow
            }
            newIndex = Math.min(newIndex, m_adapter.getCount() - 1);
            newIndex = Math.max(newIndex, 0);

            m_selectedItemPosition = newIndex;
            m_selectedItemText = m_adapter.getText(m_selectedItemPosition);
            m_selectedET.setText(m_selectedItemText);
            // Fires on every click, even when clamping leaves the position unchanged.
            fireOnSelected();
        }
    }

    // Adds a two-way mapping between rows and display text. getPosition returns
    // AdapterView.INVALID_POSITION when no row matches, and getInputType sets the field's keyboard
    // type.
    public interface ITwsSpinnerEditorAdapter extends ListAdapter {
        CharSequence getText(int position);
        int getPosition(CharSequence text);
        int getInputType();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(TwsSpinnerEditor parent, int position);
    }

    // Resyncs the field with the adapter after its data changes: a position that is still in range
    // shows that row's new text, and one that is out of range clears the field and the selection.
    // The listener is not fired.
    public class TwsSpinnerEditorObserver extends DataSetObserver {
        TwsSpinnerEditorObserver() {
        }

        @Override public void onChanged() {
            CharSequence text;
            if (m_selectedItemPosition >= 0 && m_selectedItemPosition < m_adapter.getCount()) {
                text = m_adapter.getText(m_selectedItemPosition);
            } else {
                text = "";
                m_selectedItemPosition = -1;
            }

            m_selectedET.setText(text);
            m_selectedItemText = text;
        }
    }

    // Registered with each adapter passed to setAdapter and unregistered from the previous one.
    public final DataSetObserver m_dataSetObserver = new TwsSpinnerEditorObserver();

    // Text of the last committed row; setSelection compares against it to decide whether anything
    // changed.
    public CharSequence m_selectedItemText;
    public T m_adapter;
    public EditText m_selectedET;
    public View m_plusBtn;
    public View m_minusBtn;
    // INVALID_POSITION (-1) while nothing is selected.
    public int m_selectedItemPosition = AdapterView.INVALID_POSITION;
    // MATCH_PARENT, WRAP_CONTENT or a pixel width, resolved in showPopupWindow.
    public int m_dropDownWidth;
    public int m_dropDownMinWidth;
    public int m_extendTouchArea;
    public ListView m_listView;
    // When set, text with no matching row is kept in the field and passed to
    // onNonAdapterValueSelected instead of being reverted.
    public boolean m_allowNonAdapterValues;

    public void setImeOptions(int options) {
        m_selectedET.setImeOptions(options);
    }

    // A tap commits the row's text through setSelection, which may fire the listener, and then
    // closes the popup.
    public class ItemClickListener implements AdapterView.OnItemClickListener
    {
         @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
             setSelection(m_adapter.getText(position));
             m_popupWindow.dismiss();
        }
    }

    // Screen y at which the first row of the list starts: the frame top plus the popup
    // background's top padding. It needs m_displayFrame to be set.
    public int getListViewTopOffset() {
        Rect tempRect = new Rect();
        m_popupWindow.getBackground().getPadding(tempRect);
        return m_displayFrame.top + tempRect.top;
    }

    public PopupWindow m_popupWindow;
    public OnItemSelectedListener m_itemSelectedListener;

    // The adapter must not be null, because it is used at once. The first row is selected and
    // shown without firing the listener; for an empty adapter the selection is INVALID_POSITION
    // and the field text is left unchanged.
    public void setAdapter(T adapter) {
        if (m_adapter != null) {
            (m_adapter).unregisterDataSetObserver(m_dataSetObserver);
        }

        m_adapter = adapter;

        m_adapter.registerDataSetObserver(m_dataSetObserver);

        m_selectedItemPosition = (m_adapter.getCount() > 0) ? 0 : AdapterView.INVALID_POSITION;
        if (m_selectedItemPosition != AdapterView.INVALID_POSITION) {
            m_selectedItemText = m_adapter.getText(m_selectedItemPosition);
            m_selectedET.setText(m_selectedItemText);
        }

        m_selectedET.setInputType(m_adapter.getInputType());

        m_listView.setAdapter(m_adapter);
    }

    public Object getSelection(){
        return getSelection(true);
    }

    // When checkForFocus is true and the field has focus, typed text is committed first, which can
    // fire the listener. Returns the adapter item at the selected position, or null when nothing
    // is selected.
    public Object getSelection(boolean checkForFocus) {
        if(checkForFocus && m_selectedET.hasFocus()){
            setSelection(m_selectedET.getText());
        }

        if (m_selectedItemPosition != AdapterView.INVALID_POSITION) {
            return m_adapter.getItem(m_selectedItemPosition);
        }
        return null;
    }

    public void setSelection(CharSequence itemText){
        setSelection(itemText, true/*fire*/, true/*update*/);
    }

    // Looks up the text with the adapter's getPosition. With update, the field shows the result;
    // with fire, the listener runs, but only when the position or the text actually changed.
    // Example: typing a row's text when that row is already selected fires nothing.
    public void setSelection(CharSequence itemText, boolean fire, boolean update) {
        if (m_adapter != null) {
            int index = m_adapter.getPosition(itemText);
            if (index != AdapterView.INVALID_POSITION) {
                CharSequence newValue = m_adapter.getText(index);
                if(update) {
                    m_selectedET.setText(newValue);
                }
                if (m_selectedItemPosition != index || !m_selectedItemText.equals(newValue)) {
                    m_selectedItemPosition = index;
                    m_selectedItemText = newValue;
                    if(fire){
                        fireOnSelected();
                    }
                }
            } else {
                // The text is shown as typed, but m_selectedItemPosition and m_selectedItemText
                // keep the previous row.
                if(m_allowNonAdapterValues){
                    if(update) {
                        m_selectedET.setText(itemText);
                    }
                    if(fire){
                        onNonAdapterValueSelected(itemText);
                    }
                }else {
                    S.warning("Text = \"" + itemText + "\" can't be selected, because there is not data item for that.");
                    // Restores the last valid row's text; setTextKeepState keeps the cursor and
                    // selection state. With no previous selection the rejected text stays in the
                    // field.
                    if (m_selectedItemPosition != AdapterView.INVALID_POSITION && update) {
                        m_selectedET.setTextKeepState(m_adapter.getText(m_selectedItemPosition));
                    }
                }
            }
        } else {
            S.warning("Adapter must be set before setSelection(CharSequence) is called on TwsSpinnerEditor");
        }
    }

    public void allowNonAdapterValues(boolean allow){
        m_allowNonAdapterValues = allow;
    }

    // Hook for subclasses, called when non-adapter values are allowed and the text matches no row;
    // empty by default.
    public void onNonAdapterValueSelected(CharSequence itemText) { }

    public PopupWindow popupWindow(){
        return m_popupWindow;
    }

    // Reports the current m_selectedItemPosition; it does nothing while no listener is set.
    public final void fireOnSelected(){
        if (m_itemSelectedListener != null) {
            m_itemSelectedListener.onItemSelected(this, m_selectedItemPosition);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        m_itemSelectedListener = listener;
    }

    // Every public addView overload throws, because layout only knows about the three built-in
    // children.
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in TwsSpinnerEditor");
    }

    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in TwsSpinnerEditor");
    }

    public void addView(View child, int index, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView(View, int, int) is not supported in TwsSpinnerEditor");
    }

    public void addView(View child, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    // Hook run after the popup's size is set and just before it is shown, so a subclass can adjust
    // the popup.
    public void onShowPopupWindow() { }

    // Commits the typed text on any editor action. DONE also clears focus, which triggers a second
    // commit from the focus listener, but an unchanged selection does not fire twice. Returning
    // false leaves the action to the field's default handling.
    public boolean onSelectedEditTextEditorActionChanged(TextView v, int actionId, KeyEvent event) {
        setSelection(m_selectedET.getText());

        if(actionId == EditorInfo.IME_ACTION_DONE) {
            m_selectedET.clearFocus();
        }
        return false;
    }

    // Leaving the field commits whatever was typed, either selecting the matching row or handling
    // the text as described in setSelection.
    public void onSelectedEditTextFocusChanged(View v, boolean hasFocus) {
        if(!hasFocus) {
            setSelection(m_selectedET.getText());
        }
    }
}

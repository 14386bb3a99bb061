package com.lannelor.activity.combo.chainsettings;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.TranslatedValue;
import com.connection.util.BaseUtils;

/**
 * Section in a drawer. Defines rows in a drawer by iterating over the rows passed by the inheritor.
 * 
 * Handles the logic of selection between the rows.
 * Maintains the latest selected value and returns back to it if nothing else is selected.
 */
public class ChainSettingsSection {
    
    /**
     * Used both as this section's settings key and for lookup by ChainSettingsTab.containsSection.
     */
    public final String m_id;
    public final boolean m_uniquePerUnderlying;
    public final int m_titleResId;
    public final int m_layoutId;
    /**
     * Iterated in array order everywhere, so when several rows match, the first matching or
     * selected row wins.
     */
    public final ChainSettingsRow[] m_rows;
    public final Activity m_activity;
    
    public ViewGroup m_contentView;
    public ChainSettingsTab m_parentTab;
    
    /**
     * Last value accepted by onItemSelected; restoreLastSelection falls back to it when a new
     * value is rejected.
     */
    public String m_lastValue;
    /**
     * Stays false until initSection finishes, so tab-wide clearing, UI updates and focus requests
     * are skipped while values are set before the views exist.
     */
    public boolean m_isLayoutInitialized;
    
    /**
     * Constructor without own title and own row layout.
     * 
     * @param id - string used to id the rows in the section
     * @param uniquePerUnderlying - defines if the section settings will be stored per underlying symbol or globally
     * @param rows - rows of the section
     */
    public ChainSettingsSection(Activity activity, String id, boolean uniquePerUnderlying, ChainSettingsRow[] rows) {
        // @formatter:off
        this( activity, id, uniquePerUnderlying, Integer.MAX_VALUE, Integer.MAX_VALUE, rows );
        // @formatter:on
    }
    
    /**
     * Most general version of the constructor.
     * 
     * @param id - string used to id the rows in the section
     * @param uniquePerUnderlying - defines if the section settings will be stored per underlying symbol or globally
     * @param layoutId - own row layout. May be set to Integer.MAX_VALUE if inheriting from the default layout
     * @param titleId - own title id. May be set to Integer.MAX_VALUE if inheriting the title
     * @param rows - rows of the section
     */
    public ChainSettingsSection(Activity activity, String id, boolean uniquePerUnderlying, int titleId, int layoutId,
                         ChainSettingsRow[] rows) {
        m_id = id;
        m_titleResId = titleId;
        m_layoutId = layoutId;
        m_rows = rows;
        m_activity = activity;
        m_uniquePerUnderlying = uniquePerUnderlying;
    }
    
    /**
     * An inheritor provides the layout in which the drawer rows will be displayed.
     * Overrides the title and provides access to rows layout if necessary.
     * Initializes the rows by providing the UI objects per row.
     */
    public void initSection(ViewGroup rootView, ChainSettingsTab parentTab) {
        m_parentTab = parentTab;
        
        // If a row layout id is defined in the constructor, look it up inside the root view.
        if (m_layoutId != Integer.MAX_VALUE) {
            // rootView is reassigned here, so the title and rows lookups below search only inside
            // the section's own layout.
            rootView = rootView.findViewById(m_layoutId);
        }
        
        m_contentView = rootView;
        
        // If title defined in the constructor, use it.
        TextView titleView = rootView.findViewById(R.id.title);
        // A title view is optional; with no title view, or with the Integer.MAX_VALUE sentinel,
        // the layout's own title is kept.
        if (titleView != null && m_titleResId != Integer.MAX_VALUE) {
            titleView.setText(m_titleResId);
        }
        
        // The layout must contain a LinearLayout with id rows; otherwise the addView call below
        // throws.
        LinearLayout rowsView = (LinearLayout)m_contentView.findViewById(R.id.rows);
        
        for (ChainSettingsRow row : m_rows) {
            rowsView.addView(row.init(m_activity, this));
        }
        
        // Indicate that the layout has been created and can be altered
        m_isLayoutInitialized = true;
    }
    
    /**
     * Validates the selected row of the section.
     * 
     * @return true if the section data is valid
     */
    public boolean isValid() {
        for (ChainSettingsRow row : m_rows) {
            if (row.isSelected()) {
                // Only the first selected row is checked. A selected row with a null value fails
                // validation even when the row itself reports valid.
                return BaseUtils.isNotNull(row.value()) && row.isValid();
            }
        }
        
        // No selected row counts as valid, so an empty section never blocks applying the settings.
        return true;
    }
    
    /**
     * Returns the value of the selected row that must be applied for this section.
     * The row must be valid in order for its value to be returned.
     * 
     * @return the string if row representer selected and the value is valid, null otherwise
     */
    public String getValue() {
        ChainSettingsRow row = getSelectedRow();
        // An invalid selected row yields null, the same result as having no selection.
        return row != null && row.isValid() ? row.value() : null;
    }
    
    /**
     * @return the selected row if any
     */
    public ChainSettingsRow getSelectedRow() {
        for (ChainSettingsRow row : m_rows) {
            if (row.isSelected()) {
                return row;
            }
        }
        
        return null;
    }
    
    /**
     * Selects a row associated with the given value.
     */
    public void setValue(final String value, final String customValue) {
        
        // With a null value only the custom value is applied, and selection is left unchanged.
        if (BaseUtils.isNotNull(value)) {
            ChainSettingsRow customRow = null;
            ChainSettingsRow checkboxRow = null;
            boolean expected = false;
            
            for (ChainSettingsRow row : m_rows) {
                
                if (row.isCustomValue()) {
                    customRow = row;
                }
                
                if (row.isCheckbox()) {
                    checkboxRow = row;
                }
                
                // If several rows share this id, each one is selected in turn, and the last one
                // stays selected.
                if (BaseUtils.equals(value, row.id())) {
                    expected = true;
                    onItemSelected(row, value);
                }
            }
            
            if (customRow != null) {
                if (expected) {
                    // On a matched id the custom row only gets its text set; it is not selected.
                    customRow.value(customValue);
                } else {
                    // An unknown value goes to the custom row. If that value is rejected, the tab
                    // restores the last selection.
                    onItemSelected(customRow, value);
                }
            }
            
            // With both a custom and a checkbox row present, an unknown value is passed to the
            // checkbox row after the custom row, so the checkbox call runs last.
            if (checkboxRow != null && !expected) {
                onItemSelected(checkboxRow, value);
            }
            
        } else if (BaseUtils.isNotNull(customValue)) {
            TranslatedValue row = getCustomRow();
            if (row != null) {
                row.value(customValue);
            }
        }
    }
    
    /**
     * Unselects all the rows in the drawer.
     */
    public void clearSelection() {
        for (ChainSettingsRow row : m_rows) {
            row.setSelected(false);
        }
    }
    
    /**
     * Fired when the UI has been changed and every row needs to be updated the way it is displayed.
     */
    public void updateUI() {
        for (ChainSettingsRow row : m_rows) {
            row.updateLayout();
        }
    }
    
    /**
     * Callback-fired when the row is selected.
     * 
     * Sets the value on the row and, if it is valid, selects the row and remembers the value as last selected.
     * Otherwise the parent tab restores the last selection.
     */
    public void onItemSelected(ChainSettingsRow row, String value) {
        // The value is stored on the row before validation, so a rejected value still stays on the
        // row.
        row.value(value);
        
        if (BaseUtils.isNotNull(value) && row.isValidValue(value)) {
            // clickSource true also clears m_lastValue through the tab, so the assignment below
            // must come after this call.
            setSelected(row, true);
            m_lastValue = value;
            
            // Request focus only once the layout exists.
            if (m_isLayoutInitialized && !row.isCustomValue()) {
                // Custom rows are skipped, presumably so focus is not moved away from their
                // editor.
                row.hiddenFocusRequester().requestFocus();
            }
        } else {
            // m_parentTab is null until initSection runs, so a rejected value before then throws a
            // NullPointerException.
            m_parentTab.restoreLastSelection(this);
        }
    }
    
    /**
     * Restores the row matching the last selected value and selects it.
     * 
     * @return true if a row was restored
     */
    public boolean restoreLastSelection() {
        ChainSettingsRow row = getLastRow();
        
        if (row != null) {
            row.value(m_lastValue);
            // clickSource true clears m_lastValue of the cleared sections, but the value was
            // already copied to the row above.
            setSelected(row, true);
            
            if (m_isLayoutInitialized && !row.isCustomValue()) {
                row.hiddenFocusRequester().requestFocus();
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * @return row that has the last selected value, or the custom value row if none matches
     */
    public final ChainSettingsRow getLastRow() {
        // Returns null when no value was ever accepted, so restoreLastSelection does nothing and
        // returns false.
        if (BaseUtils.isNull(m_lastValue)) {
            return null;
        }
        
        ChainSettingsRow customValueRow = null;
        
        for (ChainSettingsRow row : m_rows) {
            if (row.isCustomValue()) {
                customValueRow = row;
            }
            // Compares against each row's current value, not its id. If no row matches, the last
            // custom row found is returned.
            if (BaseUtils.equals(row.value(), m_lastValue)) {
                return row;
            }
        }
        
        return customValueRow;
    }
    
    /**
     * Sets the passed row as selected.
     * 
     * @param clickSource - if true, the last values of the cleared sections are reset too
     */
    public void setSelected(ChainSettingsRow row, boolean clickSource) {
        
        if (m_isLayoutInitialized) {
            // Clearing runs first, so with mutually exclusive sections this row ends up as the
            // only selected row in the tab.
            m_parentTab.clearSelection(this, clickSource);
        }
        
        if (row.isCheckbox()) {
            // A checkbox row's selected state comes from its value as a boolean, so any string
            // other than "true" (ignoring case) leaves it unselected.
            row.setSelected(Boolean.parseBoolean(row.value()));
        } else {
            row.setSelected(true);
        }
        
        if (m_isLayoutInitialized) {
            m_parentTab.updateUI();
        }
    }
    
    /**
     * Applies the text of the custom row editor if the custom row is selected.
     */
    public void applyCustomRowValueIfSelected() {
        ChainSettingsRow customValue = getCustomRow();
        if (customValue != null && customValue.isSelected()) {
            // The editor text goes through the same validation as any other selection, so invalid
            // text restores the last selection.
            onItemSelected(customValue, customValue.editor().getText().toString());
        }
    }
    
    public ChainSettingsRow getCustomRow() {
        for (ChainSettingsRow row : m_rows) {
            if (row.isCustomValue()) {
                return row;
            }
        }
        
        return null;
    }
    
    public void clearLastValue() {
        m_lastValue = null;
    }
    
    public String id() {
        return m_id;
    }
    
    public boolean uniquePerUnderlying() {
        return m_uniquePerUnderlying;
    }
}

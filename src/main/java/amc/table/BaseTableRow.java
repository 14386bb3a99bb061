/*
 * Per-row UI state for table rows: auxiliary, expanded and selected flags, the expander's data
 * provider, a cached sort value and a selection callback. Most accessors here return null or
 * false, and subclasses such as the quote rows override them.
 */
package amc.table;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.util.IBaseCallBack;

import control.AllowedFeatures;

import java.util.List;

import ui.table.IExpanderDataProvider;

public abstract class BaseTableRow {
    public IExpanderDataProvider    m_expanderDataProvider;
    public boolean                  m_auxiliary = false;
    public boolean                  m_expanded = false;
    public boolean                  m_selected = false;
    public String                   m_lastValueForSort;

    public IBaseCallBack            m_onSelectCallback;

    /**
     * Base rows can expand outside impact builds unless they hold combo legs, which is always
     * false at this level.
     */
    public boolean couldBeExpanded() { return !AllowedFeatures.impactBuild() && !containsComboLegs(); }

    /**
     * Sets the flag first and then notifies the callback, if any, with the new value;
     * selected(boolean) alone does not notify.
     */
    public void selectWithCallBack(boolean val) {
        selected( val );
        if (m_onSelectCallback != null)
            m_onSelectCallback.done( val );
    }

    /**
     * Sorting uses the same value as display unless a subclass overrides this method.
     */
    public String getFixValueForSort(int columnId, FixFieldDataProviderParams fixFieldDataProviderParams) {
        return getFixValue(columnId, fixFieldDataProviderParams);
    }

    public boolean                      isCashRow()         { return false; }
    public boolean                      containsComboLegs() { return false; }
    public List                         getChildRows()      { return null; }
    public String                       getFixValue(int columnId, FixFieldDataProviderParams fixFieldDataProviderParams) {
        return null;
    }

    /**
     * Marks non-data rows, such as the error rows built for a failed scan.
     */
    public void                         auxiliary( boolean val )            { m_auxiliary = val; }
    public boolean                      auxiliary()                         { return m_auxiliary; }

    public void                         expanded(boolean val)               { m_expanded = val; }
    public boolean                      expanded()                          { return m_expanded; }

    /**
     * Null at this level; ScannerQuoteRow returns a ConidEx once its quote item is initialized.
     */
    public Object                       expanderSubscriptionKey()           { return null; }
    public String                       expanderSubscriptionKeyString()     { return null; }
    public Object                       chartParams()                       { return null; }
    public IExpanderDataProvider        expanderDataProvider()              { return m_expanderDataProvider; }
    public void                         expanderDataProvider(IExpanderDataProvider provider) {
        m_expanderDataProvider = provider;
    }

    public void selected(boolean val) { m_selected = val; }
    public boolean selected() { return m_selected; }

    public String lastValueForSort() { return m_lastValueForSort; }
    public void lastValueForSort(String val) { m_lastValueForSort = val; }

    public void onSelectCallback(IBaseCallBack onSelectCallback) { m_onSelectCallback = onSelectCallback; }
}

/*
 * Holds one contract-details section and whether it is checked, meaning shown, in the section
 * editor. The table's delete flag and the selected flag are the same field, so toDelete(true)
 * checks the row and toDelete() reports the check state.
 */
package com.lannelor.activity.contractdetails2;

import amc.table.NonActionableTableRow;

import com.lannelor.shared.activity.quotes.edit.IRow;
import com.lannelor.shared.persistent.CdSectionWrapperId;

/**
 * Table row for Cd Section editor
 */
public class CdSectionEditorTableRow extends NonActionableTableRow implements IRow
{

    public boolean removable(){return m_section.removable();}

    @Override
    public void toDelete(boolean delete){
        // For non-removable sections the request is ignored and the selection stays at its
        // constructor value.
        if (removable())
            m_selected = delete;
    }

    @Override
    public boolean toDelete(){
        return m_selected;
    }
    @Override
    public String getKey()
    {
        // A null section gets the key "*".
        return m_section == null ? "*" : m_section.id();
    }
	/**
	 * Constructor
	 */
	public CdSectionEditorTableRow(CdSectionWrapperId section, boolean isSelected)
	{
		m_section = section;
		m_selected = isSelected;
	}
	
	/* ------------- PUBLIC ACCESSORS ---------------------- */
	public String getCaption()
	{
		// A null section shows an empty caption.
		return m_section == null ? "" : m_section.caption();
	}
	@Override
	public String toString()
	{
		return "CdSectionEditorTableRow[" + getCaption() + "]";
	}
	public boolean isSelected(){return m_selected;}
	public CdSectionWrapperId section(){return m_section;}
	
	public boolean m_selected;
	public CdSectionWrapperId m_section;
}

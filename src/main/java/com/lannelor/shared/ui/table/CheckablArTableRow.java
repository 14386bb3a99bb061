/*
 * Row list for tables that calls BaseUIUtil.checkUiThread before each mutating method it
 * overrides, then delegates unchanged to ArTableRow. The check always runs before the delegated
 * change, never after it. Some overrides are synchronized, so for those the check and the change
 * both happen while this list's monitor is held. getRowsArrayCreator supplies a RowsHolder
 * factory, so holders built with it get this checked list instead of a plain ArTableRow.
 */
package com.lannelor.shared.ui.table;

import amc.table.ArTableRow;
import amc.table.RowsHolder;

import com.lannelor.shared.util.BaseUIUtil;

import java.util.Collection;

import utils.ArrayList;

/**
 * Table row list that checks every modification is done on the UI thread.
 */
public class CheckablArTableRow extends ArTableRow {

    @Override
    public void addAll(ArrayList l) {
        BaseUIUtil.checkUiThread();
        super.addAll(l);
    }

    @Override
    public boolean add(Object obj) {
        BaseUIUtil.checkUiThread();
        return super.add(obj);
    }

    @Override
    public boolean remove(Object obj) {
        BaseUIUtil.checkUiThread();
        return super.remove(obj);
    }

    @Override
    public void add(int location, Object object) {
        BaseUIUtil.checkUiThread();
        super.add(location, object);
    }

    @Override
    public synchronized boolean addAll(Collection collection) {
        BaseUIUtil.checkUiThread();
        return super.addAll(collection);
    }

    @Override
    public synchronized boolean addAll(int location, Collection collection) {
        BaseUIUtil.checkUiThread();
        return super.addAll(location, collection);
    }

    @Override
    public synchronized void addElement(Object obj) {
        BaseUIUtil.checkUiThread();
        super.addElement(obj);
    }

    @Override
    public void clear() {
        BaseUIUtil.checkUiThread();
        super.clear();
    }

    @Override
    public synchronized void insertElementAt(Object obj, int index) {
        BaseUIUtil.checkUiThread();
        super.insertElementAt(obj, index);
    }

    /**
     * Removal by index returns the removed element from the superclass unchanged.
     */
    @Override
    public synchronized Object remove(int location) {
        BaseUIUtil.checkUiThread();
        return super.remove(location);
    }

    @Override
    public synchronized boolean removeAll(Collection collection) {
        BaseUIUtil.checkUiThread();
        return super.removeAll(collection);
    }

    @Override
    public synchronized void removeAllElements() {
        BaseUIUtil.checkUiThread();
        super.removeAllElements();
    }

    @Override
    public synchronized boolean removeElement(Object obj) {
        BaseUIUtil.checkUiThread();
        return super.removeElement(obj);
    }

    @Override
    public synchronized void removeElementAt(int index) {
        BaseUIUtil.checkUiThread();
        super.removeElementAt(index);
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        BaseUIUtil.checkUiThread();
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public synchronized boolean retainAll(Collection collection) {
        BaseUIUtil.checkUiThread();
        return super.retainAll(collection);
    }

    @Override
    public synchronized Object set(int location, Object object) {
        BaseUIUtil.checkUiThread();
        return super.set(location, object);
    }

    @Override
    public synchronized void setElementAt(Object obj, int index) {
        BaseUIUtil.checkUiThread();
        super.setElementAt(obj, index);
    }

    @Override
    public synchronized void setSize(int newSize) {
        BaseUIUtil.checkUiThread();
        super.setSize(newSize);
    }
    
    /**
     * Each call returns a new anonymous creator, and each mkRowsArray call makes a fresh, empty
     * CheckablArTableRow.
     */
    public static RowsHolder.IRowsArrayCreator getRowsArrayCreator() {
        return new RowsHolder.IRowsArrayCreator() {
            @Override
            public ArTableRow mkRowsArray() {
                return new CheckablArTableRow();
            }
        };
    }

}

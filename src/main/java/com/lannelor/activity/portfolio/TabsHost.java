package com.lannelor.activity.portfolio;

/**
 * Host of a tab strip that can rebuild its tabs, e.g. after the "show tabs" setting changed.
 */
public interface TabsHost {
    void refreshTabs();
}

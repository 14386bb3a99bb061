package com.lannelor.shared.activity.configmenu;

import java.util.List;

/**
 * Host for page configuration items.
 */
public interface IPageConfigDialog {
    void refreshContent();

    void showConfigItems(List<PageConfigContext> contextList);
}

/*
 * Lets a page configuration dialog be refreshed or shown a list of string and boolean pairs.
 */
package com.lannelor.shared.activity.configmenu;

import android.util.Pair;

import java.util.List;

public interface IPageConfigDialog {
    void refreshContent();

    void showConfigItems(List<Pair<String, Boolean>> contextList);
}

/*
 * Host contract for the scanners list. ScannersListActLogic reads the fragment and list
 * subscription from it and asks it to show dialogs by id, such as 24 for removal confirmation.
 */
package com.lannelor.shared.activity.scanners;

import com.lannelor.activity.base.IBaseFragment;

public interface IScannersListProvider {

    IBaseFragment                       fragment(                            );

    IScannersListSubscription           subscription(                        );

    void                                showDialog(int dialogId              );

}

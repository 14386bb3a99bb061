/*
 * Keeps the ScannersListTableModel across the list screen's lifetime. ScannersListActLogic.init
 * reads the model from it and stores the adapter's model back when none is held, and it also
 * carries failure and hourglass callbacks.
 */
package com.lannelor.shared.activity.scanners;

public interface IScannersListSubscription {

    ScannersListTableModel              model(                                              );

    void                                model(ScannersListTableModel model                  );

    void                                scannersRequestFailed(String error                  );

    void                                clearHourglassStateIfNeeded(                        );

    void                                showHourglass(                                      );

}

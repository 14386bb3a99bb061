/*
 * Contract for a subscription that feeds one scanner's quotes. It exposes its
 * ScannerQuoteTableModel and expanded-row subscription, can resubscribe, and receives request
 * failures as the string array that ScannerQuoteTableModel.requestFail forwards.
 */
package com.lannelor.shared.activity.scanners;

import com.lannelor.shared.activity.base.ExpandedRowSubscription;

public interface IScannerQuoteSubscription {

    ExpandedRowSubscription             expandedRowSubscription(                            );

    void                                requestFail(String[] error                          );

    void                                resubscribe(                                        );

    ScannerQuoteTableModel              model(                                              );

}

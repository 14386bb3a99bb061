/*
 * One action for each extra button in ExtraButtonLogic, called when that button is clicked.
 */
package com.lannelor.shared.activity.contractdetails;

public interface IExtraButtonCallback {

    void openCalteLorScreen();

    void openAlraFen();

    void exerciseOption();

    void openOptionsChainScreen();

    void openWebAppOptionsChainScreen();

    void addTickerToWatchlist();

}

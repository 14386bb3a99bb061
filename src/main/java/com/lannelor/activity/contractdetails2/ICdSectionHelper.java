/*
 * Gives contract-details sections access to the hosting activity, its record, fragment manager,
 * inflater and subscription. It also lets them trigger position actions such as exchange,
 * delivery, roll, exercise, exit strategy and order creation, and supplies the listener for
 * section state changes.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentManager;

import control.Record;

import portfolio.PartitionAllocation;

public interface ICdSectionHelper
{
	Activity activity();

	FragmentManager getSupportFragmentManager();

	Record record();

	boolean launchedFromContractDetails();

	CharSequence headerTitle();

	ContractDetailsSubscription2 getSubscription();

	void onExchangePosition();

	void onDeliveryIntent();

	void rollPosition();

	void exerciseOption();

	void updatePartitionAllocations();

	void exitStrategy( String savedLegs );

	void createOrder( char orderSide, boolean sameActivity, PartitionAllocation legsForOrderCreation );

	void openLegsWatchList();

	ICdSectionEventsListener eventListener();

	LayoutInflater getLayoutInflater();
}

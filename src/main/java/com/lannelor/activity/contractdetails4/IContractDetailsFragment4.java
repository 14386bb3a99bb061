/*
 * Defines the contract details fragment contract: required accessors, hook defaults that do
 * nothing, and static helpers to find such fragments in a FragmentManager.
 */
package com.lannelor.activity.contractdetails4;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager;

import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface IContractDetailsFragment4 extends IBaseFragment {

  /**
   * -1 is the default when a fragment does not report a bottom sheet height.
   */
  default int bottomSheetHeight() {
    return -1;
  }

  default void updateFromRecordUi(Record cdR, MktDataChangesSet changesSet) {}

  default void onTabRefresh() {}

  default boolean onBackPressed() {
    return false;
  }

  Bundle getArguments();

  Context getContext();

  ICDSubscriptionsManager subscriptionManager();

  /**
   * Looks only at the manager's direct fragments; the caller's predicate is applied before the
   * type filter.
   */
  static List<IContractDetailsFragment4> childFragmentsList(FragmentManager fm, Predicate<Fragment> filterPredicate) {
    return fm.getFragments().stream().filter(filterPredicate)
            .filter(fragment -> fragment instanceof IContractDetailsFragment4).map(fragment -> (IContractDetailsFragment4) fragment)
            .collect(Collectors.toList());
  }

  // collects matching fragments together with all their nested child fragments
  static List<Fragment> allChildFragmentsList(FragmentManager fragmentManager) {
    // Depth-first: each match is added before its own nested matches, and only matching fragments
    // are searched for children.
    List<Fragment> fragmentsList = new ArrayList<>();
    fragmentManager.getFragments().stream().filter(fragment -> fragment instanceof IContractDetailsFragment4).forEach(fragment -> {
      fragmentsList.add(fragment);
      fragmentsList.addAll(allChildFragmentsList(fragment.getChildFragmentManager()));
    });
    return fragmentsList;
  }

  default boolean notifyRefresh() {
    return false;
  }
}

package com.lannelor.activity.contractdetails4.components

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Base of the contract details pager: each page is a whole contract details fragment, held by the
 * activity's fragment manager.
 */
abstract class ContractDetails4PagerFullAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity)

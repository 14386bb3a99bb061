/*
 * Menu entry that carries the debit card list and uses the localized full and short card-list
 * titles as its captions.
 */
package com.lannelor.activity.navmenu

import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.debitcard.CardItem
import com.lannelor.shared.i18n.L

class MenuItemDebitCardHolder(val cards: Array<CardItem>) :
        MenuItemDataHolder(
                L.getString(R.string.IBKEY_DEBITCARD_BANKING_CARDLIST_TITLE),
                L.getString(R.string.IBKEY_DEBITCARD_BANKING_CARDLIST_TITLE_SHORT)
        )

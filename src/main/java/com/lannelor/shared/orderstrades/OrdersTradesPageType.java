/*
 * Lists the tabs the orders and trades screen can show and decides which of them are visible, in
 * what order and at which index. Each constant supplies a localized title, a fixed code name used
 * in stored settings, and an enabled() check against feature flags, account state or permissions.
 * enabledWithFilter() combines enabled() with allowedWithFilter(), so pages that return false
 * there drop out while a filter is applied. The static lookups all walk valuesInOrder(), so
 * positions, counts and indexes follow the user's stored order and agree with one another.
 */
package com.lannelor.shared.orderstrades;

import account.Account;

import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.uar.UserAccessRight;
import com.lannelor.shared.ui.manageitems.ManageableItemConfig;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** 
 * Supported tables of the orders and trades screen
 */
public enum OrdersTradesPageType {
  ORDERS {
    @Override public String title() {
      return L.getString(R.string.ORDERS);
    }

    @Override
    public String codeName() {
      return "ORDERS";
    }

    @Override
    public boolean enabled() {
      return true;
    }
  },
  TRADES {
    @Override public String title() {
      return L.getString(R.string.TRADES);
    }

    @Override
    public String codeName() {
      return "TRADES";
    }

    @Override
    public boolean enabled() {
      return true;
    }
  },
  TRANSACTIONS {
    @Override public String title() {
      return L.getString(R.string.TRANSFERS);
    }

    @Override public boolean enabled() {
      // All four conditions must hold: the feature flag, a paid user, an account that is not
      // paper-like, and the position transfers access right.
      return Control.instance().allowedFeatures().allowTransactionsWebAppTab() &&
          BaseClient.instance().isPaidUser() && !Control.instance().userAccountTypes().isProdLikePaperAccount() &&
          UARDataManager.INSTANCE.checkPermission(UserAccessRight.POSITION_TRANSFERS);
    }

    @Override
    public boolean allowedWithFilter() {
      return false;
    }
    @Override
    public String codeName() {
      return "TRANSACTIONS";
    }
  },
  RECURRING {
    @Override public String title() {
      return L.getString(R.string.RECURRING);
    }
    @Override public boolean enabled() {
      // With a null account the page is disabled. Otherwise the && binds tighter than ||, so the
      // page shows for an "all" account that is eligible, or whenever the current account itself
      // is eligible.
      Account account = Control.instance().account();
      return account != null && (account.isAll() && RecurringInvestmentManager.instance().isEligibleForRecurringInvestments()
          || RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments());
    }
    @Override
    public String codeName() {
      return "RECURRING";
    }
  },
  CARBON_TRANSACTIONS {
    @Override public String title() {
      return L.getString(R.string.CO2);
    }

    @Override public boolean enabled() {
      Account account = Control.instance().account();
      return AllowedFeatures.allowCarbonOffsets() && account != null && account.supportsCarbonOffsets();
    }

    @Override
    public boolean allowedWithFilter() {
      return false;
    }

    @Override
    public String codeName() {
      return "CARBON_TRANSACTIONS";
    }
  },
  DIRECT_DEBITS {
    @Override public String title() {
      return L.getString(R.string.IBKEY_DIRECTDEBIT_TITLE);
    }

    @Override public boolean enabled() {
      // A new platform accessor is built on every call, so the check reflects the app instance at
      // the time of the call.
      IBKeyPlatformAccessor platformAccessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
      return AllowedFeatures.allowIbKeyDirectDebit(IbKeyBaseTransactionModel.moreLogs(), platformAccessor);
    }

    @Override
    public boolean allowedWithFilter() {
      return false;
    }

    @Override
    public String codeName() {
      return "DIRECT_DEBITS";
    }
  },
  CHECK_HISTORY {
    @Override public String title() {
      return L.getString(R.string.IBKEY_DIRECTDEBIT_TITLE_CHECK_2);
    }

    @Override public boolean enabled() {
      IBKeyPlatformAccessor platformAccessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
      return AllowedFeatures.allowIbKeyDepositCheck(IbKeyBaseTransactionModel.moreLogs(), platformAccessor);
    }

    @Override
    public boolean allowedWithFilter() {
      return false;
    }

    @Override
    public String codeName() {
      return "CHECK_HISTORY";
    }
  };

  /**
   * Title, code name and enabled state are supplied by each constant; codeName() must stay unique
   * because byCodeName() returns the first match.
   */
  public abstract String title();
  public abstract String codeName();
  public abstract boolean enabled();

  /**
   * Whether the page is available when a filter is applied.
   */
  public boolean allowedWithFilter() {
    return true;
  }

  public boolean enabledWithFilter(boolean filter) {
    // A page shows when it is enabled and either tolerates filters or no filter is active. For
    // example, an enabled TRANSACTIONS page gives true with filter false and false with filter
    // true.
    return enabled() && (allowedWithFilter() || !filter);
  }

  private static final String DELIMITER = ",";

  /**
   * Builds list of available pages (that can be shown in tabs). Order is taken from manageable items.
   */
  public static List<OrdersTradesPageType> getPages(boolean filter) {
    List<OrdersTradesPageType> pages = new ArrayList<>();
    // Iteration follows the stored order, so the returned list is already in tab order.
    for (OrdersTradesPageType type : valuesInOrder()) {
      if (type.enabledWithFilter(filter)) {
        pages.add(type);
      }
    }
    return pages;
  }

  /**
   * Counts the unfiltered tabs; the result matches getPages(false).size().
   */
  public static int pagesQty() {
    int qty = 0;
    for (OrdersTradesPageType value : valuesInOrder()) {
      if (value.enabledWithFilter(false)) {
        qty++;
      }
    }
    return qty;
  }

  public static OrdersTradesPageType byPosition(int pos) {
    // Starts at -1 and is pre-incremented only for enabled pages, so the first enabled page
    // matches position 0. With ORDERS and TRADES enabled, byPosition(1) returns TRADES, and a
    // position past the last enabled page returns null.
    int current = -1;
    for (OrdersTradesPageType value : valuesInOrder()) {
      if (value.enabledWithFilter(false) && pos == ++current) {
        return value;
      }
    }
    return null;
  }

  public static int resolvePageNameToIndex(String code) {
    return resolvePageNameToIndex(code, false);
  }

  /**
   * Resolves internal code to index in pages array
   * @param code - string argument in pages encoded declaration
   */
  public static int resolvePageNameToIndex(String code, boolean filter) {
    // The index counts only pages that pass enabledWithFilter(), so it matches the list from
    // getPages(filter). A disabled or unknown code, or a page such as TRANSACTIONS while a filter
    // is on, gives -1.
    int index = -1;
    for (OrdersTradesPageType value : valuesInOrder()) {
      if (!value.enabledWithFilter(filter)) {
        continue;
      }

      index++;
      if (value.codeName().equals(code)) {
        return index;
      }
    }

    return -1;
  }

  public static OrdersTradesPageType byCodeName(String codeName) {
    // Searches every declared value, not only stored or enabled ones, so a code name resolves even
    // when its page is hidden.
    for (OrdersTradesPageType value : values()) {
      if (value.codeName().equals(codeName)) {
        return value;
      }
    }

    return null;
  }

  /**
   * Counts the enabled pages that come before this one, whether or not this page is itself
   * enabled. With the order ORDERS, TRADES, TRANSACTIONS, RECURRING and TRANSACTIONS hidden by the
   * filter, RECURRING gets 2. It is -1 only when this value is missing from the stored order.
   */
  public int position(boolean filter) {
    int index = 0;
    for (OrdersTradesPageType v : valuesInOrder()) {
      if (v == this) {
        return index;
      }

      if (v.enabledWithFilter(filter)) {
        index++;
      }
    }

    return -1;
  }

  /**
   * Builds the list of values in the order stored in the user's manageable items.
   * Falls back to the declaration order when nothing is stored.
   */
  private static List<OrdersTradesPageType> valuesInOrder() {
    // Without user storage, for example before a user is loaded, the declaration order is used.
    IUserPersistentStorage ups = UserPersistentStorage.instance();
    if (ups == null) {
      return Arrays.asList(values());
    }
    // When a stored configuration exists, only its visible ids are returned. A page left out of
    // that list never appears in any lookup except byCodeName().
    ManageableItemConfig manageableItems = ups.manageableItemsForKey("ORDERS_TRADES_PAGES");
    if (manageableItems == null) {
      return Arrays.asList(values());
    }

    // Stored ids that match no value map to null and are dropped from the list.
    return manageableItems.getVisibleItemIdList().stream()
        .map(OrdersTradesPageType::byCodeName)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }
}

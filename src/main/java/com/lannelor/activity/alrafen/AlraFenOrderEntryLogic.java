/*
 * Drives an order entry screen for one contract. The constructor reads the contract key, base
 * price, tool id, security type, side and order rules from the launching Intent, and throws if any
 * required value is missing. It then fetches the contract Record and builds the price panel.
 * onCreate must be called next with the subscription, because nearly every other method reaches it
 * through getSubscription, which throws until it is set. onCreate builds the account chooser,
 * buttons, price list and subclass editors. updateFromRecord refreshes the panel and title on the
 * UI thread, button clicks flow through a shared listener into a TransmitTask that calls the
 * provider's doTransmit, and destroy releases the listeners.
 */
package com.lannelor.activity.alrafen;

import account.Account;
import account.AllocationDataGlobalModelsProfileListener;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.PricePanelViewModel;
import com.lannelor.handydsa.R;
import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.alrafen.IAlraFenOrderEntryProvider;
import com.lannelor.shared.activity.alrafen.OrderTypeTokenUI;
import com.lannelor.shared.activity.alrafen.PriceListAdapter;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.component.CenterScrollView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PermissionsManager;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.Control;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;
import control.SnapshotRecordManager;

import crypto.ContractClarificationManager;
import crypto.ContractClarificationOrigin;

import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.OrderPresets;
import orders.OrderRulesDataParcelable;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import utils.S;

/**
 * Subclasses supply the editors, the selected stop type, the stop type item layout and the storing
 * of selected values; this class owns the buttons, account chooser, price list and price panel.
 */
public abstract class AlraFenOrderEntryLogic
{

  /**
   * Base field set for the record listener; setRecordListener copies it on each call before adding
   * exchange fields, so this shared instance stays unchanged.
   */
  private final static FlagsHolder MKT_FLAGS = new FlagsHolder(
    MktDataField.MARKET_DATA_AVAILABILITY,
    MktDataField.LAST_PRICE,
    MktDataField.CHANGE_PRICE,
    MktDataField.CHANGE_PERCENT,
    MktDataField.BID_SIZE,
    MktDataField.BID_PRICE,
    MktDataField.ASK_SIZE,
    MktDataField.ASK_PRICE,
    MktDataField.WIDE_PRICE_ATTRIBUTES,
    MktDataField.HIGH,
    MktDataField.LOW,
    MktDataField.CONTRACT_DESCRIPTION_1,
    MktDataField.CONTRACT_DESCRIPTION_2,
    MktDataField.CONTRACT_DESCRIPTION_4,
    MktDataField.LAST_SIZE,
    MktDataField.MID_PRICE,
    MktDataField.SEC_TYPE,
    MktDataField.SYMBOL,
    MktDataField.LISTING_EXCHANGE,
    MktDataField.EXTERNAL_POSITION_HOLDER,
    MktDataField.CONTRACT_CLARIFICATION_TYPE,
    MktDataField.CURRENCY,
    MktDataField.DIRECTED_EXCHANGE,
    MktDataField.US_OVERNIGHT_TRADING
  );

  public final TextView m_title;
  /**
   * One listener serves all five order buttons; each click reads its operation code from the
   * button tag that initButton stored.
   */
  private final View.OnClickListener m_transmitListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Prefers the account chosen on the subscription and falls back to Control's global account;
      // getSubscription throws, so this needs onCreate to have run.
      Account account = getSubscription().account() != null ? getSubscription().account() : Control.instance().account();

      if (account != null && account.isPending())
      {
        // Pending accounts stop here with dialog 91, and no transmit task is built.
        m_provider.getActivity().showDialog(91);
      }
      else
      {
        // Stored in a field rather than a local because dialog 94, built later in onCreateDialog,
        // receives this task and runs it; the cast relies on initButton having tagged the button
        // with an Integer.
        m_orderTransmitTask = new TransmitTask((Integer) v.getTag());
        if (SharedFactory.getClient().isRequiredPaperNoLongerInPreviewModeAcceptance())
        {
          //will be continued in onCreateDialog()
          m_provider.getActivity().showDialog(94);
        }
        else
        {
          //will run immediately by calling runnable's run() manually
          m_orderTransmitTask.run();
        }
      }
    }
  };
  /**
   * Supplies the activity, views, layout inflater, status bar color and the final doTransmit call.
   */
  protected final IAlraFenOrderEntryProvider m_provider;
  /**
   * Null when account-on-demand is not allowed, so destroy must check it before unsubscribing.
   */
  private final AllocationDataGlobalModelsProfileListener m_allocListenerOrdSubscriber;
  private final PendingAccountAdapter m_pendingAccountAdapter;
  private final Record m_record;
  private final OrderRulesResponse m_orderRules;
  /**
   * Set only in onCreate; read through getSubscription, which rejects null.
   */
  protected AlraFenOrderEntrySubscription m_subscription;
  private Button m_costImpactButton;
  protected boolean m_complexOrder;
  /**
   * Copied from the config in onCreate, flipped by onConfirmToggle and passed to onTrade on each
   * transmit.
   */
  private boolean m_confirm;
  private Runnable m_orderTransmitTask;
  /**
   * Defaults to '0' when the Intent has no side extra; only 'B' selects the buy background color
   * in initButtons.
   */
  private char m_side;
  private View m_simpleButtonsContainer;
  private View m_complexButtonsContainer;
  /**
   * Stays null when showAccountChooser is false; onCreate reads a null here as meaning no chooser
   * is shown.
   */
  private AccountChooserAdapter m_accountAdapter = null;
  private final AdapterView.OnItemSelectedListener m_accChooserListener = new AdapterView.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id)
    {
      AccountChoicerView accountChooser = m_accountAdapter.accountChooser();
      Object obj = accountChooser.getItemAtPosition(position);
      // Chooser items may be Account objects or other objects whose toString is looked up as an
      // account name; a failed lookup leaves the subscription's account unchanged.
      Account account = obj instanceof Account ? (Account) obj : AllocationDataHolder.findAccountByName(obj.toString());
      if (account != null)
      {
        getSubscription().account(account);
        accountChooser.selectedAccount(account);
        m_pendingAccountAdapter.notifyAccountChanged(account);
      }
      // Runs even when no account could be resolved.
      setWatermark();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
  };
  protected PriceListAdapter m_priceListAdapter;
  private final String m_conidExch;
  private AlraFenPricePanelViewModel m_pricePanel;
  private final String m_basePrice;
  private int m_buttonBgColor;
  private final String m_toolId;
  private final String m_secType;
  /**
   * Field order matters here: m_record must be assigned before createPricePanelIfNeeded, because
   * snapshotMode reads it.
   */
  AlraFenOrderEntryLogic(IAlraFenOrderEntryProvider provider, Intent intent)
  {
    m_provider = provider;
    // Falls back to '0' when the extra is absent; unlike the string extras, a missing side is not
    // rejected.
    m_side = intent.getCharExtra("com.lannelor.act.contractdetails.orderSide", '0');

    String conidExch = intent.getStringExtra("com.lannelor.activity.conidExchange");
    if (BaseUtils.isNull(conidExch))
    {
      throw new IllegalArgumentException("CONID_EXCHANGE is not found in Intent");
    }
    m_conidExch = conidExch;

    String basePrice = intent.getStringExtra("com.lannelor.activity.alrafen.basePrice");
    if (BaseUtils.isNull(basePrice))
    {
      throw new IllegalArgumentException("BASE_PRICE is not found in Intent");
    }
    m_basePrice = basePrice;
    String toolId = intent.getStringExtra("com.lannelor.activity.alrafen.toolId");
    if (BaseUtils.isNull(toolId))
    {
      throw new IllegalArgumentException("Tool ID is not found in Intent");
    }
    m_toolId = toolId;
    String secType = intent.getStringExtra("com.lannelor.activity.secType");
    if (BaseUtils.isNull(secType))
    {
      throw new IllegalArgumentException("SEC_TYPE is not found in Intent");
    }
    m_secType = secType;

    View decorView = m_provider.getActivity().getWindow().getDecorView();
    // The anonymous subclass also refreshes the buttons whenever the pending-account GUI adjusts;
    // updateButtons dereferences views set in initButtons and the subscription set in onCreate.
    m_pendingAccountAdapter = new PendingAccountAdapter(decorView, null)
    {
      @Override
      public void adjustGui()
      {
        super.adjustGui();
        updateButtons();
      }
    };

    if (Control.instance().allowedFeatures().allowAccountOnDemand())
    {
      m_allocListenerOrdSubscriber = new AllocationDataGlobalModelsProfileListener("AlraFenOrderEntryLogic")
      {
        @Override
        public void notifyAllAllocationsReceived()
        {
          // The allocation callback can arrive off the UI thread, and the chooser update touches
          // views, so the work is posted to the UI thread.
          BaseTwsPlatform.invokeInUIThread(new Runnable()
          {
            @Override
            public void run()
            {
              createAccChooserAdapterIfNeededOrUpdate();
            }
          });
        }
      };
      m_allocListenerOrdSubscriber.subscribe();
    }
    else
    {
      m_allocListenerOrdSubscriber = null;
    }

    m_record = Control.instance().getRecord(m_conidExch);

    OrderRulesDataParcelable parcelableExtra = null;
    // API 33 and later use the typed getParcelableExtra overload; older versions use the untyped
    // one.
    if (Build.VERSION.SDK_INT >= 33)
    {
      parcelableExtra = intent.getParcelableExtra(
        "com.lannelor.act.order.orderRules",
        OrderRulesDataParcelable.class
      );
    }
    else
    {
      parcelableExtra = intent.getParcelableExtra("com.lannelor.act.order.orderRules");
    }
    if (null == parcelableExtra)
    {
      throw new IllegalArgumentException("Order rules were not found in intent");
    }

    // Parsed once and kept for orderRules(); the chooser, price list and buttons read the
    // subscription's rules instead.
    m_orderRules = OrderRulesResponse.parseMessage(parcelableExtra);

    m_title = m_provider.getTitleView();

    // Creates the panel early so updateFromRecord and updateSnapshotButton can use it.
    createPricePanelIfNeeded();
  }

  /**
   * Prefixes the side string and a space to the title, and forces left-to-right direction; does
   * nothing when the provider gave no title view.
   */
  private void setDescription(CharSequence title, char orderSide)
  {
    if (m_title != null)
    {
      m_title.setText(BaseUIUtil.forceLTRTextDirection(TextUtils.concat(BaseUIUtil.getSideString(orderSide) + " ", title)));
    }
  }

  /**
   * May be called from any thread; all view work is posted to the activity's UI thread.
   */
  public void updateFromRecord(final Record record)
  {
    m_provider.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Repeated here so the panel exists and picks up snapshot mode if availability changed
        // since construction.
        createPricePanelIfNeeded();
        int bondMktDataMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
        m_pricePanel.updateFromRecord(record, bondMktDataMode);
        // Data that is incomplete with VDR switches the subscription to snapshot mode; nothing
        // here switches it back.
        if (MktDataAvailability.isIncompleteWithVdr(record.mktDataAvailability()))
        {
          getSubscription().setSnapshotMode();
        }
        String description = ContractInfo.getDescription(record);
        // The title is only replaced when the record has a description; the exchange is appended
        // and 0.5f is passed as the scale for the exchange part.
        if (BaseUtils.isNotNull(description))
        {
          CharSequence title = BaseUIUtil.symbolExchangeDisplay(description + " " + record.getExchangeOrListingExchange(), description, m_provider.getActivity(), 0.5f);
          setDescription(title, m_side);
        }
        String type = record.contractClarificationType();
        // A clarification request is made only when the record carries a non-null clarification
        // type.
        if (BaseUtils.isNotNull(type))
        {
          ContractClarificationManager.getInstance().requestContractClarification(type,
            ContractClarificationOrigin.ORDER, new ContractClarificationManager.ClarificationListener()
            {
            }
          );
        }
      }
    });
  }

  /**
   * Reads m_record, the record fetched in the constructor, not the record passed to
   * updateFromRecord.
   */
  boolean snapshotMode()
  {
    return MktDataAvailability.isIncompleteWithVdr(m_record.mktDataAvailability());
  }

  /**
   * Does nothing when showAccountChooser is false, which leaves m_accountAdapter null. The first
   * qualifying call builds the chooser and inserts it into view_acc_holder; later calls, such as
   * from the allocation listener, only refresh it.
   */
  protected void createAccChooserAdapterIfNeededOrUpdate()
  {
    OrderRulesResponse rules = getSubscription().orderRules();
    List<String> allowedAccIds = rules.allowedAllocationIds();

    OrderPresets orderPresets = rules.orderPresets();
    Account defaultAccount = orderPresets != null ? orderPresets.defaultAccount() : null;
    Control control = Control.instance();
    AllocationDataHolder allocDataHolder = control.allocatDataHolder();
    ExpandableAllocationDisplayMode allocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT;
    if (allocDataHolder.showAccountChooser(allocationDisplayMode, allowedAccIds))
    {
      if (m_accountAdapter == null)
      {
        m_accountAdapter = AccountChooserAdapter.createCustomAccountChooserAdapter(m_provider.getActivity(), R.layout.account_chooser_order_entry, false, true,
          BaseUIUtil.getColorFromTheme(m_provider.getActivity(), R.attr.secondary_text), true);

        AccountChoicerView accChooser = m_accountAdapter.accountChooser();

        // Fails fast, because the chooser setup below and the selection listener both dereference
        // this view.
        if (accChooser == null)
        {
          throw new IllegalStateException("Account chooser view is null");
        }

        accChooser.showAllocations(216L);
        accChooser.changeAccount(false);
        accChooser.respectPrivacyMode(false);

        // When the subscription has no account yet, a default is chosen from the generated account
        // list filtered by allowed ids, the Control account and the preset default account.
        Account account = getSubscription().account();
        if (account == null)
        {
          account = OrderSubscriptionLogic.getOrderDefaultAccount(AllocationDataHolder.generateAccountList(216L, rules.allowedAllocationIds()),
            control.account(), defaultAccount, false, false, null);
        }
        accChooser.selectedAccount(account);
        accChooser.allocationDisplayMode(allocationDisplayMode);
        accChooser.allowedAllocIds(allowedAccIds);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout holder = (LinearLayout) findViewById(R.id.view_acc_holder);
        holder.addView(m_accountAdapter.content(), p);
        // The listener is attached only after the initial selectedAccount call, so that preset
        // value does not go through m_accChooserListener.
        accChooser.setOnItemSelectedListener(m_accChooserListener);

        updateAdapterRestoreSelectedAccount();

      }
      else
      {
        updateAdapterRestoreSelectedAccount();
      }

    }
  }

  /**
   * Requires m_accountAdapter to be non-null; both callers invoke it only after the adapter
   * exists.
   */
  private void updateAdapterRestoreSelectedAccount()
  {
    AccountChoicerView accountChoicerView = m_accountAdapter.accountChooser();
    Account account = getSubscription().account();
    accountChoicerView.updateAdapter();

    if (account != null)
    {
      //need to avoid reaction on change value here
      accountChoicerView.setOnItemSelectedListener(null);
      accountChoicerView.setSelected(false);
      accountChoicerView.setSelection(0, false);
      accountChoicerView.setOnItemSelectedListener(m_accChooserListener);
      int accountChoicerViewCount = accountChoicerView.getCount();
      for (int i = 0; i < accountChoicerViewCount; i++)
      {
        // Matches by equals against each item; if none matches, the selection stays at position 0.
        if (accountChoicerView.getItemAtPosition(i).equals(account))
        {
          accountChoicerView.setSelection(i);
          break;
        }
      }
    }
    accountChoicerView.updateAdapterSelection();
  }

  /**
   * The subscription is stored first because every step below reaches it through getSubscription.
   */
  public void onCreate(AlraFenOrderEntrySubscription subscription)
  {
    m_subscription = subscription;
    m_complexOrder = m_subscription.config().isComplex();
    m_confirm = m_subscription.config().confirm();
    createAccChooserAdapterIfNeededOrUpdate();
    // With no chooser shown, an unset account becomes the Control account, or Account.SELECT when
    // Control has none.
    if (m_accountAdapter == null)
    {
      Account controlAccount = Control.instance().account();
      if (subscription.account() == null)
      {
        subscription.account(controlAccount == null ? Account.SELECT : controlAccount);
      }
    }

    initButtons();
    LinearLayout holder = (LinearLayout) findViewById(R.id.view_acc_holder);
    // Hides the soft keyboard using the account holder's window token.
    BaseUIUtil.hideVK(m_provider.getActivity(), holder.getWindowToken());

    initPriceList();
    // Registers a one-shot layout listener; the actual resize happens after the first layout pass.
    setPriceListHeight();
    initEditors();
    updateButtons();
    updateEditorsVisibility();
    m_pendingAccountAdapter.notifyAccountChanged(subscription.account());

    // A listener is only created when the subscription has none, so a subscription that already
    // carries a listener keeps it.
    setRecordListener(subscription.recordListener() == null);
  }

  /**
   * Switches the subscription's subscribed state off and on around replacing the listener so the
   * new field set takes effect; the extra exchange fields depend on the stored showExchanges
   * setting, not on mode.
   */
  public void showExchanges(boolean mode)
  {
    m_pricePanel.showExchanges(mode);
    getSubscription().setSubscribed(false);
    setRecordListener(true);
    getSubscription().setSubscribed(true);
  }

  /**
   * Always rebuilds the field set, but only installs a new RecordListener when set is true.
   */
  private void setRecordListener(boolean set)
  {
    FlagsHolder holder = new FlagsHolder(MKT_FLAGS);

    IUserPersistentStorage storage = UserPersistentStorage.instance();
    if (storage != null && storage.showExchanges())
    {
      holder.addAll(SnapshotRecordManager.EXCHANGES_FLAGS);
    }

    if (set)
    {
      getSubscription().recordListener(new RecordListener(m_provider, holder));
    }
  }

  /**
   * Must run before updateButtons, which dereferences the containers and the cost button found
   * here.
   */
  private void initButtons()
  {
    // Buy uses the blue background; every other side value, including the '0' default, gets the
    // red one.
    m_buttonBgColor = BaseUIUtil.getColorFromTheme(m_provider.getActivity(), m_side == 'B' ? R.attr.buy_blue_background : R.attr.common_red_background);

    Button limitButton = (Button) findViewById(R.id.button_trade_limit);
    Button stopButton = (Button) findViewById(R.id.button_trade_stop);
    Button targetButton = (Button) findViewById(R.id.button_trade_w_target);
    Button bracketedButton = (Button) findViewById(R.id.button_trade_w_bracket);
    Button stopLossButton = (Button) findViewById(R.id.button_trade_w_stop);
    m_simpleButtonsContainer = findViewById(R.id.simple_order_buttons_container);
    m_complexButtonsContainer = findViewById(R.id.complex_order_buttons_container);
    m_costImpactButton = (Button) findViewById(R.id.book_trader_cost_impact);

    m_costImpactButton.setOnClickListener((view) -> {
      requestOrderPreviewWithIbkrEuCostReport();
    });

    String sideText = BaseUIUtil.getSideString(m_side);
    // Tags 100 to 104 become the operation codes that the TransmitTask passes to doTransmit.
    initButton(limitButton, L.getString(R.string.LIMIT_FOR_BOOK_TRADER, sideText), 100);
    initButton(stopButton, L.getString(R.string.STOP_FOR_BOOK_TRADER, sideText), 101);
    initButton(targetButton, L.getString(R.string.TARGET_FOR_BOOK_TRADER, sideText), 102);
    initButton(bracketedButton, L.getString(R.string.BRACKETED_FOR_BOOK_TRADER, sideText), 103);
    initButton(stopLossButton, L.getString(R.string.STOP_FOR_BOOK_TRADER, sideText), 104);
  }

  /**
   * The flag is set before the permission check so the subscription can know a report was wanted
   * if permissions change. When the check returns false, the flag is cleared and the preview is
   * requested at once with null; otherwise the flag stays set and an error is logged.
   */
  public void requestOrderPreviewWithIbkrEuCostReport()
  {
    getSubscription().shouldRequestIbkrEuCostReportAfterPermissionsChange(true);

    if (!PermissionsManager.requestExternalStoragePermissionsIfNeeded(m_provider.getActivity()))
    {
      getSubscription().shouldRequestIbkrEuCostReportAfterPermissionsChange(false);
      getSubscription().requestOrderPreviewWithIbkrEuCostReport(null);
    }
    else
    {
      S.err("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
    }
  }

  public void setWatermark()
  {
    TextView watermark = (TextView) findViewById(R.id.watermark_text);
    BaseUIUtil.setWatermark(watermark);
  }

  /**
   * Sets allowZeroPrice(true) on the rule taken from the subscription's order rules before
   * returning it.
   */
  PriceRule priceRule()
  {
    PriceRule priceRule = getSubscription().orderRules().getPriceRule();
    priceRule.allowZeroPrice(true);
    return priceRule;
  }

  private void setPriceListHeight()
  {
    final View topScrollPanel = findViewById(R.id.be_scroll_panel);
    final View topPanel = findViewById(R.id.view_top_panel);

    // Only tablets or portrait orientation get the price list resized.
    if (m_provider.getActivity() != null && (BaseUIUtil.isTablet(m_provider.getActivity()) || m_provider.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
    {
      topScrollPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        public void onGlobalLayout()
        {
          // Grows the price list by the shortfall, capped at PRICE_LIST_ITEMS_COUNT rows of
          // minimum height. For example, a 900 px top panel, a 700 px scroll panel and a 400 px
          // list give 600 px, unless the cap is lower.
          if (topScrollPanel.getHeight() < topPanel.getHeight())
          {
            CenterScrollView scrollView = (CenterScrollView) findViewById(R.id.price_list);
            ViewGroup.LayoutParams lp = scrollView.getLayoutParams();

            lp.height = Math.min(lp.height + (topPanel.getHeight() - topScrollPanel.getHeight()), PriceListAdapter.PRICE_LIST_ITEMS_COUNT * L.getDimensionPixels(R.dimen.alrafen_price_list_min_height));
            scrollView.reset();
          }
          // Removed after the first callback whether or not a resize happened, so later layouts
          // never resize again.
          topScrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }


      });
    }
  }

  /**
   * Ids match the showDialog calls: 91 for pending accounts, 94 for the paper preview acceptance,
   * which runs the stored transmit task. Id 94 with no stored task, and any unknown id, yield
   * null.
   */
  public Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 91:
        return AlertsDialogFactory.createTradingNotAllowedForPendingAccounts(m_provider.getActivity(), id);
      case 13:
        return getSubscription().confirmationDialog();
      case 16:
        return getSubscription().warningDialog();
      case 94:
        if (null != m_orderTransmitTask)
        {
          return AlertsDialogFactory.createPaperAccountNoLongerInPreviewMode(m_provider.getActivity(), m_orderTransmitTask, null, true, id);
        }
    }
    return null;
  }

  abstract void updateEditorsVisibility();

  abstract void storeSelectedValues();

  /**
   * Saves the subclass editor values before the trade is sent with the current confirm flag.
   */
  public void transmitImpl(int operation)
  {
    storeSelectedValues();
    getSubscription().onTrade(operation, m_confirm);
  }

  abstract void initEditors();

  abstract int stopTypeItemLayoutId();

  /**
   * Position 0 is STOP and position 1 is STOP_LIMIT; any configured stop type other than
   * STOP_LIMIT selects position 0, without animation.
   */
  void initStopTypeEditor(Spinner m_stopTypeEditor)
  {
    OrderTypeTokenUI[] stopTypesArr = new OrderTypeTokenUI[]
    {
      new OrderTypeTokenUI(OrderTypeToken.STOP), new OrderTypeTokenUI(OrderTypeToken.STOP_LIMIT)
    };
    ArrayAdapter<OrderTypeTokenUI> typesAdapter = new ArrayAdapter<>(
      m_provider.getActivity(),
      stopTypeItemLayoutId(),
      stopTypesArr
    );
    m_stopTypeEditor.setAdapter(typesAdapter);
    boolean limitOrder = OrderTypeToken.getByKey(getSubscription().config().stopType()) == OrderTypeToken.STOP_LIMIT;
    m_stopTypeEditor.setSelection(limitOrder ? 1 : 0, false);
  }

  /**
   * The increment is looked up for the selected price, so the list steps depend on where it
   * starts; the adapter is rebuilt on each call.
   */
  public void initPriceList()
  {
    OrderRulesResponse orderRules = getSubscription().orderRules();
    PriceRule priceRule = orderRules.getPriceRule();
    String selectedPriceStr = getSelectedPriceStr(priceRule);
    double increment = priceRule.getPriceIncrement(orderRules.priceIncrementForPrice(selectedPriceStr)).value();
    m_priceListAdapter = new PriceListAdapter(m_provider.getActivity(), m_provider.getLayoutInflater(), priceRule, m_basePrice, selectedPriceStr, increment, m_provider.statusBarColor());

  }

  /**
   * A negative selectedPrice means nothing is chosen yet, so it is first seeded from the base
   * price. The raw base price string is returned only if the value is still negative after
   * seeding.
   */
  String getSelectedPriceStr(PriceRule priceRule)
  {
    if (getSubscription().selectedPrice() < 0)
    {
      getSubscription().selectedPrice(priceRule.getPrice(m_basePrice).value());
    }
    return getSubscription().selectedPrice() >= 0 ? priceRule.getPrice(getSubscription().selectedPrice()).toString() : m_basePrice;
  }

  public View findViewById(int id)
  {
    return m_provider.findViewById(id);
  }

  /**
   * The complex flag decides which container shows. The cost impact button needs non-null presets
   * that report eligibility.
   */
  protected void updateButtons()
  {
    m_simpleButtonsContainer.setVisibility(m_complexOrder ? View.GONE : View.VISIBLE);
    m_complexButtonsContainer.setVisibility(m_complexOrder ? View.VISIBLE : View.GONE);
    boolean isIbkrEuCostReportEligible = getSubscription().orderRules().orderPresets() != null && getSubscription().orderRules().orderPresets().isIbkrEuCostReportEligible();
    BaseUIUtil.visibleOrGone(m_costImpactButton, isIbkrEuCostReportEligible);
  }

  /**
   * The operation is boxed in the tag so the transmit listener can read it back.
   */
  private void initButton(Button button, String title, Integer operation)
  {
    button.setText(title);
    button.setTag(operation);
    button.setOnClickListener(m_transmitListener);
    button.setBackgroundColor(m_buttonBgColor);
  }

  /**
   * Depends on the subclass's current stop type selection.
   */
  boolean isStopLimitOffsetVisible()
  {
    return getSelectedStopType().token() == OrderTypeToken.STOP_LIMIT;
  }

  /**
   * The allocation listener exists only when account-on-demand was allowed at construction.
   */
  public void destroy()
  {
    m_pendingAccountAdapter.destroy();
    if (m_allocListenerOrdSubscriber != null)
    {
      m_allocListenerOrdSubscriber.unSubscribe();
    }

  }

  public void updateSnapshotButton()
  {
    if (m_pricePanel != null)
      m_pricePanel.updateSnapshotButton();
  }

  private void createPricePanelIfNeeded()
  {
    if (m_pricePanel == null)
    {
      m_pricePanel = new AlraFenPricePanelViewModel(m_provider.getActivity(), findViewById(R.id.pricePanel), null, snapshotMode());
      // When data is incomplete with VDR, a snapshot is requested, and the loading indicator
      // starts only if the request returns true; otherwise a snapshot dialog shows m_record.
      m_pricePanel.setSnapshotOnClickListener(view -> {
        if (MktDataAvailability.isIncompleteWithVdr(record().mktDataAvailability()))
        {
          if (getSubscription().requestSnapshot())
          {
            m_pricePanel.indicateSnapshotLoading();
          }
        }
        else
        {
          SnapshotDialog.showDialog(m_provider.getActivity(), m_record);
        }
      });
    }
    // Snapshot mode is only pushed when active; this method never clears it.
    if (snapshotMode())
    {
      m_pricePanel.setSnapshotMode(snapshotMode());
    }
  }

  abstract OrderTypeTokenUI getSelectedStopType();

  /**
   * Guards every subscription access made before onCreate.
   */
  private AlraFenOrderEntrySubscription getSubscription()
  {
    if (m_subscription == null)
    {
      throw new IllegalStateException("Subscription is null");
    }
    return m_subscription;
  }

  boolean confirm()
  {
    return m_confirm;
  }

  void onConfirmToggle()
  {
    m_confirm = !m_confirm;
  }

  String conidExch()
  {
    return m_conidExch;
  }

  OrderRulesResponse orderRules()
  {
    return m_orderRules;
  }

  String secType()
  {
    return m_secType;
  }

  char side()
  {
    return m_side;
  }

  String toolId()
  {
    return m_toolId;
  }

  Record record()
  {
    return m_record;
  }

  /**
   * Adds a market data mode label whose visibility is computed in setMarketDataShowMode(Record)
   * and cached, then applied in setBondMktDataVisibility.
   */
  static class AlraFenPricePanelViewModel extends PricePanelViewModel
  {
    private final TextView m_mktDataModeText;
    private int m_mktDataModeVisibility = View.GONE;

    public AlraFenPricePanelViewModel(Activity activity, View price_panel, ContractInfo contractInfo, boolean snapshotMode)
    {
      super(activity, price_panel, contractInfo, snapshotMode);
      m_mktDataModeText = (TextView) price_panel.findViewById(R.id.priceTypeS);
      BaseUIUtil.accessabilityDescription(m_mktDataModeText, null, "PRICE_TYPE_S");
    }

    /**
     * The animation restarts only in snapshot mode, but the label text is cleared either way.
     */
    protected void indicateSnapshotLoading()
    {
      if (m_snapshotMode)
      {
        m_snapshotAnimation.restartAnimation(0, m_snapshotAnimationFinishCallback);
      }
      m_mktDataModeText.setText("");
    }

    @Override
    public void setMarketDataShowMode(Record record)
    {
      super.setMarketDataShowMode(record);
      // Outside snapshot mode, the label text and cached visibility come from the bond market data
      // mode of the record's exchange; in snapshot mode the label is hidden.
      if (!m_snapshotMode)
      {
        final int bondMktDataMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
        m_mktDataModeVisibility = BaseUIUtil.getDisplayMktDataShowMode(bondMktDataMode) ? View.VISIBLE : View.GONE;
        final String descr = BaseUIUtil.getMktDataShowModeDescription(bondMktDataMode, false);
        m_mktDataModeText.setText(descr);
      }
      else
      {
        m_mktDataModeVisibility = View.GONE;
      }
    }

    @Override
    public void setMarketDataShowMode(boolean showDelayedAlways)
    {
      super.setMarketDataShowMode(showDelayedAlways);
      // The info click handler is attached only when showDelayedAlways is true and is removed
      // otherwise.
      m_mktDataModeText.setOnClickListener(showDelayedAlways ? m_infoClickListener : null);
    }

    @Override
    public void setBondMktDataVisibility(boolean showBondMktDataMode)
    {
      m_mktDataModeText.setVisibility(m_mktDataModeVisibility);
    }
  }

  /**
   * Wraps one operation code so it can run directly from the click listener or later from dialog
   * 94; a null operation makes it a no-op.
   */
  private final class TransmitTask implements Runnable
  {
    final Integer m_operation;

    TransmitTask(Integer operation)
    {
      m_operation = operation;
    }

    @Override
    public void run()
    {
      if (m_operation != null)
      {
        m_provider.doTransmit(m_operation);
      }
    }

  }
}

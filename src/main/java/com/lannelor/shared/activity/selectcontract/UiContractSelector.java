/*
 * Keeps the state of a step-by-step contract picker: exchange, expiry, right, strike, listing
 * exchange, dividend protection, trading class, multiplier, bond issuer and bond filters. It
 * serves strike and contract lists from the inherited cache when it can, and otherwise asks the
 * base class, which answers through selectStrike, contractsLoaded or the failure callbacks. Each
 * request flows requestStrikesIfNeeded, then requestStrikes, selectStrikeNoCache,
 * requestMassContractsIfNeeded, requestMassContracts, and finally contractsLoadedNoCache. One
 * shared 10-second timer flags a timeout for whichever request is still pending. Replies that no
 * longer match the current selection are dropped, and every visible change is pushed to the
 * IQueryContractSubscription.
 */
package com.lannelor.shared.activity.selectcontract;

import amc.persistent.QuotePersistentItem;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.BondFilteringCommand;
import contract.BondFilteringCommand.DisplayValueWrapper;
import contract.BondFilteringCommand.IBondFilteringProcessor;
import contract.ConidEx;
import contract.ContractDescription;
import contract.ContractDetails;
import contract.ContractSelector;
import contract.MassContractIdentifier;
import contract.SecType;
import contract.SimpleContractReply;
import contract.SimpleContractReply.Selection;
import contract.TypeGroupObject;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;
import contract.TypeMenuMessage;

import control.Control;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.tags.FixTags;

import org.json.JSONObject;

import scanner.CodeText;

import utils.S;
import utils.StringUtils;
import utils.Timer;

public class UiContractSelector extends BaseUiContractSelector {
  
  /**
   * Pairs each right code with its localized label. Only the "Call" code is tested elsewhere: a
   * right equal to "Call" picks the call strike list, and any other right, null included, picks
   * the put list.
   */
  public static final CodeText[] RIGHTS = {
      new CodeText("Call", L.getString(R.string.CALL)), 
      new CodeText("Put", L.getString(R.string.PUT))};
  
  /**
   * Sub-key used inside a CacheElement when getCacheKey returns null or empty for the current
   * right, strike and other filters, so contracts fetched without those criteria still get a slot.
   */
  public static final String EMPTY_CACHE_SUB_KEY = BaseUiContractSelector.getCacheKey("NO_RIGHT", "NO_STRIKE", "NO_DVD_PROTECT", "NO_CLASS", "NO_MULTIPLIER");
  
  /**
   * Receives every UI notification, result and failure this selector produces.
   */
  public final IQueryContractSubscription m_subscription;

  /**
   * Serializes stopTimer against the timeout callback, so a timer stopped under this lock no
   * longer sets the timeout status or error flags.
   */
  public final Object m_timerLock = new Object();
  /**
   * The single pending timeout, shared by the strike, mass-contract and bond-filter requests. It
   * is null when no request is waiting.
   */
  public Timer m_timeout;

  /**
   * The error flags stay set after a failure or timeout until the next request of the same kind
   * resets them.
   */
  public boolean m_strikeError;
  public boolean m_massContractError;
  /**
   * The requested flags are true while a reply is outstanding. While strikes are requested,
   * selectedStrike() returns null.
   */
  public boolean m_strikesRequested;
  public boolean m_massContractRequested;
  public boolean m_bondFilteringRequested;

  /**
   * Fallback values. The selectedExchange(), selectedExpiry(), selectedRight() and
   * selectedStrike() getters prefer the base class values and fall back on these only when those
   * are null.
   */
  public String m_selectedExchange;
  public String m_selectedExpiry;
  public String m_selectedRight;
  public String m_selectedStrike;
  public String m_selectedLExchange;

  public String m_selectedTradingClass;
  public String m_selectedDvdProtected;
  public String m_selectedMultiplier;

  /**
   * Filled by contractsLoaded only when the reply offers a non-empty range. A non-null selection
   * with a range makes needsUserChoice true.
   */
  public Selection m_dvdProtectSelection;
  public Selection m_tradingClassSelection;
  public Selection m_multiplierSelection;
  public Selection m_ibondIssuersSelection;

  /**
   * Display form of the multiplier, taken from the last reply or from the cache entry for the same
   * sub-key.
   */
  public String m_formattedMultiplier;

  public ContractDescriptionWrapper m_selectedContractDescription;

  public DisplayValueWrapper m_selectedBondIssuer;

  public String       m_status;
  public boolean      m_targetActivityIsDefined;
  
  /**
   * When true, the default bond filter values are put into m_appliedBondFilter once the filters
   * arrive.
   */
  public boolean      m_applyFilters = false;
  public boolean      m_includeNonTradable;
  public boolean      m_nonTradablePossible;
  public JSONObject   m_appliedBondFilter;
  public final List   m_bondFilters = new ArrayList();
  /**
   * Atomic because it is set inside UI-thread runnables and read through bondFiltersArrived().
   */
  public final AtomicBoolean m_bondFiltersArrived = new AtomicBoolean(false);

  public UiContractSelector(final IQueryContractSubscription subscription){
    m_subscription = subscription;
  }
  
  public String selectedExchange(){
    final String exchange = exchange();
    return exchange != null ? exchange : m_selectedExchange;
  }

  public String selectedExpiry(){
    final String month = month();
    return month != null ? month : m_selectedExpiry;
  }

  public String selectedRight(){
    final String right = right();
    return right != null ? right : m_selectedRight;
  }

  /**
   * Returns null while a strike request is pending, so a reply compared against it in
   * contractsLoadedNoCache cannot match a stale strike.
   */
  public String selectedStrike(){
    return m_strikesRequested ? null : 
           strike() != null ? strike() : 
           m_selectedStrike;
  }
  
  public boolean bondFiltersArrived(){
    return m_bondFiltersArrived.get();
  }

  /**
   * Looks up the entry for exchange, expiry and security type. It returns the call strikes when
   * the right is "Call", otherwise the put strikes, and returns an empty list on a cache miss.
   */
  public utils.ArrayList getStrikesFromCache(){
    MassContractIdentifier request = new MassContractIdentifier().exchange(selectedExchange()).expiryMonth(selectedExpiry()).secType(secType());
    CacheElement cachedData = cacheGet(request);
    utils.ArrayList strikeFromCache = new utils.ArrayList();
    if (cachedData != null) {
      strikeFromCache = BaseUtils.equals(selectedRight(), "Call") ? cachedData.callStrike() : cachedData.putStrike();
    }
    return strikeFromCache;
  }

  /**
   * Rebuilds the lookup that requestMassContractsIfNeeded uses, so that a cached reply is found
   * again. The bond filter and issuer are added under the same conditions there.
   */
  public Hashtable getContractsFromCache(){
    Hashtable contractsFromCache = new Hashtable();
    MassContractIdentifier request = new MassContractIdentifier().exchange(selectedExchange()).expiryMonth(selectedExpiry()).secType(secType());
    if (nonTradablePossible() || applyFilters()) {
      request.bondFilter(m_appliedBondFilter);
    }
    final DisplayValueWrapper bondWrapper = selectedBondIssuer();
    if (bondWrapper != null) {
      request.issuerId((String) bondWrapper.value());
    }


    CacheElement cachedData = cacheGet(request);
    if (cachedData != null) {
      // The right, strike, dividend protection, trading class and multiplier choose the contract
      // table inside the entry. A null or empty combined key falls back to EMPTY_CACHE_SUB_KEY.
      final String cacheKey = getCacheKey(selectedRight(), selectedStrike(), selectedDvdProtected(), selectedTradingClass(), selectedMultiplier());
      contractsFromCache = cachedData.contracts(BaseUtils.isNull(cacheKey) ? EMPTY_CACHE_SUB_KEY : cacheKey);
    }
    return contractsFromCache;
  }
  
  /**
   * Reads the required derivative security types tag from the menu message and forwards them with
   * the groups.
   */
  @Override public void typeGroupLoaded(String currentExchange, TypeMenuMessage msg){
    final String requiredTypes = msg.getStringValue(FixTags.REQUIRED_DERIVATIVE_SEC_TYPES.fixId());
    m_subscription.onTypeGroupLoaded(currentExchange, msg.groups(), requiredTypes);
  }

  @Override public void selectContract(final ContractSelector.QuickAddToWatchlist target){
    m_subscription.contractSelected(target);
  }
  
  public void msg(final String msg){
    m_subscription.msg(msg);
  }
  
  /**
   * Passes the failure text through getErrorText before reporting it.
   */
  @Override public void contractQueryFailed(String requestKey, String text){
    m_subscription.contractQueryFailed(requestKey, getErrorText(text));
  }

  /**
   * Uses the base class's current description, details and group. The position holder and symbol
   * stay null when no group is selected.
   */
  @Override public void finalContractSelected(){
    final ContractDescription selectedContract = contractDescription();
    final ContractDetails selectedContractDetails = contractDetails();
    final TypeGroupObject objectSelected = group();
    String extPosHolder = null;
    String symbol = null;
    if (objectSelected != null) {
      extPosHolder = objectSelected.extPosHolder();
      symbol = objectSelected.symbol();
    }
    m_subscription.finalContractSelected(getContractSelectedParcelable(selectedContract, selectedContractDetails, extPosHolder, symbol));
  }

  /**
   * Sends the single quote item as a one-element list. It then clears the base month, exchange,
   * right, strike and description so the next pick starts empty.
   */
  @Override public void quickAddToWatchlist(ContractDetails contract, final ContractSelector.QuickAddToWatchlist target){
    final ContractSelectedParcelable reply = getContractSelectedParcelable(contractDescription(), contract, null, null);
    final List ref = new ArrayList();
    ref.add(reply.quoteItem());
    m_subscription.quickAddToWatchlist(ref, target);
    month(null);
    exchange(null);
    right(null);
    strike(null);
    contractDescription(null);
  }
  
  /**
   * selectedContractDetails must be non-null because it is dereferenced on every path;
   * selectedContract may be null. With a description, the listing exchange, symbol, type and
   * category come from it. Without one, they come from the details' listing exchange and
   * underlying, with no category.
   */
  public final ContractSelectedParcelable getContractSelectedParcelable(final ContractDescription selectedContract, 
                                                                   final ContractDetails selectedContractDetails, 
                                                                   final String extPosHolder, final String symbol0){
    final String listingExch = selectedContract == null ? selectedContractDetails.listingExchange() : selectedContract.listingExchange();
    final String underlying = selectedContractDetails.underlying();
    final String companyName = selectedContractDetails.companyName();
    final String secType = section().secType();
    // Type priority: the description's description1, then the details' description. The symbol0
    // argument is kept only for CASH security types and becomes null otherwise.
    String type = symbol0;
    if (selectedContract != null) {
      type = selectedContract.description1();
    } else if (selectedContractDetails.description() != null) {
      type = selectedContractDetails.description();
    } else {
      if (SecType.get(secType) != SecType.CASH) {
        type = null;
      }
    }
    final String categoryName = selectedContract == null ? null : selectedContract.description2();
    final String chartPeriods = selectedContractDetails.availableChartPeriods();
    String fullName = selectedContract == null ? underlying : selectedContract.symbol();
    final QuotePersistentItem.Builder item = new QuotePersistentItem.Builder(new ConidEx(getConidEx())).underlying(underlying).companyName(companyName).
                                                                             secType(secType).
                                                                             chartPeriods(chartPeriods).
                                                                             symbol(fullName).
                                                                             description(type, categoryName, null, null).
                                                                             listingExch(listingExch).
                                                                             extPosHolder(extPosHolder);
    return new ContractSelectedParcelable(item.build());
  }

  
  /**
   * Also asks the user to choose when a reply offered a non-empty range for multiplier, dividend
   * protection or trading class.
   */
  @Override public boolean needsUserChoice(){
    return super.needsUserChoice()
           || (m_multiplierSelection != null && !S.isNull(m_multiplierSelection.selectionRange()))
           || (m_dvdProtectSelection != null && !S.isNull(m_dvdProtectSelection.selectionRange()))
           || (m_tradingClassSelection != null && !S.isNull(m_tradingClassSelection.selectionRange()));
  }
  
  /**
   * Resets the choice ranges, the fallback exchange, expiry and right, and the bond state. The
   * local strike, dividend-protection, trading-class and multiplier values and m_applyFilters are
   * not reset here.
   */
  @Override public void clearUserChoiceParams(){
    super.clearUserChoiceParams();
    m_multiplierSelection = null;
    m_dvdProtectSelection = null;
    m_tradingClassSelection = null;
    m_selectedExpiry = null;
    m_selectedRight = null;
    m_selectedExchange = null;
    m_selectedBondIssuer = null;
    m_appliedBondFilter = null;
    m_includeNonTradable = false;
    m_bondFilters.clear();
  }
  
  /**
   * The hourglass is shown only for a plain details request, that is, one with no quick-add
   * target.
   */
  @Override public void requestContractDetails(final ContractSelector.QuickAddToWatchlist watchlistToAdd){
    if (watchlistToAdd == ContractSelector.QuickAddToWatchlist.NONE){
      m_subscription.setupHourglass();
    }
    super.requestContractDetails(watchlistToAdd);
  }
  
  /**
   * Prefixes a localized message to the error, then has the subscription clear its sync state.
   * Bond filter failures also end here.
   */
  @Override public void contractDetailsFailed(String error){
    msg(StringUtils.concatAll(L.getString(R.string.QUOTES_MSG_5), error));
    m_subscription.clearStateSync();
  }
  
  /**
   * Drops the listing exchange and contract description first, because they belong to the previous
   * strike. It then fetches strikes or, when none are needed, goes straight to contracts.
   */
  public void requestStrikesIfNeeded(){
    m_selectedContractDescription = null;
    m_selectedLExchange = null;

    contractDescription(null);
    if (needStrikes()){
      requestStrikes(selectedExchange(), selectedExpiry());
    } else {
      requestMassContractsIfNeeded();
    }
  }
  
  /**
   * A cache hit is applied at once through selectStrikeNoCache. On a miss, the timer, flag and
   * loading status are set and the UI is notified before the base request, so the UI shows loading
   * even if the reply comes back quickly.
   */
  @Override public void requestStrikes(final String currentExchange, final String expiry){
    m_strikeError = false;
    m_massContractError = false;
    final CacheElement cachedData = cacheGet(new MassContractIdentifier().exchange(currentExchange).expiryMonth(expiry).secType(secType()));
    if (cachedData != null) {
      selectStrikeNoCache(currentExchange, expiry, cachedData.callStrike(), cachedData.putStrike());
    } else {
      setTimer();
      m_strikesRequested = true;
      m_status = L.getString(R.string.LOADING_STRIKES);
      m_subscription.notifyUiChange();
      super.requestStrikes(currentExchange, expiry);
    }
  }

  /**
   * Reply from the base class. It is cached under exchange and expiry before being applied, so a
   * later requestStrikes for the same pair can skip the network.
   */
  @Override public void selectStrike(String currentExchange, String expiry, utils.ArrayList call, utils.ArrayList put){
    checkCache();
    cachePut(new MassContractIdentifier().exchange(currentExchange).expiryMonth(expiry), new CacheElement(put, call));
    selectStrikeNoCache(currentExchange, expiry, call, put);
  }
  
  /**
   * Applies only to bond types. It is true when an issuer is chosen or when no conid is known yet.
   */
  @Override
  public boolean needsBondsParameters() {
    if (!isBondsType()){
      return false;
    }
    final boolean hasConid = !BaseUtils.isNull(conidEx());
    return !BaseUtils.isNull(m_selectedBondIssuer) || !hasConid;
  }

  @Override
  public void sectionSelected(final TypeGroupSubsection subsection,
                              final TypeGroupSection section,
                              final boolean allCashBondsChecked,
                              final ContractSelector.QuickAddToWatchlist quickAdd){
    super.sectionSelected(subsection, section, allCashBondsChecked, quickAdd);
    // When the section lists issuers, the first one is preselected and offered as the issuer
    // range. An empty or null list leaves the previous issuer in place.
    final List ref = section.issuerList();
    if (!S.isNull(ref)){
      m_selectedBondIssuer = (DisplayValueWrapper) ref.get(0);
      m_ibondIssuersSelection = new Selection(ref, m_selectedBondIssuer);
    }

  }
  
  /**
   * A reply for an exchange or expiry the user has since changed is ignored, and the timer and
   * flags are left untouched.
   */
  public final void selectStrikeNoCache(String currentExchange, String expiry, utils.ArrayList call, utils.ArrayList put){
    if (!BaseUtils.equals(currentExchange, selectedExchange()) || !BaseUtils.equals(expiry, selectedExpiry())) {
      return;
    }
    stopTimer();
    m_strikesRequested = false;
    m_strikeError = false;
    utils.ArrayList selection = BaseUtils.equals(selectedRight(), "Call") ? call : put;
    // A strike still present in the list is kept. Otherwise the middle element is chosen: a list
    // of 5 gives index (5-1)/2 = 2, a list of 4 gives 1. A null or empty list gives -1 and sets
    // the empty-list error.
    if (selection == null || !selection.contains(m_selectedStrike)){
      final int strikeIndex = selection == null || selection.isEmpty() ? -1 : ((selection.size() - 1) / 2);
      if (strikeIndex >= 0){
        m_selectedStrike = (String) selection.get(strikeIndex);
        m_status = null;
      } else {
        m_strikeError = true;
        m_selectedStrike = null;
        m_status = L.getString(R.string.STRIKE_LIST_EMPTY);
      }
    }
    m_subscription.notifyUiChange();
  }

  /**
   * Clears the strike and pending flag so the UI shows the error instead of a loading state.
   */
  @Override public void strikesQueryFailed(String status){
    stopTimer();
    m_strikeError = true;
    m_selectedStrike = null;
    m_strikesRequested = false;
    m_status = status;
    msg(m_status);
    m_subscription.notifyUiChange();
  }
  
  /**
   * Allows only one filter request at a time and needs an issuer; without an issuer it reports a
   * loading failure. The applied filter and contract description are reset because they depend on
   * the issuer.
   */
  public void requestBondParameters(){
    if (m_bondFilteringRequested) {
      return; // already in progress
    }
    if (m_selectedBondIssuer != null ) {
      m_massContractError = false;
      m_appliedBondFilter = null;
      m_selectedContractDescription = null;
      m_bondFiltersArrived.set(false);
      setTimer();
      m_bondFilteringRequested = true;
      m_status = L.getString(R.string.LOADING_CONTRACTS);
      m_subscription.notifyUiChange();

      // The callbacks stop the timer at once, then change fields only inside invokeInUIThread.
      Control.instance().requestBondsFilter((String) m_selectedBondIssuer.value(), new IBondFilteringProcessor() {
        @Override public void onBondDetails(final List result, final boolean nonTradablePossible) {
          stopTimer();
          BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override public void run() {
              m_bondFiltersArrived.set(true);
              m_bondFilteringRequested = false;
              m_nonTradablePossible = nonTradablePossible;
              // Including non-tradable bonds always starts off false. A filter JSON is built only
              // when non-tradable bonds are possible or defaults exist. For example, possible with
              // m_applyFilters false gives createFilterJson(FALSE, null), and not possible with
              // defaults and m_applyFilters true gives createFilterJson(null, defaults).
              m_includeNonTradable = false;
              m_appliedBondFilter = null;
              List defaultValues = BondFilteringCommand.createDefaultValuesIfNeeded(result);
              if (m_nonTradablePossible || !S.isNull(defaultValues)) {
                m_appliedBondFilter = BondFilteringCommand.createFilterJson(m_nonTradablePossible ? Boolean.valueOf(m_includeNonTradable) : null,
                                                                            m_applyFilters ? defaultValues : null);
              }
              m_bondFilters.clear();
              m_bondFilters.addAll(result);
              m_subscription.notifyUiChange();
            }
          });
        }
  
        // Marks the filters as arrived so the UI stops waiting. The failure is then reported
        // through contractDetailsFailed, which also clears the subscription's sync state.
        @Override public void fail(final String msg) {
          stopTimer();
          BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override public void run() {
              m_bondFiltersArrived.set(true);
              m_bondFilteringRequested = false;
              contractDetailsFailed(msg);
            }
          });
        }
      });
    } else {
      contractDetailsFailed(L.getString(R.string.LOADING_DATA_FAILED));
    }
  }
  
  /**
   * Acts only if a reply offered one of the three ranges. It drops the cache entry for the current
   * exchange and expiry so the next request fetches again.
   */
  public void clearFuturesParams(){
    if (m_dvdProtectSelection != null || m_tradingClassSelection != null || m_multiplierSelection != null) {
      removeFromCache(selectedExchange(), selectedExpiry());
      m_dvdProtectSelection = null;
      m_tradingClassSelection = null;
      m_multiplierSelection = null;
      m_selectedDvdProtected = null;
      m_selectedMultiplier = null;
      m_selectedTradingClass = null;
    }
  }

  /**
   * For futures, it drops the cached contracts stored under the current dividend-protection
   * sub-key. The trading class and multiplier are always reset because their ranges came from the
   * old choice.
   */
  public void beforeDvdProtectChange(){
    if (S.equalsIgnoreCase(section().secType(), SecType.FUT.key())) {
      final CacheElement cachedData = cacheGet(new MassContractIdentifier().exchange(selectedExchange()).expiryMonth(selectedExpiry()).secType(secType()));
      if (cachedData != null) {
        cachedData.remove(getCacheKey(null, null, selectedDvdProtected(), null, null));
      }
    }
    m_tradingClassSelection = null;
    m_selectedTradingClass = null;
    m_multiplierSelection = null;
    m_selectedMultiplier = null;
  }

  /**
   * A new multiplier invalidates the trading class choice, and beforeTradingClassChange does the
   * reverse.
   */
  public void beforeMultiplierChange() {
    m_tradingClassSelection = null;
    m_selectedTradingClass = null;
  }

  public void beforeTradingClassChange() {
    m_multiplierSelection = null;
    m_selectedMultiplier = null;
  }

  /**
   * Builds the request from every current choice, including the issuer. The bond filter is
   * attached only when non-tradable bonds are possible or filters are applied.
   */
  public void requestMassContractsIfNeeded() {
    m_selectedContractDescription = null;
    contractDescription(null);
    if (needMassContracts()){
      final MassContractIdentifier request = new MassContractIdentifier().secType(secType());
      request.exchange(selectedExchange()).expiryMonth(selectedExpiry()).right(selectedRight()).strike(selectedStrike()).dvdProtected(m_selectedDvdProtected).
      tradingClass(m_selectedTradingClass).multiplier(m_selectedMultiplier);
      request.issuerId(m_selectedBondIssuer != null ? (String)m_selectedBondIssuer.value() : null);
      if (m_nonTradablePossible || m_applyFilters) {
        request.bondFilter(m_appliedBondFilter);
      }
      requestMassContracts(request);
    }
  }

  /**
   * On a cache hit, the contracts and stored formatted multiplier are applied synchronously. On a
   * miss, the timer, flag and loading status are set before the base request.
   */
  @Override public void requestMassContracts(final MassContractIdentifier request){
    m_massContractError = false;
    Hashtable contractsFromCache = null;
    CacheElement cachedData = cacheGet(request);
    String cacheKey = null;
    if (cachedData != null) {
      cacheKey = getCacheKey(request.right(), request.strike(), request.dvdProtected(), request.tradingClass(), request.multiplier());
      if (BaseUtils.isNull(cacheKey)) {
        cacheKey = EMPTY_CACHE_SUB_KEY;
      }
      contractsFromCache = cachedData.contracts(cacheKey);
    }
    if (contractsFromCache == null) {
      setTimer();
      m_massContractRequested = true;
      m_status = L.getString(R.string.LOADING_CONTRACTS);
      m_subscription.notifyUiChange();
      super.requestMassContracts(request);
    } else {
      m_formattedMultiplier = cachedData.formattedMultiplier(cacheKey);
      contractsLoadedNoCache(request, contractsFromCache);
    }
  }

  /**
   * A range is stored only when the reply offers a non-empty one, so earlier ranges survive a
   * reply without them. The reply's table is stored under its sub-key. An absent entry is created
   * with null strike lists, and the formatted multiplier is kept beside the table.
   */
  @Override public void contractsLoaded(final MassContractIdentifier request, final SimpleContractReply response){
    if (response != null) {
      Selection selection = response.dvdProtection();
      if (selection != null && !S.isNull(selection.selectionRange())) {
        m_dvdProtectSelection = response.dvdProtection();
      }
      selection = response.tradingClass();
      if (selection != null && !S.isNull(selection.selectionRange())) {
        m_tradingClassSelection = selection;
      }
      selection = response.multiplier();
      if (selection != null && !S.isNull(selection.selectionRange())) {
        m_multiplierSelection = selection;
      }
      checkNeedUserChoice();
    }
    m_formattedMultiplier = response != null ? response.formattedMultiplier() : null;
    checkCache();

    CacheElement cachedData = cacheGet(request);
    String cacheKey = getCacheKey(request.right(), request.strike(), request.dvdProtected(), request.tradingClass(), request.multiplier());
    if (BaseUtils.isNull(cacheKey)) {
      cacheKey = EMPTY_CACHE_SUB_KEY;
    }
    final Hashtable sortedContracts = getContactsTable(response.contracts());
    if (cachedData != null){
      cachedData.putContracts(cacheKey, sortedContracts);
    } else {
      cachedData = new CacheElement(null,null);
      cachedData.putContracts(cacheKey, sortedContracts);
      cachePut(request, cachedData);
    }
    cachedData.formattedMultiplier(cacheKey, m_formattedMultiplier);
    contractsLoadedNoCache(request, sortedContracts);
  }
  
  /**
   * The reply is applied only if exchange, expiry, right and strike still match the current
   * selection. Dividend protection, trading class and multiplier are not compared.
   */
  public void contractsLoadedNoCache(final MassContractIdentifier request, final Hashtable sortedContracts){
    final boolean equals = BaseUtils.equals(selectedExchange(), request.exchange()) && // still same criteria
                           BaseUtils.equals(selectedExpiry(), request.expiry()) &&
                           BaseUtils.equals(selectedRight(), request.right()) &&
                           BaseUtils.equals(request.strike(), selectedStrike());
    if (!equals) {
      return;
    }
    stopTimer();
    m_massContractRequested = false;
    m_massContractError = false;
    m_status = null;
    // An empty or null table counts as an error and clears both dependent choices.
    if (sortedContracts == null || sortedContracts.isEmpty() ) {
      m_massContractError = true;
      m_selectedLExchange = null;
      m_selectedContractDescription = null;
    } else {
      // Existing listing exchange and description choices are kept. Otherwise the first key the
      // Hashtable enumerates is used, together with the first entry of its list.
      if (m_selectedLExchange == null) {
        m_selectedLExchange = (String) sortedContracts.keys().nextElement();
      }
      utils.ArrayList l = (utils.ArrayList) sortedContracts.get(m_selectedLExchange);
      if (m_selectedContractDescription == null) {
        m_selectedContractDescription = l == null ? null : (ContractDescriptionWrapper) l.get(0);
      }
    }
    m_subscription.notifyUiChange();
  }

  @Override public void massContractFailed(String status){
    stopTimer();
    m_massContractError = true;
    m_selectedLExchange = null;
    m_selectedContractDescription = null;
    m_massContractRequested = false;
    // A null or empty status is replaced by a generic localized message.
    if (BaseUtils.isNull(status)) {
      status = L.getString(R.string.QUOTES_MSG_3);
    }
    m_status = status;
    msg(m_status);
    m_subscription.notifyUiChange();
  }
  
  
  /**
   * Empties the cache and resets every choice to its default: the section's default exchange, or
   * else the first exchange in its range; the first month; and the right "Call" when strikes are
   * needed.
   */
  public void clearSelector(){
      cacheClear();
      if (needExchanges()){
        final Selection exchanges = section().exchanges();
        final String defaultExchange = (String) exchanges.defaultValue();
        m_selectedExchange = BaseUtils.isNotNull(defaultExchange) ? defaultExchange : ((String)exchanges.selectionRange().get(0));
      }
      m_selectedExpiry = null;
      if (needMonth()) {
        m_selectedExpiry = (String) section().months().get(0);
      }
      m_massContractError = false;
      m_massContractRequested = false;
      m_bondFilteringRequested = false;
      m_strikesRequested = false;
      m_strikeError = false;
      m_status = null;

      m_selectedStrike = null;
      m_selectedLExchange = null;
      m_selectedContractDescription = null;

      m_selectedRight = needStrikes() ? "Call" : null;
      m_selectedDvdProtected = null;
      m_selectedTradingClass = null;
      m_selectedMultiplier = null;
      m_dvdProtectSelection = null;
      m_tradingClassSelection = null;
      m_multiplierSelection = null;
      m_formattedMultiplier = null;
      m_bondFilters.clear();
      m_nonTradablePossible = false;
      m_includeNonTradable = false;
      m_appliedBondFilter = null;
      m_bondFiltersArrived.set(false);
  }
  
  public final void stopTimer(){
    synchronized (m_timerLock) {
      if (m_timeout != null) {
        m_timeout.stopTimer();
        m_timeout = null;
      }
    }
  }

  /**
   * Stops any running timer first so only one is active, then starts a new one after 10 * 1000 ms.
   * On timeout it sets the timeout status, ends bond filtering and marks whichever of the strike
   * or contract requests is still flagged. The requested flags themselves stay set.
   */
  public final void setTimer(){
    stopTimer();        
    m_timeout = new Timer("TIMEOUT", 10 * 1000L, 0L, new Runnable() {
      @Override public void run(){
        synchronized (m_timerLock) {
          if (m_timeout != null) {
            m_status = L.getString(R.string.TIMEOUT);
            m_bondFilteringRequested = false;
            if (m_massContractRequested) {
              m_massContractError  = true;
            }
            if (m_strikesRequested) {
              m_strikeError = true;
            }
          }
          // The UI is notified even when the timer was already cleared.
          m_subscription.notifyUiChange();
        }
      }
    });
    m_timeout.start();
  }
  
  /**
   * The copy shares the same subscription, so both selectors notify the same listener.
   */
  public UiContractSelector cloneSelector() {
    final UiContractSelector selector = new UiContractSelector(m_subscription);
    cloneSelector(selector);
    return selector;
  }

  /**
   * m_applyFilters, m_appliedBondFilter, m_ibondIssuersSelection, m_bondFiltersArrived and the
   * timer are not copied. The filter list is copied into the clone's own list, but its elements
   * are shared.
   */
  public void cloneSelector(UiContractSelector cloned){
    super.cloneSelector(cloned);
    
    cloned.m_strikesRequested = m_strikesRequested;
    cloned.m_massContractRequested = m_massContractRequested;
    cloned.m_bondFilteringRequested = m_bondFilteringRequested;
    cloned.m_strikeError = m_strikeError;
    cloned.m_massContractError = m_massContractError;

    cloned.m_status = m_status;
    
    cloned.m_selectedExchange = m_selectedExchange;
    cloned.m_selectedExpiry = m_selectedExpiry;
    cloned.m_selectedRight = m_selectedRight;
    cloned.m_selectedStrike = m_selectedStrike;
    cloned.m_selectedLExchange = m_selectedLExchange;
    cloned.m_selectedDvdProtected = m_selectedDvdProtected;
    cloned.m_selectedTradingClass = m_selectedTradingClass;
    cloned.m_selectedMultiplier = m_selectedMultiplier;
    cloned.m_dvdProtectSelection = m_dvdProtectSelection;
    cloned.m_tradingClassSelection = m_tradingClassSelection;
    cloned.m_multiplierSelection = m_multiplierSelection;
    cloned.m_formattedMultiplier = m_formattedMultiplier;

    cloned.m_selectedContractDescription = m_selectedContractDescription;

    cloned.m_targetActivityIsDefined = m_targetActivityIsDefined;
    
    cloned.m_includeNonTradable = m_includeNonTradable;
    cloned.m_nonTradablePossible = m_nonTradablePossible;
    cloned.m_selectedBondIssuer = m_selectedBondIssuer;
    cloned.m_bondFilters.clear();
    cloned.m_bondFilters.addAll(m_bondFilters);
  }

  public void applyFilters(final boolean applyFilers){
    m_applyFilters = applyFilers;
  }

  public boolean applyFilters(){
    return m_applyFilters;
  }

  public JSONObject bondFilter(){
    return m_appliedBondFilter;
  }

  public void bondFilter(final JSONObject filter){
    m_appliedBondFilter = filter;
  }

  public boolean bondFilteringRequested(){
    return m_bondFilteringRequested;
  }

  public List bondFilters(){
    return m_bondFilters;
  }

  public Selection dvdProtectSelection(){
    return m_dvdProtectSelection;
  }

  public String formattedMultiplier(){
    return m_formattedMultiplier;
  }

  public void includeNonTradable(final boolean includeNonTradable){
    m_includeNonTradable = includeNonTradable;
  }

  public boolean includeNonTradable(){
    return m_includeNonTradable;
  }

  public Selection issuersSelection(){
    return m_ibondIssuersSelection;
  }

  public boolean massContractError(){
    return m_massContractError;
  }

  public boolean massContractRequested(){
    return m_massContractRequested;
  }

  public Selection multiplierSelection(){
    return m_multiplierSelection;
  }

  public boolean nonTradablePossible(){
    return m_nonTradablePossible;
  }

  /**
   * Quick add is offered only when no target activity is set.
   */
  public boolean quickAddActionEnabled(){
    return !m_targetActivityIsDefined;
  }

  public DisplayValueWrapper selectedBondIssuer(){
    return m_selectedBondIssuer;
  }

  public void selectedBondIssuer(final DisplayValueWrapper selected){
    m_selectedBondIssuer = selected;
  }

  /**
   * Hides the description while a contract request is pending, so the UI does not show a choice
   * that may be replaced.
   */
  public ContractDescriptionWrapper selectedContractDescription(){
    return m_massContractRequested ? null : m_selectedContractDescription;
  }

  public void selectedContractDescription(final ContractDescriptionWrapper contractDescription){
    m_selectedContractDescription = contractDescription;
  }

  public String selectedDvdProtected(){
    return m_selectedDvdProtected;
  }

  public void selectedDvdProtected(final String selectedDvdProtected){
    m_selectedDvdProtected = selectedDvdProtected;
  }

  public void selectedExchange(String selectedExchange){
    m_selectedExchange = selectedExchange;
  }

  public void selectedExpiry(String selectedExpiry){
    m_selectedExpiry = selectedExpiry;
  }

  public String selectedLExchange(){
    return m_selectedLExchange;
  }

  public void selectedLExchange(final String month){
    m_selectedLExchange = month;
  }

  public String selectedMultiplier(){
    return m_selectedMultiplier;
  }

  public void selectedMultiplier(final String selectedMultiplier){
    m_selectedMultiplier = selectedMultiplier;
  }

  public void selectedRight(String selectedRight){
    m_selectedRight = selectedRight;
  }

  public void selectedStrike(String selectedStrike){
    m_selectedStrike = selectedStrike;
  }

  public String selectedTradingClass(){
    return m_selectedTradingClass;
  }

  public void selectedTradingClass(final String selectedTradingClass){
    m_selectedTradingClass = selectedTradingClass;
  }

  public boolean strikeError(){
    return m_strikeError;
  }

  public boolean strikeRequested(){
    return m_strikesRequested;
  }
  
  public void targetActivityIsDefined(final boolean defined){
    m_targetActivityIsDefined = defined;
  }

  public boolean targetActivityIsDefined(){
    return m_targetActivityIsDefined;
  }

  public Selection tradingClassSelection(){
    return m_tradingClassSelection;
  }


}

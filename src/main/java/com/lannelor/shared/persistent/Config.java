package com.lannelor.shared.persistent;

import android.content.Context;

import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.columnchooser.ServerIconManager;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.orders.PortfolioOrdersSortType;
import com.connection.connect.BaseConnectLogic;
import com.connection.util.BaseUtils;
import com.connection.util.IntCodeText;
import com.ib.factory.IKeyConfig;

import control.AllowedFeatures;
import control.Control;
import control.TradingModes;

import zalbevio.ZalbeVioSorting;

import utils.BaseDeviceInfo;
import utils.S;
import utils.StringUtils;

public class Config extends PreferencesWrapper implements IKeyConfig {
    public static Config INSTANCE;

    public String chartPeriod() {
        return getChartPeriod("2h");
    }

    public String getChartPeriod(String def) {
        return getStr("CHART_PERIOD", def);
    }

    public void chartPeriod(String period) {
        putOrRemove("CHART_PERIOD", period);
    }

    public String converterChartPeriod() {
        return getStr("CONVERTER_CHART_PERIOD");
    }

    public void converterChartPeriod(String period) {
        putOrRemove("CONVERTER_CHART_PERIOD", period);
    }

    public String defaultFullChartPeriod() {
        return getStr("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public void defaultFullChartPeriod(String period) {
        putOrRemove("DEFAULT_FULL_CHART_PERIOD", period);
    }

    public String chartPeriodChanger() {
        return getStr("CHART_PERIOD_CHANGER");
    }

    public void chartPeriodChanger(String value) {
        putOrRemove("CHART_PERIOD_CHANGER", value);
    }

    public String barSize() {
        return getStr("CHART_BAR_SIZE");
    }

    public void barSize(String barSize) {
        putOrRemove("CHART_BAR_SIZE", barSize);
    }

    public String chartType() {
        return getStr("CHART_TYPE");
    }

    public void chartType(String type) {
        put("CHART_TYPE", type);
    }

    public boolean chartAnnotations() {
        return getBool("CHART_ANNOTATIONS");
    }

    public void chartAnnotations(boolean value) {
        put("CHART_ANNOTATIONS", value);
    }

    public boolean chartStudies() {
        return getBool("CHART_STUDIES");
    }

    public void chartStudies(boolean value) {
        put("CHART_STUDIES", value);
    }

    public String chartStudyConfig() {
        return getStr("CHART_STUDY_CONFIG");
    }

    public void chartStudyConfig(String config) {
        put("CHART_STUDY_CONFIG", config);
    }

    public String chartStudyGroupConfig() {
        return getStr("CHART_STUDY_GROUP_CONFIG");
    }

    public void chartStudyGroupConfig(String config) {
        put("CHART_STUDY_GROUP_CONFIG", config);
    }

    public String chartUserStudiesConfig() {
        return getStr("CHART_USER_STUDIES_CONFIG");
    }

    public void chartUserStudiesConfig(String config) {
        put("CHART_USER_STUDIES_CONFIG", config);
    }

    public boolean firstChartStudyPreselected() {
        return getBool("FIRST_CHART_STUDY_PRESELECTED");
    }

    public void firstChartStudyPreselected(boolean value) {
        put("FIRST_CHART_STUDY_PRESELECTED", value);
    }

    public boolean chartIndicators() {
        return getBool("CHART_INDICATORS", true);
    }

    public void chartIndicators(boolean value) {
        put("CHART_INDICATORS", value);
    }


    public boolean showLiveOrder() {
        return getBool("SHOW_LIVE_ORDERS", true);
    }

    public void showLiveOrder(boolean show) {
        put("SHOW_LIVE_ORDERS", show);
    }

    public boolean postTradeShowMoreDetails() {
        return getBool("POST_TRADE_SHOW_MORE_DETAILS", true);
    }

    public void postTradeShowMoreDetails(boolean show) {
        put("POST_TRADE_SHOW_MORE_DETAILS", show);
    }

    public boolean largerCharts() {
        return getBool("LARGER_CHARTS", false);
    }

    public void largerCharts(boolean value) {
        put("LARGER_CHARTS", value);
    }

    public boolean chartORTH() {
        return getBool("CHART_ORTH");
    }

    public void chartORTH(boolean flag) {
        put("CHART_ORTH", flag);
    }


    public void scannersStr(String value) {
        put("SCANNERS", value);
    }

    public String scannersStr() {
        return getStr("SCANNERS");
    }

    public boolean saveUsername() {
        return getBool("SAVE_USERNAME", AllowedFeatures.limitedSecuritySettings());
    }

    public void saveUsername(boolean flag) {
        put("SAVE_USERNAME", flag);
    }

    public boolean beepForTrade() {
        return getBool("BEEP_FORTRADE", true);
    }

    public boolean fxPortfolioEnabled() {
        return getBool("FX_PORTFOLIO", true);
    }

    public void fxPortfolioEnabled(boolean enabled) {
        put("FX_PORTFOLIO", enabled);
    }

    public boolean paidWasLogged() {
        return getBool("PAID_WAS_LOGGED");
    }

    public void paidWasLogged(boolean enabled) {
        put("PAID_WAS_LOGGED", enabled);
    }

    public void beepForTrade(boolean flag) {
        put("BEEP_FORTRADE", flag);
    }

    public String switchingColumnConfig() {
        return getStr("SWITCHING_COLUMN_CONFIG");
    }

    public void switchingColumnConfig(String config) {
        put("SWITCHING_COLUMN_CONFIG", config);
    }


    public String email() {
        return getStr("EMAIL");
    }

    public void email(String email) {
        put("EMAIL", email);
    }

    public int alraFenFont() {
        return getInt("BOOK_TRADER_FONT");
    }

    public void alraFenFont(int value) {
        put("BOOK_TRADER_FONT", value);
    }

    public boolean futureRoll() {
        return getBool("FUTURE_ROLL", true);
    }

    public void futureRoll(boolean enabled) {
        put("FUTURE_ROLL", enabled);
    }

    public boolean showCompanyName() {
        return AllowedFeatures.impactBuild() || getBool("SHOW_COMPANY_NAME", false);
    }

    public boolean resetScanners() {
        return getBool("RESET_SCANNERS");
    }

    public void resetScanners(boolean enabled) {
        put("RESET_SCANNERS", enabled);
    }

    public String alraFenOrderParams() {
        return getStr("BOOK_TRADER_ORDER_PARAMS");
    }

    public void alraFenOrderParams(String params) {
        put("BOOK_TRADER_ORDER_PARAMS", params);
    }

    @Override
    public boolean extendedLog() {
        return getBool("EXTENDED_LOG");
    }

    public boolean resetQuotes() {
        return getBool("RESET_QUOTES", true);
    }

    public void resetQuotes(boolean enabled) {
        put("RESET_QUOTES", enabled);
    }

    public boolean aqaMode() {
        return getBool("AQA_MODE");
    }

    public void aqaMode(boolean enabled) {
        put("AQA_MODE", enabled);
    }

    public boolean allowHsbcLogin() {
        return getBool("3RD_PARTY_LOGIN", true);
    }

    public void allowHsbcLogin(boolean enabled) {
        put("3RD_PARTY_LOGIN", enabled);
    }

    public String hsbcEnvironment() {
        return getStr("HSBC_ENVIRONMENT", "hsbc-prod");
    }

    public void hsbcEnvironment(String env) {
        put("HSBC_ENVIRONMENT", env);
    }

    public boolean ibKeyRecoveryDialogDeclined() {
        return getBool("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public void ibKeyRecoveryDialogDeclined(boolean recoverDeclined) {
        put("IB_KEY_RECOVERY_DIALOG_DECLINED", recoverDeclined);
    }

    @Override
    public boolean isIbKeyQaMode() {
        return getBool("IB_KEY_QA_MODE");
    }

    public void isIbKeyQaMode(boolean qaMode) {
        put("IB_KEY_QA_MODE", qaMode);
    }

    @Override
    public boolean isIbKeySimulateSlowRecoveryCheck() {
        return getBool("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public boolean isIbKeySimulateLegacyIbkeyPresent() {
        return getBool("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT");
    }

    public void isIbKeySimulateSlowRecoveryCheck(boolean simulate) {
        put("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", simulate);
    }

    public void isIbKeySimulateLegacyIbkeyPresent(boolean value) {
        put("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT", value);
    }

    @Override
    public boolean isUuidChanged() {
        return getBool("UUID_CHANGED");
    }

    @Override
    public void isUuidChanged(boolean value) {
        put("UUID_CHANGED", value);
    }

    public boolean ibKeyUuidRecoveryDeclined() {
        return getBool("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    @Override
    public void ibKeyUuidRecoveryDeclined(boolean value) {
        put("IB_KEY_UUID_RECOVERY_DECLINED", value);
    }

    public boolean isIbKeySimulateChangeUuid() {
        return getBool("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public void isIbKeySimulateChangeUuid(boolean value) {
        put("IB_KEY_SIMULATE_CHANGE_UUID", value);
    }

    public boolean isIbKeySimulateEligibleUuid() {
        return getBool("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public void isIbKeySimulateEligibleUuid(boolean value) {
        put("IB_KEY_SIMULATE_ELIGIBLE_UUID", value);
    }

    @Override
    public int ibKeySleep() {
        return getInt("IB_KEY_SLEEP");
    }

    public void ibKeySleep(int value) {
        put("IB_KEY_SLEEP", value);
    }

    public boolean isIbKeyInNavMenu() {
        return getBool("IB_KEY_IN_NAVMENU", true);
    }

    public void isIbKeyInNavMenu(boolean value) {
        put("IB_KEY_IN_NAVMENU", value);
    }

    public String ibKeyCheckDefaultAccount() {
        return getStr("IB_KEY_CHECK_DEFAULT_ACCOUNT");
    }

    public void ibKeyCheckDefaultAccount(String value) {
        put("IB_KEY_CHECK_DEFAULT_ACCOUNT", value);
    }


    public boolean ibKeyPinNumeric() {
        return getBool("IB_KEY_PIN_NUMERS_ONLY", true);
    }

    public void ibKeyPinNumeric(boolean value) {
        put("IB_KEY_PIN_NUMERS_ONLY", value);
    }


    @Override
    public void resetIbKeyData() {
        ibKeyRecoveryDialogDeclined(false);
        isIbKeySimulateChangeUuid(false);
        isIbKeySimulateEligibleUuid(false);
        isUuidChanged(false);
        ibKeyUuidRecoveryDeclined(false);
        ibKeySleep(0);
    }

    public String username() {
        return StringUtils.decryptWithMac(getStr("UNAME"));
    }

    public void username(String username) {
        put("UNAME", StringUtils.encryptWithMac(username));
    }

    public String logUploadKey() {
        return getStr("LOG_UPLOAD_KEY");
    }

    public void logUploadKey(String value) {
        if (BaseUtils.isNotNull(value)) {
            put("LOG_UPLOAD_KEY", value);
        }
    }


    public String deviceVer() {
        return getStr("DEVICE_VER");
    }

    public String deviceManufacture() {
        return getStr("DEVICE_MANUFACTURE");
    }

    public String osVer() {
        return getStr("OS_VERSION");
    }

    public void osVer(String ver) {
        put("OS_VERSION", ver);
    }

    public String osAPIVer() {
        return getStr("OS_API_VERSION");
    }

    public void osAPIVer(String ver) {
        put("OS_API_VERSION", ver);
    }

    public String buildVer() {
        return getStr("BUILD_ID");
    }

    public void buildVer(String buildVer) {
        put("BUILD_ID", buildVer);
    }

    public String lastUpgradeState() {
        return getStr("LAST_UPGRADE_STATE");
    }

    public long upgradeReminderTime() {
        return getLong("UPGRADE_REMINDER_TIME");
    }

    public void upgradeReminderTime(long time) {
        put("UPGRADE_REMINDER_TIME", time);
    }

    public String theme() {
        return getStr("THEME", AllowedFeatures.useHsbcUi() ? "0" : "2");
    }

    public void theme(String theme) {
        put("THEME", theme);
        ServerIconManager.INSTANCE.clear();

    }

    public boolean increasedContrast() {
        return getBool("INCREASED_CONTRAST", false);
    }

    public void increasedContrast(boolean value) {
        put("INCREASED_CONTRAST", value);

        ServerIconManager.INSTANCE.clear();
    }

    public boolean systemFonts() {
        return getBool("SYSTEM_FONTS", false);
    }

    public void systemFonts(boolean value) {
        put("SYSTEM_FONTS", value);
    }

    public TicksColorSchema ticksColorSchema() {
        TicksColorSchema ticksSchema = TicksColorSchema.byCodeName(getStr("TICK_COLORS_SCHEMA"));
        if (ticksSchema == null) {
            ticksSchema = TicksColorSchema.REGULAR;
        }
        return ticksSchema;
    }

    public boolean invertedTickColors() {
        return ticksColorSchema() == TicksColorSchema.INVERSE;
    }

    public void tickColorsSchema(TicksColorSchema ticksSchema) {
        put("TICK_COLORS_SCHEMA", ticksSchema.codeName());
        ServerIconManager.INSTANCE.clear();
    }


    public String language() {
        return getStr("LANGUAGE");
    }

    public void language(String language) {
        put("LANGUAGE", language);
    }

    public boolean languageEnabled() {
        return getBool("LANGUAGE_ENABLED", true);
    }

    public void languageEnabled(boolean enabled) {
        put("LANGUAGE_ENABLED", enabled);
    }

    public boolean languageChanged() {
        return getBool("LANGUAGE_CHANGED", false);
    }

    public void languageChanged(boolean changed) {
        put("LANGUAGE_CHANGED", changed);
    }

    public boolean basicDisplayMode() {
        return getBool("BASIC_DISPLAY_MODE", false);
    }

    public void basicDisplayMode(boolean enabled) {
        put("BASIC_DISPLAY_MODE", enabled);
    }

    public boolean buySellReversed() {
        return getBool("TRADE_BUTTON_SELL_BUY");
    }

    public void buySellReversed(boolean enabled) {
        put("TRADE_BUTTON_SELL_BUY", enabled);
    }

    public boolean askIbotInOrderEntry() {
        return getBool("ASK_IBOT_IN_OE", true);
    }

    public void askIbotInOrderEntry(boolean enabled) {
        put("ASK_IBOT_IN_OE", enabled);
    }

    public boolean priceChartInOrderEntry() {
        return getBool("PRICE_CHART_IN_OE", true);
    }

    public void priceChartInOrderEntry(boolean enabled) {
        put("PRICE_CHART_IN_OE", enabled);
    }

    public void showZeroPositions(boolean showZeroPositions) {
        put("PORTFOLIO_SHOW_ZERO_POSITIONS", showZeroPositions);
    }

    public boolean showZeroPositions() {
        return getBool("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }


    public boolean orderEditShowAccountData() {
        return getBool("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public void orderEditShowAccountData(boolean flag) {
        put("ORDER_EDIT_ACCOUNT_DATA", flag);
    }


    public boolean watermarkHidden() {
        return getBool("WATERMARK_HIDDEN");
    }

    public void watermarkHidden(boolean value) {
        put("WATERMARK_HIDDEN", value);
    }

    public boolean privacyMode() {
        return getBool("PRIVACY_MODE", false) && AllowedFeatures.s_allowPrivacyMode.simulated(true);
    }

    public void privacyMode(boolean privacyMode) {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.isPrivacyModeSnackbarMuted(false);
        }
        put("PRIVACY_MODE", privacyMode);
    }

    public boolean useSecureConnect() {
        return getBool("USE_NS_SECURE_CONNECT", !BaseDeviceInfo.instance().isDevelopmentVersion());
    }

    public void useSecureConnect(boolean value) {
        put("USE_NS_SECURE_CONNECT", value);
    }

    public boolean showLegacyOptionChains() {
        return getBool("SHOW_LEGACY_OPTION_CHAINS", false);
    }

    public void showLegacyOptionChains(Boolean value) {
        put("SHOW_LEGACY_OPTION_CHAINS", value.booleanValue());
    }

    public boolean switchToLegacyOptionsChainEnabled() {
        return getBool("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", false);
    }

    public void switchToLegacyOptionsChainEnabled(Boolean value) {
        put("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", value.booleanValue());
    }

    public boolean legacyOptionChainsFirstTime() {
        return getBool("LEGACY_OPTION_CHAINS_FIRST_TIME", true);
    }

    public void legacyOptionChainsFirstTime(Boolean value) {
        put("LEGACY_OPTION_CHAINS_FIRST_TIME", value.booleanValue());
    }

    public boolean rtlFeatureIntroSeen() {
        return getBool("RTL_FEATURE_INTRO_SEEN", false);
    }

    @Override
    public boolean isPublicNetwork() {
        return getBool("PUBLIC_NETWORK", true);
    }

    public void isPublicNetwork(boolean isPublic) {
        put("PUBLIC_NETWORK", isPublic);
    }

    public String farm() {
        return getStr("FARM");
    }

    public void farm(String farm) {
        put("FARM", farm);
    }

    public String raltaRaServiceFarm() {
        return getStr("IB_PUSH_SERVICE_FARM");
    }

    public boolean raltaRaTestCipher() {
        return getBool("IB_PUSH_TEST_CIPHER", false);
    }

    public boolean raltaRaDebugInNotificationBar() {
        return getBool("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", BaseDeviceInfo.instance().isDevelopmentVersion());
    }

    public void raltaRaDebugInNotificationBar(boolean value) {
        put("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", value);
    }

    public boolean raltaRaExtendedLog() {
        return getBool("IB_PUSH_EXTENDED_LOG", BaseDeviceInfo.instance().isDailyOrDevBuild());
    }

    public void raltaRaExtendedLog(boolean value) {
        put("IB_PUSH_EXTENDED_LOG", value);
    }

    public long raltaRaSuppressTime() {
        return getLong("IB_PUSH_SUPPRESS_TIME", 0);
    }

    public void raltaRaSuppressTime(long time) {
        put("IB_PUSH_SUPPRESS_TIME", time);
    }

    public String raltaRaMsgsIds() {
        return getStr("IB_PUSH_MSGS_IDS");
    }

    public void raltaRaMsgsIds(String ids) {
        put("IB_PUSH_MSGS_IDS", ids);
    }

    public boolean raltaRaEnabledByDev() {
        return getBool("ENABLE_IB_PUSH", false);
    }

    public void raltaRaEnabledByDev(boolean enabled) {
        put("ENABLE_IB_PUSH", enabled);
    }

    public String simulatedGooglePushProtocol() {
        return getStr("SIMULATED_GOOGLE_PUSH_PROTOCOL");
    }

    public void simulatedGooglePushProtocol(String protocol) {
        put("SIMULATED_GOOGLE_PUSH_PROTOCOL", protocol);
    }

    public String lastFarm() {
        return getStr("LAST_FARM");
    }

    public void lastFarm(String farm) {
        put("LAST_FARM", farm);
    }

    public String serverBuildAndRev() {
        return getStr("SERVER_BUILD_AND_REV");
    }

    public void serverBuildAndRev(String value) {
        put("SERVER_BUILD_AND_REV", value);
    }

    public int quotePageIndex() {
        return getInt("QUOTES_PAGE_INDEX");
    }

    public void quotePageIndex(int index) {
        put("QUOTES_PAGE_INDEX", index);
    }

    public boolean welcomeSecreen() {
        return getBool("RTAO_WELCOME_SCREEN", false);
    }

    public void welcomeSecreen(boolean value) {
        put("RTAO_WELCOME_SCREEN", value);
    }

    public boolean isPaperTrading() {
        return getBool("PAPER_TRADING", false);
    }

    public void paperTrading(boolean value) {
        put("PAPER_TRADING", value);
    }


    public int paperTradingLogonState() {
        return getInt("PAPER_TRADING_LOGON_STATE", TradingModes.NO_REAL_LOGON_SEEN);
    }

    public void paperTradingLogonState(int state) {
        put("PAPER_TRADING_LOGON_STATE", state);
    }

    public boolean registerFreeTrialAccountDialogShown() {
        return getBool("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public void registerFreeTrialAccountDialogShown(boolean value) {
        put("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", value);
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBool("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public void isSdsaLandingAuthPreferred(boolean hsbc) {
        put("SDSA_LANDING_AUTH_PREFERRED", hsbc);
    }

    public boolean disableRedirect() {
        return !getBool("USE_NEAREST_SERVER", true);
    }

    public long lastLoginTime() {
        return getLong("LAST_LOGIN_TIME");
    }

    public void lastLoginTime(long time) {
        put("LAST_LOGIN_TIME", time);
    }

    public String lastLoginHost() {
        return getStr("LAST_LOGIN_HOST");
    }

    public void lastLoginHost(String host) {
        put("LAST_LOGIN_HOST", host);
    }

    public boolean showAllOrders() {
        return getBool("SHOW_ALL_ORDERS", false);
    }


    public ZalbeVioSorting portfolioSorting() {
        return ZalbeVioSorting.get(getStr("PORFOLIO_SORTING"));
    }

    public void portfolioSorting(ZalbeVioSorting sorting, boolean ascending, boolean absValue) {
        put("PORFOLIO_SORTING", sorting.code());
        put("PORFOLIO_SORTING_ASCENDING", ascending);
        put("PORTFOLIO_SORTING_ABS", absValue);
    }

    public boolean portfolioSortingAscending() {
        return getBool("PORFOLIO_SORTING_ASCENDING", false);
    }

    public boolean portfolioSortingAbs() {
        return getBool("PORTFOLIO_SORTING_ABS", false);
    }

    public int portfolioScreenMaxHeight() {
        return getInt("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public void portfolioScreenMaxHeight(int maxWebViewHeight) {
        put("PORTFOLIO_SCREEN_MAX_HEIGHT", maxWebViewHeight);
    }

    public String portfolioSelectedTabName() {
        return getStr("PORTFOLIO_SELECTED_TAB_NAME");
    }

    public void portfolioSelectedTabName(String name) {
        put("PORTFOLIO_SELECTED_TAB_NAME", name);
    }

    public void showAllOrders(boolean showAllOrders) {
        put("SHOW_ALL_ORDERS", showAllOrders);
    }

    public long lastPingTime() {
        return getLong("LAST_PING_TIME");
    }

    public void lastPingTime(long time) {
        put("LAST_PING_TIME", time);
    }

    public boolean allowHotBackup() {
        return getBool("ALLOW_HOTBACKUP", true);
    }

    public void allowHotBackup(boolean value) {
        put("ALLOW_HOTBACKUP", value);
    }

    public boolean readOnlyAccessLoginAdShown() {
        return getBool("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public void readOnlyAccessLoginAdShown(boolean shown) {
        put("READ_ONLY_ACCESS_AD_SHOWN", shown);
    }

    public String mac() {
        return getStr("MAC");
    }

    public void mac(String mac) {
        put("MAC", mac);
    }

    public String uid() {
        return getStr("UID");
    }

    public void uid(String uid) {
        put("UID", uid);
    }

    public String readOnlyUser() {
        return StringUtils.decryptWithMac(getStr("RO_UNAME"));
    }

    public void readOnlyUser(String readOnlyUser) {
        put("RO_UNAME", StringUtils.encryptWithMac(readOnlyUser));
    }


    public boolean remeberMe() {
        return getBool("ENABLE_READ_ONLY_LOGIN", false);
    }

    public void remeberMe(boolean value) {
        put("ENABLE_READ_ONLY_LOGIN", value);
    }

    public boolean remeberMeIntroDisplayed() {
        return getBool("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public void remeberMeIntroDisplayed(boolean displayed) {
        put("REMEMBER_ME_INTRO_DISPLAYED", displayed);
    }

    public void lastUpgradeState(String versionCode) {
        put("LAST_UPGRADE_STATE", versionCode);
    }

    /**
     * marks user as "UsersSpecificWatchlists ON"
     */
    public void setUseUserSpecificWatchlists() {
        put("USER_SPECIFIC_WATCHLISTS", true);
    }

    public boolean debugKeys() {
        return getBool("DEBUG_KEYS");
    }

    public boolean initialMtaCreated() {
        return getBool("MTA_CREATED");
    }

    public void mtaShown(boolean showTime) {
        put("MTA_SHOWN", showTime);
    }

    public void initialMtaCreated(boolean mtaCreated) {
        put("MTA_CREATED", mtaCreated);
    }

    public String mtaNotChecked() {
        return getStr("MTA_NOT_CHECKED");
    }

    public void mtaNotChecked(String timestamp) {
        put("MTA_NOT_CHECKED", timestamp);
    }

    public boolean forceShowSsl() {
        return BaseDeviceInfo.instance().isDevelopmentVersion() && getBool("FORCE_SHOW_SSL", false);
    }

    public boolean useSslInternal() {
        return getBool("USE_SSL", true);
    }

    public boolean useSsl(String host) {
        boolean conManForce = conmanNoSslEnabled(host);
        boolean ssl = getBool("USE_SSL", !conManForce);

        if ((ssl && !conManForce) || (!ssl && (conManForce || (BaseDeviceInfo.instance().isDevelopmentVersion() && forceShowSsl())))) {
            return ssl;
        }
        return true;
    }

    public void useSsl(boolean useSsl) {
        put("USE_SSL", useSsl);
    }

    public boolean nonSSLConnectionAcceptedByUser() {
        return getBool("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public void nonSSLConnectionAcceptedByUser(boolean accepted) {
        put("NON_SSL_CONNECTION_ACCEPTED_BY_USER", accepted);
    }

    public boolean showFxPrecision() {
        return !AllowedFeatures.cnBuild() && getBool("SHOW_FX_PRECISION", false);
    }

    public void showFxPrecision(boolean value) {
        put("SHOW_FX_PRECISION", value);
    }

    public boolean allowFxPreciseOrders() {
        return !AllowedFeatures.cnBuild() && getBool("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public void allowFxPreciseOrders(boolean value) {
        put("ALLOW_FX_PRECISE_ORDERS", value);
    }

    public boolean syncColumnsLayout() {
        return getBool("SYNC_COLUMNS_LAYOUT", true);
    }

    public void syncColumnsLayout(boolean value) {
        put("SYNC_COLUMNS_LAYOUT", value);
    }


    public boolean pdfDeltaNeutral() {
        return getBool("PDF_DELTA_NEUTRAL", true); //construct delta-neutral strategies by default
    }

    public boolean pdfIncludeStockLeg() {
        return getBool("PDF_INCLUDE_STOCK_LEG", false);
    }

    public String pdfMaxLegs() {
        return getStr("PDF_MAX_LEGS", "2");
    }

    public boolean pdfIntroShown() {
        return getBool("PDF_INTRO_SHOWN", true);
    }

    public void pdfIntroShown(boolean value) {
        put("PDF_INTRO_SHOWN", value);
    }


    public String version() {
        return getStr("VERSION");
    }

    public void version(String version) {
        put("VERSION", version);
    }

    public void buildDate(String date) {
        put("BUILD_DATE", date);
    }

    public void buildBranch(String branch) {
        put("BUILD_BRANCH", branch);
    }


    public int dsaShownCounter() {
        return getInt("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public long dsaShownDate() {
        return getLong("DSA_ADS_SHOWN_DATE");
    }

    public void dsaShownCounter(int value) {
        put("DSA_ADS_SHOWN_COUNTER", value);
    }

    public void dsaShownDate(long value) {
        put("DSA_ADS_SHOWN_DATE", value);
    }

    public void dsaAdsAllowed(boolean value) {
        put("DSA_ADS_SHOW_ALLOWED", value);
    }

    public boolean dsaAdsAllowed() {
        return getBool("DSA_ADS_SHOW_ALLOWED");
    }

    public boolean dsaLastPaidLoginSecondFactor() {
        return getBool("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public void dsaLastPaidLoginSecondFactor(boolean last2ndFactor) {
        put("DSA_ADS_LAST_PAID_SECOND_FACTOR", last2ndFactor);
    }

    public int bingoShownCounter() {
        return getInt("BINGO_SHOWN_COUNTER");
    }

    public void bingoShownCounter(int i) {
        put("BINGO_SHOWN_COUNTER", i);
    }

    public int contractDetailsShownCounter() {
        return getInt("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public void contractDetailsShownCounter(int counter) {
        put("CONTRACT_DETAILS_SHOWN_COUNTER", counter);
    }

    public boolean showMenuOnBack() {
        return Boolean.parseBoolean(getStr("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public void showMenuOnBack(boolean showMenu) {
        put("SHOW_MENU_BACK", Boolean.toString(showMenu));
    }


    public boolean navMenuHintSeen() {
        return getBool("NAV_MENU_HINT", false);
    }

    public void navMenuHintSeen(boolean flag) {
        put("NAV_MENU_HINT", flag);
    }

    public boolean storeDemoPassword() {
        return getBool("STORE_DEMO_PWD", false);
    }

    public void storeDemoPassword(boolean value) {
        put("STORE_DEMO_PWD", value);
    }

    public boolean partitionInfoSeen() {
        return getBool("PARTITION_INFO_SEEN", false);
    }

    public void partitionInfoSeen(boolean value) {
        put("PARTITION_INFO_SEEN", value);
    }


    public boolean lastLoginIsDemo() {
        return getBool("LAST_LOGIN_IS_DEMO", false);
    }

    public void lastLoginIsDemo(boolean demo) {
        put("LAST_LOGIN_IS_DEMO", demo);
    }

    public String timezone() {
        return getStr("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public void timezone(String time) {
        put("TIME_ZONE", time);
    }

    public String userLastSecondFactorMap() {
        return getStr("2ndFactor");
    }

    public void userLastSecondFactorMap(String mapString) {
        put("2ndFactor", mapString);
    }

    public boolean devBuild() {
        return getBool("DEV_BUILD", false);
    }

    public void devBuild(boolean debug) {
        put("DEV_BUILD", debug);
    }

    public boolean autoReconnect() {
        return getBool("AUTO_RECONNECT", true);
    }

    public void autoReconnect(boolean recon) {
        put("AUTO_RECONNECT", recon);
    }

    public boolean allowNightly() {
        return getBool("ALLOW_NIGHTLY");
    }

    public void allowNightly(boolean nightly) {
        put("ALLOW_NIGHTLY", nightly);
    }

    public boolean crashOnInit() {
        return getBool("CRASH_ON_INIT");
    }

    public void crashOnInit(boolean fail) {
        put("CRASH_ON_INIT", fail);
    }

    public String fyiSystemNotifyIds() {
        return getStr("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public void fyiSystemNotifyIds(String value) {
        put("FYI_SYSTEM_NOTIFY_IDS", value);
    }

    public Boolean simGcmAvailability() {
        return getBoolean("SIM_GCM_AVAILABILITY");
    }

    public void simGcmAvailability(Boolean flag) {
        putBoolean("SIM_GCM_AVAILABILITY", flag);
    }

    public Boolean simGcmRegisterException() {
        return getBoolean("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void simGcmRegisterException(Boolean flag) {
        putBoolean("SIM_GCM_REGISTRATION_EXCEPTION", flag);
    }

    public long gcmToRaltara() {
        return getLong("GCM_TO_RALTARA");
    }

    public void gcmToRaltara(long timestamp) {
        put("GCM_TO_RALTARA", timestamp);
    }

    public String webViewVersion() {
        return getStr("WEB_VIEW_VERSION", "Not found");
    }

    public void webViewVersion(String version) {
        put("WEB_VIEW_VERSION", version);
    }

    public String ordersTradesTabName() {
        return getStr("ORDERS_TRADES_TAB_NAME", null);
    }

    public void ordersTradesTabName(String name) {
        put("ORDERS_TRADES_TAB_NAME", name);
    }

    public String accountTabName(){
        return getStr("ACCOUNT_TAB_NAME", null);
    }

    public void accountTabName(String name){
        put("ACCOUNT_TAB_NAME", name);
    }

    public boolean comboPositionsEnabled() {
        return getBool("COMBO_POSITIONS_ENABLED", true);
    }

    public void comboPositionsEnabled(Boolean enabled) {
        put("COMBO_POSITIONS_ENABLED", enabled.booleanValue());
    }

    public boolean showPositionValuesInBaseCurrency() {
        return getBool("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public void showPositionValuesInBaseCurrency(boolean enabled) {
        put("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", enabled);
    }

    public String reuters2NoSsoCustomUrl() {
        return getStr("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public void reuters2NoSsoCustomUrl(String value) {
        put("REUTERS2_NOSSO_CUSTOM_URL", value);
    }

    public String taxLotNoSsoCustomUrl() {
        return getStr("TAXLOT_NOSSO_CUSTOM_URL");
    }

    public void taxLotNoSsoCustomUrl(String value) {
        put("TAXLOT_NOSSO_CUSTOM_URL", value);
    }

    public boolean disableSSLCheck() {
        return getBool("DISABLE_SSL_CHECK");
    }

    public void disableSSLCheck(boolean value) {
        put("DISABLE_SSL_CHECK", value);
    }

    public String logUploadUrl() {
        return getStr("LOG_UPLOAD_URL");
    }

    public void logUploadUrl(String url) {
        put("LOG_UPLOAD_URL", url);
    }

    public boolean postOrderStatusScreen() {
        return getBool("POST_ORDER_STATUS_SCREEN", true);
    }

    public void postOrderStatusScreen(boolean value) {
        put("POST_ORDER_STATUS_SCREEN", value);
    }

    public String cachedSsoParams() {
        return getStr("CACHED_SSO_PARAMS");
    }

    public void cachedSsoParams(String value) {
        put("CACHED_SSO_PARAMS", value);
    }


    public boolean impactBuildSimulation() {
        return getBool("IMPACT_BUILD_SIMULATION", false);
    }

    public void impactBuildSimulation(boolean value) {
        put("IMPACT_BUILD_SIMULATION", value);
    }

    public boolean globalTraderSimulation() {
        return getBool("GLOBAL_TRADER_SIMULATION", false);
    }

    public void globalTraderSimulation(boolean value) {
        put("GLOBAL_TRADER_SIMULATION", value);
    }

    public boolean hsbcBuildSimulation() {
        return getBool("HSBC_BUILD_SIMULATION", false);
    }

    public void hsbcBuildSimulation(boolean value) {
        put("HSBC_BUILD_SIMULATION", value);
    }

    public boolean dhAuthFailSimulation() {
        return getBool("DH_AUTH_FAIL_SIMULATION", false);
    }

    public void dhAuthFailSimulation(boolean value) {
        put("DH_AUTH_FAIL_SIMULATION", value);
    }

    public boolean noAndroidKeyStoreSimulation() {
        return getBool("NO_ANDROID_KEY_STORE_SIMULATION", false);
    }

    public void noAndroidKeyStoreSimulation(boolean value) {
        put("NO_ANDROID_KEY_STORE_SIMULATION", value);
    }

    public String generateKeysFatalErrorSimulation() {
        return getStr("GENERATE_KEYS_FATAL_ERROR_SIMULATION");
    }

    public void generateKeysFatalErrorSimulation(String value) {
        put("GENERATE_KEYS_FATAL_ERROR_SIMULATION", value);
    }

    public String restTelemetryUrl() {
        return getStr("REST_TELEMETRY_URL");
    }

    public void restTelemetryUrl(String value) {
        put("REST_TELEMETRY_URL", value);
    }

    public String serverLinksUrl(String deviceId) {
        return getStr("BASE_URL_" + deviceId);
    }

    public void serverLinksUrl(String deviceId, String url) {
        put("BASE_URL_" + deviceId, url);
    }

    public String cqeServicesCache() {
        return getStr("CQE_CACHE");
    }

    public void cqeServicesCache(String cache) {
        put("CQE_CACHE", cache);
    }

    public void rtlFeatureIntroSeen(boolean value) {
        put("RTL_FEATURE_INTRO_SEEN", value);
    }

    public String adid() {
        if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
            String adid = simulatedAdid();
            if (BaseUtils.isNotNull(adid)) {
                return adid;
            }
        }

        return getStr("ADID");
    }

    public void adid(String value) {
        put("ADID", value);
    }

    public String simulatedAdid() {
        return getStr("SIMULATED_ADID");
    }

    public void simulatedAdid(String value) {
        put("SIMULATED_ADID", value);
    }

    public boolean simulateCcpPwdLogin() {
        return getBool("SIMULATE_CCP_PWD_LOGIN", false);
    }

    public void simulateCcpPwdLogin(boolean value) {
        put("SIMULATE_CCP_PWD_LOGIN", value);
    }

    public boolean simulateVulnerableDevice() {
        return getBool("SIMULATE_VULNERABLE_DEVICE", false);
    }

    public void simulateVulnerableDevice(boolean value) {
        put("SIMULATE_VULNERABLE_DEVICE", value);
    }

    public String simulateSsoBaseUrl() {
        return getStr("SIMULATE_SSO_BASE_URL");
    }

    public void simulateSsoBaseUrl(String value) {
        put("SIMULATE_SSO_BASE_URL", value);
    }

    public long impactWelcomeAbFeatureCheckTime() {
        return getLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME");
    }

    public void impactWelcomeAbFeatureCheckTime(long time) {
        put("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME", time);
    }

    public String abFeatures() {
        return getStr("AB_FEATURES");
    }

    public void abFeatures(String value) {
        put("AB_FEATURES", value);
    }

    public boolean getAnalyticsEventsReported(String analyticsEventId) {
        return getBool("ANALYTICS_EVENTS_REPORTED_" + analyticsEventId, false);
    }

    public void setAnalyticsEventsReported(String analyticsEventId, boolean reported) {
        put("ANALYTICS_EVENTS_REPORTED_" + analyticsEventId, reported);
    }

    public boolean tradingViewChart() {
        return getBool("TRADING_VIEW_CHART", true);
    }

    public void tradingViewChart(boolean enabled) {
        put("TRADING_VIEW_CHART", enabled);
    }

    public boolean pushIdToTelemetryReported() {
        return getBool("PUSH_ID_TO_TELEMETRY_REPORTED");
    }

    public void pushIdToTelemetryReported(boolean value) {
        put("PUSH_ID_TO_TELEMETRY_REPORTED", value);
    }

    public boolean serviceAgreementAccepted() {
        return getBool("SERVICE_AGREEMENT_ACCEPTED");
    }

    public void serviceAgreementAccepted(boolean value) {
        put("SERVICE_AGREEMENT_ACCEPTED", value);
    }

    public boolean impactOptionsHideWeeklies() {
        return getBool("HIDE_WEEKLIES");
    }

    public void impactOptionsHideWeeklies(boolean value) {
        put("HIDE_WEEKLIES", value);
    }

    public String impactOptionsColumnMode() {
        return getStr("IMPACT_OPTIONS_COLUMN_MODE");
    }

    public void impactOptionsColumnMode(String quotesColumnMode) {
        put("IMPACT_OPTIONS_COLUMN_MODE", quotesColumnMode);
    }

    public boolean impactOptionsDefaultToChain() {
        return getBool("DEFAULT_TO_OPTIONS_CHAIN");
    }

    public long miscUrlsUpdateTime() {
        return getLong("MISC_URLS_UPDATE_TIME", 0);
    }

    public void miscUrlsUpdateTime(long value) {
        put("MISC_URLS_UPDATE_TIME", value);
    }

    public boolean miscUrlsRestSync() {
        return getBool("MISC_URLS_REST_SYNC", false);
    }

    public void miscUrlsRestSync(boolean value) {
        put("MISC_URLS_REST_SYNC", value);
    }

    public boolean tvChartAdChecked() {
        return getBool("TV_CHART_AD_CHECKED", false);
    }

    public void tvChartAdChecked(boolean value) {
        put("TV_CHART_AD_CHECKED", value);
    }

    public boolean showTvChartBanner() {
        return getBool("SHOW_TV_CHART_BANNER", false);
    }

    public void showTvChartBanner(boolean value) {
        put("SHOW_TV_CHART_BANNER", value);
    }

    public boolean showTvChartTooltip() {
        return getBool("SHOW_TV_CHART_TOOLTIP", false);
    }

    public void showTvChartTooltip(boolean value) {
        put("SHOW_TV_CHART_TOOLTIP", value);
    }

    public boolean showFullScreenTvChartTooltip() {
        return getBool("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", true);
    }

    public void showFullScreenTvChartTooltip(boolean value) {
        put("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", value);
    }

    public boolean suppressRatingWizard() {
        return getBool("SUPPRESS_RATING_WIZARD", false);
    }

    public void suppressRatingWizard(boolean value) {
        put("SUPPRESS_RATING_WIZARD", value);
    }

    public long ratingWizardShowTime() {
        return getLong("RATING_WIZARD_SHOW_TIME", 0);
    }

    public void ratingWizardShowTime(long value) {
        put("RATING_WIZARD_SHOW_TIME", value);
    }

    public boolean showLegacyContractDetails() {
        return getBool("SHOW_LEGACY_CONTRACT_DETAILS", false);
    }

    public void showLegacyContractDetails(boolean show) {
        put("SHOW_LEGACY_CONTRACT_DETAILS", show);
    }

    public boolean showTryNewContractDetailsAds() {
        return getBool("SERVE_OPT_IN", true);
    }

    public void showTryNewContractDetailsAds(boolean value) {
        put("SERVE_OPT_IN", value);
    }

    public boolean showRevertToLegacyContractDetailsAds() {
        return getBool("SERVE_REVERT_TOAST", true);
    }

    public void showRevertToLegacyContractDetailsAds(boolean value) {
        put("SERVE_REVERT_TOAST", value);
    }

    public boolean showPortfolioPullDownBanner() {
        return getBool("showPortfolioPullDownBanner", true);
    }

    public void showPortfolioPullDownBanner(boolean value) {
        put("showPortfolioPullDownBanner", value);
    }

    public boolean showRecurringInvestmentOrderAds() {
        return getBool("RECURRING_INVESTMENTS_ORDER_ADS", true);
    }

    public void showRecurringInvestmentOrderAds(boolean value) {
        put("RECURRING_INVESTMENTS_ORDER_ADS", value);
    }

    public boolean showRecurringInvestmentPostTradeAds() {
        return getBool("RECURRING_INVESTMENTS_POST_TRADE_ADS", true);
    }

    public void showRecurringInvestmentPostTradeAds(boolean value) {
        put("RECURRING_INVESTMENTS_POST_TRADE_ADS", value);
    }

    public boolean showLegacyMenu() {
        return !AllowedFeatures.allowAccountMenu() || getBool("SHOW_LEGACY_MENU", false);
    }

    public boolean legacyNavMenuFeedbackShown() {
        return getBool("LEGACY_MENU_FEEDBACK_SHOWN", false);
    }

    public void legacyNavMenuFeedbackShown(boolean shown) {
        put("LEGACY_MENU_FEEDBACK_SHOWN", shown);
    }

    public PortfolioOrdersSortType portfolioOrdersSortType() {
        return PortfolioOrdersSortType.getByCodeName(getStr("PORTFOLIO_ORDERS_SORT_TYPE", PortfolioOrdersSortType.MOST_RECENT.codeName()));
    }

    public void portfolioOrdersSortType(PortfolioOrdersSortType sortType) {
        put("PORTFOLIO_ORDERS_SORT_TYPE", sortType.codeName());
    }

    public boolean upgradeToShortTokenHashes() {
        return getBool("UPGRADE_TO_SHORT_TOKEN_HASHES", false);
    }

    public void upgradeToShortTokenHashes(boolean upgrade) {
        put("UPGRADE_TO_SHORT_TOKEN_HASHES", upgrade);
    }

    public boolean navMenuDeprecationBannerDismissed() {
        return getBool("NAV_MENU_DEPRECATION_BANNER_DISMISSED", false);
    }

    public void navMenuDeprecationBannerDismissed(boolean dismissed) {
        put("NAV_MENU_DEPRECATION_BANNER_DISMISSED", dismissed);
    }

    public boolean allowMutualFundExchange() {
        return AllowedFeatures.allowMutualFundExchange() || (AllowedFeatures.allowEarlyAcccessMutualFundExchange() && getBool("ALLOW_MFUND_EXCHANGE", false));
    }

    public boolean hasDomainCameraPermission(final String host) {
        return hasPermission(getStr("DOMAIN_CAMERA_PERMISSIONS"), host);
    }

    public long lastLogUploadDate() {
        return getLong("LAST_LOG_UPDATE_DATE");
    }

    public void lastLogUploadDate(long now) {
        put("LAST_LOG_UPDATE_DATE", now);
    }


    public int qd4HighlightedItems() {
        return getInt("QD4_ITEMS_HIGHLIGHT", 0);
    }

    /**
     * @param itemFlags single flag bit of the item to stop highlighting
     * @return true if the flag was set and has been cleared
     */
    public boolean disableQD4ItemHighlight(int itemFlags) {
        if (Integer.bitCount(itemFlags) == 1) {
            int flags = qd4HighlightedItems();
            int disabledFlags = flags & ~itemFlags;
            if (flags != disabledFlags) {
                put("QD4_ITEMS_HIGHLIGHT", disabledFlags);
                return  true;
            }
        } else {
            S.err("disableQD4ItemHighlight(int itemFlags) is ignored, because one flag bit is expected, but number of set bit is " + Integer.bitCount(itemFlags));
        }
        return false;
    }

    public void addDomainCameraPermission(final String host) {
        if (BaseUtils.isNotNull(host)) {
            String permissions = getStr("DOMAIN_CAMERA_PERMISSIONS");
            if (BaseUtils.isNull(permissions)) {
                put("DOMAIN_CAMERA_PERMISSIONS", host);
            } else if (!hasPermission(permissions, host)) {
                put("DOMAIN_CAMERA_PERMISSIONS", permissions + "\u0001" + host);
            }
        }
    }

    public void resetDomainCameraPermissions() {
        put("DOMAIN_CAMERA_PERMISSIONS", "");
    }

    public boolean liteProIconAllowed() {
        return getBool("LITE_PRO_ICON_ALLOWED", false);
    }

    public boolean liteUser() {
        return getBool("LITE_USER", false);
    }

    public void initLiteProUser() {
        AllowedFeatures features = Control.instance().allowedFeatures();

        if (features != null && features.initialized()) {
            if (features.showGfisAttribution()) {
                put("LITE_PRO_ICON_ALLOWED", true);
            }

            put("LITE_USER", features.liteUser());
        }
    }

    public String redirectHost(String hostKey) {
        return disableRedirect() ? null : getStr(hostKey);
    }

    public void redirectHost(IClient client, String lastHostPort) {
        putOrRemove(redirectKeyId(client), lastHostPort);
    }


    public final void putOrRemove(String key, String value) {
        if (!BaseUtils.isNull(value)) {
            put(key, value);
        } else {
            remove(key);
        }
    }

    public static String redirectKeyId(IClient client) {
        return client.isFreeUser() ? "REDIRECT_HOST_FOR_FREE" : client.isDemoUser() ? "REDIRECT_HOST_FOR_DEMO" : "REDIRECT_HOST_FOR_PAID";
    }

    public static boolean conmanNoSslEnabled(String host) {
        return SharedPersistentStorage.instance().conmanNoSslEnabled(host);
    }


    public Config(Context context) {
        super(context);
    }

    public void checkErrorsAndDeprecatedData() {
        migrateAndRemoveDepricatedIfneeded();
        cleanupInvalidRedirectHosts();
        initConfigDefaultValues();
    }

    public final void migrateAndRemoveDepricatedIfneeded() {
        if (containsKey("USERNAME")) {
            String username = getStr("USERNAME");
            if (BaseUtils.isNotNull(username) && BaseDeviceInfo.instance() != null) {
                username(username);
            }
            remove("USERNAME");
        }

        if (containsKey("RO_USER")) {
            String readonlyUser = getStr("RO_USER");
            if (BaseUtils.isNotNull(readonlyUser) && BaseDeviceInfo.instance() != null) {
                readOnlyUser(readonlyUser);
            }
            remove("RO_USER");
        }

    }

    public final void cleanupInvalidRedirectHosts() {
        for (BaseConnectLogic.ProbedHostConfig eachConfig : BaseConnectLogic.ALL_CONFIGS) {
            String redirectHost = getStr(eachConfig.redirectConfigKey());
            if (BaseUtils.isNotNull(redirectHost)) {
                IntCodeText most = null;
                try {
                    most = BaseConnectLogic.parseHostPort(redirectHost);
                } catch (Throwable ex) {
                    // ignore parse exception
                }
                if (most == null) {
                    INSTANCE.remove(eachConfig.redirectConfigKey());
                    S.warning(String.format("Config.cleanupInvalidRedirectHosts:removed invalid redirect host %s->\"%s\"", eachConfig.redirectConfigKey(), redirectHost));
                }
            }
        }
    }

    public void initConfigDefaultValues() {

        if (!containsKey("POST_ORDER_STATUS_SCREEN"))
            INSTANCE.postOrderStatusScreen(INSTANCE.postOrderStatusScreen());

        if (!containsKey("BASIC_DISPLAY_MODE"))
            INSTANCE.basicDisplayMode(INSTANCE.basicDisplayMode());

        if (!containsKey("TRADING_VIEW_CHART"))
            INSTANCE.tradingViewChart(INSTANCE.tradingViewChart());

        if (!containsKey("SHOW_POSITION_VALUE_IN_BASE_CURRENCY"))
            INSTANCE.showPositionValuesInBaseCurrency(INSTANCE.showPositionValuesInBaseCurrency());

        if (!containsKey("BEEP_FORTRADE"))
            INSTANCE.beepForTrade(INSTANCE.beepForTrade());

        if (!containsKey("SAVE_USERNAME"))
            INSTANCE.saveUsername(INSTANCE.saveUsername());

        if (!containsKey("AUTO_RECONNECT"))
            INSTANCE.autoReconnect(INSTANCE.autoReconnect());

        if (!containsKey("FUTURE_ROLL"))
            INSTANCE.futureRoll(INSTANCE.futureRoll());


        if (showLegacyOptionChains()) {
            switchToLegacyOptionsChainEnabled(Boolean.TRUE);
        }
    }

    public void initDefaults(BaseTwsPlatform.UpgradeState upgradeState) {
        boolean isNewUser = upgradeState == BaseTwsPlatform.UpgradeState.NEW_USER;
        initInvertedTickColors(isNewUser);
        initShowLegacyChainsDefVal();
        initNextGenQuoteDetailsToasts(isNewUser);
        initQD4ItemsHighlight(upgradeState);
        initLargerCharts(isNewUser);
        initAccountMenuBanner(isNewUser);
        OrderEntryIntro.initDefaults(upgradeState == BaseTwsPlatform.UpgradeState.UPGRADE);
    }

    public final void initInvertedTickColors(boolean isNewUser) {
        if (isNewUser && !hasValue("TICK_COLORS_SCHEMA")) {
            tickColorsSchema(isNewUser && LanguageManager.isInChineseOrJapanese() ? TicksColorSchema.INVERSE : TicksColorSchema.REGULAR);
        }
    }

    public final void initNextGenQuoteDetailsToasts(boolean isNewUser) {
        if (isNewUser) {
            showTryNewContractDetailsAds(false);
            showRevertToLegacyContractDetailsAds(false);
        }
    }

    public final void initLargerCharts(boolean isNewUser) {
        if (isNewUser) {
            largerCharts(true);
        }
    }

    public final void initAccountMenuBanner(boolean isNewUser) {
        if (isNewUser) {
            navMenuDeprecationBannerDismissed(true);
        }
    }

    public final Boolean getBoolean(String key) {
        String value = getStr(key);
        if (BaseUtils.equals(value, Boolean.TRUE.toString())) {
            return Boolean.TRUE;
        }
        if (BaseUtils.equals(value, Boolean.FALSE.toString())) {
            return Boolean.FALSE;
        }
        return null;
    }

    public final void putBoolean(String key, Boolean value) {
        put(key, value == null ? "?" : value.toString());
    }



    public final void initShowLegacyChainsDefVal() {
        String upgradeState = lastUpgradeState();
        if (upgradeState != null) {
            if (upgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                put("LEGACY_OPTION_CHAINS_FIRST_TIME", false);
            }
            put("SHOW_LEGACY_OPTION_CHAINS", false);
        }
    }

    public final void initQD4ItemsHighlight(BaseTwsPlatform.UpgradeState upgradeState) {
        if (getInt("QD4_ITEMS_HIGHLIGHT", -1) == -1) {
            put("QD4_ITEMS_HIGHLIGHT", upgradeState == BaseTwsPlatform.UpgradeState.UPGRADE?7:0);
        }
    }

    public final boolean hasPermission(String permissions, final String host) {
        if (BaseUtils.isNull(host) || BaseUtils.isNull(permissions)) return false;
        for (final String getURLs: permissions.split("\u0001")) if (BaseUtils.equals(host, getURLs)) return true;
        return false;
    }

    public static void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Config(context);
        }
    }
}

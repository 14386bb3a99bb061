/*
 * Declares the persistent-storage operations the app relies on, on top of quote-page storage.
 * These cover suppressed dialogs and messages, cached data availability per data path and symbol,
 * token storages, the saved price panel, feature-intro saving, misc URLs, SSL status per host,
 * read-only access and the stored time zone.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.ui.ScrollablePricePanelViewModel;

import java.util.Map;

public interface IPersistentStorage extends IQuotePageStorage
{
    boolean isDialogSuppressed(String key);

    boolean isMessageSuppressed(String key);

    String getSuppressedMessageServerAction(String key);

    void suppressMessage(String key);

    void suppressMessage(String key, String serverAction);

    void suppressDialog(String dialogName);

    void saveSuppressedMessages();

    void addDataAvailability(String dataPath, String symbol, boolean value);

    boolean checkDataAvailability(String dataPath, String symbol);

    void saveDataAvailability();

    DataAvailabilityPersistentItem findDataAvailability(String dataPath, String symbol);

    TokenStorage sstStorage();

    TokenStorage stStorage();

    TokenStorage tstStorage();

    PstTokenStorage pstStorage();

    ScrollablePricePanelViewModel.SavedState restoreScrollablePricePanel();

    void saveScrollablePricePanel(ScrollablePricePanelViewModel.SavedState state);

    /**
     * FeatureIntro calls this on the factory's persistent storage after showLater and markShown,
     * so the changed state is saved along with all other intros.
     */
    void saveFeatureIntro();

    Map miscUrls();

    void onMiscUrls(Map miscUrls);

    ConmanSslStatusStorage.ConmanSSLStatusData conmanSslStatus(String host);

    void setConmanSslStatus(long expire, String host, MiscUrlsProcessor.SslStatus sslStatus);

    String conmanSslStatusLog();

    int secondFactorSmsDialogShown();

    void secondFactorSmsDialogShown(int value);

    void disableReadOnlyAccess();

    boolean readOnlyAccessEnabled();

    void clearReadOnlyAccessKey();

    String timeZone();

    void timeZone(String usedTimezone);

    void logDataAvailabilityState();
}

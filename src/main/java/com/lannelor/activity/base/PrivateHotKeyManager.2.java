package com.lannelor.activity.base;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.Preference;
import chart.StudiesConfigParser;
import chart.StudiesSettings;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.fyi.FyiUnreadCounterMgr;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BadgeUtils;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.AuthenticationMessageXYZ;
import com.connection.util.BaseUtils;
import connect.Dispatcher;

import contract.ConidEx;
import contract.SecType;
import control.Control;

import history.StudyLineData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import messages.MessageProxy;
import messages.tags.FixTags;

import orders.OrderTypeToken;
import org.json.JSONException;

import utils.BaseDeviceInfo;
import utils.S;
import utils.TimedCounter;

public class PrivateHotKeyManager extends BasePrivateHotkeyManager {
    public static PrivateHotKeyManager INSTANCE;
    public List m_keys;
    public StringBuffer m_pressedChars = new StringBuffer();
    public StringBuffer m_typedChars = new StringBuffer();
    public final String[][] LONG_WATCHLIST;
    public final String MD_INTERCEPTOR_MESSAGE;
    public final PrivateKey[] COMMON_KEYS;
    public final PrivateKey[] KEYS;

    public interface ActivityRunnable {
        void run(Activity activity) throws JSONException;
    }

    public static void allowNewStyleDemoUser(Activity activity) {
        Toast.makeText(activity,
                String.format("New Style Demo User is switched %s",
                        (Control.NEW_STYLE_DEMO_USER ^= true) ? "" : "OFF"), Toast.LENGTH_SHORT).show();
    }

    // Replaces all quote pages with test pages, one page per row of conids.
    public static void fill(Activity activity, String[][] pagesConids) {
        IQuotePageStorage storage = WatchlistSyncHelper.currentStorage();
        List pages = storage.quotePages();
        pages.clear();
        int pageNumber = 1;
        for (String[] conids : pagesConids) {
            QuotePagePersistentItem page = new QuotePagePersistentItem(new QuotePage("TEST_" + pageNumber, true, false,
                    WatchlistSyncHelper.LAYOUT_TYPE));
            pages.add(page);
            List quotes = page.quotes();
            for (String conid : conids) {
                quotes.add(new QuotePersistentItem.Builder(new ConidEx(conid)).build());
            }
            pageNumber++;
        }
        storage.saveQuotePages(pages, null);
        Toast.makeText(activity, "Pages filled.", Toast.LENGTH_SHORT).show();
    }

    public final void maxLists(Activity activity, int count) {
        QuotesPageTracker.MAX_PAGE_NUMBER = count;
        String[][] pagesConids = new String[count][];
        for (int index = 0; index < count; index++) {
            pagesConids[index] = LONG_WATCHLIST[0];
        }
        fill(activity, pagesConids);
    }

    // Clears and deletes the per-user storage preference files, keeping the common storage file.
    public static void cleanupUserFiles() {
        Context applicationContext = TwsApp.instance().getApplicationContext();
        File prefsDir = new File(applicationContext.getFilesDir(), "../shared_prefs");
        for (File prefsFile : prefsDir.listFiles()) {
            String name = prefsFile.getName();
            if (prefsFile.isFile() && name.startsWith("com.lannelor.handydsa.persistance.storage.")
                    && !name.equals("com.lannelor.handydsa.persistance.storage.xml")) {
                SharedPreferences.Editor editor = applicationContext.getSharedPreferences(name.substring(0,
                        name.length() - 4), 32768).edit();
                editor.clear();
                S.log("Clear=" + editor.commit() + ", Delete=" + prefsFile.delete() + " " + prefsFile.getAbsolutePath(), true);
            }
        }
        S.log("Completed deleting storage files from " + prefsDir.getAbsolutePath(), true);
    }

    public static void openKeyboardOnFifthClick(IFiveClickDebug activity) {
        if (activity.installFifthClick()) {
            View view = activity.fifthClickView();
            if (view instanceof ImageView) {
                view.setOnClickListener(new View.OnClickListener() {
                    public final TimedCounter fifthClickCounter = new TimedCounter(5, new Runnable() {
                        @Override
                        public void run() {
                            activity.onFifthClick();
                        }
                    }, 2000L);

                    @Override
                    public void onClick(View clicked) {
                        fifthClickCounter.increment();
                    }
                });
            }
        }
    }

    public static String addQuote(int conid, String exchange) {
        return addQuote(new QuotePersistentItem.Builder(new ConidEx(conid, exchange)).build());
    }

    public static String addQuote(String conidEx) {
        return addQuote(new QuotePersistentItem.Builder(new ConidEx(conidEx, true)).build());
    }

    public static void simulateMsg(String message) {
        byte[] bytes = message.getBytes();
        Control.instance().connection().data().putBytes(bytes, bytes.length);
    }

    public static void simulateMsgAnyLength(String message) {
        // message length, left-padded with zeros to 4 digits
        String length;
        for (length = "" + message.length(); length.length() < 4; length = "0" + length) {}
        byte[] bytes = String.format("", length, message).getBytes();
        Control.instance().connection().data().putBytes(bytes, bytes.length);
    }

    public static boolean adsa(Activity activity) {
        S.err("dsaStarted=" + ADsaManager.startSdsa(activity, "base64_string"));
        return true;
    }

    public static void testAsyncNotifications(int delay) {
        new Thread() {
            @Override
            public void run() {
                Dispatcher dispatcher = Control.instance().connection().dispatcher();
                PrivateHotKeyManager.runMessage(dispatcher,
                        "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "", delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
            }
        }.start();
    }

    public static void testAsyncRatingWizard(int delay) {
        new Thread() {
            @Override
            public void run() {
                PrivateHotKeyManager.runMessage(Control.instance().connection().dispatcher(),
                        "", delay);
            }
        }.start();
    }

    public static void testAsyncPrompts(int delay) {
        new Thread() {
            @Override
            public void run() {
                Dispatcher dispatcher = Control.instance().connection().dispatcher();
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
            }
        }.start();
    }

    // Feeds the message to the dispatcher on a new thread, then waits the given delay.
    public static void runMessage(Dispatcher dispatcher, String message, int delay) {
        new Thread() {
            @Override
            public void run() {
                dispatcher.testFixMessage(message);
            }
        }.start();
        BaseUIUtil.sleep(delay);
    }

    // Toggles the injection; returns true if it was added.
    public static boolean addOrRemoveInjection(Dispatcher.IInjection injection, Activity activity, String addMessage, String removeMessage) {
        Dispatcher dispatcher = Control.instance().connection().dispatcher();
        if (dispatcher.containsInjection(injection)) {
            dispatcher.removeInjection(injection);
            if (BaseUtils.isNotNull(removeMessage)) {
                Toast.makeText(activity, removeMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        dispatcher.addInjection(injection);
        if (BaseUtils.isNotNull(addMessage)) {
            Toast.makeText(activity, addMessage, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public final boolean addOrRemoveMDInjection(Dispatcher.IInjection injection, Activity activity, String description) {
        return addOrRemoveInjection(injection, activity, String.format(MD_INTERCEPTOR_MESSAGE, "Add", description),
                String.format(MD_INTERCEPTOR_MESSAGE, "Remove", description));
    }

    public static void installPreferenceClickListener(Preference preference, Activity activity) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference clicked) {
                    PrivateHotKeyManager.showHotkeyDialog(activity);
                    return true;
                }
            });
        }
    }

    public static void showHotkeyDialog(Activity activity) {
        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.page_rename_dialog, null);
        EditText entry = (EditText) view.findViewById(R.id.entry_edit);
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        AlertDialog dialog = builder.setView(view).setTitle("Enter debug hotkey").create();
        dialog.setButton(AppCompatDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String text = entry.getText().toString();
                if (text.length() > 0) {
                    INSTANCE.m_typedChars.setLength(0);
                    INSTANCE.m_pressedChars.setLength(0);
                    boolean handled = false;
                    for (char c : text.toCharArray()) {
                        if (PrivateHotKeyManager.onChar(c, activity)) {
                            handled = true;
                            break;
                        }
                    }
                    if (!handled) {
                        Toast.makeText(activity, "No valid hotkey detected", Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            }
        });
        entry.addTextChangedListener(getHotkeyTextWatcher(activity, dialog));
        dialog.show();
    }

    public static TextWatcher getHotkeyTextWatcher(Activity activity, AlertDialog dialog) {
        return new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    if (count > 0 && text.length() > 0
                            && PrivateHotKeyManager.onChar(text.charAt(text.length() - 1), activity)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    S.err("Failed to process typed key", e);
                }
            }
        };
    }

    // Only printable ASCII characters are taken into account.
    public static boolean onChar(char c, Activity activity) {
        return c > '\u001f' && c < '\u007f' && INSTANCE.textTyped(c, activity);
    }

    public final boolean textTyped(char c, Activity activity) {
        return processKey(c, activity, m_typedChars);
    }

    @Override
    public void keyReleased(char c, Activity activity) {
        if (c > '\u001f' && c < '\u007f') {
            processKey(c, activity, m_pressedChars);
        }
    }

    // Appends the char to the buffer and runs the key whose name matches it. While the buffer is only a
    // prefix of some key the buffers are kept; otherwise they are reset, restarting with this char if no key ran.
    public final boolean processKey(char c, Activity activity, StringBuffer buffer) {
        buffer.append(Character.toLowerCase(c));
        String typed = buffer.toString();
        Iterator iterator = keys().iterator();
        boolean reset = true;
        boolean executed = false;
        while (iterator.hasNext()) {
            PrivateKey key = (PrivateKey) iterator.next();
            if (key.key().equals(typed)) {
                m_typedChars.setLength(0);
                m_pressedChars.setLength(0);
                if (Config.INSTANCE.debugKeys() || key.forced() || BaseDeviceInfo.instance().isDevelopmentVersion()) {
                    key.run(activity);
                    executed = true;
                }
                break;
            }
            if (key.key().startsWith(typed)) {
                reset = false;
                break;
            }
        }
        if (reset) {
            m_pressedChars.setLength(0);
            m_typedChars.setLength(0);
            if (!executed) {
                m_pressedChars.append(c);
                m_typedChars.append(c);
            }
        }
        return executed;
    }

    public static void simulateStudiesConfig(Activity activity) {
        StudiesSettings.applyConfig(null,
                "#S|BB/Bollinger Bands|SRC/Source/SRC/*:TRADES;CASH:MIDPOINT|BA/Base Average/BA/*:EMA|PRD/Period/I[0;1000]/*:9|STD/Standard Deviation/D[0;10.0;#.0]/*:2.0|#S|EMA/Exponential Moving Average|SRC/Source/SRC/*:TRADES;CASH:MIDPOINT|IPR/Input Price/IPR/*:Close|PRD/Period/I[0;1000]/*:9|#T|BA/*/EMA;WMA;SMA|BA/CASH/EMA;WMA|IPR/*/Close;VWAP/Time Avg;Avg. Of High Low Close|SRC/*/TRADES;MIDPOINT|SRC/CASH/MIDPOINT|");
        StudiesSettings.applyUserConfig(Config.INSTANCE.chartUserStudiesConfig());
        Toast.makeText(activity, "Studies Config applied", Toast.LENGTH_SHORT).show();
    }

    // Intercepts the first combo order message and replays it with the MIT order type.
    public static void simulateComboMit(Activity activity) {
        Control.instance().connection().dispatcher().addInjection(new Dispatcher.IInjection() {
            @Override
            public Boolean process(String type, String id, MessageProxy msg) {
                Object secType = msg.idMap().get(Integer.valueOf(FixTags.SEC_TYPE.fixId()));
                if ("".equals(type) && BaseUtils.equals(secType, SecType.BAG.key())) {
                    Control.instance().connection().dispatcher().removeInjection(this);
                    String mitKey = OrderTypeToken.MIT.key();
                    String message = msg.message();
                    StringBuilder builder = new StringBuilder();
                    FixTags.FixTagDescription description = FixTags.ORDER_TYPE;
                    String modifiedMessage = message.replaceAll(builder.append(description.fixId()).append("").toString(),
                            new StringBuilder().append(description.fixId()).append("=").append(mitKey).append("")
                                    .toString());
                    Control.instance().connection().dispatcher().testFixMessage(modifiedMessage);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Object description1 = msg.idMap().get(FixTags.CONTRACT_DESCRIPTION_1.fixId());
                            Object description2 = msg.idMap().get(FixTags.CONTRACT_DESCRIPTION_2.fixId());
                            Toast.makeText(activity, String.format("Simulated '%s' Order Type for order '%s'",
                                    mitKey, description1 + ":" + description2), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return Boolean.TRUE;
                }
                return null;
            }
        });
        Toast.makeText(activity, "Added interceptor to simulate MIT Order Type for Combo", Toast.LENGTH_SHORT).show();
    }

    public static PrivateKey createImprovedStudiesSimulationPrivateKey() {
        return new PrivateKey("istud", true, new ActivityRunnable() {
            @Override
            public void run(Activity activity) {
                StudyLineData.DEF_FORMAT = StudyLineData.StudyLineFormat.DOT;
                StudyLineData.DEF_BRUSH = 6;
                StudiesConfigParser.SIMULATION_ON = true;
                Toast.makeText(activity, "ImprovedStudies simulation enabled", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static PrivateKey createEnableImprovedStudiesPrivateKey() {
        return new PrivateKey("allowis", new ActivityRunnable() {
            @Override public void run(Activity activity) {
                BaseClient.s_enableImprovedStudies = !BaseClient.s_enableImprovedStudies;
                Toast.makeText(activity, "ImprovedStudies allowed: " + BaseClient.s_enableImprovedStudies, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showFyiCountDialog(final Activity activity) {
        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
        LayoutInflater factory = LayoutInflater.from(builder.getContext());
        final View view = factory.inflate(R.layout.page_rename_dialog, null);
        final EditText entry = (EditText)view.findViewById(R.id.entry_edit);
        final AlertDialog dialog = builder.setView(view).setTitle("Enter FYI count").create();
        dialog.setButton(AppCompatDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String count = entry.getText().toString();
                FyiUnreadCounterMgr.INSTANCE.setSimulated(count, activity);
                dialog.dismiss();
                Toast.makeText(activity, "" + count, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    public static void showBadgeCountDialog(final Activity activity) {
        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(
                activity);
        LayoutInflater factory = LayoutInflater.from(builder.getContext());
        final View view = factory.inflate(R.layout.page_rename_dialog, null);
        final EditText entry = (EditText) view.findViewById(R.id.entry_edit);
        final AlertDialog dialog = builder.setView(view).setTitle("Enter badge count").create();
        dialog.setButton(AppCompatDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    BadgeUtils.setBadgeCount(Integer.parseInt(entry.getText().toString()));
                    Toast.makeText(activity, "Badge simulated", Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException nfe) {
                    Toast.makeText(activity, "Please provide a number", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(activity, "Badge not working", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    public static void simulateNeededSsl(Activity activity) {
        Toast.makeText(activity, String.format(" Switched 'NEED SSL' simulation %s (OP4966).", AuthenticationMessageXYZ.simulateNeedSsl() ? "" : "OFF"), Toast.LENGTH_SHORT).show();
    }

    public final List keys() {
        if (m_keys == null) {
            m_keys = new ArrayList();
            m_keys.addAll(Arrays.asList(COMMON_KEYS));
            m_keys.addAll(Arrays.asList(KEYS));
        }
        return m_keys;
    }
}

/*
 * Debug screen that drives the shared websocket connection and the aggregated-trade data service,
 * and shows their log output in one text view. Buttons clear or copy the log, drop the connection,
 * set a flag that breaks SSO on the next connection, and request trades for today or for the past
 * week. Each trade request first attaches two colored loggers, so service lines appear in blue and
 * connection lines in red. Request IDs are kept so that on destroy the pending commands are
 * removed and both loggers detached. The log text and the IDs survive recreation through the
 * saved-state bundle, and every write to the log goes through appendToLog.
 */
package com.lannelor.activity.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.ILog;

import control.Control;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import utils.Log;
import utils.Optional;

import ws.WebSocketConnection;
import ws.services.AggTradeDataService;

public class WebSocketFragment extends BaseFragment<BaseSubscription> {

  private static final String LOG_BUNDLE_KEY = "Bundle.Key.Log";
  private static final String REQUEST_IDS_KEY = "Requests.Keys";
  /**
   * IDs returned by requestTradesForDateRange, with no duplicates; restored from saved state and
   * each removed from the service in onDestroyGuarded.
   */
  private final ArrayList<String> m_sentRequests = new ArrayList<>();

  @Override public void onCreateGuarded(@Nullable Bundle savedInstanceState) {}

  @Nullable
  @Override public View onCreateViewGuarded(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.websocket_test, container, false);
  }

  /**
   * Produces the time prefix of each log line, such as 14:03:07.250.
   */
  private final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
  /**
   * Empty until onViewCreatedGuarded runs, so appends, clear and copy made before then do nothing,
   * and onSaveInstanceGuarded saves nothing.
   */
  private Optional<TextView> m_logTextViewOpt = Optional.empty();

  /**
   * Created once per fragment because onDestroyGuarded must pass these same instances to
   * removeTarget to detach them.
   */
  private final ILog m_textViewLoggerRed = new TextViewLogger(Color.RED);
  private final ILog m_textViewLoggerBlue = new TextViewLogger(Color.BLUE);

  @Override public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);

    // requireViewById throws if the inflated layout has no view with this id.
    m_logTextViewOpt = Optional.of(view.requireViewById(R.id.log));
    if (savedInstanceState != null) {
      // Restores the text as a plain string, so colors from earlier spans are lost after
      // recreation.
      m_logTextViewOpt.ifPresent(logTextView ->
          logTextView.setText(savedInstanceState.getString(LOG_BUNDLE_KEY)));

      ArrayList<String> sentRequestsList = savedInstanceState.getStringArrayList(REQUEST_IDS_KEY);
      // Requests sent before recreation are still tracked, so onDestroyGuarded removes their
      // commands too.
      if (sentRequestsList != null)
        m_sentRequests.addAll(sentRequestsList);
    }

    // Both dates are computed once, when the view is created, and captured by the two request
    // buttons; if the screen stays open past midnight, "today" is still the creation day.
    Calendar myCal = Calendar.getInstance();

    Date today = myCal.getTime();
    // today was already captured by getTime, so moving the calendar back seven days changes only
    // weekAgo.
    myCal.add(Calendar.DAY_OF_YEAR, -7);//week back
    Date weekAgo = myCal.getTime();

    BaseUIUtil.findViewAndApply(view, R.id.clearLog, button ->
        button.setOnClickListener(v ->
            m_logTextViewOpt.ifPresent(logView -> logView.setText(""))
        )
    );

    BaseUIUtil.findViewAndApply(view, R.id.copyLog, button ->
        button.setOnClickListener(v ->
          m_logTextViewOpt.ifPresent(logView -> {
            BaseUIUtil.copyToClipboard(logView.getContext(), logView.getText().toString(), "Log");
            Toast.makeText(logView.getContext(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();
          })
        )
    );

    BaseUIUtil.findViewAndApply(view, R.id.dropConnection, button ->
        button.setOnClickListener(v -> {
          appendToLogWithLineSeparator("Dropping connection");
          Control.instance().getWsConnection().dropConnection();
        })
    );

    BaseUIUtil.findViewAndApply(view, R.id.brokeSSO, button ->
        button.setOnClickListener(v -> {
          // Static flag on WebSocketConnection; nothing in this fragment clears it again.
          WebSocketConnection.s_breakToken = true;
          appendToLogWithLineSeparator("SSO will be broken on a next connection.");
        })
    );

    BaseUIUtil.findViewAndApply(view, R.id.requestTodayTrades, button ->
        button.setOnClickListener(v -> {
          // Attaches the loggers before sending, so the log lines this request produces reach the
          // text view.
          AggTradeDataService.getInstance().logger().addTarget(m_textViewLoggerBlue);
          Control.instance().getWsConnection().logger().addTarget(m_textViewLoggerRed);
          // The same date as both bounds asks for a single-day range; a null ID means there is
          // nothing to track.
          String requestID = AggTradeDataService.getInstance().requestTradesForDateRange(today, today, m_listener);
          if (requestID != null && !m_sentRequests.contains(requestID))
            m_sentRequests.add(requestID);
        })
    );

    BaseUIUtil.findViewAndApply(view, R.id.requestWeekTrades, button ->
        button.setOnClickListener(v -> {
          AggTradeDataService.getInstance().logger().addTarget(m_textViewLoggerBlue);
          Control.instance().getWsConnection().logger().addTarget(m_textViewLoggerRed);
          // Passes today as the first date and the date seven days earlier as the second.
          String requestID = AggTradeDataService.getInstance().requestTradesForDateRange(today, weekAgo, m_listener);
          if (requestID != null && !m_sentRequests.contains(requestID))
            m_sentRequests.add(requestID);
        })
    );
  }

  /**
   * Results and errors go through the fragment's logger() rather than straight into the text view.
   */
  private final AggTradeDataService.IAggTradeDataListener m_listener = new AggTradeDataService.IAggTradeDataListener() {
    @Override public void onTrades(List listOfTrades, boolean hasMore) {
      logger().log(".requestTrades.onTrades listOfTrades(size=" + listOfTrades.size() + ")=" + listOfTrades + "; hasMore=" + hasMore);
    }

    @Override public void onError(String message) {
      logger().log(".requestTrades.onError message=" + message);
    }
  };

  @Override public void onSaveInstanceGuarded(@NonNull Bundle outState) {
    super.onSaveInstanceGuarded(outState);
    // The request IDs are saved only when the view exists, alongside the log text.
    m_logTextViewOpt.ifPresent(logView -> {
      outState.putString(LOG_BUNDLE_KEY, logView.getText().toString());
      outState.putStringArrayList(REQUEST_IDS_KEY, m_sentRequests);
    });
  }

  @Override public void onDestroyGuarded() {
    AggTradeDataService aggTradeDataService = AggTradeDataService.getInstance();
    // Removes each tracked command from the service before the loggers are detached and the base
    // teardown runs.
    m_sentRequests.forEach(aggTradeDataService::removeCommand);

    AggTradeDataService.getInstance().logger().removeTarget(m_textViewLoggerBlue);
    Control.instance().getWsConnection().logger().removeTarget(m_textViewLoggerRed);

    super.onDestroyGuarded();
  }

  /**
   * This screen has no subscriptions, so every key gets the shared null subscription.
   */
  @Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
    return BaseSubscription.NULL_SUBSCRIPTION;
  }

  /**
   * Used for the fragment's own messages: black text preceded by an empty line.
   */
  public void appendToLogWithLineSeparator(String text) {
    appendToLog(text, true, Color.BLACK);
  }

  private void appendToLog(String text, int color) {
    appendToLog(text, false, color);
  }

  /**
   * Copies the current text into a SpannableStringBuilder so earlier color spans are kept, appends
   * the new colored line, and sets the result back. For example, "Dropping connection" with
   * addEmptyLineFirst gives "\n\n14:03:07.250 Dropping connection". The work is handed to
   * invokeInUiThreadIfNeeded so callers on any thread can log.
   */
  private void appendToLog(String text, boolean addEmptyLineFirst, int color) {
    BaseUIUtil.invokeInUiThreadIfNeeded(() ->
        m_logTextViewOpt.ifPresent(logTextView -> {
          Editable editable = new SpannableStringBuilder(logTextView.getText());
          String newLine = "\n" + (addEmptyLineFirst ? "\n" : "") +
              m_TimeFormatter.format(System.currentTimeMillis()) + " " + text;
          Spannable newText = new SpannableString(newLine);
          ForegroundColorSpan fcs = new ForegroundColorSpan(color);
          // The span covers the whole new segment, leading newlines included; EXCLUSIVE_EXCLUSIVE
          // keeps it from extending over text appended later.
          newText.setSpan(fcs, 0, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          editable.append(newText);
          logTextView.setText(editable);
        })
    );
  }

  @NonNull
  @Override public String toString() {
    return "Web Socket";
  }

  /**
   * Adapts ILog to this fragment's text view. Every level and error variant ends in log(text) with
   * the fixed color, and exceptions contribute only their message.
   */
  public class TextViewLogger implements ILog {
    public final int m_color;

    public TextViewLogger(int color) {
      m_color = color;
    }

    @Override
    public void log(String text) {
      appendToLog(text, m_color);
    }

    @Override public void log(String text, boolean error) {
      log(text);
    }

    @Override public void debug(String text) {
      log(text);
    }

    @Override public void warning(String text) {
      log(text);
    }

    @Override public void err(String msg, Throwable throwable) {
      err(msg);
    }

    @Override
    public void err(String text) {
      log(text);
    }

    @Override public void err(Exception ex) {
      // A null exception message is appended as the word "null" by the string concatenation in
      // appendToLog.
      err(ex.getMessage());
    }

    @Override public String getErrorDetails(Throwable ex) {
      return Log.errorDetails(ex);
    }

    /**
     * Both flags report true, so the owning loggers are told to send all output.
     */
    @Override public boolean extLogEnabled() {
      return true;
    }

    @Override public boolean logAll() {
      return true;
    }
  }
}

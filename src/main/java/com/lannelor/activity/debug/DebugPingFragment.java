/*
 * A ping debug page. It creates a ServerPingSubscription on create, and two buttons start or stop
 * pinging through it. A status line and formatted ping statistics are shown in text views.
 */
package com.lannelor.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.main.ServerPingSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;

public class DebugPingFragment extends BaseFragment<ServerPingSubscription> {
	private TextView m_status;
	private TextView m_stats;
	private EditText m_pingInterval;

	@Override public void onCreateGuarded(Bundle savedInstanceState) {
		getOrCreateSubscription();
	}

	/**
	 * Each subscription this page creates is a new ServerPingSubscription. The key and deps are
	 * not used.
	 */
	@Override public ServerPingSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... deps) {
		return new ServerPingSubscription();
	}

	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.debug_ping_fragment, container, false);
		Button start = view.findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The interval field is read in seconds at click time. Empty or unparseable text
				// keeps the 2-second default.
				double sec = 2.0;
				try {
					sec = Double.parseDouble(m_pingInterval.getText().toString());
				} catch (NumberFormatException e){}
				// The value is converted to milliseconds by truncation and floored at one second.
				// For example, "1.5" gives 1500 ms, "0.25" gives 250 and then 1000, "-3" gives
				// 1000, and "abc" gives 2000.
				long ms = (long)(sec * 1000.0);
				getSubscription().startPing(Math.max(ms, 1000L));
			}
		});
		Button stop = view.findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				getSubscription().stopPing();
			}
		});
		m_status = view.findViewById(R.id.status);
		m_stats = view.findViewById(R.id.stats_data);
		m_pingInterval = view.findViewById(R.id.ping_interval_text);
		return view;
	}

	/**
	 * Writes into the view made in onCreateViewGuarded, so that view must exist first.
	 */
	public void status(String s) {
		m_status.setText(s);
	}

	/**
	 * Replaces the whole statistics text with the block built by formatStats.
	 */
	public void statsUpdated(ServerPingSubscription.PingStats stats) {
		m_stats.setText(formatStats(stats));
	}

	/**
	 * Builds the statistics block: the message count, a blank line, then the average, fastest,
	 * slowest and last times in milliseconds, one per line.
	 */
	private String formatStats(ServerPingSubscription.PingStats stats) {
		StringBuilder ret = new StringBuilder();
		ret.append("Msg processed: ").append(stats.msgReceived()).append("\n\n");
		ret.append("Average time: ").append(stats.avgProcessingTime()).append(" ms\n");
		ret.append("Fastest time: ").append(stats.minTimeMsg()).append(" ms\n");
		ret.append("Slowest time: ").append(stats.maxTimeMsg()).append(" ms \n");
		ret.append("Last time: ").append(stats.lastTime()).append(" ms \n");
		return ret.toString();
	}

	@Override public String toString() {
		return "Ping";
	}
}

/*
 * Reacts to connectivity-change broadcasts by telling BaseConnectLogic whether a network is
 * usable, and when it is not, queues a connection-lost notice on the current connection through
 * AWorker.
 */
package com.lannelor.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.util.BaseUtils;

import control.Control;

import lang.CL;

import utils.BaseDeviceInfo;
import utils.S;

public class NetworkStateReciever extends BroadcastReceiver
{
	public NetworkStateReciever()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// When device info is not available, coverage is assumed.
			final boolean hasCoverage = (BaseDeviceInfo.instance() == null || BaseDeviceInfo.instance().haveCoverage());
			String extraInfo = null;
			boolean isConnected = false;
			// The network info only feeds the log line; its connected state does not affect
			// availability.
			final NetworkInfo info = BaseUtils.getNetworkInfo(context);
			if (info != null)
			{
				extraInfo = info.getTypeName() + ":" + info.getSubtypeName();
				isConnected = info.isConnected();
				NetworkInfo.State state = info.getState();
				S.log("ConnectionStateChanged Network=" + extraInfo + ";state=" + state + ";noConnectivity=" + noConnectivity + "; isConnected=" + isConnected + "; hasCoverage=" + hasCoverage, true);
			}
			// Both conditions must hold: for example, noConnectivity false with no coverage still
			// counts as unavailable.
			final boolean connAvailable = !noConnectivity && hasCoverage;
			BaseConnectLogic.instance().networkStatusChanged(context, connAvailable);
			if (!connAvailable)
			{
				// The connection is captured now, so the queued task notifies this connection even
				// if a different one is current when it runs.
				final Connection conn = Control.instance().connection();
				if (conn != null)
				{
					AWorker.addTaskSafe(() ->
					{
						conn.onNoCoverage(CL.get(CL.CONNECTION_LOST));
					});
				}
			}
		}
	}
}

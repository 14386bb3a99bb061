/*
 * Runs a request and reply exchange with the server through Control. onSubscribe sends an initial
 * request unless a response is already held, and transmitMessage stores a message and starts
 * m_transmitState, whose show() sends it once per transmit, guarded by m_messageSent.
 * MelreLiaCommand.ok routes each reply by message type and sub-type on the AWorker thread:
 * "CL"/"R" is kept and handed to an IMelreLiaProvider activity, "CL"/"P" finishes the activity,
 * "CL"/"F" turns a cost report into a file, and "R"/"C" opens a confirmation dialog whose answer
 * goes back as a CloseAllPromptMessage. A failure shows error dialog 113 unless the error is
 * "CANCELLED".
 */
package com.lannelor.shared.activity.melrelia;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;

import melrelia.IMelreLiaCommand;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.BaseConfirmationDialogData;
import com.lannelor.shared.activity.orders.IBKRCostReportCallback;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.msg.DetailedErrorDialog;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import contract.PromptMessage;

import control.Control;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.MessageProxy;
import messages.tags.FixTags;

import orders.melrelia.MelreLiaMessage;
import orders.melrelia.MelreLiaResponse;

import org.json.JSONObject;

import utils.AdvErrorDialogData;
import utils.S;

public class MelreLiaSubscription extends StatefullSubscription
{
	public final MelreLiaCommand m_command = new MelreLiaCommand();
	public final AtomicBoolean m_messageSent = new AtomicBoolean(false);
	
	public MelreLiaMessage m_message;
	public DialogState m_dialogState;
	public MelreLiaResponse m_initialResponse;

	/* Default value is false */
	public boolean m_shouldRequestIbkrEuCostReportAfterPermissionsChange = false;

	/**
	 * The runnable clears this state and finishes the activity if it is still open.
	 */
	public final HourglassState m_transmitState = new HourglassState(true, 
			new Runnable()
			{
				@Override
				public void run() 
				{
					clearStateSync(m_transmitState);
					Activity activity = activity();
					if(activity != null)
					{
						if (!activity.isFinishing())
						{
							activity.finish();
						}	
					}
				}
			})
	{
		@Override
		public void show()
		{
			super.show();
			// compareAndSet lets only the first show() after a transmit send the message; later
			// calls just show the hourglass until transmitMessage or a "CL" reply resets the flag.
			if (m_messageSent.compareAndSet(false, true))
			{
				Control.instance().sendMessage(MelreLiaSubscription.this.m_message, m_command);
			}
		}
	};
	
	public MelreLiaSubscription(BaseSubscription.SubscriptionKey key)
	{
		super(key);
	}
	
	public ButtonMessage dialog()
	{
		// Returns null until a confirmation dialog state exists; the cast assumes that state's
		// dialog is a ButtonMessage.
		return m_dialogState != null ? (ButtonMessage)m_dialogState.dialog() : null;
	}
	
	@Override
	public void onSubscribe()
	{
		// A held initial response means the request already succeeded, so subscribing again sends
		// nothing.
		if(m_initialResponse == null)
		{
			transmitMessage(MelreLiaMessage.createInitialRequestMessage());
		}
	}
	
	@Override
	public void onUnsubscribe()
	{
	}
	
	public void transmitMessage(MelreLiaMessage message)
	{
		m_message = message;
		// Reset before starting the action, so the next show() sends this new message.
		m_messageSent.set(false);
		m_transmitState.startAction();
	}
	
	public final void processOrderSubmitFinished()
	{
		Activity activity = activity();
		if(activity != null)
		{
			if (!activity.isFinishing())
			{
				// This runs on an AWorker task, so finish is posted to the UI thread.
				activity.runOnUiThread( ()-> activity.finish() );
			}
		}
	}
	
	public final void processInitialResponse(MessageProxy proxy)
	{
		// Stored before the activity check, so initialResponse() returns it and onSubscribe stops
		// resending, even when no provider activity is attached.
		m_initialResponse = new MelreLiaResponse(proxy);
		Activity activity = activity();
		if (activity instanceof IMelreLiaProvider && !activity.isFinishing())
		{
			activity.runOnUiThread( ()-> ((IMelreLiaProvider)activity).processInitialResponse(m_initialResponse) );
		}
	}

	public final void processCostReportResponse(MessageProxy proxy) {

		final MelreLiaResponse response = new MelreLiaResponse(proxy);
		final JSONObject jsonObject = response.getEuCostReport();

		// Without a cost report the hourglass is cleared and the server text is logged and shown
		// if present; otherwise a generic error string is shown.
		if (jsonObject == null) {
			clearStateSync(m_transmitState);
			String textMsg = response.getText();
			if (BaseUtils.isNotNull(textMsg)) {
				S.err("MelreLiaSubscription.processCostReportResponse: cannot request pdf because message.euCostReport() is missing. Server response: " + textMsg);
				showToast(textMsg);
			}
			else {
				S.err("MelreLiaSubscription.processCostReportResponse: cannot request pdf because message.euCostReport() is missing");
				showToast(L.getString(R.string.LYNX_COST_REPORT_ERROR2));
			}
			return;
		}

		OrderUtils.prepareIBKRCostReportJsonToPublish(jsonObject, new IBKRCostReportCallback(this, m_transmitState) {
			@Override public File createFile() {
				// Whole seconds are used, so 1234567 ms gives the name
				// close_all_cost_impact_1234.pdf.
				String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
				return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "close_all_cost_impact_" + timestamp + ".pdf");
			}
		});
	}
	
	public Dialog createErrorDialog(Activity activity, Bundle bundle)
	{
		// Dialog id 113 matches the one fail() requests, and the message is read from the same
		// "cap_error_message" key, falling back to an empty string.
		return new DetailedErrorDialog(activity, 113, new AdvErrorDialogData(bundle.getString("cap_error_message", "")));
	}
	
	public final CAPConfirmationDialogData createCAPConfirmationDialogData(PromptMessage message)
	{
		return new CAPConfirmationDialogData(message);
	}
	
	public MelreLiaResponse initialResponse()
	{
		return m_initialResponse;
	}

	public void shouldRequestIbkrEuCostReportAfterPermissionsChange(boolean shouldRequestIbkrEuCostReportAfterPermissionsChange) {
		m_shouldRequestIbkrEuCostReportAfterPermissionsChange = shouldRequestIbkrEuCostReportAfterPermissionsChange;
	}

	public boolean shouldRequestIbkrEuCostReportAfterPermissionsChange() {
		return m_shouldRequestIbkrEuCostReportAfterPermissionsChange;
	}

	public class MelreLiaCommand extends BaseOkFailCommand implements IMelreLiaCommand
	{
		@Override
		public void ok(final MessageProxy proxy)
		{
			// Tag 35 is the FIX message type field.
			final String msgType = proxy.tagValue(35);
			final String subMsgType = FixTags.SUBMSG_TYPE.fromStream(proxy.idMap());
			
			// The hourglass stays up only for a "CL"/"F" reply, whose handler passes
			// m_transmitState to the cost report callback.
			if(!"CL".equals(msgType) || !"F".equals(subMsgType))
			{
				clearStateSync(m_transmitState);
			}
			AWorker.instance().addTask(
					() ->
					{
						if ("CL".equals(msgType))
						{
							// Every "CL" reply re-arms sending, so a later show() can send again.
							m_messageSent.set(false);
							if("P".equals(subMsgType))
							{
								processOrderSubmitFinished();
							}
							else if("R".equals(subMsgType))
							{
								processInitialResponse(proxy);
							}
							else if("F".equals(subMsgType))
							{
								processCostReportResponse(proxy);
							}
						}
						else if ("R".equals(msgType) && "C".equals(subMsgType))
						{
							final Activity activity = activity();
							if(activity != null)
							{
								// The dialog is built from the prompt carried by this reply and
								// uses dialog id 110.
								m_dialogState = new DialogState()
								{
									@Override
									public Dialog createDialog()
									{
										return createCAPConfirmationDialogData(new CloseAllPromptMessage(proxy)).createDialog(activity, 110, false);
									}
								};
								m_dialogState.startAction();
							}
						}
					} 
			);
		}
		
		@Override
		public void fail(final String error)
		{
			// The hourglass is cleared at once, while the error dialog is queued on the worker and
			// then run through tryToRunInUI.
			clearStateSync(m_transmitState);
			
			AWorker.instance().addTask(
					() -> tryToRunInUI(
					() ->
					{
						m_messageSent.set(false);
						final Activity activity = activity();
						if (activity != null)
						{
							if (!activity.isFinishing() && !BaseUtils.equals("CANCELLED", error))
							{
								Bundle bundle = new Bundle();
								bundle.putString("cap_error_message", error);
								activity.showDialog(113, bundle);
							}
						}
					})
			);
		}
	}
	
	public class CAPConfirmationDialogData extends BaseConfirmationDialogData
	{
		public CAPConfirmationDialogData(PromptMessage message)
		{
			super(message);
		}

		@Override
		public ButtonMessage.ISelectionListener createSelectionListener(final ButtonMessage message)
		{
			return (selection) ->
			{
				// The answer closes the prompt dialog and restarts the hourglass, then sends the
				// selection with the request id and display status from a worker task, passing no
				// command.
				clearStateSync(m_dialogState);
				m_transmitState.startAction();
				AWorker.instance().addTask(() -> Control.instance().sendMessage(new CloseAllPromptMessage(requestId(), selection, calculateDisplayStatus(message)), null));
			};
		}
	}
	
	public static class CloseAllPromptMessage extends PromptMessage
	{
		public CloseAllPromptMessage(MessageProxy proxy)
		{
			super(proxy);
		}
		
		public CloseAllPromptMessage(String id, String answer, int displayStatus)
		{
			super(id, answer, displayStatus);
		}
		
		@Override
		public boolean isEncryptRequired()
		{
			// Marks every close-all prompt answer as needing encryption.
			return true;
		}
	}
}

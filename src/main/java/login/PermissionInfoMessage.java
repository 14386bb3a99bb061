/*
 * Asks the server for permission info only when the feature is allowed and the permission
 * timestamp held by Control differs from the one cached in user storage. On the reply it stores
 * that timestamp and the option-permission flag, so a later check with an unchanged stamp sends
 * nothing.
 */
package login;

import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import control.Control;

import messages.BaseMessage;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class PermissionInfoMessage  extends BaseMessage
{
	public static Control control()
	{
		return Control.instance();
	}

	public PermissionInfoMessage()
	{
		super("pi");
		addRequestId();
	}

	static public void requestPermissionInfoIfNeeded()
	{
		if (!control().allowedFeatures().allowPermissionInfo())
		{
			return;
		}
		IUserPersistentStorage ups = UserPersistentStorage.instance();
		if (ups != null)
		{
			String requestTimeStamp = control().permissionTimeStamp();
			String cachedTimeStamp = ups.permissionTimeStamp();
			// Example: Control holds "t2" and storage holds "t1", so a request is sent. Equal
			// stamps, or a null stamp from Control, send nothing.
			if (BaseUtils.isNotNull(requestTimeStamp) && !BaseUtils.equals(requestTimeStamp, cachedTimeStamp))
			{
				PermissionInfoMessage m = new PermissionInfoMessage();
				control().sendMessage(m, new PermissionInfoCommand());
			}
		}
	}

	public static class PermissionInfoCommand extends BaseOkFailCommand
	{
		@Override
		public void ok(MessageProxy msg)
		{
			try
			{
				Boolean val = FixTags.HAS_OPTION_PERMISSION.fromStream(msg.idMap());
				if (val == null)
				{
					// A reply without the option-permission tag counts as permission granted.
					val = Boolean.TRUE;
				}
				IUserPersistentStorage ups = UserPersistentStorage.instance();
				if (ups != null)
				{
					// The stamp is read from Control when the reply arrives, not when the request
					// was sent.
					String timeStamp = control().permissionTimeStamp();
					ups.permissionTimeStamp(timeStamp);
					ups.hasOptionPermission(val);
				}
			}
			catch (Exception e)
			{
				// Any error while reading or storing goes to fail, which only logs.
				fail("cannot handle server response: " + msg.toString());
			}
		}
		@Override
		public void fail(String message)
		{
			S.log("PermissionInfoCommand fail: " + message);
		}
	}
}

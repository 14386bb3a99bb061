/*
 * Opens per-user persistent storage once login is done, decides whether a login user is seen for
 * the first time, and records users as known. startInitIfNeeded raises a flag and then tries to
 * initialize. Because initPersistenceStorage checks login before it takes the flag, a call made
 * before login leaves the request pending for a later call. The static methods key a user by demo
 * email for legacy demo users and by login name for everyone else.
 */
package com.lannelor.shared.activity.storage;

import android.content.Context;

import com.lannelor.shared.activity.base.ConfigMigrationState;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.persistent.KnownUsersStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import login.UserCredentials;

import utils.S;
import utils.StringUtils;

public class UserStorageInitializer
{

	public final BaseClient		m_client;
	public final Context			m_context;
	/**
	 * Set by startInitIfNeeded and cleared atomically by getAndSet, so each request leads to at
	 * most one storage init, even with concurrent calls.
	 */
	public final AtomicBoolean	m_updateNeeded;

	public UserStorageInitializer(BaseClient client, Context context)
	{
		m_updateNeeded = new AtomicBoolean();
		m_client = client;
		m_context = context;
	}

	public void startInitIfNeeded()
	{
		m_updateNeeded.set(true);
		initPersistenceStorage();
	}

	public void initPersistenceStorage()
	{
		// Login is checked first so that the flag is not cleared before storage can actually be
		// opened.
		if (!m_client.isLoginDone() || !m_updateNeeded.getAndSet(false)) return;

		String paperUserName = m_client.userNameToEncrypt();
		if (BaseUtils.isNotNull(paperUserName))
		{
			// The storage file name comes from the encrypted user name, not the raw one.
			UserPersistentStorage.init(StringUtils.encryptUserFileName(paperUserName), m_context);
		}
		else
		{
			// The flag is already cleared at this point, so no retry happens until
			// startInitIfNeeded runs again.
			S.err("UserStorageInitializer: failed to initialize user specific storage with loginParameters =" +
					m_client.loginParameters());
		}
	}

	/**
	 * Returns true if this is the first login of the given user.
	 */
	public static boolean detectFirstTimeUser(UserCredentials loginUser)
	{
		if (loginUser == null)
		{
			return false;
		}
		// New shared demo users without a legacy email count as first-time users only while the
		// shared storage holds no quote pages.
		if (UserCredentials.isNewSharedDemoUser(loginUser) && !UserCredentials.isLegacyDemoUserWithEmail(loginUser))
		{
			SharedPersistentStorage sharedStorage = SharedPersistentStorage.instance();
			boolean firstTimeDemoUser = S.isNull(sharedStorage.quotePages());
			if (S.extLogEnabled())
			{
				S.log(String.format("UserStorageInitializer.first-time-user: old demo login - detected '%s' user.",
						(firstTimeDemoUser) ? "first time" : "known"));
			}
			return firstTimeDemoUser;
		}
		else
		{
			String userName = (UserCredentials.isLegacyDemoUserWithEmail(loginUser))
					? loginUser.demoEmail()
					: loginUser.loginName();
			KnownUsersStorage.KnownLoginUserHolder knownLoginUserHolder = new KnownUsersStorage.KnownLoginUserHolder(userName);
			SharedPersistentStorage sharedStorage = SharedPersistentStorage.instance();
			boolean isFirstTimeUser = sharedStorage.isFirstTimeUser(knownLoginUserHolder);
			// If the user is not in the known-users record, an existing storage file on disk still
			// makes the user count as known.
			if (isFirstTimeUser)
			{
				// check existing file if 1st time user
				String encryptedUserName = StringUtils.encryptUserFileName(userName);
				File userStorageFile = new File(ConfigMigrationState.createUserFilePath(encryptedUserName));
				boolean userFileMissing = !userStorageFile.exists();
				S.log(String.format("UserStorageInitializer.first-time-user: old checking by file - detected '%s' user %s.",
						(userFileMissing) ? "first time" : "known",
						(AuthenticationHandler.logAuthSecrets()) ? userName : ""));
				return userFileMissing;
			}
			else
			{
				if (S.extLogEnabled())
				{
					S.log(String.format("UserStorageInitializer.first-time-user: detected known '%s' user %s.",
							(UserCredentials.isNewSharedDemoUser(loginUser)) ? "demo" : "prod",
							(AuthenticationHandler.logAuthSecrets()) ? userName : ""));
				}
				// isFirstTimeUser is false in this branch, so this always returns false.
				return isFirstTimeUser;
			}
		}
	}

	/**
	 * Stores the given user as known in the shared storage.
	 */
	public static void saveUserAsKnown(UserCredentials loginUser)
	{
		if (loginUser == null)
		{
			S.err("UserStorageInitializer.first-time-user: failed due UserCredentials is null.");
			return;
		}
		KnownUsersStorage.KnownLoginUserHolder loginUserHolder;
		// Legacy demo users are stored by email alone. Everyone else is stored by main login name,
		// with the paper user name added as a second login, or the alias if there is no paper
		// name. The paper name wins when both exist.
		if (UserCredentials.isLegacyDemoUserWithEmail(loginUser))
		{
			loginUserHolder = new KnownUsersStorage.KnownLoginUserHolder(loginUser.demoEmail());
		}
		else
		{
			String mainUserName = loginUser.loginName();
			String paperUserName = loginUser.paperUserName();
			String aliasName = loginUser.userNameFromAlias();
			if (BaseUtils.isNotNull(paperUserName))
			{
				// paper user name is stored as an additional login of the main user
				loginUserHolder = new KnownUsersStorage.KnownLoginUserHolder(mainUserName);
				loginUserHolder.addMissingLogin(paperUserName);
			}
			else if (BaseUtils.isNotNull(aliasName))
			{
				// alias user name is stored as an additional login of the main user
				loginUserHolder = new KnownUsersStorage.KnownLoginUserHolder(mainUserName);
				loginUserHolder.addMissingLogin(aliasName);
			}
			else
			{
				loginUserHolder = new KnownUsersStorage.KnownLoginUserHolder(mainUserName);
			}
		}
		if (AuthenticationHandler.logAuthSecrets())
		{
			S.log("UserStorageInitializer.saveUserAsKnown:first-time-user saving user's pair " + loginUserHolder, true);
		}
		SharedPersistentStorage.instance().addKnownUserIfNeeded(loginUserHolder);
	}

}

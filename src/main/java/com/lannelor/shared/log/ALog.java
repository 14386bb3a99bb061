package com.lannelor.shared.log;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.SharedPersistentStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import utils.DateFormatHelper;
import utils.Log;
import utils.LogImplementation;
import utils.TarArchive;

/**
 * The app's log: logcat is the system log, the trader log and the IBKey log are files in the
 * app's files dir. The push service is not part of the app, so there is no push log.
 */
public class ALog extends Log {

	private static final String TAG = "aTws";

	private final LogImplementation m_systemLog = new SystemLogImplementation();
	private final TLogImplementation m_traderLog = new TLogImplementation();
	private final IbKeyLogImplementation m_ibKeyLog = new IbKeyLogImplementation();

	public static void initInstance() {
		Log.instance(new ALog());
	}

	/**
	 * The files are opened by the first task of the log thread.
	 */
	@Override
	public void init() {
		registerTask(() -> {
			m_traderLog.init();
			m_ibKeyLog.init();
			applyConfig();
		});
		super.init();
	}

	@Override
	public LogImplementation getSystemLogImplementation() {
		return m_systemLog;
	}

	@Override
	public LogImplementation getTraderLogImplementation() {
		return m_traderLog;
	}

	@Override
	public LogImplementation getIbKeyLogImplementation() {
		return m_ibKeyLog;
	}

	@Override
	public LogImplementation getRaltaRaLogImplementation() {
		return null;
	}

	// called from the superclass constructor, so it uses no field
	@Override
	public boolean needsRaltaRaLog() {
		return false;
	}

	/**
	 * Adds the trader log files and the IBKey log file, as far as written when called.
	 * @return false if a file could not be added
	 */
	@Override
	public boolean addLogFiles(TarArchive tar) {
		synchronized (outMutex()) {
			synchronized (mutex()) {
				flush();
			}
		}
		List<Object> paths = new ArrayList<>(Arrays.asList(m_traderLog.getLogFilePaths().toArray()));
		paths.add(m_ibKeyLog.getLogFilePath());
		boolean ok = true;
		for (Object path : paths) {
			File file = new File((String) path);
			if (file.isFile()) {
				try {
					// a copy, so the size in the tar header holds while the log goes on
					tar.addToArchive(SharedPersistentStorage.readBinaryFile(file), file.getName());
				} catch (IOException e) {
					android.util.Log.e(TAG, "Cannot add log file " + path, e);
					ok = false;
				}
			}
		}
		return ok;
	}

	@Override
	public void onError(Thread t, Throwable e) {
		Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		exceptionHandler.uncaughtException(t, e);
	}

	/**
	 * logcat, under the tag the app logs with before the log is installed.
	 */
	private static class SystemLogImplementation extends LogImplementation {
		private boolean m_extLog;

		@Override
		public void applyConfig() {
			m_extLog = Config.INSTANCE != null && Config.INSTANCE.extendedLog();
		}

		@Override
		public void logImpl(String message, boolean isImportant, long millis) {
			android.util.Log.i(TAG, message);
		}

		@Override
		public void debugImpl(String message) {
			if (m_extLog) {
				android.util.Log.d(TAG, message);
			}
		}

		@Override
		public void warningImpl(String message, long millis) {
			android.util.Log.w(TAG, message);
		}

		@Override
		public void errImpl(String message, Throwable ex, long millis) {
			android.util.Log.e(TAG, message, ex);
		}

		@Override
		public void resetImpl(String threadName) {
		}

		@Override
		public void closeImpl() {
		}

		@Override
		public boolean extLogEnabledImpl() {
			return m_extLog;
		}
	}

	/**
	 * One file, ibkey.log; a reset starts it anew.
	 */
	private static class IbKeyLogImplementation extends ALogImplementation {

		IbKeyLogImplementation() {
			super("ibkey.log");
		}

		@Override
		public void init() {
			openStream(true);
		}

		@Override
		public String getLogFilePath() {
			return TLogImplementation.getFilesDirPath(SharedFactory.getTwsApp().instance().getApplicationContext()) + File.separatorChar + m_fileName;
		}

		@Override
		public String getLogFileName() {
			return m_fileName;
		}

		@Override
		public String getTimeInLogFormat(long time, Calendar calendar) {
			return DateFormatHelper.getTimeInIbKeyLogFormat(time, calendar);
		}

		@Override
		public void resetImpl(String threadName) {
			closeImpl();
			openStream(false);
		}
	}
}

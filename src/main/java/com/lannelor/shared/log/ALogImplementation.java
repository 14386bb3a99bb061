package com.lannelor.shared.log;

import com.lannelor.shared.persistent.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import utils.LogImplementation;

/**
 * A log written to a file, a line per message led by its time. Subclasses pick the file and the
 * time format; all calls come from the log worker thread.
 */
public abstract class ALogImplementation extends LogImplementation {

	public final Calendar m_calendar = Calendar.getInstance();
	public String m_fileName;
	public PrintWriter m_out;
	public boolean m_extLog;

	public ALogImplementation(String fileName) {
		m_fileName = fileName;
	}

	public abstract void init();

	public abstract String getLogFilePath();

	public abstract String getLogFileName();

	public abstract String getTimeInLogFormat(long time, Calendar calendar);

	/**
	 * Opens the file at getLogFilePath(); on failure the log goes on without a file.
	 */
	public void openStream(boolean append) {
		m_fileName = getLogFileName();
		try {
			m_out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getLogFilePath(), append), StandardCharsets.UTF_8));
		} catch (IOException e) {
			android.util.Log.e("aTws", "Cannot open log file " + getLogFilePath(), e);
			m_out = null;
		}
	}

	@Override
	public void closeImpl() {
		if (m_out != null) {
			m_out.close();
			m_out = null;
		}
	}

	@Override
	public void applyConfig() {
		m_extLog = Config.INSTANCE != null && Config.INSTANCE.extendedLog();
	}

	@Override
	public boolean extLogEnabledImpl() {
		return m_extLog;
	}

	@Override
	public void logImpl(String message, boolean isImportant, long millis) {
		write(message, null, millis);
	}

	@Override
	public void debugImpl(String message) {
		if (m_extLog) {
			write(message, null, System.currentTimeMillis());
		}
	}

	@Override
	public void warningImpl(String message, long millis) {
		write(message, null, millis);
	}

	@Override
	public void errImpl(String message, Throwable ex, long millis) {
		write(message, ex, millis);
	}

	public final void write(String message, Throwable ex, long millis) {
		PrintWriter out = m_out;
		if (out == null) {
			return;
		}
		out.print(getTimeInLogFormat(millis, m_calendar));
		out.print(' ');
		out.println(message);
		if (ex != null) {
			ex.printStackTrace(out);
		}
		out.flush();
	}
}

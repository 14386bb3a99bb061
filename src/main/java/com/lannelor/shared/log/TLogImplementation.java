/*
 * Manages the app's log files in the internal files directory. On init or reset, initLogFiles
 * deletes files whose name-embedded timestamp is past the retention window or cannot be read. It
 * then reuses the newest remaining file if that file is at most a day old, or else creates a new
 * timestamped file. The chosen name is kept in the static s_logFileNameToday, which getLogFilePath
 * and getLogFileName read and the constructor passes to the superclass.
 */
package com.lannelor.shared.log;

import android.content.Context;

import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import utils.DateFormatHelper;
import utils.Log;
import utils.S;

public class TLogImplementation extends ALogImplementation {
	
	private final static String TAG = "aTws";
	
	public final static DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.ENGLISH);
	
	// when this flag is true, no log file is created
	public static boolean s_forceFileCreationFail = false;
	/**
	 * Empty until initLogFiles picks a file. Being static, it is shared by every instance and by
	 * the static logFilePath.
	 */
	public static String s_logFileNameToday = "";
	
	public TLogImplementation() {
		// Passes whatever name is current, which is still empty if initLogFiles has not run yet.
		super(s_logFileNameToday);
	}
	
	@Override
	public void init() {
		// Sets s_logFileNameToday before the stream is opened.
		initLogFiles();
		openStream(true);
	}

	@Override
	public String getLogFilePath() {
		return logFilePath(SharedFactory.getTwsApp().instance().getApplicationContext());
	}

	@Override
	public String getTimeInLogFormat(long time, Calendar calendar) {
		return DateFormatHelper.getTimeInLogFormat(time, calendar);
	}

	public Stream getLogFilePaths() {
		Context context = SharedFactory.getTwsApp().instance().getApplicationContext();
		
		String dirPath = getFilesDirPath(context);
		return logFilesInDirectory(new File(dirPath))
				.map(File::getAbsolutePath);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static String logFilePath(Context c) {
		return getFilesDirPath(c) + File.separatorChar + s_logFileNameToday;
	}
	
	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
	
	@Override
	public void resetImpl(String timeLogInFormat) {
		// Closes the current stream before rerunning the same selection as init, which may delete
		// old files or switch to a new one, then writes header lines.
		closeImpl();
		
		initLogFiles();
		openStream(true);
		
		logImpl(Log.formMessage(null, "Trader log files check done", timeLogInFormat), true, System.currentTimeMillis());
        logImpl(Log.formMessage(null, "White-labeled:TRUE; ProbLab:FALSE;", timeLogInFormat), true, System.currentTimeMillis());
        ADeviceInfo.logEnvParams();

        SharedFactory.getClient().logConnectionDetails();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public final void initLogFiles() {
		Context context = SharedFactory.getTwsApp().instance().getApplicationContext();
		String dirPath = getFilesDirPath(context);
		File dir = new File(dirPath);
		// Names begin with a yyyyMMdd.HHmmss stamp, so the largest name by string order is the
		// newest file.
		Optional<File> leastOldLogFile = cleanAtwsLogFiles(dir)
				.max(Comparator.comparing(File::getName));
		
		if (!leastOldLogFile.isPresent()) {
			initNewLogFile(dirPath);
		} else {
			String filename = leastOldLogFile.get().getName();
			if (isNewerThan24H(filename)) { // reuse a log file created less than 24h ago
				s_logFileNameToday = filename;
				android.util.Log.i(TAG, "Found file created less than 24h ago. Writing log to file: " + filename);
			} else {
				initNewLogFile(dirPath);
			}
		}
	}
	
	// Deletes outdated log files and returns the remaining ones
	public final Stream<File> cleanAtwsLogFiles(File dir) {
		// delete old
		logFilesInDirectory(dir)
			.filter(file -> shouldBeDeleted(file.getName()))
			.forEach(file -> {
				// A failed delete is only logged. The directory is listed again afterwards and
				// filtered by the same test, so such a file is still left out of the result.
				String filename = file.getName();
				android.util.Log.i(TAG, "Deleting file: " + filename);
				if (!file.delete()) {
					android.util.Log.e(TAG, "Could not delete file: " + filename);
				}
			});
		
		// return the rest
		return logFilesInDirectory(dir)
				.filter(file -> !shouldBeDeleted(file.getName()));
	}
	
	public final Stream<File> logFilesInDirectory(File dir) {
		// listFiles gives null when the directory is missing or unreadable, which is treated as
		// having no log files.
		File[] files = dir.listFiles();
		if (files == null) {
			return Stream.empty();
		}
		// Any regular file whose name ends in aTws.log counts, which includes every name
		// createLogFile builds.
		return Arrays
				.stream(files)
				.filter(File::isFile)
				.filter(file -> file.getName().endsWith("aTws.log"));
	}
	
	public final boolean shouldBeDeleted(String filename) {
		String dateString = extractDateString(filename);
		// A name with no underscore gives null and is deleted, and so is one whose prefix fails to
		// parse.
		if (BaseUtils.isNotNull(dateString)) {
			try {
				boolean should = isOlderThan(dateString);
				if (should) {
					android.util.Log.i(TAG, "File is older than 48 hours and will be deleted. File name: " + filename);
				}
				return should;
			} catch (ParseException e) {
				android.util.Log.e(TAG, "Malformed log file: " + filename);
				return true;
			}
		}
		return true;
	}
	
	public final boolean isOlderThan(String dateString) throws ParseException {
		Date date = TIMESTAMP_FORMAT.parse(dateString);
		if (date == null) {
			throw new ParseException("Can't parse date", 0); 
		}
		
		Calendar c = Calendar.getInstance();
        // The cutoff moves back 10 days from now when the device-info check yields true and 2 days
        // otherwise. Files dated strictly before it are deleted.
        c.add(Calendar.DAY_OF_YEAR, S.safeUnbox(ADeviceInfo.isDailyOrDevEarly(), true) ? -10 : -2);
        return date.before(c.getTime());
	}
	
	public final String extractDateString(String filename) {
		String[] tokens = filename.split("_");
		// For a name such as <stamp>_aTws.log, tokens[0] is the stamp. Only the first token is
		// used, even if more underscores follow.
		return tokens.length > 1 ? tokens[0] : null;
	}
	
	public final boolean isNewerThan24H(String filename) { // date part formatted as yyyyMMdd.HHmmss
		String dateString = extractDateString(filename);
		if (BaseUtils.isNotNull(dateString)) {
			try {
				Date date = TIMESTAMP_FORMAT.parse(dateString);
				if (date == null) {
					throw new IllegalArgumentException("Can't parse date"); 
				}
				
				Calendar c = Calendar.getInstance();
		        c.add(Calendar.DAY_OF_YEAR, -1);
		        Date time = c.getTime();
		        // The cutoff is inclusive, so a file stamped exactly one day ago still counts as
		        // fresh and is reused.
		        return date.after(time) || date.equals(time);
			} catch (ParseException e) {
			}
		}
		// Reached for a null or unparsable stamp. Returning false makes initLogFiles create a new
		// file.
		android.util.Log.e(TAG, "Got malformed log file after we have already removed malformed log files. Investigate why this happened! File name: " + filename);
		return false;
	}
	
	public final void initNewLogFile(String dirPath) {
		File file = createLogFile(dirPath);
		if (file != null) {
			// On failure the previous name is kept, which may still be empty on first start.
			s_logFileNameToday = file.getName();
		}
	}
	
	public final File createLogFile(String dirPath) {
		// Returning null here leaves s_logFileNameToday unchanged.
		if (s_forceFileCreationFail) {
			android.util.Log.e(TAG, "Intentionally failing to create a log file just to see what happens.");
			return null;
		}
		
		String timeString = TIMESTAMP_FORMAT.format(new Date(System.currentTimeMillis()));
		// TAG is part of the name, so it matches the aTws.log suffix test.
		String filename = timeString + '_' + TAG + ".log";
		String filePath = dirPath + File.separatorChar + filename;
		File file = new File(filePath);
		try {
			// If the name already exists, as with two creations in the same second, the existing
			// file is still returned and reused.
			if (file.createNewFile()) {
				android.util.Log.i(TAG, "Created new log file. Filename=" + filename);
			} else {
				android.util.Log.e(TAG, "Cannot create new file. File already exists. Filename=" + filename);
			}
			return file;
		} catch (IOException e) {
			android.util.Log.e(TAG, "Cannot create a log file. Filename=" + filename);
			android.util.Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	public String getLogFileName() {
		return s_logFileNameToday;
	}
}

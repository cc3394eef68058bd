/*
 * Logs messages at Android log levels to three places: an in-memory list of the 200 most recent
 * lines, a daily text file under LogPaths.getLogPath(), and Logcat. init must run first, because
 * it creates the log folder for debuggable builds. Without that folder, writeLog keeps only the
 * in-memory copy. Each public level method calls writeLog. writeLog shares one BufferedWriter
 * across calls, reopens it when the day's file is absent, and deletes files older than seven days
 * on each reopen. Logcat output is gated by logLevel, except for error with a Throwable, which
 * always prints.
 */
package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.format.Time;
import android.util.Log;

import com.prirarix.baselib.util.LogPaths;
import com.prirarix.whistle.common.app.WhistleApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public final class AppLogger {

	private static WhistleApplication application;

	/**
	 * Shared writer for the current day's file, opened in append mode by writeLog and replaced
	 * once that file no longer exists.
	 */
	private static BufferedWriter logWriter;

	/**
	 * Guarded by the class lock of addRecentLog, which keeps it at 200 entries at most.
	 */
	private static List<String> recentLogs = new LinkedList<String>();

	/**
	 * Parses the date prefix of log file names when old files are pruned.
	 */
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * A level method prints to Logcat only when logLevel is below its own level; at Log.ASSERT
	 * (7), every level from VERBOSE (2) to ERROR (6) fails that check.
	 */
	private static int logLevel = Log.ASSERT;

	public static void init(WhistleApplication application) {
		AppLogger.application = application;

		if(AppLogger.isDebuggable(application)){
			File logFolder = new File(LogPaths.getLogPath());
			if(!logFolder.exists()){
				logFolder.mkdirs();
			}
		}
	}
	
	
	/**
	 * Any exception while reading the flags leaves the result false.
	 */
	private static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;
		try {
			int flags = ctx.getApplicationInfo().flags;
			if (0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				debuggable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return debuggable;
	}

	private static synchronized void addRecentLog(String log) {
        // Drops the oldest entry before adding once 200 are held; for example, the 201st call
        // removes the first line, so the size stays at 200.
        if (recentLogs.size() >= 200) {
            recentLogs.remove(0);
        }
        recentLogs.add(log);
    }
	
	private static void writeLog(String typeName, String tag, String logContent) {
		// The memory copy is taken before the folder check, so it is kept even when no file is
		// written.
		AppLogger.addRecentLog(typeName + "/" + tag + "    " + logContent);
		
		File logFolder = new File(LogPaths.getLogPath());
		if(!logFolder.exists())
			return;
		Time current = new Time();
		current.set(System.currentTimeMillis());
		// Time.month is zero-based, hence the +1; month and day are not zero-padded, so month
		// index 2 and day 5 give "-3-5".
		String dateStr = current.year + "-" + (current.month + 1) + "-" + current.monthDay;
		File logFile = new File(LogPaths.getLogPath(), dateStr + "Log.txt");
		File dir = logFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Reopens on the first write of a day, when the file was deleted, or when no writer exists
		// yet; closing the old writer first leaves only one open.
		if (!logFile.exists() || logWriter == null) {
			
			try {
				if (logWriter != null) {
					logWriter.close();
				}
				logWriter = new BufferedWriter(new FileWriter(logFile, true));
				// Pruning runs only when a writer is opened, not on every write; a ParseException
				// from it lands in the catch below.
				deleteExpiredLogs();
			} catch (Exception e) {
				e.printStackTrace();
				// This records the error in memory only, so a failed open does not re-enter
				// writeLog.
				AppLogger.addRecentLog("E/LogError    " + e.getMessage());
			}
		}

		// If the open above failed, logWriter is still null and the write throws; this catch keeps
		// that from reaching the caller.
		try {
			String timeStr = timeFormat.format(System.currentTimeMillis());
			String lineToWrite = timeStr + "    " + typeName + "    " + tag + "    " + logContent;
			logWriter.write(lineToWrite);
			logWriter.newLine();
			logWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats each file name in the log folder as a yyyy-MM-dd prefix plus "Log.txt" and deletes
	 * the file when that day is more than seven days old; a name that does not parse stops the
	 * loop with ParseException.
	 */
	private static void deleteExpiredLogs() throws ParseException {
		File[] allLogFiles = new File(LogPaths.getLogPath()).listFiles();
		for (File f : allLogFiles) {
			String fileName = f.getName();
			String dateStr = fileName.substring(0, fileName.length() - "Log.txt".length());
			long time = dayFormat.parse(dateStr).getTime();
			// 1000*60*60*24*7 = 604,800,000 ms, which fits in an int.
			if (System.currentTimeMillis() - time > (1000 * 60 * 60 * 24 * 7)) {
				f.delete();
			}
		}
	}

    /**
     * Each level method first writes to file and memory, then returns Log's result if it printed,
     * or 0 if logLevel blocked it.
     */
    public static int verbose(String tag, String msg) {
    	writeLog("V", tag, msg);
    	int sl = Log.VERBOSE;
		if (logLevel < sl)
			return Log.v(tag, msg);
        return 0;
    }

    public static int debug(String tag, String msg) {
    	writeLog("D", tag, msg);
    	int sl = Log.DEBUG;
		if (logLevel < sl)
			return Log.d(tag, msg);
        return 0;
    }

    public static int debug(String tag, String msg, Throwable tr) {
    	writeLog("D", tag, msg);
    	int sl = Log.DEBUG;
		if (logLevel < sl)
			return Log.d(tag, msg, tr);
        return 0;
    }

    public static int info(String tag, String msg) {
    	writeLog("I", tag, msg);
    	int sl = Log.INFO;
		if (logLevel < sl)
			return Log.i(tag, msg);
        return 0;
    }

    public static int warn(String tag, String msg) {
    	writeLog("W", tag, msg);
    	int sl = Log.WARN;
		if (logLevel < sl)
			return Log.w(tag, msg);
        return 0;
    }

    public static int warn(String tag, String msg, Throwable tr) {
    	writeLog("W", tag, msg);
    	int sl = Log.WARN;
		if (logLevel < sl)
			return Log.w(tag, tr);
        return 0;
    }

    public static int warn(String tag, Throwable tr) {
    	// A throwable without a message is written as the text "null".
    	writeLog("W", tag, tr.getLocalizedMessage());
    	int sl = Log.WARN;
		if (logLevel < sl)
			return Log.w(tag, tr);
        return 0;
    }

    public static int error(String tag, String msg) {
    	writeLog("E", tag, msg);
    	int sl = Log.ERROR;
		if (logLevel < sl)
			return Log.e(tag, msg);
        return 0;
    }
    
    public static int error(String tag, String msg, Throwable tr) {
    	writeLog("E", tag, msg);
    	// Unlike the other level methods, this one prints to Logcat whatever logLevel is.
    	return Log.e(tag, msg, tr);
    }
}

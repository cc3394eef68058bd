/*
 * Logs debug, info and error messages to an in-memory list of the latest 200 lines, a per-day text
 * file under the path from LogPaths, and Android logcat. Each public call goes through writeLog,
 * which buffers the line first and then writes to the file only if the log directory already
 * exists. Opening a day's file also prunes files older than a week. The buffer, the writer and the
 * date formats are static and shared by every caller.
 */
package com.prirarix.baselib.util;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public final class FileLogger {
	private static List<String> recentLogs = new LinkedList<>();
	private static BufferedWriter writer;
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final int MAX_RECENT_LOG_COUNT = 200;
	private static final int MILL_SECONDS_PER_WEEK = 1000 * 60 * 60 * 24 * 7;

	/**
	 * Logcat output and directory creation happen only for levels above this value; Log.ASSERT is
	 * the highest standard level, so at this setting the two-argument methods skip logcat.
	 */
	private static int logLevel = Log.ASSERT;

	public static void ensureLogDirectory() {
		if (logLevel < Log.DEBUG) {
			File dir = new File(LogPaths.getLogPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	public static String getRecentLogs() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0, size = recentLogs.size(); i < size; i++) {
			buff.append(recentLogs.get(i) + "\n");
		}
		return buff.toString();
	}

	private static synchronized void addToBuffer(String info) {
		if (recentLogs.size() >= MAX_RECENT_LOG_COUNT) {
			recentLogs.remove(0);
		}
		recentLogs.add(info);
	}

	/**
	 * 向日志文件里面写日志
	 * @param logLevel
	 * @param tag
	 * @param info
	 */
	private static void writeLog(String logLevel, String tag, String info) {
		addToBuffer(logLevel + "/" + tag + "    " + info);

		File logPathDir = new File(LogPaths.getLogPath());
		if (!logPathDir.exists()) {
			return;
		}

		/* 获取当前时间 */
		Time t = new Time();
		t.set(System.currentTimeMillis());
		// Time.month is zero-based, hence the +1; the parts are not zero-padded, so the name is
		// year-month-day followed by Log.txt.
		String currentDay = t.year + "-" + (t.month + 1) + "-" + t.monthDay;
		File file = new File(LogPaths.getLogPath(), currentDay + "Log.txt");
		File parentDir = file.getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		// A new day gives a file name that does not exist yet, which closes the previous day's
		// writer and opens an appending one.
		if (!file.exists() || writer == null) {
			try {
				if (writer != null) {
					writer.close();
				}
				writer = new BufferedWriter(new FileWriter(file, true));
				/* 删除距离现在7天前的日志文件 */
				deleteOldLogs();
			} catch (Exception e) {
				e.printStackTrace();
				// If opening fails, the error only goes to the recent buffer, with writer possibly
				// still null; the write below then throws and is caught.
				addToBuffer("E/LogError    " + e.getMessage());
			}
		}

		try {
			String logInfo = timeFormat.format(System.currentTimeMillis()) + "    " + logLevel + "    " + tag + "    " + info;
			writer.write(logInfo);
			writer.newLine();
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void deleteOldLogs() throws ParseException {
		File path = new File(LogPaths.getLogPath());
		for (File file : path.listFiles()) {

			/* 判断是否超过7天 */
			String date = file.getName().substring(0, file.getName().length() - 7);
			// Stripping the 7-character suffix Log.txt recovers the day string; a name that fails
			// to parse ends the loop, but writeLog has already opened the writer, so the current
			// line is still written.
			long fileTime = dayFormat.parse(date).getTime();
			if (System.currentTimeMillis() - fileTime > MILL_SECONDS_PER_WEEK) {
				file.delete();
			}
		}
	}

	public static int debug(String tag, String msg) {
		writeLog("D", tag, msg);
		return logLevel < Log.DEBUG ? Log.d(tag, msg) : 0;
	}

	public static int info(String tag, String msg) {
		writeLog("I", tag, msg);
		return logLevel < Log.INFO ? Log.i(tag, msg) : 0;
	}

	public static int error(String tag, String msg) {
		writeLog("E", tag, msg);
		return logLevel < Log.ERROR ? Log.e(tag, msg) : 0;
	}

	public static int error(String tag, String msg, Throwable tr) {
		writeLog("E", tag, msg);
		// Always reaches logcat with the stack trace, whatever logLevel is; the file and buffer
		// get only the message.
		return Log.e(tag, msg, tr);
	}
}

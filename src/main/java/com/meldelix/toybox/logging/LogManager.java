package com.meldelix.toybox.logging;

import java.util.List;

/**
 * The app's in-memory log, with assert entries and named sideboard logs.
 */
public interface LogManager {
	void add(String logMsg);

	void addWithStackTrace(String logMsg);

	int logCount();

	List<String> getLogs();

	void ntAddAssertEntryFromFile(boolean expression, String func, String msg);

	void ntAddAssertEntryFromFile(boolean expression, String func, String msg, String optMsg);

	void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg);

	void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg, String optMsg);

	void logUsefulDeviceInfo();

	void createSideboardLog(String sbLogName);

	void addToSideboardLog(String sbLogName, String logMsg);

	String getSideboardLog(String sbLogName);

	void removeSideboardLog(String sbLogName);

	void addSideboardToLog(String sbLogName);

	void writeToLogFileonSDCard(String logfile, String message);
}

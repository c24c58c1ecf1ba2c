/*
 * Accumulates newline-terminated log lines in one string, with every access synchronized on the
 * instance.
 */
package jp.draviria.webviewkiwi;

public class Logger {
	String mLog = "";

	public synchronized void AddLog(String log) {
		mLog += log + "\n";
	}
	public synchronized void Clear() {
		mLog = "";
	}
	public synchronized String GetLog() {
		return mLog;
	}
}

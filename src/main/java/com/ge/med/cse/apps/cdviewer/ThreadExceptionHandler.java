package com.ge.med.cse.apps.cdviewer;

/**
 * Logs the exceptions that end a thread.
 */
public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
	public void uncaughtException(Thread t, Throwable e) {
		System.err.println("Uncaught exception in thread " + t.getName());
		e.printStackTrace();
	}
}

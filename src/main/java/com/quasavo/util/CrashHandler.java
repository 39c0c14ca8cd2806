/*
 * Replaces the process-wide uncaught exception handler once init runs, keeping the previous
 * handler. On a crash it shows a hint toast from a new looper thread and appends the exception
 * with its whole cause chain to crash.log under DroneApp/crash on external storage. It then prints
 * the trace and passes the exception to the previous handler so that handler's behaviour still
 * follows.
 */
package com.quasavo.util;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.quasavo.pocketdrone.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;
	private Context appContext;

	/**
	 * Creates the shared instance lazily on the first call and returns the same one afterwards.
	 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private void writeStackTrace(FileWriter fw, Throwable ex) throws IOException {
		StackTraceElement[] stack = ex.getStackTrace();
		// Writes the message line, or "null" when there is none, then one line per frame such as
		// "file:A.java class:a.A method:run line:12".
		fw.write(ex.getMessage() + "\n");
		for (int i = 0; i < stack.length; i++) {
			fw.write("file:" + stack[i].getFileName() + " class:"
					+ stack[i].getClassName() + " method:"
					+ stack[i].getMethodName() + " line:"
					+ stack[i].getLineNumber() + "\n");
		}
	}

	private void saveCrashLog(Throwable ex) {
		if(Environment.getExternalStorageDirectory()==null){
			return;
		}
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "DroneApp"
				+ File.separator + "crash";
		FileWriter fw = null;
		File dir = new File(path);
		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				dir.mkdirs();
			}
		}
		try {
			// Opens the file in append mode, so each crash adds a dated block ending in a blank
			// line after earlier entries.
			fw = new FileWriter(path + File.separator + "crash.log", true);
			fw.write(new Date() + "\n");
			Throwable cause = ex;
			while (cause != null) {
				writeStackTrace(fw, cause);
				cause = cause.getCause();
			}
			fw.write("\n");
			fw.close();
		} catch (IOException e) {
			Log.e("crash handler", "load file failed...", e);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void showCrashHint() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A toast needs a Looper on its thread, so this new thread prepares one and enters
				// loop() to deliver the toast while the crashing thread is still inside the
				// handler.
				Looper.prepare();
				CommonUtil.showToastResId(appContext, R.string.crash_hint, 2);
				Looper.loop();
			}
		}).start();
	}

	public void init(Context context) {
		appContext = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		showCrashHint();
		saveCrashLog(ex);
		ex.printStackTrace();
		defaultHandler.uncaughtException(thread, ex);
	}
}

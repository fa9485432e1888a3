/*
 * Sends the framework's log calls to Android's log, filtered by maxLevel, as error, info or
 * verbose output by level. Each tag gets LOGTAG in front and the calling thread id after it. The
 * constructor first calls loadLevel to set the level: 2 by default, then a value stored by a
 * companion log package with a matching signature, then 3 if the app is debuggable. The same
 * stored settings can start a logcat process, and a background thread copies its output to a file.
 * Byte buffers and throwables are turned into text and then go through the string writer.
 */
package com.lanretec.framework.os.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Android implementation of the Logger class.
 */
class OSLogger extends Logger
{
	public static final String	LOGTAG							= TheApp.PRODUCT_IDENTIFIER;
	private static final String	KEY_LOGGER_PREFS_IS_RECORDING	= "KEY_LOGGER_PREFS_IS_RECORDING";
	private static final String	KEY_LOGGER_PREFS_DEBUG_LEVEL	= "KEY_LOGGER_PREFS_DEBUG_LEVEL";
	private static final String	LOGGER_PREFS					= "LOGGER_PREFS";

	private static final String	FILE_REC_NAME					= "/sdcard/CoolLog/RecordedLog.txt";
	private static final int	BUFFER_SIZE						= 8192;
	private Process				logCatProcess;

	// If non-zero, a binary buffer (such as http response) is printed only up to this many bytes. 0 prints it whole
	private int					maxBinBufferPrintSize			= 0;

	OSLogger()
	{
		loadLevel();

		String maxBinBufPrintSize = UtilsOS.getConfigParameter("MAX_BINARY_BUFFER_PRINT_SIZE");
		if (maxBinBufPrintSize != null)
		{
			try
			{
				// If the value is not a number, maxBinBufferPrintSize stays 0, so buffers print
				// whole.
				maxBinBufferPrintSize = Integer.parseInt(maxBinBufPrintSize);
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void write(int level, String tag, String msg)
	{

		// A message passes when its level is at or below maxLevel. With maxLevel 2, levels 0 to 2
		// are printed and 3 is dropped. A level outside 0 to 3 passes the check but matches no
		// case, so nothing prints.
		if (maxLevel >= level && msg != null)
		{
			switch (level)
			{
			case 1:
				// With tag "FW_HTTP" on thread 12, the log tag is LOGTAG followed by "_FW_HTTP
				// [12]". An empty or null tag leaves only LOGTAG and the thread id.
				Log.e(LOGTAG
						+ (tag != null && tag.length() > 0 ? "_" + tag : "")
						+ " [" + Thread.currentThread().getId() + "]", msg);
				break;
			case 2:
				Log.i(LOGTAG
						+ (tag != null && tag.length() > 0 ? "_" + tag : "")
						+ " [" + Thread.currentThread().getId() + "]", msg);
				break;
			case 0:
			case 3:
				Log.v(LOGTAG
						+ (tag != null && tag.length() > 0 ? "_" + tag : "")
						+ " [" + Thread.currentThread().getId() + "]", msg);
				break;
			}
		}
	}

	@Override
	public void write(int level, String tag, String msg, byte[] data, int offset,
			int len)
	{
		if (maxLevel >= level)
		{
			// check if print the binary buffer
			if (maxBinBufferPrintSize != 0)
			{
				// Check if the buffer only contains printable characters.
				// If not, print only the first maxBinBufferPrintSize chars..
				boolean isBinary = false;
				// Bytes are tested as signed values, so only 0x00 to 0x1F and 0x7F mark the buffer
				// as binary. Line breaks count as binary too.
				for (int i = 0; i < len; i++)
				{
					if (Character.isISOControl(data[offset + i]))
					{
						isBinary = true;
						break;
					}
				}

				// Example: maxBinBufferPrintSize is 16 and a 100-byte buffer is binary. The output
				// is msg, then "(100 bytes) ", then the first 16 bytes, then "...".
				if (isBinary)
				{
					// print only partial.
					write(level, tag, msg + "(" + len + " bytes) "
							+ new String(data, offset, Math.min(len, maxBinBufferPrintSize)) + "...");
					return;
				}
			}

			// The bytes are decoded with the platform default charset and logged at the caller's
			// level.
			write(level, tag, msg + new String(data, offset, len));
		}
	}

	@Override
	public void write(String tag, String msg)
	{
		// This overload takes no level and logs as verbose, so it needs maxLevel 3.
		if (maxLevel >= 3)
		{
			if (msg != null)
			{
				Log.v(LOGTAG
						+ (tag != null && tag.length() > 0 ? "_" + tag : "")
						+ " [" + Thread.currentThread().getId() + "]", msg);
			}
		}
	}

	@Override
	public void write(int level, String tag, Exception ex)
	{
		write(level, tag, (Throwable) ex);
	}

	@Override
	public void write(int level, String tag, Throwable ex)
	{
		if (maxLevel >= level)
		{
			// A null throwable still logs the bare "Exception: " prefix. Each stack frame adds a
			// line in the form "File(line) : in Class.method()".
			StringBuffer sb = new StringBuffer();
			sb.append("Exception: ");
			if (ex != null)
			{
				sb.append(ex.getClass().getSimpleName());
				if (ex.getMessage() != null)
				{
					sb.append(" - " + ex.getMessage());
				}

				StackTraceElement[] st = ex.getStackTrace();
				if (st != null)
				{
					for (int i = 0; i < st.length; i++)
					{
						sb.append("\n  " + st[i].getFileName() + "("
								+ st[i].getLineNumber() + ") : in " + st[i].getClassName()
								+ "." + st[i].getMethodName() + "()");
					}
				}
			}
			// pass the stack to write(int level, String tag, String msg)
			write(level, tag, sb.toString());
		}
	}

	void loadLevel()
	{
		final Context ctx = OSContext.getContext();

		if (ctx != null)
		{
			// A null context leaves maxLevel as it was.
			maxLevel = 2;

			int flags = ctx.getApplicationContext().getApplicationInfo().flags;

			try
			{
				// Only the companion log app signed as this one sets the level or recording.
				if (ctx.getPackageManager().checkSignatures(ctx.getPackageName(),
						"com.silent.log") != PackageManager.SIGNATURE_MATCH)
					throw new PackageManager.NameNotFoundException("com.silent.log");
				// A signature mismatch throws NameNotFoundException, which the catch below
				// swallows. The level then stays 2 and recording is left alone.
				SharedPreferences pref = ctx.createPackageContext(
						"com.silent.log", 0)
						.getSharedPreferences(LOGGER_PREFS, Context.MODE_PRIVATE);

				maxLevel = pref.getInt(KEY_LOGGER_PREFS_DEBUG_LEVEL, maxLevel);

				if (Build.VERSION.SDK_INT >= 16)
				{
					// The lock guards logCatProcess so concurrent calls cannot start two logcat
					// processes.
					synchronized (this)
					{
						boolean isRecording = pref.getBoolean(
								KEY_LOGGER_PREFS_IS_RECORDING, false);
						if (isRecording && logCatProcess == null)
						{
							logCatProcess = Runtime.getRuntime().exec(
									new String[] { "logcat", "-v", "time" }); //$NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$

							Thread t = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									BufferedReader inputReader = null;
									FileOutputStream outputWriter = null;
									try
									{
										inputReader = new BufferedReader(
												new InputStreamReader(
														logCatProcess.getInputStream()),
												BUFFER_SIZE);

										outputWriter = new FileOutputStream(FILE_REC_NAME);

										String line;
										// The copy stops when logcat's output ends, when
										// logCatProcess is set to null, or on an I/O error.
										while ((logCatProcess != null)
												&& ((line = inputReader
														.readLine()) != null))
										{
											outputWriter.write(line.getBytes());
											outputWriter.write("\r\n".getBytes()); //$NON-NLS-1$
											outputWriter.flush();
										}
									}
									catch (Exception e)
									{
										Log.e(LOGTAG, "Log recording stopped", e);
									}
									finally
									{
										try
										{
											if (outputWriter != null)
												outputWriter.close();
										}
										catch (Exception e)
										{
										}
										try
										{
											if (inputReader != null)
												inputReader.close();
										}
										catch (Exception e)
										{
										}
									}
								}
							});
							t.start();
						}
						else
						{
							// A call made while recording is already running also ends up here. It
							// destroys that logcat, and because the preference is still on, it
							// deletes the recorded file. The next call then starts recording
							// again.
							if (logCatProcess != null)
								logCatProcess.destroy();
							logCatProcess = null;
							if (pref.getBoolean(KEY_LOGGER_PREFS_IS_RECORDING,
									false))
							{
								File f = new File(FILE_REC_NAME);
								f.delete();
							}
						}
					}
				}
			}
			catch (Exception e)
			{

			}

			// This runs after the try block, so a debuggable app always ends at level 3, whatever
			// the stored preference says.
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				maxLevel = 3;

		}
	}
}

package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Simple logging class that provides a common way to print log output both to
 * the console and the file system.
 */
public final class Log {
// fields
	
	/**
	 * Output streams to write to.
	 */
	private static PrintStream[] streams = new PrintStream[3];
	
	/**
	 * Connection to an open log file.
	 */
	private static FileConnection logFile = null;

	/**
	 * Connection to an open comm port that log output is sent to.
	 */
	private static Connection commPort = null;

	
// methods
	
	/**
	 * Enables or disables complete logging to a file.
	 * 
	 * @param enable true to enable file logging, false to disable it
	 * @param prefix prefix for the log filename, usually the name of the logged
	 *   application or a description of the task being logged (e.g.
	 *   "handlerevents"). <code>enable</code> must be true.
	 */
	public static void setFileLogging(boolean enable, String prefix) {
		try {
			if (enable) {
				String filename = prefix;
				final String JSR75_VERNUM = "1.0";

				if (!System.getProperty("microedition.io.file.FileConnection.version").equals(JSR75_VERNUM))
					throw new IOException("FileConnection not available");

				// create the filename
				StringBuffer buf = new StringBuffer(filename);
				buf.append('_');
				appendTimestamp(buf, true);
				buf.append(".log");
				filename = buf.toString();

				// create the file in the PDA
				String PDA_LOG_PATHS[] = {
					"fileconn.dir.memorycard",
					"fileconn.dir.recordings",
				};

				FileConnection fc = null;
				for (int i = 0; i < PDA_LOG_PATHS.length; ++i) {
					String path = System.getProperty(PDA_LOG_PATHS[i]);
					try {
						if (path != null) {
							fc = (FileConnection)Connector.open(path + filename, Connector.WRITE);
							fc.create();

							// create an output handler for the file
							OutputStream fos = fc.openDataOutputStream();
							PrintStream ps = new PrintStream(fos);
							streams[0] = ps;
							logFile = fc;

							break;
						} else {
							if (i >= PDA_LOG_PATHS.length - 1)
								throw new IOException("Path not available: " + PDA_LOG_PATHS[i]);
						}
					} catch (SecurityException exc) {
						if (i == PDA_LOG_PATHS.length - 1)
							throw exc;
					} catch (IOException exc) {
						if (i == PDA_LOG_PATHS.length - 1)
							throw exc;
					}
				}
			} else {
				if (streams[0] != null) {
					streams[0].close();
					streams[0] = null;
				}

				if (logFile != null) {
					try {
						logFile.close();
					} catch (IOException exc) {
					} finally {
						logFile = null;
					}
				}
			}
		} catch (Throwable exc) {
			throw rethrow(exc);
		}
	}
	
	/**
	 * Appends a padded number to the specified buffer. The number is always
	 * padded to support proper sorting of filenames. 
	 */
	private static void appendPadded(StringBuffer buf, int i) {
		if (i < 10)
			buf.append('0');
		buf.append(i);
	}

	
	/**
	 * Appends a date and/or time suffix to the specified buffer.
	 */
	private static void appendTimestamp(StringBuffer buf, boolean date) {
		Calendar c = Calendar.getInstance();

		// append the date in ddMMyyyy format
		if (date) {
			int day = c.get(Calendar.DAY_OF_MONTH);   // 01-31
			int month = c.get(Calendar.MONTH) + 1;    // 01-12
			int year = c.get(Calendar.YEAR);          // YYYY

			appendPadded(buf, day);
			appendPadded(buf, month);
			buf.append(year);
			buf.append('_');
		}

		// append the time in hhmmss format
		int hour = c.get(Calendar.HOUR_OF_DAY);   // 00-23
		int min = c.get(Calendar.MINUTE);         // 00-59
		int sec = c.get(Calendar.SECOND);         // 00-59

		appendPadded(buf, hour);
		appendPadded(buf, min);
		appendPadded(buf, sec);
	}

	/**
	 * Enables or disables logging to the console (<em>System.out</em>).
	 * 
	 * @param enable whether logging to the console should be enabled
	 */
	public static void setConsoleOutput(boolean enable) {
		if (enable)
			streams[1] = System.out;
		else
			streams[1] = null;
	}
	
	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp and the optionally specified value.
	 */
	private static void write(boolean errormsg, boolean withValue, String message, Object value) {
		String valTxt = (value == null) ? "NULL" : value.toString();
		if (message == null)
			message = "";
		for (int i = 0; i < streams.length; ++i) {
			PrintStream ps = streams[i];
			if (ps != null) {
				// append the timestamp to the buffer
				int len = 1 + (errormsg ? 5 : 0) + message.length() +
					(withValue ? (valTxt.length() + 1) : 0);
				StringBuffer buf = new StringBuffer(len);
				appendTimestamp(buf, false);

				// append the message to the output string
				buf.append(' ');
				if (errormsg)
					buf.append("ERR: ");
				buf.append(message);
				
				// and optionally the value
				if (withValue) {
					buf.append(": ");
					buf.append(valTxt);
				}
				
				ps.println(buf.toString());
				ps.flush();
			}
		}
	}
	
	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp.
	 */
	public static void logInfo(String message) {
		write(false, false, message, null);
	}
	
	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp and the specified object.
	 */
	public static void logInfo(String message, Object value) {
		write(false, true, message, value);
	}

	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp and the specified value.
	 */
	public static void logInfo(String message, int value) {
		write(false, true, message, new Integer(value));
	}
	
	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp and the specified value.
	 */
	public static void logInfo(String message, long value) {
		write(false, true, message, new Long(value));
	}
	
	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp and the specified value.
	 */
	public static void logInfo(String message, boolean value) {
		write(false, true, message, new Boolean(value));
	}

	/**
	 * Writes the specified error message to each open output stream, together with a
	 * timestamp.
	 */
	public static void logError(String message) {
		write(true, false, message, null);
	}
	
	/**
	 * Writes the specified error message to each open output stream, together with a
	 * timestamp and the specified object.
	 */
	public static void logError(String message, Object value) {
		write(true, true, message, value);
	}
	
	/**
	 * Writes the specified message to each open output stream, together with a
	 * timestamp and the specified value.
	 */
	public static void logError(String message, int value) {
		write(true, true, message, new Integer(value));
	}

	/**
	 * Enables or disables logging to a comm port (e.g. "USB1").
	 * 
	 * @param enable whether logging to the port should be enabled
	 * @param port name of the comm port; used only when enabling
	 */
	public static void setCommLogging(boolean enable, String port) throws IOException {
		if (streams[2] != null) {
			streams[2].close();
			streams[2] = null;
		}
		if (commPort != null) {
			try {
				commPort.close();
			} finally {
				commPort = null;
			}
		}
		if (enable) {
			Connection c = Connector.open("comm:" + port, Connector.WRITE);
			commPort = c;
			streams[2] = new PrintStream(((OutputConnection)c).openOutputStream());
		}
	}

	/**
	 * Disables logging to the comm port when <code>enable</code> is false.
	 */
	public static void setCommLogging(boolean enable) throws IOException {
		setCommLogging(enable, null);
	}

	/**
	 * Starts (or stops) logging to the specified comm port.
	 */
	public static void startCommLogging(boolean enable, String port) throws IOException {
		setCommLogging(enable, port);
	}

	/**
	 * Flushes every open output stream.
	 */
	public static void flush() {
		for (int i = 0; i < streams.length; ++i)
			if (streams[i] != null)
				streams[i].flush();
	}

	/**
	 * Closes every output: the log file, the comm port and the console.
	 */
	public static void shutdown() {
		try {
			setCommLogging(false);
		} catch (IOException exc) {
		}
		setFileLogging(false, null);
		setConsoleOutput(false);
	}

	public static void debug(String message) {
		logInfo(message);
	}

	public static void debug(String message, Object value) {
		logInfo(message, value);
	}

	public static void trace(String message) {
		logInfo(message);
	}

	public static void log(String message) {
		logInfo(message);
	}

	public static void info(String message) {
		logInfo(message);
	}

	public static void info(String message, Object value) {
		logInfo(message, value);
	}

	public static void info(String message, int value) {
		logInfo(message, value);
	}

	public static void info(String message, long value) {
		logInfo(message, value);
	}

	public static void warn(String message) {
		logInfo(message);
	}

	public static void warn(String message, Object value) {
		logInfo(message, value);
	}

	public static void error(String message) {
		logError(message);
	}

	public static void error(String message, Object value) {
		logError(message, value);
	}

	public static void logException(String message, Throwable exc) {
		logError(message, exc);
	}

	/**
	 * Rethrows the specified exception without requiring it to be declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

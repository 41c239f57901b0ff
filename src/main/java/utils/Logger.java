/*
 * Static logger. Each call prints a timestamped line to standard output and the stack trace to
 * standard error. When the need flag is on, it also appends the line to a per-day file under
 * user.dir/logs/<user name>.
 */
package utils;

import enums.StandardError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Logger {
	/**
	 * Off by default, so nothing goes to files until setNeed(true).
	 */
	private static boolean need = false;

	public static void setNeed(boolean need) {
		Logger.need = need;
	}

	public static boolean isNeed() {
		return need;
	}

	private static String getDateForLogFile() {
		return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
	}

	public static String getDateForLog() {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
	}

	public static void log(String message) {
		log(message, null);
	}

	/**
	 * Maps the category to a fixed text prefix and passes the Throwable on; any constant without a
	 * case throws IllegalStateException.
	 */
	public static void log(StandardError error, Throwable tr) {
		String message;
		switch (error) {
			case MARKING -> message = "Marking corrupted. ";
			case DATA -> message = "Input data is corrupted. ";
			case FILE -> message = "File not found or not available. ";
			case JAVA -> message = "Unexpected java exception: ";
			case SYSTEM -> message = "Unexpected system exception. ";
			case CONNECTION -> message = "Connection with server was broken. ";
			case SERVER -> message = "Server send corrupted data. ";
			default -> throw new IllegalStateException("Unexpected value: " + error);
		}
		log(message, tr);
	}

	public static void log(String message, Throwable tr) {
		String requiredDate = getDateForLog();
		String dateForLogFile = getDateForLogFile();
		System.out.println("[" + requiredDate + "] " + message);
		if (tr != null)
			tr.printStackTrace();
		if (need) {
			// The directory is created on each write; if it already exists, mkdirs returns false
			// and that result is ignored.
			String logPath = System.getProperty("user.dir") + File.separatorChar + "logs" + File.separatorChar + System.getProperty("user.name");
			new File(logPath).mkdirs();
			// Opened in append mode; the file name follows the pattern dd-MM-yyyy_d.txt, so each
			// day gets its own file.
			try (FileWriter fileWriter = new FileWriter(logPath + File.separatorChar + dateForLogFile + "_d" + ".txt", true)) {
				fileWriter.append("[").append(requiredDate).append("] ").append(message);
				if (tr != null)
					fileWriter.append(" [").append(tr.toString()).append("] ").append(Arrays.toString(tr.getStackTrace()));
				fileWriter.append("\n");
			} catch (IOException e) {
				// Write failures are printed, not thrown, so logging never passes an IOException
				// to its callers.
				e.printStackTrace();
			}
		}
	}
}

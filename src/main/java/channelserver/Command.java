package channelserver;

import enums.CommandType;

import reports.ReportTransformer;

/**
 * Checks of a device's answer to a command. An error answer is "ERROR" followed by one character
 * whose code is the error: 1 wrong password, 2 no connection with the device, 3 unknown command,
 * 4 device busy, 5 device firmware too old.
 */
public class Command {
	public static final String ERROR = "ERROR";
	public static final char PASSWORD_ERROR = 1, CONNECTION_ERROR = 2, UNKNOWN_COMMAND_ERROR = 3;

	/**
	 * A command is complete when it was answered, failed, or used up its attempts; the same three
	 * outcomes ReportTransformer labels.
	 */
	public static boolean isComplete(int attempts, boolean error, long ansDate, CommandType commandType, byte[] answer) {
		return error || attempts > ReportTransformer.maxRemAttempts || ansDate > 0 || answer.length > 0;
	}

	public static boolean isErrorAnswer(String answer) {
		return answer.startsWith(ERROR) && answer.length() == ERROR.length() + 1;
	}

	public static boolean isErrorPassSetAns(String answer) {
		return isErrorAnswer(answer) && answer.charAt(ERROR.length()) == PASSWORD_ERROR;
	}

	public static boolean isBadConnectionError(String answer) {
		return isErrorAnswer(answer) && answer.charAt(ERROR.length()) == CONNECTION_ERROR;
	}

	public static boolean isUnknownCommandError(String answer) {
		return isErrorAnswer(answer) && answer.charAt(ERROR.length()) == UNKNOWN_COMMAND_ERROR;
	}
}

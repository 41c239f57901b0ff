package utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user types. Where a method takes emptyAllowed, an empty value passes when it
 * is true.
 */
public class Validation {
	private static final Pattern IP = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern PHONE = Pattern.compile("\\+?\\d{3,15}");
	private static final Pattern EMAIL = Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~.\\-]+@[a-z0-9\\-]+(\\.[a-z0-9\\-]+)+",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern SERVICE_PASSWORD = Pattern.compile("[A-Za-z0-9]{1,6}");
	private static final Pattern COM_PAIR = Pattern.compile("(COM)?\\d+ \\(\\d+\\)");
	private static final Pattern INET_PARAM = Pattern.compile("[A-Za-z0-9._@\\-]*");
	/** Characters that would break the server's separators or the client's SQL. */
	private static final String BAD_CHARACTERS = "'\"\\;`";

	public static boolean isIP(String ip, boolean emptyAllowed) {
		return ip.isEmpty() ? emptyAllowed : IP.matcher(ip).matches();
	}

	public static boolean isPort(String port, boolean emptyAllowed) {
		if (port.isEmpty()) return emptyAllowed;
		try {
			int p = Integer.parseInt(port);
			return p > 0 && p <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isPhone(String phone, boolean emptyAllowed) {
		return phone.isEmpty() ? emptyAllowed : PHONE.matcher(phone).matches();
	}

	public static boolean isEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	public static boolean isServiceModePassword(String pass) {
		return SERVICE_PASSWORD.matcher(pass).matches();
	}

	/**
	 * Hours 00-23 and minutes 00-59, each of two digits (as the settings tabs read them back).
	 */
	public static boolean isTime(String hh, String mm, boolean emptyAllowed) {
		if (hh.isEmpty() && mm.isEmpty()) return emptyAllowed;
		return hh.matches("\\d{2}") && mm.matches("\\d{2}")
				&& Integer.parseInt(hh) < 24 && Integer.parseInt(mm) < 60;
	}

	/**
	 * Connection time in seconds, 1 to 999.
	 */
	public static boolean isConnTime(String time) {
		return time.matches("\\d{1,3}") && Integer.parseInt(time) > 0;
	}

	/**
	 * True when the APN, login or password cannot go into the setup SMS: it holds a character
	 * other than letters, digits and . _ @ -.
	 */
	public static boolean isNotInetParam(String param) {
		return !INET_PARAM.matcher(param).matches();
	}

	public static boolean isBadCharacter(char c) {
		return Character.isISOControl(c) || BAD_CHARACTERS.indexOf(c) >= 0;
	}

	/**
	 * A COM pair as the server lists it: "COM3 (4)", or "3 (4)".
	 */
	public static boolean isPairComPort(String pair) {
		return COM_PAIR.matcher(pair).matches();
	}
}

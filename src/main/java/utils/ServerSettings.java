/*
 * Holder of server settings parsed from one string. Entries are separated by ",%\0%", and each key
 * is split from its value by ",#\0#". Missing keys take defaults, and the constructor derives the
 * clock offset from the server time. serverTimeMillis and localTimeMillis return their argument
 * unchanged. getPhone returns an empty string when no local modem is available.
 */
package utils;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class ServerSettings {
	private final boolean isMainMode;
	public final String version;
	private final String IP;
	private final int portFirst;
	private final int portLast;
	private final long timeDelta;
	private final long timeConnect;
	private final boolean terminal;

	private final String phone;
	private boolean localModemAvailable;

	public ServerSettings(boolean mode, boolean localModemAvailable, String version, String IP, int portFirst, int portLast, long serverTimeMillis,
						   Boolean term, String phone) {
		this.isMainMode = mode;
		this.localModemAvailable = localModemAvailable;
		this.version = version;
		this.IP = IP;
		this.portFirst = portFirst;
		this.portLast = portLast;
		// clock difference rounded to whole half-hours, stored in milliseconds
		this.timeDelta = Math.round(((double) (System.currentTimeMillis() - serverTimeMillis) / (1000 * 60 * 30))) * 1000 * 60 * 30;
		this.timeConnect = serverTimeMillis;
		// The Boolean is unboxed here, so null would throw; parseSettings always passes a non-null
		// value.
		this.terminal = term;
		this.phone = phone;
	}

	public static ServerSettings parseSettings(String data) {
		// The split limit of 2 keeps any later separator inside the value, and pieces without a
		// separator are dropped. A duplicate key makes toMap throw IllegalStateException. Example:
		// "version,#\0#2,%\0%portFirst,#\0#5000" gives {version=2, portFirst=5000}.
		Map<String, String> sets = Arrays.stream(data.split(",%\0%"))
				.map(x -> x.split(",#\0#", 2))
				.filter(x -> x.length > 1)
				.collect(Collectors.toMap(x -> x[0], x -> x[1]));
		// Non-numeric port or time values throw NumberFormatException. A missing server time
		// defaults to now, which makes timeDelta 0.
		return new ServerSettings(
				Boolean.parseBoolean(sets.getOrDefault("mainMode", "false")),
				Boolean.parseBoolean(sets.getOrDefault("modem", "false")),
				sets.getOrDefault("version", ""),
				sets.getOrDefault("IP", ""),
				Integer.parseInt(sets.getOrDefault("portFirst", "0")),
				Integer.parseInt(sets.getOrDefault("portLast", "0")),
				Long.parseLong(sets.getOrDefault("serverTimeMillis", String.valueOf(System.currentTimeMillis()))),
				Boolean.parseBoolean(sets.getOrDefault("terminal", "false")),
				sets.getOrDefault("phone", "")
				);
	}

	public static ServerSettings emptySettings() {
		// The empty string splits into one piece with no separator, which is filtered out, so
		// every field takes its default: ports 0, empty version and all flags false.
		return ServerSettings.parseSettings("");
	}

	public boolean isMainMode() {
		return isMainMode;
	}

	public String getIP() {
		return IP;
	}

	public int getPortFirst() {
		return portFirst;
	}

	public int getPortLast() {
		return portLast;
	}

	public long currentServerTimeMillis() {
		return serverTimeMillis(System.currentTimeMillis());
	}

	public long serverTimeMillis(long time) {
		return time;
	}

	public long localTimeMillis(long time) {
		return time;
	}

	public long getTimeConnect() {
		return timeConnect;
	}

	public boolean isTerminal() {
		return terminal;
	}

	public String getPhone() {
		// Trimmed, and exposed only when a local modem is available.
		return isLocalModemAvailable() ? phone.trim() : "";
	}

	public boolean isLocalModemAvailable() {
		return localModemAvailable;
	}
}

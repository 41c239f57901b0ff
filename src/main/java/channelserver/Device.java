/*
 * Holds one device's record with its text fields cleaned on the way in, and turns lists of devices
 * to and from a UTF-8 byte form. The constructor and the IP and UPS setters pass text through
 * clean, so null and "null" become "". deserialize rebuilds each device from a key map and parses
 * numbers with parseInt, so bad or missing ones become 0. The lock state is compared with the
 * logged-in user through blockKey and MainWindow.user_name, and getGpio answers for requested
 * inputs from the parsed Gpio list.
 */
package channelserver;

import clientapp.MainWindow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A device (modem) as the devices table holds it. A COM device keeps "COMn" as its IP and the
 * paired port as its port. In the text form, fields are "column=value" pairs joined by "\0", and
 * devices are joined by "\0\0".
 */
public class Device {
	private static final String DEVICE_SEPARATOR = "\0\0";

	/**
	 * Kept as given, unlike the text fields; deserialize passes null here when the text has no
	 * imei pair.
	 */
	private final String imei;
	private String ip;
	private String description;
	private int status;
	private int port;
	private byte channel;
	private int firmware;
	private int sim;
	private String phone1;
	private String phone2;
	private final String otap;
	private int csq;
	private String timetable;
	private String password;
	private String serverAddress;
	private boolean delivery;
	private final int revision;
	private String _interface;
	private String hardware;
	private final String build;
	private String encapsulation;
	private String devType;
	private boolean callback;
	private String lastVisit;
	private final long blocked;
	/**
	 * Read from and written back to the "n=state" list that Gpio.parse and Gpio.toString share.
	 */
	private final List<Gpio> gpio;
	/**
	 * Not a constructor argument but set afterwards through setUPS, so a device built without it
	 * holds "".
	 */
	private String ups = "";

	public Device(String imei, String ip, String description, int status, int port, byte channel, int firmware, int sim,
				  String phone1, String phone2, String otap, String csq, String timetable, String password,
				  String serverAddress, boolean delivery, int revision, String _interface, String hardware, String build,
				  String encapsulation, String devType, boolean callback, String lastVisit, long blocked, List<Gpio> gpio) {
		this.imei = imei;
		this.ip = clean(ip);
		this.description = clean(description);
		this.status = status;
		this.port = port;
		this.channel = channel;
		this.firmware = firmware;
		this.sim = sim;
		this.phone1 = clean(phone1);
		this.phone2 = clean(phone2);
		this.otap = clean(otap);
		// csq arrives as text and is parsed here, so a blank or non-numeric value becomes 0 rather
		// than failing the construction.
		this.csq = parseInt(csq);
		this.timetable = clean(timetable);
		this.password = clean(password);
		this.serverAddress = clean(serverAddress);
		this.delivery = delivery;
		this.revision = revision;
		this._interface = clean(_interface);
		this.hardware = clean(hardware);
		this.build = clean(build);
		this.encapsulation = clean(encapsulation);
		this.devType = clean(devType);
		this.callback = callback;
		this.lastVisit = clean(lastVisit);
		this.blocked = blocked;
		this.gpio = gpio;
	}

	/** SQL NULL comes as the text "null"; both become "". */
	private static String clean(String s) {
		// equalsIgnoreCase also turns "NULL" and "Null" into ""; any other text, spaces included,
		// is kept.
		return s == null || s.equalsIgnoreCase("null") ? "" : s;
	}

	private static int parseInt(String s) {
		try {
			// Trims first, so " 17 " gives 17; null, "abc" or a value past the int range such as
			// "99999999999" gives 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * The value the server stores in "blocked" while this user edits the device; never 0.
	 */
	public static long blockKey(String user) {
		// Masking the hash to its unsigned 32 bits gives 0 to 4294967295, and the +1 lifts that to
		// 1 to 4294967296, so no user maps to the 0 that means unblocked; a hash of -1 gives
		// 4294967295 + 1 = 4294967296. Two names with the same hash share a key.
		return (user.hashCode() & 0xFFFFFFFFL) + 1;
	}

	public boolean isBlockedByMe() {
		// False while no user name is set, so a blocked device then counts as blocked by someone
		// else in isBlocked.
		return blocked != 0 && MainWindow.user_name != null && blocked == blockKey(MainWindow.user_name);
	}

	/** Blocked by another user. */
	public boolean isBlocked() {
		return blocked != 0 && !isBlockedByMe();
	}

	public boolean isIp() {
		// An empty IP also counts as IP here; getAddress tests for emptiness before calling this.
		return !ip.startsWith("COM");
	}

	public boolean isTC65() {
		return !otap.isEmpty();
	}

	/**
	 * "ip:port", or for a COM device "COMn (port)"; null without an IP.
	 */
	public String getAddress() {
		if (ip.isEmpty()) return null;
		// An IP host with port 5000 gives "host:5000", and "COM3" with port 2 gives "COM3 (2)".
		return isIp() ? ip + ":" + port : ip + " (" + port + ")";
	}

	public List<Gpio> getGpio(List<Byte> numbers) {
		// One entry per requested number, in the requested order; a number with no stored input
		// gets a new Gpio with state 2, and when several stored entries share a number the first
		// wins.
		return numbers.stream().map(n -> gpio.stream().filter(g -> g.gpio == n).findFirst()
				.orElse(new Gpio(n, (byte) 2))).collect(Collectors.toList());
	}

	private Map<String, String> toMap() {
		// The keys are the exact names deserialize reads, and some differ from the field names
		// ("ips", "state", "ports", "interfaces", "disdate"); renaming one side alone makes that
		// field come back empty or zero.
		Map<String, String> m = new HashMap<>();
		m.put("imei", imei);
		m.put("ips", ip);
		m.put("description", description);
		m.put("state", String.valueOf(status));
		m.put("ports", String.valueOf(port));
		m.put("channel", String.valueOf(channel));
		m.put("firmware", String.valueOf(firmware));
		m.put("sim", String.valueOf(sim));
		m.put("phone1", phone1);
		m.put("phone2", phone2);
		m.put("otap", otap);
		m.put("csq", String.valueOf(csq));
		m.put("timetable", timetable);
		m.put("password", password);
		m.put("serveraddress", serverAddress);
		m.put("delivery", String.valueOf(delivery));
		m.put("revision", String.valueOf(revision));
		m.put("interfaces", _interface);
		m.put("hardware", hardware);
		m.put("build", build);
		m.put("encapsulation", encapsulation);
		m.put("devtype", devType);
		m.put("callback", String.valueOf(callback));
		m.put("disdate", lastVisit);
		m.put("blocked", String.valueOf(blocked));
		m.put("gpio", gpio.stream().map(Gpio::toString).collect(Collectors.joining(",")));
		m.put("ups", ups);
		return m;
	}

	public String serialize() {
		// HashMap order is not fixed, so pairs come out in any order; deserialize looks each one
		// up by key, so the order does not matter.
		return toMap().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\0"));
	}

	public static byte[] serializeDevices(List<Device> devices) throws IOException {
		return devices.stream().map(Device::serialize).collect(Collectors.joining(DEVICE_SEPARATOR))
				.getBytes(StandardCharsets.UTF_8);
	}

	public static List<Device> deserializeDevices(byte[] data) {
		List<Device> list = new ArrayList<>();
		// Empty data splits into one empty string and so yields one device with empty or zero
		// fields and a null IMEI.
		for (String d : new String(data, StandardCharsets.UTF_8).split(DEVICE_SEPARATOR)) {
			list.add(deserialize(d));
		}
		return list;
	}

	/**
	 * Missing fields take empty or zero values.
	 */
	public static Device deserialize(String text) {
		Map<String, String> m = new HashMap<>();
		for (String pair : text.split("\0")) {
			// Limit 2 keeps any later '=' in the value, so "gpio=1=0,2=1" gives key "gpio" and
			// value "1=0,2=1"; a pair with no '=' is dropped.
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) m.put(kv[0], kv[1]);
		}
		// Numbers go through parseInt, the booleans are true only for "true" in any case, and gpio
		// defaults to "", which Gpio.parse turns into an empty list.
		Device d = new Device(m.get("imei"), m.get("ips"), m.get("description"), parseInt(m.get("state")),
				parseInt(m.get("ports")), (byte) parseInt(m.get("channel")), parseInt(m.get("firmware")),
				parseInt(m.get("sim")), m.get("phone1"), m.get("phone2"), m.get("otap"), m.get("csq"),
				m.get("timetable"), m.get("password"), m.get("serveraddress"), Boolean.parseBoolean(m.get("delivery")),
				parseInt(m.get("revision")), m.get("interfaces"), m.get("hardware"), m.get("build"),
				m.get("encapsulation"), m.get("devtype"), Boolean.parseBoolean(m.get("callback")), m.get("disdate"),
				m.containsKey("blocked") ? Long.parseLong(m.get("blocked")) : 0, Gpio.parse(m.getOrDefault("gpio", "")));
		// The constructor takes no UPS value, so it is set here; setUPS turns a missing value into
		// "".
		d.setUPS(m.get("ups"));
		return d;
	}

	public String getImei() { return imei; }
	public String getIP() { return ip; }
	/**
	 * This setter and setUPS clean their input; the other setters store null or "null" as given.
	 */
	public void setIP(String ip) { this.ip = clean(ip); }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public byte getChannel() { return channel; }
	public void setChannel(byte channel) { this.channel = channel; }
	public int getFirmware() { return firmware; }
	public void setFirmware(int firmware) { this.firmware = firmware; }
	public int getRevision() { return revision; }
	public int getSim() { return sim; }
	public void setSim(int sim) { this.sim = sim; }
	public String getPhone1() { return phone1; }
	public void setPhone1(String phone1) { this.phone1 = phone1; }
	public String getPhone2() { return phone2; }
	public void setPhone2(String phone2) { this.phone2 = phone2; }
	public int getCSQ() { return csq; }
	public void setCSQ(int csq) { this.csq = csq; }
	public String getTimetable() { return timetable; }
	public void setTimetable(String timetable) { this.timetable = timetable; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getServerAddress() { return serverAddress; }
	public void setServerAddress(String serverAddress) { this.serverAddress = serverAddress; }
	public boolean getDelivery() { return delivery; }
	public void setDelivery(boolean delivery) { this.delivery = delivery; }
	public String get_interface() { return _interface; }
	public void set_interface(String _interface) { this._interface = _interface; }
	public String getHardware() { return hardware; }
	public void setHardware(String hardware) { this.hardware = hardware; }
	public String getBuild() { return build; }
	public String getEncapsulation() { return encapsulation; }
	public void setEncapsulation(String encapsulation) { this.encapsulation = encapsulation; }
	public String getDevType() { return devType; }
	public void setDevType(String devType) { this.devType = devType; }
	public boolean getCallback() { return callback; }
	public void setCallback(boolean callback) { this.callback = callback; }
	public String getLastVisit() { return lastVisit; }
	public void setLastVisit(String lastVisit) { this.lastVisit = lastVisit; }
	public String getUPS() { return ups; }
	public void setUPS(String ups) { this.ups = clean(ups); }
}

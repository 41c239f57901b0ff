package clientapp;

import enums.StandardError;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import utils.Logger;

/**
 * The client's settings file, client.properties in the working folder. Missing keys take their
 * defaults; changed values are written back at once.
 * <ul>
 * <li>host, port: the server (default this machine, 4242)</li>
 * <li>log: also write the log to logs/&lt;user&gt;/ (default false)</li>
 * <li>columns: device-table columns shown, keys of DeviceTableModel joined by ','</li>
 * <li>search: eleven 0/1 flags, the fields DeviceTableModel.search looks in</li>
 * <li>actuals: mark devices unseen for oldDays days as old; oldDays (default 30)</li>
 * <li>pid: the process id of the last start</li>
 * </ul>
 */
public class ParseFiles {
	private static final String FILE = "client.properties";
	/** Keys of the device-table columns, in the table's order. */
	static final String[] COLUMN_KEYS = {DeviceTableModel.imeiC, DeviceTableModel.descrC,
			DeviceTableModel.locAdrC, DeviceTableModel.stateC, DeviceTableModel.warnC, DeviceTableModel.upsC,
			DeviceTableModel.servC, DeviceTableModel.csqC, DeviceTableModel.servAdrC, DeviceTableModel.firmC,
			DeviceTableModel.hardC, DeviceTableModel.intC, DeviceTableModel.simC, DeviceTableModel.phone1C,
			DeviceTableModel.phone2C, DeviceTableModel.timeC, DeviceTableModel.devTypeC, DeviceTableModel.deliveryC,
			DeviceTableModel.protC, DeviceTableModel.callbackC, DeviceTableModel.blockC};
	private static final String ALL_COLUMNS = String.join(",", COLUMN_KEYS);
	private static final Properties settings = load();

	public static boolean actuals = Boolean.parseBoolean(settings.getProperty("actuals", "true"));
	public static String oldDays = settings.getProperty("oldDays", "30");

	private static Properties load() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(FILE)) {
			p.load(in);
		} catch (IOException e) {
			Logger.log("No " + FILE + ", defaults are used");
		}
		return p;
	}

	private static void save() {
		try (OutputStream out = new FileOutputStream(FILE)) {
			settings.store(out, "client settings");
		} catch (IOException e) {
			Logger.log(StandardError.FILE, e);
		}
	}

	public static String getHost() {
		return settings.getProperty("host", "localhost");
	}

	public static int getPort() {
		return Integer.parseInt(settings.getProperty("port", "4242").trim());
	}

	public static boolean isLogNeeded() {
		return Boolean.parseBoolean(settings.getProperty("log", "false"));
	}

	public static String getPid() {
		return settings.getProperty("pid", "");
	}

	/**
	 * Keeps the bare process id: RuntimeMXBean.getName() gives "pid@host", while LaunchController
	 * compares with the id column of the process list.
	 */
	public static void setPid(String name) {
		settings.setProperty("pid", name.split("@")[0]);
		save();
	}

	public static ArrayList<String> getColumnsShown() {
		String columns = settings.getProperty("columns", ALL_COLUMNS);
		return new ArrayList<>(columns.isEmpty() ? new ArrayList<>() : Arrays.asList(columns.split(",")));
	}

	public static void rememberColumnsShow(ArrayList<String> columns) {
		settings.setProperty("columns", String.join(",", columns));
		save();
	}

	public static boolean[] getSearch() {
		String[] flags = settings.getProperty("search", "1,1,1,1,1,1,1,1,1,1,1").split(",");
		boolean[] search = new boolean[11];
		for (int i = 0; i < search.length && i < flags.length; i++) {
			search[i] = flags[i].trim().equals("1");
		}
		return search;
	}
}

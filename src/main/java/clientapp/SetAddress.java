package clientapp;

import utils.ServerSettings;

/**
 * Checks of the address a device is given.
 */
public class SetAddress {

	/**
	 * True when the IP is the server's, the port lies in the server's range, and no other device
	 * uses the port.
	 */
	public static boolean checkAvailable(String ip, int port, String imei, ServerSettings settings) {
		return inRange(ip, port, settings)
				&& !((DeviceTableModel) MainWindow.devicesTable.getModel()).getPorts(imei).contains(port);
	}

	/**
	 * True when the IP is the server's and the port lies in the server's range.
	 */
	public static boolean inRange(String ip, int port, ServerSettings settings) {
		return ip.equals(settings.getIP()) && port >= settings.getPortFirst() && port <= settings.getPortLast();
	}
}

/*
 * Checks that the device table mirrors the server's devices table, including changes made straight
 * in the database. It also checks the formats of address cells, the status line, the monitoring
 * tab and warning columns on this server, and the daily log file. Tests read cells through the
 * shared MainWindow table and DeviceTableModel, and they poll until a refresh brings a change in.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The device table follows the server's database; terminal servers add the monitoring tab
 * and columns. Also the log file written when the settings ask for it.
 */
public class DeviceTableTest {

	/**
	 * Collects one column's values in view row order.
	 */
	private static List<Object> column(int column) {
		return IntStream.range(0, MainWindow.devicesTable.getRowCount())
				.mapToObj(r -> MainWindow.devicesTable.getValueAt(r, column)).collect(Collectors.toList());
	}

	@Test
	public void theTableListsRegisteredDevicesAndShowsChangesAfterTheNextRefresh() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356300000000001L, -1, "127.0.0.1", 5081);
		// A device with state -1 must show on the new-devices tab and not in the main table.
		TestClient.waitFor(() -> ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).getRow("356300000000001") >= 0);
		List<Object> imeis = column(DeviceTableModel.IMEIcolumn);
		assertTrue(imeis.containsAll(List.of("356000000000001", "356000000000002", "356000000000003", "356000000000004")));
		assertTrue("the new device is on the new-devices tab", !imeis.contains("356300000000001"));
		// The address cell reads host:port for a network device and "COMn (m)" for a device on a
		// COM pair.
		assertEquals("127.0.0.1:5001", MainWindow.devicesTable.getValueAt(0, DeviceTableModel.locAddrColumn));
		assertEquals("COM1 (2)", MainWindow.devicesTable.getValueAt(3, DeviceTableModel.locAddrColumn));
		// The status line counts every row in the table as registered and the devices with status
		// above 0 as online.
		long online = DeviceTableModel.devices.stream().filter(d -> d.getStatus() > 0).count();
		assertEquals(MainWindow.language[71] + ". " + MainWindow.language[28] + ": " + imeis.size() + ", "
				+ MainWindow.language[27] + ": " + online + ".", MainWindow.curLabel.getText());

		try (Connection db = TestClient.db();
			 PreparedStatement update = db.prepareStatement("UPDATE devices SET description = ? WHERE imei = ?")) {
			update.setString(1, "Changed in the database");
			update.setLong(2, 356000000000003L);
			update.executeUpdate();
		}
		// The description was changed straight in the database, so the table shows it only after a
		// refresh, which the test waits for.
		TestClient.waitFor(() -> column(DeviceTableModel.descrColumn).contains("Changed in the database"));
	}

	@Test
	public void aTimetableThatIsNoNumberIsShownAsItIs() throws Exception {
		TestClient.loggedIn();
		try (Connection db = TestClient.db();
			 PreparedStatement update = db.prepareStatement("UPDATE devices SET timetable = 'daily' WHERE imei = 356000000000004")) {
			update.executeUpdate();
		}
		TestClient.waitFor(() -> "daily".equals(DeviceTableModel.getDevice("356000000000004").getTimetable()));
		int row = DeviceTableModel.devices.indexOf(DeviceTableModel.getDevice("356000000000004"));
		// The model is read rather than the view, so the row index from the devices list matches
		// even if the view is sorted or has hidden columns.
		assertEquals("daily", MainWindow.devicesTable.getModel().getValueAt(row, DeviceTableModel.timeColumn));
	}

	@Test
	public void aTerminalServerAddsTheMonitoringTabAndTheWarningColumns() throws Exception {
		TestClient.loggedIn();
		// Index 0 is the first tab, so an index above 0 means the monitoring tab was added after
		// it.
		TestClient.waitFor(() -> MainWindow.jTabbedPane1.indexOfTab(MainWindow.language[460]) > 0);
		List<Integer> widths = new ArrayList<>();
		// Widths are read on the event thread. A width above 0 means the warning and UPS columns
		// are shown, not hidden.
		TestClient.onEdt(() -> {
			widths.add(MainWindow.devicesTable.getColumnModel().getColumn(DeviceTableModel.warnColumn).getWidth());
			widths.add(MainWindow.devicesTable.getColumnModel().getColumn(DeviceTableModel.upsColumn).getWidth());
		});
		assertTrue(widths.toString(), widths.get(0) > 0 && widths.get(1) > 0);
	}

	@Test
	public void theLogIsWrittenUnderLogsAndTheUserWhenTheSettingsAskForIt() throws Exception {
		TestClient.loggedIn();
		// The log path is logs/<user>/<dd-MM-yyyy>_d.txt for today's date.
		java.nio.file.Path log = java.nio.file.Paths.get("logs", System.getProperty("user.name"),
				new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()) + "_d.txt");
		assertTrue(java.nio.file.Files.readString(log).contains("Connected to server"));
	}
}

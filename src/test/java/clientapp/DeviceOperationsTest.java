/*
 * Exercises the device actions that take input from a dialog or a file chooser: a call, a firmware
 * upload, a settings upload, reading settings into a folder, the signal-level update and
 * downloading a file by key. Helpers fill input panes and read back the newest stored answer, and
 * the tests poll the report models and the server database until the expected rows appear. Files
 * are written to and read from the working directory.
 */
package clientapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import enums.ReportType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.junit.Test;

import reports.GeneralTableModel;

/**
 * Calls, firmware, settings upload, settings read into files, signal-level
 * update, and a file downloaded by its key.
 */
public class DeviceOperationsTest {

	/**
	 * Fills the input pane that is showing and closes it with OK, on the event thread.
	 */
	private static void answer(String text) throws Exception {
		JOptionPane pane = TestClient.showing(JOptionPane.class);
		TestClient.onEdt(() -> {
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	/**
	 * Reads the answer of the newest command row for this device and command id, ordered by id
	 * descending, and builds a String from its bytes.
	 */
	private static String lastAnswer(long imei, int commandId) throws Exception {
		return new String((byte[]) TestClient.query("SELECT answer FROM commands WHERE imei = ? AND command_id = ? "
				+ "ORDER BY id DESC", imei, commandId));
	}

	@Test
	public void callsFirmwareAndSettingsAreStoredAndReported() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356700000000001L, 1, "127.0.0.1", 5041);
		TestClient.select("356700000000001");
		TestClient.menu(MainWindow.language[517]);
		answer("Check-up");
		TestClient.waitFor(() -> TestClient.report(ReportType.CALL_TYPE).getModel().getRowCount() > 0);
		// The call is expected to be recorded as a command with id 22, whose answer holds the
		// typed description and a result code.
		assertEquals("description:Check-up result:2", lastAnswer(356700000000001L, 22));

		// The firmware bytes include 0xFF to show that the uploaded data is stored unchanged as
		// raw bytes, not as text.
		Path firmware = Files.write(Paths.get("fw.bin"), new byte[]{1, 2, 3, (byte) 0xFF});
		TestClient.menu(MainWindow.language[518]);
		TestClient.choose(firmware);
		GeneralTableModel frm = TestClient.report(ReportType.FRM_TYPE).getModel();
		TestClient.waitFor(() -> frm.getRowCount() > 0);
		assertEquals(MainWindow.language[196], frm.getValueAt(0, 3));
		assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xFF}, (byte[]) TestClient.query(
				"SELECT data FROM uploads WHERE imei = 356700000000001 AND kind = 'firmware'"));

		// The settings upload is stored under command id 25, and its answer names the chosen file.
		Path settings = Files.writeString(Paths.get("settings.atm2"), "apn=internet\nport=5041\n");
		TestClient.menu(MainWindow.language[519]);
		TestClient.choose(settings);
		TestClient.waitFor(() -> TestClient.report(ReportType.SET_TYPE).getModel().getRowCount() > 0);
		assertEquals("description:settings.atm2 result:2", lastAnswer(356700000000001L, 25));
	}

	@Test
	public void settingsAreReadIntoFilesWithAListOfResults() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356700000000002L, 1, "127.0.0.1", 5042);
		TestClient.addDevice(356700000000003L, 1, "127.0.0.1", 5043);
		// Only the first device gets stored settings, so reading them gives one file and one
		// result for a device without settings.
		try (var db = TestClient.db(); var s = db.prepareStatement("INSERT INTO uploads (imei, kind, data) "
				+ "VALUES (356700000000002, 'settings', ?)")) {
			s.setBytes(1, "apn=internet\n".getBytes());
			s.executeUpdate();
		}
		// a folder typed in the chooser that does not exist yet
		Path folder = Paths.get("read", Long.toString(System.currentTimeMillis()));
		TestClient.select("356700000000002", "356700000000003");
		TestClient.menu(MainWindow.language[520]);
		TestClient.choose(folder);
		GeneralTableModel list = TestClient.report(ReportType.READ_SETTINGS_TYPE).getModel();
		Path file = folder.resolve("356700000000002.atm2");
		// The test waits both for the file and for the second device's result, since the list
		// fills as each device is done.
		TestClient.waitFor(() -> Files.exists(file) && MainWindow.language[196].equals(valueFor(list, "356700000000003")));
		assertEquals("apn=internet\n", Files.readString(file));
		assertEquals(MainWindow.language[327], valueFor(list, "356700000000002"));
	}

	/**
	 * Returns column 2, the result, of the row for this IMEI, or null when the list has no such
	 * row yet.
	 */
	private static Object valueFor(GeneralTableModel list, String imei) {
		for (int r = 0; r < list.getRowCount(); r++) {
			if (imei.equals(list.getValueAt(r, 0))) return list.getValueAt(r, 2);
		}
		return null;
	}

	@Test
	public void theSignalLevelUpdateAsksEveryDevice() throws Exception {
		TestClient.loggedIn();
		long before = System.currentTimeMillis();
		TestClient.menu(MainWindow.language[523]);
		// Passes once every device with state 0 or above has a signal query (command id 1) queued
		// since the menu was used. It compares the two counts, so it does not depend on how many
		// devices exist.
		TestClient.waitFor(() -> TestClient.query("SELECT count(*) FROM commands WHERE command_id = 1 AND queued >= ?", before)
				.equals(TestClient.query("SELECT count(*) FROM devices WHERE state >= 0")));
	}

	@Test
	public void aFileIsDownloadedByItsKey() throws Exception {
		TestClient.loggedIn();
		// The key is typed in upper case, and the file is expected under its lower-case name with
		// a .txt extension.
		Path file = Paths.get("1a2b3c.txt");
		Files.deleteIfExists(file);
		TestClient.menu(MainWindow.language[524]);
		answer("1A2B3C");
		TestClient.waitFor(() -> Files.exists(file) && Files.size(file) > 0);
		assertEquals("Device log kept by the stand-in.\nLine two.\n", Files.readString(file));
		// The pause gives the client time to react after the download. It must still be logged in,
		// not back on the login panel.
		Thread.sleep(1000);
		assertFalse("still logged in", MainWindow.isLoginShowing());
	}
}

/*
 * Covers device search, the column chooser, the edit dialog with device blocking, removal with and
 * without history, and export of the device table to an .xls file. Each test logs in and adds its
 * own devices through TestClient, then acts through menus and dialogs. Results are checked in the
 * JTable and the server database, polling where the client works in the background. The column
 * test writes the shown-columns choice back at its end, because that choice is saved to
 * client.properties and would otherwise carry over into later runs.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import channelserver.Device;

import gui.ChangeDialog;
import gui.ConfDialog;
import gui.ShowColumnsDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

/**
 * Search, shown columns, edit, remove, and the device table saved as Excel.
 */
public class DeviceJobsTest {

	@Test
	public void searchSelectsTheMatchingDevices() throws Exception {
		TestClient.loggedIn();
		// a device with no address yet
		TestClient.addDevice(356200000000004L, 0, "", 0);
		TestClient.select("356200000000004");
		// Climbs three containers up from the devices table to the panel that holds the search
		// box, and takes the first text field found there.
		JTextField search = TestClient.find(MainWindow.devicesTable.getParent().getParent().getParent(), JTextField.class).get(0);
		// a word matches the address and the firmware as the table shows them
		for (String[] text : new String[][]{{"PUMP", "Pump station"}, {"PUMP  QQQ", "Pump station"},
				{"COM1", "Meter cabinet"}, {"3.11", "Meter cabinet"}}) {
			TestClient.onEdt(() -> {
				search.setText(text[0]);
				search.postActionEvent();
			});
			// The search text is the assertion message, so a failure names the case that broke.
			assertEquals(text[0], 1, MainWindow.devicesTable.getSelectedRowCount());
			assertEquals(text[1], MainWindow.devicesTable.getValueAt(MainWindow.devicesTable.getSelectedRow(), DeviceTableModel.descrColumn));
		}
		// Text of spaces only is expected to clear the selection, not to select every device.
		TestClient.onEdt(() -> {
			search.setText("  ");
			search.postActionEvent();
		});
		assertEquals(0, MainWindow.devicesTable.getSelectedRowCount());
	}

	@Test
	public void hiddenColumnsKeepTheirPlaceAndTheChoiceIsSaved() throws Exception {
		TestClient.loggedIn();
		TestClient.menu(MainWindow.language[321]);
		ShowColumnsDialog dialog = TestClient.showing(ShowColumnsDialog.class);
		// The checkbox is found by the firmware column's label, the same text the column header
		// keeps below.
		JCheckBox firmware = TestClient.find(dialog, JCheckBox.class).stream()
				.filter(c -> c.getText().equals(MainWindow.language[95])).findFirst().orElseThrow();
		// The dialog may tick its boxes after it opens, so the test waits for the firmware box to
		// be ticked before unticking it.
		TestClient.waitFor(firmware::isSelected);
		TestClient.onEdt(() -> firmware.setSelected(false));
		TestClient.click(dialog, MainWindow.language[210]);
		TestClient.waitFor(() -> !dialog.isShowing());
		// A hidden column stays in the model with width 0, so its index and name are unchanged.
		// The line after this checks that the name is unchanged.
		TestClient.waitFor(() -> MainWindow.devicesTable.getColumnModel().getColumn(DeviceTableModel.firmColumn).getWidth() == 0);
		assertEquals(MainWindow.language[95], MainWindow.devicesTable.getColumnName(DeviceTableModel.firmColumn));
		// The default of "firm" makes the check fail if the columns key is missing altogether, not
		// only if it still lists firm.
		assertFalse(TestClient.settings(Paths.get("client.properties")).getProperty("columns", "firm").contains("firm"));
		// Puts firm back into the saved list and redraws the columns, so later tests and runs show
		// the firmware column again.
		ArrayList<String> columns = ParseFiles.getColumnsShown();
		columns.add("firm");
		ParseFiles.rememberColumnsShow(columns);
		MainWindow.updColumnsDisp();
	}

	@Test
	public void editingBlocksTheDeviceAndSavesTheFields() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356200000000001L, 0, "127.0.0.1", 5071);
		TestClient.select("356200000000001");
		TestClient.menu(MainWindow.language[513]);
		ChangeDialog dialog = TestClient.showing(ChangeDialog.class);
		// While the edit dialog is open, the device row in the database holds the block key of the
		// logged-in user. The table shows this as "E" in the block column.
		TestClient.waitFor(() -> Long.valueOf(Device.blockKey("operator")).equals(
				TestClient.query("SELECT blocked FROM devices WHERE imei = 356200000000001")));
		TestClient.waitFor(() -> "E".equals(blockCell("356200000000001")));

		List<JTextField> fields = TestClient.find(dialog, JTextField.class);
		JTextField description = fields.stream().filter(f -> f.getText().equals("Device 1")).findFirst().orElseThrow();
		// A double quote in the description is expected to be refused: the field gets marked and
		// the dialog stays open.
		TestClient.onEdt(() -> description.setText("Door\"1"));
		// accept is queued on the event thread rather than waited for, so the test thread stays
		// free to poll for its outcome.
		SwingUtilities.invokeLater(dialog::accept);
		TestClient.waitFor(() -> TestClient.marked(description));
		assertTrue(dialog.isShowing());

		TestClient.onEdt(() -> description.setText("Door 1"));
		SwingUtilities.invokeLater(dialog::accept);
		TestClient.waitFor(() -> "Door 1".equals(TestClient.query("SELECT description FROM devices WHERE imei = 356200000000001")));
		// Saving is expected to clear the block by setting blocked back to 0, and to close the
		// dialog.
		TestClient.waitFor(() -> Long.valueOf(0).equals(TestClient.query("SELECT blocked FROM devices WHERE imei = 356200000000001")));
		TestClient.waitFor(() -> !dialog.isShowing());
		// The newest history row for the device must record action 2 for the edit.
		assertEquals(2, TestClient.query("SELECT action FROM deviceHistory WHERE imei = 356200000000001 ORDER BY id DESC"));
	}

	/**
	 * Returns the block cell of the row whose IMEI matches, or null when the table has no such
	 * row.
	 */
	private static Object blockCell(String imei) {
		for (int row = 0; row < MainWindow.devicesTable.getRowCount(); row++) {
			if (imei.equals(MainWindow.devicesTable.getValueAt(row, DeviceTableModel.IMEIcolumn))) {
				return MainWindow.devicesTable.getValueAt(row, DeviceTableModel.blockColumn);
			}
		}
		return null;
	}

	@Test
	public void removeKeepsTheHistoryUnlessAskedToDropIt() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356200000000002L, 0, "127.0.0.1", 5072);
		TestClient.addDevice(356200000000003L, 0, "127.0.0.1", 5073);
		try (var db = TestClient.db(); var s = db.createStatement()) {
			s.executeUpdate("INSERT INTO commands (imei, command_id, queued) VALUES (356200000000002, 1, 1), (356200000000003, 1, 1)");
		}
		// Pass 0 uses the remove entry that keeps history, and pass 1 the one that drops it. Each
		// pass removes its own device, which already has one queued command.
		for (int hard = 0; hard < 2; hard++) {
			long imei = 356200000000002L + hard;
			TestClient.select(String.valueOf(imei));
			TestClient.menu(MainWindow.language[hard == 0 ? 514 : 515]);
			TestClient.click(TestClient.showing(ConfDialog.class), MainWindow.language[2]);
			TestClient.waitFor(() -> TestClient.query("SELECT imei FROM devices WHERE imei = ?", imei) == null);
			// HAVING count(*) > 0 makes the query return no row when nothing is left, which reads
			// as null. The expected values are therefore 1 after keeping history and null after
			// dropping it.
			assertEquals(hard == 0 ? 1L : null, TestClient.query("SELECT count(*) FROM commands WHERE imei = ? HAVING count(*) > 0", imei));
			TestClient.waitFor(() -> DeviceTableModel.getDevice(String.valueOf(imei)) == null);
		}
	}

	@Test
	public void theTableIsSavedAsAnExcelFile() throws Exception {
		TestClient.loggedIn();
		Path file = Paths.get("devices.xls");
		Files.deleteIfExists(file);
		TestClient.menu(MainWindow.language[521]);
		// The name is chosen without an extension, and the file is expected as devices.xls.
		TestClient.choose(Paths.get("devices"));
		TestClient.waitFor(() -> Files.exists(file) && Files.size(file) > 0);
		// A file size above zero does not mean writing has finished, so the test pauses briefly
		// before opening the workbook.
		Thread.sleep(500);
		Sheet sheet = Workbook.getWorkbook(file.toFile()).getSheet(0);
		assertEquals(MainWindow.language[22], sheet.getCell(0, 0).getContents());
		// One header row plus one row for each device in the model.
		assertEquals(DeviceTableModel.devices.size() + 1, sheet.getRows());
		assertEquals("356000000000001", sheet.getCell(0, 1).getContents());
		assertEquals("Boiler room", sheet.getCell(1, 1).getContents());
	}
}

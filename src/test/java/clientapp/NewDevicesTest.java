/*
 * Covers the new-devices tab, where unregistered devices (state -1) wait. Typing into a row's
 * cells and pressing its approve or reject button should change the row's state in the server
 * database. Approval checks the description, the address and port, and the password, and offers a
 * free COM pair. Rows move as devices come and go, so the helpers look a row up again by IMEI
 * every time.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Approving new devices (with the checks approval makes), rejecting them, approving all.
 */
public class NewDevicesTest {
	private static final NewDevsTableModel model() {
		return (NewDevsTableModel) MainWindow.newDevsTable.getModel();
	}

	/**
	 * Waits until the device has a row on the tab and returns its current index.
	 */
	private static int row(long imei) throws Exception {
		TestClient.waitFor(() -> model().getRow(String.valueOf(imei)) >= 0);
		return model().getRow(String.valueOf(imei));
	}

	/** Types into a cell of the device's row. */
	private static void type(long imei, int column, String text) throws Exception {
		int row = row(imei);
		TestClient.onEdt(() -> model().setValueAt(text, row, column));
	}

	/** Presses the approve or reject button of the device's row. */
	private static void press(long imei, int column) throws Exception {
		// The button is pressed through invokeLater because the press may open a modal message,
		// which would block a call that waits for the event thread. closeMessage then handles that
		// message.
		int row = row(imei);
		SwingUtilities.invokeLater(() -> {
			MainWindow.newDevsTable.editCellAt(row, column);
			((JButton) MainWindow.newDevsTable.getEditorComponent()).doClick();
		});
	}

	private static Object state(long imei) throws Exception {
		return TestClient.query("SELECT state FROM devices WHERE imei = ?", imei);
	}

	@Test
	public void approvalChecksDescriptionAddressAndPasswordBeforeRegistering() throws Exception {
		TestClient.loggedIn();
		long imei = 356100000000001L;
		TestClient.addDevice(imei, -1, "127.0.0.1", 5061);
		// The semicolon is expected to be stripped from the description ("Gate;1" becomes
		// "Gate1"), and the device stays unregistered.
		type(imei, NewDevsTableModel.DESCRIPTION_COLUMN, "Gate;1");
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		TestClient.waitFor(() -> "Gate1".equals(model().getValueAt(row(imei), NewDevsTableModel.DESCRIPTION_COLUMN)));
		assertEquals(-1, state(imei));

		// Port 6000 differs from the one the device reported, 5061. This is expected to give
		// message 452 and to mark the address cell.
		type(imei, NewDevsTableModel.ADDRESS_COLUMN, "127.0.0.1:6000");
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		assertEquals(MainWindow.language[452], TestClient.closeMessage());
		TestClient.waitFor(() -> model().isInvalid(row(imei), NewDevsTableModel.ADDRESS_COLUMN));

		// Port 5001 already belongs to a registered device, which gives message 21.
		type(imei, NewDevsTableModel.ADDRESS_COLUMN, "127.0.0.1:5001");
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		assertEquals("port of another device", MainWindow.language[21], TestClient.closeMessage());

		type(imei, NewDevsTableModel.ADDRESS_COLUMN, "127.0.0.1:5061");
		// An empty password is refused: the cell is marked and the state stays -1.
		type(imei, NewDevsTableModel.PASSWORD_COLUMN, "");
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		TestClient.waitFor(() -> model().isInvalid(row(imei), NewDevsTableModel.PASSWORD_COLUMN));
		assertEquals(-1, state(imei));

		type(imei, NewDevsTableModel.PASSWORD_COLUMN, "4321");
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		// State 0 means registered. The row then leaves the new-devices tab.
		TestClient.waitFor(() -> Integer.valueOf(0).equals(state(imei)));
		assertEquals("Gate1", TestClient.query("SELECT description FROM devices WHERE imei = ?", imei));
		assertEquals("4321", TestClient.query("SELECT password FROM devices WHERE imei = ?", imei));
		TestClient.select(String.valueOf(imei));
		TestClient.waitFor(() -> model().getRow(String.valueOf(imei)) < 0);
	}

	@Test
	public void aComDeviceGetsAFreePair() throws Exception {
		TestClient.loggedIn();
		long imei = 356100000000002L;
		// The pair COM1 (2) is already held by a registered device, so approval first reports a
		// conflict through the message checked below.
		TestClient.addDevice(imei, -1, "COM1", 2);
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		String message = TestClient.closeMessage();
		assertTrue(message, message.startsWith(MainWindow.language[36]) && message.endsWith(MainWindow.language[286]));
		// the pair of the COM device already registered is taken: the first free one is offered
		TestClient.waitFor(() -> "3 (4)".equals(model().getValueAt(row(imei), NewDevsTableModel.ADDRESS_COLUMN)));
		press(imei, NewDevsTableModel.APPROVE_COLUMN);
		TestClient.waitFor(() -> Integer.valueOf(0).equals(state(imei)));
		// The offered pair "3 (4)" is stored as "COM3" in ips and 4 in ports.
		assertEquals("COM3", TestClient.query("SELECT ips FROM devices WHERE imei = ?", imei));
		assertEquals(4, TestClient.query("SELECT ports FROM devices WHERE imei = ?", imei));
	}

	@Test
	public void rejectRemovesTheDeviceAndApproveAllRegistersTheRest() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356100000000003L, -1, "127.0.0.1", 5063);
		TestClient.addDevice(356100000000004L, -1, "127.0.0.1", 5064);
		press(356100000000003L, NewDevsTableModel.REJECT_COLUMN);
		// Rejecting deletes the device row from the database outright, so its state reads as null.
		TestClient.waitFor(() -> state(356100000000003L) == null);
		// Makes sure the remaining device is listed before approve-all is clicked, so it is
		// included.
		row(356100000000004L);
		TestClient.click(MainWindow.jTabbedPane1, MainWindow.language[512]);
		TestClient.waitFor(() -> Integer.valueOf(0).equals(state(356100000000004L)));
		assertNull(TestClient.query("SELECT imei FROM devices WHERE state < 0"));
	}
}

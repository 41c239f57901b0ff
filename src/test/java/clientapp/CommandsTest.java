/*
 * Drives the client the way a user does: it picks devices, sends a command from the menu dialog,
 * and then checks what the table models show and what rows reach the server's commands table. The
 * private send helper fills the command dialog, and the tests poll with TestClient.waitFor because
 * reports refresh on their own schedule. The last test writes answers straight into the database
 * to show that new answers pop up as reports, and that the GPIO listener switch stops them. That
 * test clicks the switch a second time in a finally block, so later tests start with the switch as
 * they found it.
 */
package clientapp;

import static org.junit.Assert.assertEquals;

import enums.CommandType;
import enums.ReportType;

import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import reports.GeneralTableModel;

/**
 * A command sent to the selected devices and its refreshing report; the answers that pop
 * up by themselves, and the switch that stops them.
 */
public class CommandsTest {

	/** Sends a command of this type and text to the selected devices from the menu, as a user does. */
	private static void send(CommandType type, String text) throws Exception {
		// Opens the send-command dialog from the menu entry with this label. The helper assumes
		// devices are already selected, because the command goes to the selection.
		TestClient.menu(MainWindow.language[516]);
		JOptionPane pane = TestClient.showing(JOptionPane.class);
		TestClient.onEdt(() -> {
			TestClient.find(pane, JComboBox.class).get(0).setSelectedItem(type);
			TestClient.find(pane, JTextField.class).get(0).setText(text);
			// Setting OK as the pane's value closes it as if OK were pressed. The combo box and
			// the field must be filled first, since the dialog reads them when it closes.
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	@Test
	public void aCommandIsStoredForEachDeviceAndItsReportRefreshesUntilDone() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356500000000001L, 1, "127.0.0.1", 5095);
		TestClient.addDevice(356500000000002L, 1, "127.0.0.1", 5096);
		TestClient.select("356500000000001", "356500000000002");
		// Both devices are selected, so one command is expected to be stored once for each device,
		// which gives the two report rows waited for below.
		send(CommandType.CSQID, "csq;");
		GeneralTableModel report = TestClient.report(ReportType.MIXED_COMMANDS_TYPE).getModel();
		// The report fills in the background, so the test waits for both rows before it reads any
		// cell.
		TestClient.waitFor(() -> report.getRowCount() == 2);
		assertEquals("356500000000001", report.getValueAt(0, 0));
		assertEquals(MainWindow.language[344], report.getValueAt(0, 4));
		// The command column is read back as bytes, so the text is compared after building a
		// String from those bytes.
		assertEquals("csq;", new String((byte[]) TestClient.query(
				"SELECT command FROM commands WHERE imei = 356500000000002 AND command_id = 1")));
		// The stored encapsulation is expected to be "1.0" for a device added with type 1.
		assertEquals("1.0", TestClient.query("SELECT encapsulation FROM commands WHERE imei = 356500000000002"));
		// the stand-in reaches no device: the commands use up their attempts, and the report says so
		TestClient.waitFor(() -> MainWindow.language[382].equals(report.getValueAt(1, 6)));
		// The report title ends with " 2(2)" once both commands have run out of attempts, so the
		// test waits for it.
		TestClient.waitFor(() -> TestClient.report(ReportType.MIXED_COMMANDS_TYPE).getTitle().endsWith(" 2(2)"));
	}

	@Test
	public void commandsWithoutAnswerYetAreSentAndListed() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356500000000005L, 1, "127.0.0.1", 5094);
		TestClient.select("356500000000005");
		// The loop runs two command types, and each one is expected to be sent even though no
		// answer comes back. The reports are closed before each pass, so the single row counted
		// belongs to that pass.
		for (CommandType type : new CommandType[]{CommandType.ADCPERIODVOLTID, CommandType.USSDID}) {
			TestClient.closeReports();
			send(type, "*100#");
			TestClient.waitFor(() -> TestClient.report(ReportType.MIXED_COMMANDS_TYPE).getModel().getRowCount() == 1);
			// A com_date that is not null means the command left the queue, so the test waits for
			// it for each command id.
			TestClient.waitFor(() -> TestClient.query("SELECT com_date FROM commands WHERE imei = 356500000000005 AND command_id = ?",
					type.getCommandId()) != null);
		}
	}

	@Test
	public void aCommandWithQuotesIsStoredAsTyped() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356500000000004L, 1, "127.0.0.1", 5098);
		TestClient.select("356500000000004");
		// The text holds single quotes and a backslash. It must come back byte for byte, with no
		// escaping lost or added on the way into SQL.
		send(CommandType.CUSTOM, "name='it\\'s';");
		TestClient.waitFor(() -> TestClient.query("SELECT command FROM commands WHERE imei = 356500000000004") != null);
		assertEquals("name='it\\'s';", new String((byte[]) TestClient.query("SELECT command FROM commands WHERE imei = 356500000000004")));
	}

	@Test
	public void answersSinceLoginPopUpUntilSwitchedOff() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356500000000003L, 1, "127.0.0.1", 5097);
		// Using the current time for all dates makes the inserted answers newer than the login, so
		// the client treats them as new answers to pop up.
		long now = System.currentTimeMillis();
		try (Connection db = TestClient.db(); Statement s = db.createStatement()) {
			// Two answered commands for one device go in: an adc answer, which should appear in
			// the GPIO state report, and a ussd_sms answer, which should appear in the mixed
			// commands report.
			s.executeUpdate("INSERT INTO commands (imei, queued, command, command_id, com_date, ans_date, answer) VALUES "
					+ "(356500000000003, " + now + ", 'adc', 15, " + now + ", " + now + ", X'0101F4'), "
					+ "(356500000000003, " + now + ", 'ussd_sms', 19, " + now + ", " + now + ", 'Balance 42')");
		}
		GeneralTableModel adc = TestClient.report(ReportType.GPIO_STATE).getModel();
		// The test reads the last row, because earlier answers may already fill the report. It
		// waits until that row's column 6 shows 500.0, the value the inserted adc answer should
		// produce.
		TestClient.waitFor(() -> adc.getRowCount() > 0 && "500.0".equals(adc.getValueAt(adc.getRowCount() - 1, 6)));
		assertEquals("356500000000003", adc.getValueAt(adc.getRowCount() - 1, 0));
		GeneralTableModel sms = TestClient.report(ReportType.MIXED_COMMANDS_TYPE).getModel();
		TestClient.waitFor(() -> sms.getRowCount() > 0 && "Balance 42".equals(sms.getValueAt(sms.getRowCount() - 1, 6)));

		// The click switches the GPIO state listener off. It runs on the event thread, as Swing
		// needs.
		TestClient.onEdt(() -> MainWindow.enableGpioStateListener.doClick());
		try {
			// The row count is taken after the switch is off and before the new answer is
			// inserted, so any later growth could only come from the inserted row.
			int shown = adc.getRowCount();
			try (Connection db = TestClient.db(); Statement s = db.createStatement()) {
				// The ans_date of now + 1 makes this answer strictly newer than the ones already
				// shown.
				s.executeUpdate("INSERT INTO commands (imei, queued, command, command_id, com_date, ans_date, answer) VALUES "
						+ "(356500000000003, " + now + ", 'adc', 15, " + now + ", " + (now + 1) + ", X'0100C8')");
			}
			// After twelve seconds of waiting, an unchanged row count shows that the switched-off
			// listener added nothing.
			Thread.sleep(12000);
			assertEquals(shown, adc.getRowCount());
		} finally {
			// A second click turns the listener back on even when the assertion fails, so tests
			// that follow see answers pop up again.
			TestClient.onEdt(() -> MainWindow.enableGpioStateListener.doClick());
		}
	}
}

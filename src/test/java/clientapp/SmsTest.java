/*
 * Drives two SMS dialogs of the running client and checks what reached the server's commands
 * table, which records each SMS as an answer blob per phone. The first test sends to selected
 * devices, refuses an empty first field and gets its texts back when reopened. The second sends a
 * setup SMS first to a typed number, then to numbers loaded from a file, and checks the progress
 * label and the report.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import enums.ReportType;

import gui.ConfDialog;
import gui.RawSmsDialog;
import gui.ReportDialog;
import gui.SmsAtmDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * SMS to the selected devices; the device setup SMS to typed or listed numbers with its
 * progress, and its report.
 */
public class SmsTest {

	/**
	 * Only the first matching row is returned, as raw bytes for a blob, or null when the server
	 * has not written one yet.
	 */
	private static Object sent(String phone) throws Exception {
		return TestClient.query("SELECT answer FROM commands WHERE command_id = 23 AND phone = ?", phone);
	}

	@Test
	public void anSmsGoesToTheActiveSimOfEachSelectedDevice() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(356600000000001L, 1, "127.0.0.1", 5031);
		TestClient.addDevice(356600000000002L, 1, "127.0.0.1", 5032);
		try (var db = TestClient.db(); var s = db.createStatement()) {
			s.executeUpdate("UPDATE devices SET phone1 = '+79005550001' WHERE imei = 356600000000001");
			// Device 2 is switched to its second SIM, so its SMS must go to phone2 and not to the
			// phone1 that addDevice stored.
			s.executeUpdate("UPDATE devices SET sim = 2, phone2 = '+79005550022' WHERE imei = 356600000000002");
		}
		// Waits until the client's device list has picked up the changed phone2, because the
		// dialog sends to what the client holds.
		TestClient.waitFor(() -> DeviceTableModel.getDevice("356600000000002") != null
				&& "+79005550022".equals(DeviceTableModel.getDevice("356600000000002").getPhone2()));
		TestClient.select("356600000000001", "356600000000002");
		TestClient.menu(MainWindow.language[60]);
		SmsAtmDialog dialog = TestClient.showing(SmsAtmDialog.class);
		List<JTextField> fields = TestClient.find(dialog, JTextField.class);
		TestClient.onEdt(() -> fields.get(1).setText("STATUS"));
		TestClient.click(dialog, MainWindow.language[60]);
		// With field 0 left empty the send is refused: the field turns red and the dialog stays
		// open.
		TestClient.waitFor(() -> TestClient.marked(fields.get(0)));
		assertTrue(dialog.isShowing());

		TestClient.onEdt(() -> fields.get(0).setText("1234"));
		TestClient.click(dialog, MainWindow.language[60]);
		// Waiting on the last device covers both sends, and device 1's stored text shows field 0
		// ("1234") placed before the command text.
		TestClient.waitFor(() -> sent("+79005550022") != null);
		assertEquals("description:1234 STATUS result:1", new String((byte[]) sent("+79005550001")));
		// At least two SMS report rows are expected, one for each device.
		TestClient.waitFor(() -> TestClient.report(ReportType.SMS_TYPE).getModel().getRowCount() >= 2);

		TestClient.menu(MainWindow.language[60]);
		SmsAtmDialog again = TestClient.showing(SmsAtmDialog.class);
		List<JTextField> remembered = TestClient.find(again, JTextField.class);
		String[] texts = new String[2];
		// read on the event thread, after the dialog's shown handler has put the remembered text back
		TestClient.onEdt(() -> Arrays.setAll(texts, i -> remembered.get(i).getText()));
		assertEquals(List.of("1234", "STATUS"), List.of(texts));
		// Closes the reopened dialog without sending anything.
		TestClient.onEdt(again::reject);
	}

	@Test
	public void theSetupSmsGoesToTypedOrListedNumbersWithItsProgressAndReport() throws Exception {
		TestClient.loggedIn();
		Path list = Paths.get("numbers.txt");
		// The first line holds two numbers separated by a comma and ending in a semicolon; the
		// second line is not a number.
		Files.writeString(list, "+79001110001, +79001110002;\nwrong\n");
		TestClient.menu(MainWindow.language[522]);
		RawSmsDialog dialog = TestClient.showing(RawSmsDialog.class);
		List<JTextField> fields = TestClient.find(dialog, JTextField.class);
		TestClient.onEdt(() -> {
			// "+79" is too short to be a number and is refused by the first send.
			fields.get(1).setText("+79");
			fields.get(2).setText("127.0.0.1");
			fields.get(3).setText("5000");
		});
		TestClient.click(dialog, MainWindow.language[60]);
		TestClient.waitFor(() -> TestClient.marked(fields.get(1)));

		TestClient.click(dialog, MainWindow.language[276]);
		TestClient.choose(list);
		// After the file is chosen, a confirmation dialog appears, and its button labelled
		// language[2] accepts the list.
		TestClient.click(TestClient.showing(ConfDialog.class), MainWindow.language[2]);
		// A loaded list disables the typed-number field.
		TestClient.waitFor(() -> !fields.get(1).isEnabled());
		TestClient.click(dialog, MainWindow.language[60]);

		TestClient.waitFor(() -> sent("+79001110002") != null);
		// The typed address and port are put into the sent text after ATIP.
		assertEquals("description:5492 ATIP127.0.0.1:5000TIME30IRZ,ENC, result:1", new String((byte[]) sent("+79001110001")));
		TestClient.waitFor(() -> TestClient.find(MainWindow.mw.getContentPane(), JLabel.class).stream()
				.anyMatch(l -> l.getText().equals(MainWindow.language[539] + ": 2/2")));
		ReportDialog report = TestClient.report(ReportType.RAW_SMS_TYPE);
		// The wait is for exactly two rows, the two numbers from the file's first line.
		TestClient.waitFor(() -> report.getModel().getRowCount() == 2);
		assertEquals("+79001110001", report.getModel().getValueAt(0, 1));
		assertEquals(MainWindow.language[195], report.getModel().getValueAt(0, 3));
	}
}

/*
 * Fills the server database once with sessions, commands of many kinds, a history row and
 * monitoring rules. It then runs the date-range reports from the first tab and checks their rows.
 * The report helper sets the start date to 24 hours ago, picks a report by its radio button's
 * position and collects every cell of the model. rowWith finds a row holding all the given cells,
 * in any order. The last test saves a report as Excel and XML and reads both files back.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import enums.ReportType;

import gui.ReportDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

import reports.GeneralTableModel;

/**
 * The reports over a date range, on rows put into the server's database, and a report
 * saved as Excel and XML.
 */
public class ReportsTest {
	/**
	 * The IMEI of the device that owns most of the seeded rows.
	 */
	private static final String IMEI = "356400000000001";
	/**
	 * One hour in milliseconds, the step used to place every seeded row in the past.
	 */
	private static final long H = 3_600_000L;

	/**
	 * Runs once for the class, because every test reads these same rows.
	 */
	@BeforeClass
	public static void rows() throws Exception {
		TestClient.loggedIn();
		TestClient.addDevice(Long.parseLong(IMEI), 1, "127.0.0.1", 5091);
		long now = System.currentTimeMillis();
		try (Connection db = TestClient.db(); Statement s = db.createStatement()) {
			// The first session is closed and lasted one hour, from 3 h to 2 h ago. The second is
			// still open (disdate NULL). Together they give traffic sums of 1000 + 40 = 1040 in,
			// 2000 + 60 = 2060 out and 3000 + 100 = 3100 in all.
			s.executeUpdate("INSERT INTO sessions (imei, conndate, disdate, traffic, trfin, trfout, csq, sim, channel, balance) VALUES "
					+ "(" + IMEI + ", " + (now - 3 * H) + ", " + (now - 2 * H) + ", 3000, 1000, 2000, 20, 1, 1, '5.00'), "
					+ "(" + IMEI + ", " + (now - H) + ", NULL, 100, 40, 60, 0, 2, 1, NULL)");
			// One row for each case the reports show differently: answered, answered with error,
			// out of attempts, never sent (com_date NULL), settings, calls, firmware, SMS by phone
			// with no IMEI, USSD and GPIO. A GPIO answer for a second IMEI covers the all-devices
			// warnings.
			s.executeUpdate("INSERT INTO commands (imei, phone, queued, command, command_id, encapsulation, com_date, ans_date, answer, attempts, error) VALUES "
					+ "(" + IMEI + ", NULL, " + (now - 5 * H) + ", 'csq', 1, '1.3', " + (now - 5 * H) + ", " + (now - 5 * H + 1000) + ", X'15', 1, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 5 * H) + ", 'temp', 2, '1.3', " + (now - 5 * H) + ", " + (now - 5 * H + 2000) + ", '4552524F5201', 1, TRUE), "
					+ "(" + IMEI + ", NULL, " + (now - 5 * H) + ", 'iccid', 3, '1.3', " + (now - 5 * H) + ", NULL, NULL, 3, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 4 * H) + ", 'get gpio', 6, '1.3', " + (now - 4 * H) + ", " + (now - 4 * H + 1000) + ", '8205', 1, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 4 * H) + ", 'sim=', 21, '1.3', NULL, NULL, NULL, 0, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 4 * H) + ", 'ipr1=115200;', 20, '1.3', " + (now - 4 * H) + ", " + (now - 4 * H + 1000) + ", 'OK', 1, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 4 * H) + ", NULL, 8, '1.3', " + (now - 4 * H) + ", " + (now - 4 * H + 500) + ", X'0101', 0, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 3 * H) + ", NULL, 22, '1.3', " + (now - 3 * H) + ", " + (now - 3 * H) + ", 'description:Test call result:0', 0, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 3 * H) + ", NULL, 24, '1.3', " + (now - 3 * H) + ", " + (now - 3 * H) + ", 'description:fw.bin result:3', 0, FALSE), "
					+ "(NULL, '+79001234567', " + (now - 3 * H) + ", NULL, 23, '1.0', " + (now - 3 * H) + ", " + (now - 3 * H) + ", 'description:Hello result:1', 0, FALSE), "
					+ "(NULL, '+79001234568', " + (now - 3 * H) + ", NULL, 23, '1.0', " + (now - 3 * H) + ", " + (now - 3 * H) + ", 'OK', 0, FALSE), "
					+ "(" + IMEI + ", NULL, " + (now - 5 * H) + ", 'ussd_sms', 19, '1.3', " + (now - 5 * H) + ", " + (now - 5 * H + 3000) + ", '12345', 1, FALSE), "
					// on 1.3 the last input of the answer is the UPS: mains power lost
					+ "(" + IMEI + ", NULL, " + (now - 3 * H) + ", 'get gpio', 6, '1.3', " + (now - 3 * H) + ", " + (now - 3 * H + 1000) + ", '8280', 1, FALSE), "
					// GPIO 1 absent, GPIO 2 an input at 1
					+ "(356400000000002, NULL, " + (now - 4 * H) + ", 'get gpio', 6, '1.0', " + (now - 4 * H) + ", " + (now - 4 * H + 1000) + ", '0082', 1, FALSE)");
			// One history row with firmware 3 and revision 12, which the device report shows as
			// "3.12", and the address "COM7 (8)".
			s.executeUpdate("INSERT INTO deviceHistory (imei, date, action, description, devtype, address, phone1, firmware, revision, build, hardware) "
					+ "VALUES (" + IMEI + ", " + (now - 6 * H) + ", 0, 'Report device', 'ATM2', 'COM7 (8)', '+79001112233', 3, 12, '1205', 'ATM2')");
			// monitoring rules: a warning when GPIO 1 or 2 reads 1, and when the UPS loses mains power
			s.executeUpdate("INSERT INTO settings (name, value) VALUES ('warnings', 'a;b;c;1=1;2=1;3=3;0;"
					+ Long.MAX_VALUE + ";;0;;;0;;1;') ON DUPLICATE KEY UPDATE value = VALUES(value)");
		}
		// Reloads the monitoring rules and waits until the rule for GPIO 1 at 1 is in force, so
		// the warning reports see the seeded rules.
		HostConnection.getMonitoringSet(true);
		TestClient.waitFor(() -> gui.MonitoringPanel.getGpioRule(new channelserver.Gpio((byte) 1, (byte) 1)) == 1);
	}

	/** Runs the report of the radio at this place (0-7 all devices, 8-13 the selected device) and returns its rows. */
	private static List<List<Object>> report(int radio, ReportType type) throws Exception {
		TestClient.closeReports();
		java.awt.Container tab = (java.awt.Container) MainWindow.jTabbedPane1.getComponentAt(0);
		TestClient.onEdt(() -> {
			List<JTextField> dates = TestClient.find(tab, JTextField.class);
			// The second-last text field is taken as the start date, set to 24 hours ago so every
			// seeded row falls in range.
			dates.get(dates.size() - 2).setText(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(
					new java.util.Date(System.currentTimeMillis() - 24 * H)));
			TestClient.find(tab, JRadioButton.class).get(radio).setSelected(true);
		});
		TestClient.click(tab, MainWindow.language[529]);
		GeneralTableModel model = TestClient.report(type).getModel();
		List<List<Object>> rows = new ArrayList<>();
		for (int r = 0; r < model.getRowCount(); r++) {
			List<Object> row = new ArrayList<>();
			for (int c = 0; c < model.getColumnCount(); c++) row.add(model.getValueAt(r, c));
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Returns the first row containing all the given cells. If none does, it throws an
	 * AssertionError listing every row, so a failure shows what the report held.
	 */
	private static List<Object> rowWith(List<List<Object>> rows, Object... cells) {
		return rows.stream().filter(r -> r.containsAll(List.of(cells))).findFirst()
				.orElseThrow(() -> new AssertionError(List.of(cells) + " not in " + rows));
	}

	@Test
	public void reportsOfAllDevices() throws Exception {
		// The row for the device should show its description, 2 sessions and the traffic sums
		// 1040, 2060 and 3100.
		List<Object> connections = rowWith(report(0, ReportType.ALL_CONNECTIONS_TYPE), IMEI);
		assertEquals(List.of("Device 1", "2", "1040", "2060", "3100"), List.of(connections.get(1), connections.get(2),
				connections.get(4), connections.get(5), connections.get(6)));

		List<List<Object>> commands = report(1, ReportType.ALL_COMMANDS_TYPE);
		// The command that was never sent shows the unsent state with its command id in brackets,
		// here 21.
		rowWith(commands, IMEI, MainWindow.language[344], MainWindow.language[290] + " (21)");
		rowWith(commands, IMEI, MainWindow.language[373]);
		// Call and firmware descriptions come back with a trailing space, and the cells are
		// matched exactly.
		rowWith(commands, IMEI, "Test call ", MainWindow.language[112]);
		rowWith(commands, IMEI, "SMS", "12345");
		rowWith(commands, IMEI, MainWindow.language[333]);

		List<List<Object>> warnings = report(2, ReportType.ALL_WARNS_TYPE);
		rowWith(warnings, IMEI, MainWindow.language[349] + 1, "a");
		rowWith(warnings, "356400000000002", MainWindow.language[349] + 2, "b");
		rowWith(warnings, IMEI, MainWindow.language[349] + 15, MainWindow.language[450]);

		// The history address "COM7 (8)" appears split into the port kind "COM" and the pair "7
		// (8)".
		rowWith(report(3, ReportType.DEVICES_TYPE), MainWindow.language[82], IMEI, "Report device", "COM", "7 (8)", "3.12");
		rowWith(report(4, ReportType.CALL_TYPE), IMEI, "Test call ", MainWindow.language[112]);
		rowWith(report(5, ReportType.FRM_TYPE), IMEI, "fw.bin ", MainWindow.language[196]);
		List<List<Object>> sms = report(7, ReportType.SMS_TYPE);
		rowWith(sms, "+79001234567", "Hello ", MainWindow.language[195]);
		rowWith(sms, "+79001234568", "OK");
	}

	@Test
	public void reportsOfTheSelectedDevice() throws Exception {
		TestClient.select(IMEI);
		List<List<Object>> single = report(8, ReportType.SINGLE_TYPE);
		// Expects at least 10 rows.
		assertTrue(single.toString(), single.size() >= 2 + 1 + 1 + 6);
		rowWith(single, MainWindow.language[117]);
		rowWith(single, MainWindow.language[495]);
		// No cell text may hold "=" followed by 13 digits, which would be a raw millisecond time
		// left unformatted.
		assertTrue(single.toString(), !single.toString().matches("(?s).*=\\d{13}.*"));

		List<List<Object>> sessions = report(9, ReportType.CONNECTIONS_TYPE);
		// Two sessions plus a totals row at index 2, whose traffic sums are 1040, 2060 and 3100.
		assertEquals(3, sessions.size());
		assertEquals(List.of(MainWindow.language[388], "1040", "2060", "3100"), List.of(sessions.get(2).get(0),
				sessions.get(2).get(5), sessions.get(2).get(6), sessions.get(2).get(7)));
		// The closed session ran from now − 3 h to now − 2 h, which shows as 01:00:00.
		assertEquals("01:00:00", sessions.get(0).get(4));

		// The settings command "ipr1=115200;" is listed with its value 115200 and its answer OK.
		rowWith(report(10, ReportType.SETTINGS_TYPE), MainWindow.language[332], "115200", "OK");
		List<List<Object>> state = report(11, ReportType.STATE_TYPE);
		rowWith(state, MainWindow.language[344], MainWindow.language[290] + " (21)");
		rowWith(state, MainWindow.language[373]);
		rowWith(state, MainWindow.language[334], MainWindow.language[382]);
		rowWith(report(12, ReportType.GPIO_TYPE), MainWindow.language[362], "1(I): 1.");
		rowWith(report(13, ReportType.WARNS_TYPE), MainWindow.language[349] + 1, "a");
	}

	@Test
	public void anEmptyPeriodGivesItsMessage() throws Exception {
		// No rows were seeded for this device, so the report has nothing to list. The dates set by
		// earlier tests are left as they are.
		TestClient.select("356000000000004");
		java.awt.Container tab = (java.awt.Container) MainWindow.jTabbedPane1.getComponentAt(0);
		TestClient.onEdt(() -> TestClient.find(tab, JRadioButton.class).get(9).setSelected(true));
		TestClient.click(tab, MainWindow.language[529]);
		assertEquals(MainWindow.language[52], TestClient.closeMessage());
	}

	@Test
	public void aReportIsSavedAsExcelAndAsXml() throws Exception {
		TestClient.select(IMEI);
		List<List<Object>> rows = report(9, ReportType.CONNECTIONS_TYPE);
		ReportDialog dialog = TestClient.showing(ReportDialog.class);
		// Both formats are saved under the same base name, and each is expected to get its own
		// extension.
		for (String kind : new String[]{"Excel", "XML"}) {
			TestClient.click(dialog, MainWindow.language[172] + " " + kind);
			TestClient.choose(Paths.get("sessions"));
		}
		Path xls = Paths.get("sessions.xls");
		Path xml = Paths.get("sessions.xml");
		TestClient.waitFor(() -> Files.exists(xls) && Files.exists(xml));
		Thread.sleep(500);
		jxl.Sheet sheet = Workbook.getWorkbook(xls.toFile()).getSheet(0);
		// The sheet holds a header row and then one row for each report row.
		assertEquals(rows.size() + 1, sheet.getRows());
		// jxl's getCell takes the column first. Column 0 of row 3 is the totals row, after the
		// header and the two sessions.
		assertEquals(MainWindow.language[388], sheet.getCell(0, 3).getContents());
		String text = Files.readString(xml);
		assertTrue(text, text.startsWith("<?xml") && text.contains("<report type=\"connections_type\">")
				&& text.contains("3100"));

		// the GPIO report's "I/O" column makes a well-formed element name
		Path gpio = Paths.get("gpio.xml");
		Files.deleteIfExists(gpio);
		report(12, ReportType.GPIO_TYPE);
		TestClient.click(TestClient.showing(ReportDialog.class), MainWindow.language[172] + " XML");
		TestClient.choose(Paths.get("gpio"));
		TestClient.waitFor(() -> Files.exists(gpio));
		Thread.sleep(500);
		// Parsing throws if the GPIO report's XML is not well formed, which is all this step
		// checks.
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpio.toFile());
	}
}

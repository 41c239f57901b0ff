/*
 * Exercises two settings tabs through the same loop: enter values on the event thread, press the
 * button labelled language[202], then either expect the refusal message with the offending field
 * framed red, or wait until the settings table holds the joined string. A reload through
 * HostConnection then has to put each value back into its field. The helpers all share the single
 * running client that TestClient.loggedIn starts or reuses, so each test first waits for the
 * login's loads to finish.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.MonitoringPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The delivery settings tab and the monitoring tab: loaded, checked, saved.
 */
public class SettingsTabsTest {

	/**
	 * Runs through invokeAndWait, so the text is in place before the next step reads or saves it.
	 */
	private static void set(JTextField field, String text) throws Exception {
		TestClient.onEdt(() -> field.setText(text));
	}

	/**
	 * Clicks only an unticked box; ticking twice would otherwise clear it again.
	 */
	private static void tick(JCheckBox check) throws Exception {
		TestClient.onEdt(() -> {
			if (!check.isSelected()) check.doClick();
		});
	}

	/**
	 * Null when no row has this name.
	 */
	private static Object stored(String name) throws Exception {
		return TestClient.query("SELECT value FROM settings WHERE name = ?", name);
	}

	@Test
	public void deliverySettingsAreCheckedSavedAndLoaded() throws Exception {
		TestClient.loggedIn();
		JComponent tab = MainWindow.mw.servSetTab;
		List<JCheckBox> checks = TestClient.find(tab, JCheckBox.class);
		List<JTextField> fields = TestClient.find(tab, JTextField.class);
		// Field 0 takes the phone list and field 5 the mail address; fields 1 to 4 hold the time
		// window.
		JTextField phones = fields.get(0), mails = fields.get(5);
		// editable once the server's settings and the stored delivery settings are in
		TestClient.waitFor(checks.get(0)::isEnabled);
		tick(checks.get(0));
		tick(checks.get(2));
		set(phones, "+79001234567, +79007654321");
		set(mails, "ops@example");
		// "ops@example" has no dot after the @, and the test expects it refused with that field
		// marked.
		TestClient.click(tab, MainWindow.language[202]);
		assertEquals(MainWindow.language[53], TestClient.closeMessage());
		assertTrue(TestClient.marked(mails));

		set(mails, "ops@example.com");
		tick(checks.get(1));
		set(fields.get(1), "25");
		set(fields.get(2), "00");
		set(fields.get(3), "07");
		set(fields.get(4), "30");
		TestClient.click(tab, MainWindow.language[202]);
		assertEquals(MainWindow.language[53], TestClient.closeMessage());
		// The hour 25 is refused, and only field 1 is marked.
		assertTrue(TestClient.marked(fields.get(1)));

		set(fields.get(1), "22");
		TestClient.click(tab, MainWindow.language[202]);
		TestClient.waitFor(MainWindow.delSetSavedLabel::isVisible);
		// The time part shows how the fields join: fields 3 and 4 (07, 30) give the start and
		// fields 1 and 2 (22, 00) give the end, so 07:30-22:00.
		assertEquals("+79001234567, +79007654321;1;07:30-22:00;ops@example.com;1;;", stored("delivery"));

		// Empties the fields first so that the later wait can only pass once the reload has filled
		// them again.
		MainWindow.clearDelSet();
		TestClient.waitFor(() -> phones.getText().isEmpty());
		HostConnection.getDeliverySet(true);
		TestClient.waitFor(() -> phones.getText().equals("+79001234567, +79007654321"));
		// the fields are filled in one go on the event thread
		List<String> shown = new ArrayList<>();
		TestClient.onEdt(() -> fields.subList(1, 6).forEach(f -> shown.add(f.getText())));
		assertEquals(List.of("22", "00", "07", "30", "ops@example.com"), shown);
	}

	@Test
	public void monitoringSettingsAreCheckedSavedAndShownInTheDeviceTable() throws Exception {
		TestClient.loggedIn();
		MonitoringPanel tab = MainWindow.mw.servDelTab;
		List<JTextField> fields = TestClient.find(tab, JTextField.class);
		List<JRadioButton> radios = TestClient.find(tab, JRadioButton.class);
		JCheckBox delay = TestClient.find(tab, JCheckBox.class).stream()
				.filter(c -> c.getText().equals(MainWindow.language[464])).findFirst().orElseThrow();
		set(fields.get(0), "Door");
		// All three clicks go in one event-thread call, so the radio groups change together before
		// the tick and the save.
		TestClient.onEdt(() -> {
			radios.get(1).doClick();    // GPIO 1 warns at 1
			radios.get(4).doClick();    // GPIO 2 warns at 1
			radios.get(8).doClick();    // GPIO 3 has no rule
		});
		tick(delay);
		JTextField seconds = fields.get(3);
		set(seconds, "");
		TestClient.click(tab, MainWindow.language[202]);
		assertEquals(MainWindow.language[53], TestClient.closeMessage());
		// The refusal of the empty seconds field brings up a second message box, which is closed
		// here as well.
		TestClient.closeMessage();

		set(seconds, "30");
		TestClient.click(tab, MainWindow.language[202]);
		// Radio choices 1, 4 and 8 are stored as 1=1, 2=1 and 3=3, followed by the 30 seconds.
		TestClient.waitFor(() -> String.valueOf(stored("warnings")).matches("Door;[^;]*;[^;]*;1=1;2=1;3=3;30;.*"));
		// device 1 reads GPIO 1-3 as 0, 1, 0: no alarm, alarm, no rule
		TestClient.waitFor(() -> ((javax.swing.ImageIcon) MainWindow.devicesTable.getValueAt(0, DeviceTableModel.warnColumn))
				.getDescription().endsWith("bad013.png"));

		set(fields.get(0), "");
		// Field 0 is emptied so that the wait below only passes after the reload has written
		// "Door" back.
		HostConnection.getMonitoringSet(true);
		// the loader fills the fields one by one, off the event thread
		TestClient.waitFor(() -> fields.get(0).getText().equals("Door") && seconds.getText().equals("30"));

		// a window ticked on the SMS channel, which is then switched off, is not stored
		List<JCheckBox> checks = TestClient.find(tab, JCheckBox.class);
		// The SMS channel box has no text, so it is told apart by its x position of 10.
		JCheckBox sms = checks.stream().filter(c -> c.getText().isEmpty() && c.getX() == 10).findFirst().orElseThrow();
		JCheckBox window = checks.stream().filter(c -> c.getText().equals(MainWindow.language[265])).findFirst().orElseThrow();
		tick(sms);
		tick(window);
		TestClient.onEdt(sms::doClick);
		set(fields.get(0), "Gate");
		TestClient.click(tab, MainWindow.language[202]);
		// After the SMS box is switched off, the stored value holds 0 followed by an empty slot,
		// so the window ticked earlier is not kept.
		TestClient.waitFor(() -> String.valueOf(stored("warnings")).matches("Gate;[^;]*;[^;]*;1=1;2=1;3=3;30;[^;]*;[^;]*;0;;.*"));

		// a ';' would shift the settings, which are joined by ';'
		set(fields.get(0), "Gate; hall");
		TestClient.click(tab, MainWindow.language[202]);
		assertEquals(MainWindow.language[53], TestClient.closeMessage());
		assertTrue(TestClient.marked(fields.get(0)));
	}
}

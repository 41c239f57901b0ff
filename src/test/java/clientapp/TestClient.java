package clientapp;

import enums.ReportType;

import gui.ReportDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Starts the server stand-in on a freshly loaded database and the client, once per test run, as
 * the README says; and does what a user does on the screens.
 */
public class TestClient {
	public static final Path ROOT = Paths.get(System.getProperty("basedir", "../.."));
	public static final Path STANDIN_SETTINGS = ROOT.resolve("stubs/standin.properties");

	public static synchronized void start() throws Exception {
		if (MainWindow.mw != null) return;
		Process reset = new ProcessBuilder("bash", ROOT.resolve("stubs/db.sh").toString(), "reset").inheritIO().start();
		if (reset.waitFor() != 0) throw new IllegalStateException("stubs/db.sh reset failed");
		startServer(STANDIN_SETTINGS);
		ParseFiles.setPid("2147483646");
		MainWindow.main(new String[0]);
		waitFor(() -> MainWindow.mw.isShowing());
	}

	public static Properties settings(Path file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file)) {
			p.load(r);
		}
		return p;
	}

	/** Starts a stand-in with these settings unless one already answers on its port. */
	public static void startServer(Path settings) throws Exception {
		int port = Integer.parseInt(settings(settings).getProperty("port"));
		if (answers(port)) return;
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "standin.StandInServer", settings.toString())
				.redirectErrorStream(true).redirectOutput(Paths.get("standin-" + port + ".log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		waitFor(() -> answers(port));
	}

	private static boolean answers(int port) {
		try (Socket ignored = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Connection db() throws SQLException, IOException {
		Properties p = settings(STANDIN_SETTINGS);
		return DriverManager.getConnection(p.getProperty("db.url"), p.getProperty("db.user"), p.getProperty("db.password"));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			TimeUnit.MILLISECONDS.sleep(100);
		}
	}

	/** Runs on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Every component under the container, of the given class. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** Types the name and password into the login panel and presses the button. */
	public static void logIn(String user, String password) throws Exception {
		onEdt(() -> {
			find(MainWindow.loginPanel, JPasswordField.class).get(0).setText(password);
			find(MainWindow.loginPanel, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField))
					.findFirst().orElseThrow().setText(user);
			find(MainWindow.loginPanel, AbstractButton.class).get(0).doClick();
		});
	}

	/**
	 * Logs in as the seeded user unless logged in, and waits for the device table and for what the
	 * login loads (server settings, then delivery and monitoring settings) to be on the screen.
	 */
	public static void loggedIn() throws Exception {
		start();
		closeReports();
		if (MainWindow.isLoginShowing()) {
			logIn("operator", "operator");
			waitFor(() -> !MainWindow.isLoginShowing() && MainWindow.devicesTable.getRowCount() > 0
					&& !MainWindow.serverSettings.version.isEmpty());
		}
		// tasks run one by one, in order; a loaded task may queue another
		for (int i = 0; i < 2; i++) {
			boolean[] done = new boolean[1];
			HostConnection.addTask(new HostConnection.GeneralTask() {
				@Override
				public Boolean call() {
					return done[0] = true;
				}
			});
			waitFor(() -> done[0]);
		}
		onEdt(() -> {
		});
	}

	/** Logs out unless on the login panel, and waits until a new login cannot meet the old connection. */
	public static void loggedOut() throws Exception {
		start();
		if (!MainWindow.isLoginShowing()) {
			menu(MainWindow.language[507]);
		}
		// the connection is closed through the event queue; requests still waiting fail after it
		waitFor(() -> MainWindow.isLoginShowing() && HostConnection.sender == null);
		Thread.sleep(1500);
	}

	/** Chooses the menu item with this text, as a user clicks it (without waiting for what it opens). */
	public static void menu(String text) {
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < MainWindow.mw.getJMenuBar().getMenuCount(); i++) {
				for (Component c : MainWindow.mw.getJMenuBar().getMenu(i).getMenuComponents()) {
					if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
						((AbstractButton) c).doClick();
						return;
					}
				}
			}
			throw new AssertionError("no menu item " + text);
		});
	}

	/** Waits for a showing window holding a component of the given class, and returns that component. */
	public static <T> T showing(Class<T> type) throws Exception {
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && type.isInstance(w)) found.add(type.cast(w));
				if (w.isShowing()) found.addAll(find(w, type));
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Answers the open file chooser with this file. */
	public static void choose(Path file) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file.toAbsolutePath().toFile());
			chooser.approveSelection();
		});
	}

	/** Selects the device rows with these IMEIs. */
	public static void select(String... imeis) throws Exception {
		waitFor(() -> DeviceTableModel.devices.stream().map(d -> d.getImei()).collect(Collectors.toSet())
				.containsAll(List.of(imeis)));
		onEdt(() -> {
			MainWindow.devicesTable.clearSelection();
			for (int row = 0; row < MainWindow.devicesTable.getRowCount(); row++) {
				if (List.of(imeis).contains(MainWindow.devicesTable.getValueAt(row, DeviceTableModel.IMEIcolumn))) {
					MainWindow.devicesTable.addRowSelectionInterval(row, row);
				}
			}
		});
	}

	/** Adds a device to the server's database: IP address 127.0.0.1:port, service password 1234. */
	public static void addDevice(long imei, int state, String ips, int port) throws Exception {
		try (Connection db = db(); PreparedStatement insert = db.prepareStatement("INSERT INTO devices (imei, ips, "
				+ "description, state, ports, password, phone1, disdate) VALUES (?, ?, ?, ?, ?, '1234', '+70000000099', ?)")) {
			insert.setLong(1, imei);
			insert.setString(2, ips);
			insert.setString(3, "Device " + imei % 1000);
			insert.setInt(4, state);
			insert.setInt(5, port);
			insert.setLong(6, System.currentTimeMillis());
			insert.executeUpdate();
		}
	}

	/** The first column of the query's first row, or null. */
	public static Object query(String sql, Object... values) throws Exception {
		try (Connection db = db(); PreparedStatement q = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) q.setObject(i + 1, values[i]);
			ResultSet rs = q.executeQuery();
			if (!rs.next()) return null;
			return rs.getObject(1) instanceof Blob ? rs.getBytes(1) : rs.getObject(1);
		}
	}

	/** True when the field has the red frame of a refused value. */
	public static boolean marked(JTextField field) {
		return field.getBorder() instanceof LineBorder line && line.getLineColor().equals(Color.RED);
	}

	/** Presses the button with this text in the container (without waiting for what it does). */
	public static void click(Container in, String text) {
		SwingUtilities.invokeLater(() -> find(in, AbstractButton.class).stream()
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
	}

	/** Closes the open reports. */
	public static void closeReports() throws Exception {
		for (Window w : Window.getWindows()) {
			if (w instanceof ReportDialog) onEdt(w::dispose);
		}
	}

	/** Waits for a showing report of this type. */
	public static ReportDialog report(ReportType type) throws Exception {
		ReportDialog[] found = new ReportDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ReportDialog d && d.isShowing() && d.getModel().getReportType() == type) found[0] = d;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a message box, closes it and returns its text. */
	public static String closeMessage() throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				for (JOptionPane p : find(w, JOptionPane.class)) {
					if (p.isShowing()) pane[0] = p;
				}
			}
			return pane[0] != null;
		});
		onEdt(() -> SwingUtilities.getWindowAncestor(pane[0]).dispose());
		return pane[0].getMessage().toString();
	}
}

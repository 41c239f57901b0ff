/*
 * Starts the client and builds its one window, whose CardLayout switches between a login card and
 * a tabbed main card. Static fields hold the window, its tables and labels, and session state that
 * background threads and other classes read; most static helpers route UI changes through onEdt,
 * so any thread may call them. A login sends the server request and starts a waiting thread; once
 * accepted, startRefreshing shows the tabs and starts the refresh threads once. Device actions
 * read the selected IMEIs and hand the work to HostConnection or DBHelper, and the delivery tab
 * turns six strings to and from its fields.
 */
package clientapp;

import channelserver.Device;

import enums.CommandType;
import enums.ReportType;
import enums.StandardError;

import gui.ChangeDialog;
import gui.ConfDialog;
import gui.MonitoringPanel;
import gui.RawSmsDialog;
import gui.ReportDialog;
import gui.ShowColumnsDialog;
import gui.SmsAtmDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import reports.ReportEntry;
import reports.WriteExcel;

import utils.ExtensionFileFilter;
import utils.LaunchController;
import utils.Logger;
import utils.ServerSettings;
import utils.Validation;
import utils.ValidationAdapter;

/**
 * The client's start and main window: the login panel, then the tabs of devices, delivery
 * settings, new devices and (on terminal servers) monitoring.
 */
public class MainWindow extends JFrame {
	/**
	 * Line n of language_en.txt is language[n], counting from 0, so language[71] is its 72nd line;
	 * main fills it first because the constructor and every label read it.
	 */
	public static String[] language;
	/**
	 * Resolved in main from ParseFiles; an unknown host falls back to the loopback address instead
	 * of stopping the start.
	 */
	public static InetAddress IP;
	public static Integer PORT;
	/**
	 * Volatile because the poll and login-wait threads test it in their loops; exit sets it just
	 * before System.exit.
	 */
	public static volatile boolean stop = false;
	/**
	 * Set on the event dispatch thread inside main; static helpers that use it, such as
	 * showLoginStat and fillDelSet, need it set first.
	 */
	public static MainWindow mw;

	/**
	 * Empty until replaced with the server's settings; updColumnsDisp asks it whether the
	 * terminal-only columns may show.
	 */
	public static ServerSettings serverSettings = ServerSettings.emptySettings();
	/**
	 * isDelEnabled returns this, so it decides whether the delivery fields can be edited and
	 * saved.
	 */
	public static boolean mainMode = false;
	/** Poll the answers of GPIO and ADC commands. */
	public static boolean gpios = true;
	/** The device-table refresh period, in milliseconds. */
	public static int refreshPeriod = HostConnection.REFRESH_PERIOD;
	/**
	 * Set at login before the server answers; Device.isBlockedByMe and updateUserInfo read it.
	 */
	public static String user_name;
	public static String lastPass = "";
	public static String lastText = "";
	public static int lastSMS = 0;

	public static final Color lButStartCol = new Color(239, 239, 239);
	public static final Color lButEndCol = new Color(202, 202, 202);
	public static final Cursor defaultCursor = Cursor.getDefaultCursor();
	public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/**
	 * Loaded from pic/logo.png relative to the working directory, not from the resources.
	 */
	public static final Image logo = new ImageIcon("pic" + File.separatorChar + "logo.png").getImage();

	/**
	 * One dialog per report type; updSettingsLoaded creates the read-settings one on first use and
	 * reuses it afterwards.
	 */
	public static final Map<ReportType, ReportDialog> reportDialogs = new ConcurrentHashMap<>();
	/** Where the settings read from each device go: a file, or a folder for imei.atm2. */
	public static final Map<String, File> saveLoadedSettings = new ConcurrentHashMap<>();
	/**
	 * Keyed by IMEI in first-seen order, so reading a device again replaces its line without
	 * moving it. Only updSettingsLoaded's event-thread task touches it.
	 */
	private static final Map<String, ReportEntry> settingsLoaded = new LinkedHashMap<>();
	public static JDialog changeDialog;

	public static JPanel loginPanel;
	public static JTabbedPane jTabbedPane1;
	public static JTable devicesTable;
	public static JScrollPane jScrollPane1;
	public static JTable newDevsTable;
	public static JLabel curLabel;
	public static JLabel noIrzConnLabel;
	public static JLabel delSetSavedLabel;
	public static JPopupMenu deviceActionsPopup;
	public static JCheckBoxMenuItem enableGpioStateListener;
	public static JRadioButton allWarnings;
	public static JRadioButton warnRadio;

	public JPanel servSetTab;
	public JPanel deliveryPanel;
	public MonitoringPanel servDelTab;

	private static JLabel loginStatus;
	private static JLabel userLabel;
	private static JLabel smsProgressLabel;
	private static JButton showReportButton;
	/**
	 * Keeps startRefreshing from starting the background threads a second time when the user logs
	 * in again.
	 */
	private static boolean refreshing = false;
	private static ShowColumnsDialog columnsDialog;
	/**
	 * Preferred widths, 21 entries indexed by model column like ParseFiles.COLUMN_KEYS;
	 * updColumnsDisp reads columnWidths[i] for each shown column, so a new column needs an entry
	 * here.
	 */
	private static final int[] columnWidths = {130, 200, 140, 50, 60, 40, 60, 40, 140, 60, 80, 80, 40, 110, 110,
			120, 90, 60, 70, 60, 50};

	private final JTextField userField = new JTextField(15);
	private final JPasswordField passField = new JPasswordField(15);
	private final JTextField searchField = new JTextField(25);
	private final JTextField reportFrom = new JTextField(12);
	private final JTextField reportTo = new JTextField(12);
	private final ButtonGroup reportGroup = new ButtonGroup();
	/**
	 * Insertion order matters: createReportsPanel selects the first radio added as the default.
	 */
	private final Map<JRadioButton, Runnable> reports = new LinkedHashMap<>();
	/** The reports about the one selected device. */
	private final List<JRadioButton> deviceReports = new ArrayList<>();
	private final JCheckBox smsCheck = new JCheckBox();
	private final JCheckBox mailCheck = new JCheckBox();
	private final JCheckBox smsTimeCheck = new JCheckBox();
	private final JCheckBox mailTimeCheck = new JCheckBox();
	private final JTextField phonesField = new JTextField(30);
	private final JTextField mailsField = new JTextField(30);
	/** since hh, since mm, till hh, till mm. */
	private final JTextField[] smsTime = timeFields();
	private final JTextField[] mailTime = timeFields();

	/**
	 * The order is needed: the language table before anything reads it, the address before the
	 * window, and invokeAndWait so mw exists and is visible before HostConnection starts. A
	 * failure while building the window exits with status 1.
	 */
	public static void main(String[] args) {
		language = loadLanguage();
		Logger.setNeed(ParseFiles.isLogNeeded());
		try {
			IP = InetAddress.getByName(ParseFiles.getHost());
		} catch (UnknownHostException e) {
			Logger.log(StandardError.CONNECTION, e);
			IP = InetAddress.getLoopbackAddress();
		}
		PORT = ParseFiles.getPort();
		LaunchController.control();
		try {
			SwingUtilities.invokeAndWait(() -> {
				mw = new MainWindow();
				mw.setVisible(true);
			});
		} catch (Exception e) {
			Logger.log(StandardError.JAVA, e);
			System.exit(1);
		}
		new HostConnection().start();
	}

	/**
	 * The language table: line n of the resource is language[n].
	 */
	static String[] loadLanguage() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				MainWindow.class.getResourceAsStream("/language_en.txt"), StandardCharsets.UTF_8))) {
			// Lines keep their file order, so the array index is the line number from 0; an
			// IOException becomes IllegalStateException and stops the start.
			return reader.lines().toArray(String[]::new);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public MainWindow() {
		setTitle(language[71]);
		setIconImage(logo);
		setSize(1200, 760);
		setLocationRelativeTo(null);
		// Closing goes through exit, so a connected client disconnects first instead of the frame
		// closing at once.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		loginPanel = createLoginPanel();
		// The tables are built here, before updColumnsDisp runs at the end of the constructor and
		// reads devicesTable.
		jTabbedPane1 = new JTabbedPane();
		jTabbedPane1.addTab(language[71], createDevicesTab());
		servSetTab = new JPanel(new FlowLayout(FlowLayout.LEFT));
		deliveryPanel = createDeliveryPanel();
		servSetTab.add(deliveryPanel);
		jTabbedPane1.addTab(language[541], servSetTab);
		jTabbedPane1.addTab(language[542], createNewDevicesTab());
		servDelTab = new MonitoringPanel();
		servDelTab.setLanguage(language);
		servDelTab.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				servDelTab.setInnerLocation(servDelTab.getWidth());
			}
		});
		columnsDialog = new ShowColumnsDialog(this, true);

		JPanel main = new JPanel(new BorderLayout());
		main.add(jTabbedPane1, BorderLayout.CENTER);
		main.add(createStatusBar(), BorderLayout.SOUTH);
		// CardLayout shows the first card added, so the window opens on the login card;
		// showLoginStat switches cards by the names "login" and "main".
		getContentPane().setLayout(new CardLayout());
		getContentPane().add(loginPanel, "login");
		getContentPane().add(main, "main");
		setJMenuBar(createMenuBar());
		// Hidden until a login succeeds; showLoginStat shows it together with the main card.
		getJMenuBar().setVisible(false);
		updColumnsDisp();
	}

	private JPanel createLoginPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
		form.add(new JLabel(language[503]));
		form.add(userField);
		form.add(new JLabel(language[504]));
		form.add(passField);
		JButton login = new JButton(language[502]);
		login.addActionListener(e -> login());
		// Enter in the password field logs in just as the button does.
		passField.addActionListener(e -> login());
		form.add(new JLabel());
		form.add(login);
		// A single space rather than an empty text keeps the label's height, so the form does not
		// shift when a status appears.
		loginStatus = new JLabel(" ");
		loginStatus.setForeground(Color.RED);
		JPanel box = new JPanel(new BorderLayout(0, 10));
		box.add(form, BorderLayout.CENTER);
		box.add(loginStatus, BorderLayout.SOUTH);
		panel.add(box);
		return panel;
	}

	private JPanel createDevicesTab() {
		devicesTable = new JTable(new DeviceTableModel());
		// Each column keeps the width updColumnsDisp sets, and the pane scrolls sideways instead
		// of squeezing the columns into the view.
		devicesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// columns are hidden by width, never moved: dialogs read cells by column number
		devicesTable.getTableHeader().setReorderingAllowed(false);
		devicesTable.setRowHeight(20);
		jScrollPane1 = new JScrollPane(devicesTable);
		deviceActionsPopup = new JPopupMenu();
		for (Action a : deviceActions()) {
			deviceActionsPopup.add(a);
		}
		devicesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}

			// Called on both press and release because isPopupTrigger is true on one or the other
			// depending on the platform.
			private void popup(MouseEvent e) {
				int row = devicesTable.rowAtPoint(e.getPoint());
				if (e.isPopupTrigger() && row >= 0) {
					// A right-click on an unselected row selects only that row; on a selected row
					// it keeps the whole selection, so an action can apply to several devices.
					if (!devicesTable.isRowSelected(row)) devicesTable.setRowSelectionInterval(row, row);
					deviceActionsPopup.show(devicesTable, e.getX(), e.getY());
				}
			}
		});
		JPanel search = new JPanel(new FlowLayout(FlowLayout.LEFT));
		search.add(new JLabel(language[526]));
		search.add(searchField);
		searchField.addActionListener(e -> search());

		JPanel tab = new JPanel(new BorderLayout());
		tab.add(search, BorderLayout.NORTH);
		tab.add(jScrollPane1, BorderLayout.CENTER);
		tab.add(createReportsPanel(), BorderLayout.SOUTH);
		return tab;
	}

	private JPanel createReportsPanel() {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// the end of the current day, so that what happens after the window opened is in the reports
		reportTo.setText(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " 00:00");
		// The default span runs from seven days before the window opened to the end of that day,
		// in the dd.MM.yyyy HH:mm form parseDate reads.
		reportFrom.setText(format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))));
		JPanel all = new JPanel(new FlowLayout(FlowLayout.LEFT));
		all.add(new JLabel(language[527] + ":"));
		// Each radio's Runnable calls from() and to() only when Show report is pressed, so the
		// dates are read then and a bad one throws inside showReport.
		addReport(all, 437, () -> DBHelper.getAllConnectionsReport(from(), to()));
		addReport(all, 440, () -> DBHelper.getAllCommandsReport(from(), to()));
		allWarnings = addReport(all, 472, () -> DBHelper.getAllWarnsReport(from(), to()));
		addReport(all, 445, () -> DBHelper.getDevicesReport(from(), to()));
		addReport(all, 442, () -> DBHelper.getRemoteAutoReport(from(), to(), ReportType.CALL_TYPE));
		addReport(all, 441, () -> DBHelper.getRemoteAutoReport(from(), to(), ReportType.FRM_TYPE));
		addReport(all, 436, () -> DBHelper.getRemoteAutoReport(from(), to(), ReportType.SET_TYPE));
		addReport(all, 443, () -> DBHelper.getRemoteAutoReport(from(), to(), ReportType.SMS_TYPE));
		JPanel one = new JPanel(new FlowLayout(FlowLayout.LEFT));
		one.add(new JLabel(language[528] + ":"));
		// selectedImei is also read when the report runs; showReport refuses these reports unless
		// exactly one device is selected.
		addDeviceReport(one, 205, () -> DBHelper.getFullSingleReport(from(), to(), selectedImei()));
		addDeviceReport(one, 437, () -> DBHelper.getGPRSReport(from(), to(), selectedImei()));
		addDeviceReport(one, 381, () -> DBHelper.getCommandSettingsReport(from(), to(), selectedImei()));
		addDeviceReport(one, 379, () -> DBHelper.getCommandStateReport(from(), to(), selectedImei()));
		addDeviceReport(one, 354, () -> DBHelper.getCommandGpioReport(from(), to(), selectedImei()));
		warnRadio = addDeviceReport(one, 472, () -> DBHelper.getWarnReport(from(), to(), selectedImei()));
		// Both warning radios start hidden but stay in the button group and the map; they are
		// public fields, so their visibility can be changed from elsewhere.
		allWarnings.setVisible(false);
		warnRadio.setVisible(false);
		// All radios share one ButtonGroup, so exactly one report is selected from the start.
		reports.keySet().iterator().next().setSelected(true);

		JPanel dates = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dates.add(new JLabel(language[94]));
		dates.add(reportFrom);
		dates.add(new JLabel(language[97]));
		dates.add(reportTo);
		showReportButton = new JButton(language[529]);
		showReportButton.addActionListener(e -> showReport());
		dates.add(showReportButton);
		JPanel panel = new JPanel(new GridLayout(3, 1));
		panel.setBorder(BorderFactory.createTitledBorder(language[509]));
		panel.add(all);
		panel.add(one);
		panel.add(dates);
		return panel;
	}

	private JRadioButton addReport(JPanel panel, int text, Runnable report) {
		JRadioButton radio = new JRadioButton(language[text]);
		reportGroup.add(radio);
		panel.add(radio);
		reports.put(radio, report);
		return radio;
	}

	private JRadioButton addDeviceReport(JPanel panel, int text, Runnable report) {
		JRadioButton radio = addReport(panel, text, report);
		deviceReports.add(radio);
		return radio;
	}

	private Date from() {
		return parseDate(reportFrom.getText());
	}

	private Date to() {
		return parseDate(reportTo.getText());
	}

	private static Date parseDate(String text) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			// Strict parsing refuses a day 32 or a minute 61 instead of rolling them into the next
			// month or hour.
			format.setLenient(false);
			return format.parse(text.trim());
		} catch (ParseException e) {
			// Callers get an unchecked exception holding the refused text instead of
			// ParseException; from() and to() rely on it to fail inside the report Runnables.
			throw new IllegalArgumentException(text);
		}
	}

	private void showReport() {
		for (JTextField field : List.of(reportFrom, reportTo)) {
			try {
				// parse either returns a date or throws, so this marks the field normal and the
				// catch marks it red; both fields are marked even when the report then fails.
				showValid(field, parseDate(field.getText()) != null);
			} catch (IllegalArgumentException e) {
				showValid(field, false);
			}
		}
		// The ButtonGroup leaves at most one radio selected, so at most one report runs per press.
		for (Map.Entry<JRadioButton, Runnable> report : reports.entrySet()) {
			if (!report.getKey().isSelected()) continue;
			try {
				if (deviceReports.contains(report.getKey()) && selectedImei() == null) {
					showError(language[530], language[12]);
					return;
				}
				// The button is disabled and the wait cursor set only after run returns without
				// throwing; reportLoaded undoes both.
				report.getValue().run();
				showReportButton.setEnabled(false);
				setCursor(waitCursor);
			} catch (IllegalArgumentException e) {
				showError(language[540], language[12]);
			}
		}
	}

	private JPanel createNewDevicesTab() {
		newDevsTable = new JTable(new NewDevsTableModel()) {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// The renderer component is shared by all cells, so a cell that is neither invalid
				// nor selected is reset to white; otherwise it would keep the pink of the last
				// invalid cell painted.
				if (((NewDevsTableModel) getModel()).isInvalid(row, column)) c.setBackground(Color.PINK);
				else if (!isRowSelected(row)) c.setBackground(Color.WHITE);
				return c;
			}
		};
		newDevsTable.setRowHeight(22);
		newDevsTable.getTableHeader().setReorderingAllowed(false);
		newDevsTable.getColumnModel().getColumn(NewDevsTableModel.DEVICE_TYPE_COLUMN).setCellEditor(
				new DefaultCellEditor(new JComboBox<>(new String[]{language[190], language[189]}) {{
					setEditable(true);
				}}));
		// The approve and reject columns become clickable buttons that pass the clicked model row
		// to the HostConnection actions.
		new ButtonCell(newDevsTable, NewDevsTableModel.APPROVE_COLUMN, HostConnection.addAction);
		new ButtonCell(newDevsTable, NewDevsTableModel.REJECT_COLUMN, HostConnection.rejAction);
		JButton approveAll = new JButton(language[512]);
		approveAll.addActionListener(e -> HostConnection.approveAllDevices());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(approveAll);
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(newDevsTable), BorderLayout.CENTER);
		tab.add(buttons, BorderLayout.SOUTH);
		return tab;
	}

	/**
	 * A button in every row of a column; it runs the action with the model row as its command.
	 */
	private static class ButtonCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
		/**
		 * Two buttons: one only paints every row, the other is the live editor that receives the
		 * click.
		 */
		private final JButton renderer = new JButton();
		private final JButton editor = new JButton();

		ButtonCell(JTable table, int column, Action action) {
			editor.addActionListener(e -> {
				// The editing row is a view row; converting it to the model row keeps the action
				// on the right device when the view is sorted or filtered. The row travels as the
				// event's command string, so the action has to parse it.
				int row = table.convertRowIndexToModel(table.getEditingRow());
				action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
			});
			TableColumn c = table.getColumnModel().getColumn(column);
			c.setCellRenderer(this);
			c.setCellEditor(this);
		}

		@Override
		public Component getTableCellRendererComponent(JTable t, Object value, boolean s, boolean f, int row, int col) {
			renderer.setText(String.valueOf(value));
			// A row whose cell is not editable paints a disabled button, and JTable starts no
			// editor there, so it cannot be clicked.
			renderer.setEnabled(t.isCellEditable(row, col));
			return renderer;
		}

		@Override
		public Component getTableCellEditorComponent(JTable t, Object value, boolean s, int row, int col) {
			editor.setText(String.valueOf(value));
			return editor;
		}

		@Override
		public Object getCellEditorValue() {
			// Editing hands back the button's own label, which getTableCellEditorComponent set
			// from the cell value.
			return editor.getText();
		}
	}

	private JPanel createDeliveryPanel() {
		JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
		panel.add(deliveryRow(smsCheck, language[544], new JLabel(language[267]), phonesField));
		panel.add(timeRow(smsTimeCheck, language[265], smsTime));
		panel.add(deliveryRow(mailCheck, language[543], new JLabel("Email"), mailsField));
		panel.add(timeRow(mailTimeCheck, language[469], mailTime));
		JButton save = new JButton(language[202]);
		save.addActionListener(e -> saveDeliverySet());
		delSetSavedLabel = new JLabel(language[145]);
		delSetSavedLabel.setVisible(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(save);
		buttons.add(delSetSavedLabel);
		panel.add(buttons);
		// Every checkbox reruns enableDelivery, so the enabled states follow each click.
		smsCheck.addActionListener(e -> enableDelivery());
		mailCheck.addActionListener(e -> enableDelivery());
		smsTimeCheck.addActionListener(e -> enableDelivery());
		mailTimeCheck.addActionListener(e -> enableDelivery());
		// Run once here so the fields start in the state mainMode gives, all disabled while it is
		// false.
		enableDelivery();
		return panel;
	}

	private static JPanel deliveryRow(JCheckBox check, String text, JLabel label, JTextField field) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		check.setText(text);
		row.add(check);
		row.add(label);
		row.add(field);
		return row;
	}

	/**
	 * The four fields are laid out in the order since hh, since mm, till hh, till mm that
	 * addDelivery and fillDelivery index by.
	 */
	private static JPanel timeRow(JCheckBox check, String text, JTextField[] fields) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		check.setText(text);
		row.add(check);
		row.add(new JLabel(language[94]));
		row.add(fields[0]);
		row.add(new JLabel(":"));
		row.add(fields[1]);
		row.add(new JLabel(language[97]));
		row.add(fields[2]);
		row.add(new JLabel(":"));
		row.add(fields[3]);
		return row;
	}

	private static JTextField[] timeFields() {
		JTextField[] fields = new JTextField[4];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new JTextField(2);
			fields[i].addKeyListener(new ValidationAdapter(fields[i], 2, "[0-9]"));
		}
		return fields;
	}

	private void enableDelivery() {
		// The enabled state cascades: mainMode enables the channel checkboxes, a ticked channel
		// enables its address field and pause checkbox, and an enabled, ticked pause enables its
		// four time fields. With mainMode on, SMS ticked and its pause unticked, the phones field
		// and pause box are enabled but the SMS time fields are not.
		boolean enabled = isDelEnabled();
		smsCheck.setEnabled(enabled);
		mailCheck.setEnabled(enabled);
		phonesField.setEnabled(enabled && smsCheck.isSelected());
		mailsField.setEnabled(enabled && mailCheck.isSelected());
		smsTimeCheck.setEnabled(enabled && smsCheck.isSelected());
		mailTimeCheck.setEnabled(enabled && mailCheck.isSelected());
		for (int i = 0; i < 4; i++) {
			smsTime[i].setEnabled(smsTimeCheck.isEnabled() && smsTimeCheck.isSelected());
			mailTime[i].setEnabled(mailTimeCheck.isEnabled() && mailTimeCheck.isSelected());
		}
	}

	/**
	 * The list the server keeps: phones, SMS on (1/0), SMS pause "till-since" (or empty), then
	 * the same three for e-mail.
	 */
	private void saveDeliverySet() {
		// Does nothing while the delivery settings are not enabled.
		if (!isDelEnabled()) return;
		boolean valid = checkDelivery(smsCheck, phonesField, p -> Validation.isPhone(p, false), smsTimeCheck, smsTime);
		// &= rather than && so the e-mail check still runs, and marks its fields, when the SMS
		// check has already failed.
		valid &= checkDelivery(mailCheck, mailsField, Validation::isEmail, mailTimeCheck, mailTime);
		if (!valid) {
			showError(language[53], language[12]);
			return;
		}
		// Six strings in a fixed order, phones, on flag and pause, then the same three for e-mail;
		// fillDelivery reads them back in that order.
		LinkedList<String> set = new LinkedList<>();
		addDelivery(set, phonesField, smsCheck, smsTimeCheck, smsTime);
		addDelivery(set, mailsField, mailCheck, mailTimeCheck, mailTime);
		servSetTab.setCursor(waitCursor);
		HostConnection.setDeliverySet(set);
	}

	private static boolean checkDelivery(JCheckBox check, JTextField field, Predicate<String> validValue, JCheckBox timeCheck,
										 JTextField[] time) {
		boolean valid = true;
		// Borders are reset first so marks from an earlier save clear; an unticked channel passes
		// whatever its fields hold.
		showValid(field, true);
		for (JTextField t : time) showValid(t, true);
		if (!check.isSelected()) return true;
		// Splitting on a comma plus any following spaces turns "a, b ,c" into "a", "b " and "c",
		// each then trimmed and tested; an empty field gives one empty value, tested like any
		// other.
		for (String value : field.getText().trim().split(",\\s*")) {
			if (!validValue.test(value.trim())) {
				showValid(field, false);
				valid = false;
			}
		}
		// The time check is the left operand, so it runs, and marks its fields, even when an
		// address was refused.
		return MonitoringPanel.checkSelectedTime(timeCheck, time[0], time[1], time[2], time[3]) && valid;
	}

	/**
	 * The pause is written till first: since 22:00 till 07:30 gives "07:30-22:00"; with the
	 * channel off or the pause unticked the third value is "".
	 */
	private static void addDelivery(List<String> set, JTextField field, JCheckBox check, JCheckBox timeCheck, JTextField[] time) {
		set.add(field.getText().trim());
		set.add(check.isSelected() ? "1" : "0");
		// the pause is checked only while its channel is on
		set.add(check.isSelected() && timeCheck.isSelected() ? time[2].getText() + ":" + time[3].getText() + "-"
				+ time[0].getText() + ":" + time[1].getText() : "");
	}

	private JPanel createStatusBar() {
		curLabel = new JLabel(" ");
		// Hidden until showConnLost(true), which also resets its text each time.
		noIrzConnLabel = new JLabel(language[323]);
		noIrzConnLabel.setForeground(Color.RED);
		noIrzConnLabel.setVisible(false);
		smsProgressLabel = new JLabel();
		smsProgressLabel.setVisible(false);
		userLabel = new JLabel();
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 2));
		bar.add(curLabel);
		bar.add(noIrzConnLabel);
		bar.add(smsProgressLabel);
		bar.add(userLabel);
		return bar;
	}

	/**
	 * Wraps a Runnable in a Swing Action titled from the language table.
	 */
	private static Action action(int text, Runnable run) {
		return new AbstractAction(language[text]) {
			@Override
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
	}

	private List<Action> deviceActions() {
		// Called once for the popup and once for the menu, so each gets its own Action objects
		// with the same titles and targets.
		return List.of(
				action(513, this::editDevice),
				action(514, () -> removeDevices(false)),
				action(515, () -> removeDevices(true)),
				action(516, this::sendCommand),
				action(60, this::sendSms),
				action(517, this::callDevices),
				action(518, () -> uploadFile(true)),
				action(519, () -> uploadFile(false)),
				action(520, this::readSettings));
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu devices = new JMenu(language[71]);
		for (Action a : deviceActions()) {
			devices.add(a);
		}
		devices.addSeparator();
		devices.add(action(321, () -> {
			columnsDialog.setLocationRelativeTo(this);
			columnsDialog.setVisible(true);
		}));
		devices.add(action(521, this::saveTable));
		JMenu service = new JMenu(language[508]);
		service.add(action(522, () -> {
			RawSmsDialog dialog = new RawSmsDialog(this);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		}));
		service.add(action(523, HostConnection::updateSignalLevels));
		service.add(action(524, this::downloadFile));
		enableGpioStateListener = new JCheckBoxMenuItem(language[525], true);
		// The gpios flag follows this item, which starts ticked to match the flag's initial true.
		enableGpioStateListener.addActionListener(e -> gpios = enableGpioStateListener.isSelected());
		service.add(enableGpioStateListener);
		service.addSeparator();
		service.add(action(507, () -> {
			// The login panel comes up with a blank status ("logout" falls to the default case)
			// before the disconnect is requested.
			showLoginStat(true, "logout");
			HostConnection.softDisconnect();
		}));
		bar.add(devices);
		bar.add(service);
		return bar;
	}

	// ---------------------------------------------------------------- login

	private void login() {
		String name = userField.getText().trim();
		String pass = new String(passField.getPassword());
		// Stored before the server answers, so lock checks and the user label use the name at
		// once.
		user_name = name;
		HostConnection.rememberLoginData(name, pass);
		loginStatus.setText(language[505]);
		// The login runs asynchronously; the thread below polls loginResult every 100 ms until it
		// leaves NOTREADY or the client stops.
		HostConnection.login(name, pass, true);
		new Thread(() -> {
			while (HostConnection.loginResult == HostConnection.NOTREADY && !stop) {
				try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
			// No connection shows its reason and an error box; any other refusal returns to the
			// login panel with a blank status, and OK needs nothing here.
			if (HostConnection.loginResult == HostConnection.NOCONN) {
				showLoginStat(true, "noconn");
				showError(language[506], language[12]);
			} else if (HostConnection.loginResult != HostConnection.OK) {
				showLoginStat(true, "");
			}
		}).start();
	}

	/**
	 * After the server accepted the login: the tabs, the server settings, and (once) the
	 * refreshing threads.
	 */
	public static void startRefreshing() {
		try {
			// invokeAndWait makes the tabs show before the settings requests start; it cannot be
			// used on the event dispatch thread, so this method must be called off it.
			SwingUtilities.invokeAndWait(() -> showLoginStat(false, ""));
		} catch (Exception e) {
			Logger.log(StandardError.JAVA, e);
		}
		HostConnection.getServerSettings();
		HostConnection.getDeliverySet(true);
		// The device refresh, the poll thread and the GPIO and ADC listener start only on the
		// first accepted login; later logins in the same run reuse them.
		if (!refreshing) {
			refreshing = true;
			new Thread(DBHelper::startDeviceRefreshing).start();
			new CheckNewPassThread().start();
			DBHelper.RefreshCommands.startListenGpioAndAdcData();
		}
	}

	/**
	 * Shows the login panel (why: "soft" version mismatch, "disconnectS" connection lost,
	 * "noconn" no server) or the tabs.
	 */
	public static void showLoginStat(boolean show, String why) {
		onEdt(() -> {
			// a connection that closes after the login panel came up keeps the reason shown
			if (show && loginPanel.isVisible() && why.equals("disconnectS")) return;
			((CardLayout) mw.getContentPane().getLayout()).show(mw.getContentPane(), show ? "login" : "main");
			// DBHelper.showDisconnect disables the table
			if (!show) devicesTable.setEnabled(true);
			mw.getJMenuBar().setVisible(!show);
			// Any reason not listed, such as "logout" or "", sets the status to a single space.
			switch (why) {
				case "soft" -> loginStatus.setText(language[269]);
				case "disconnectS" -> loginStatus.setText(language[323]);
				case "connect1" -> loginStatus.setText(language[505]);
				case "noconn" -> loginStatus.setText(language[506]);
				default -> loginStatus.setText(" ");
			}
		});
	}

	public static boolean isLoginShowing() {
		// Read by the poll thread, which skips its server calls while the login card is up.
		return loginPanel.isVisible();
	}

	public static void interruptThread(Thread thread) {
		if (thread != null && thread.isAlive()) thread.interrupt();
	}

	private void exit() {
		// A connected client disconnects and then waits 500 ms so the request can go out before
		// the process ends; stop is set for the background threads either way.
		if (HostConnection.isConnected()) {
			HostConnection.softDisconnect();
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException ignored) {
			}
		}
		stop = true;
		System.exit(0);
	}

	// ---------------------------------------------------------------- messages

	private static void onEdt(Runnable r) {
		// On the event dispatch thread the task runs at once and synchronously; from any other
		// thread it is queued and this returns before it runs.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	public static void showError(String message, String title) {
		onEdt(() -> JOptionPane.showMessageDialog(mw, message, title, JOptionPane.ERROR_MESSAGE));
	}

	public static void showMessage(String message, String title) {
		onEdt(() -> JOptionPane.showMessageDialog(mw, message, title, JOptionPane.INFORMATION_MESSAGE));
	}

	public static void showErrorApplicationIsLaunched(String message, String title) {
		// Shown directly with no parent window, so it works before mw exists.
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** A red border on a value that was refused, the usual one otherwise. */
	public static void showValid(JComponent field, boolean valid) {
		// A fresh JTextField supplies the look and feel's normal border to restore.
		field.setBorder(valid ? new JTextField().getBorder() : BorderFactory.createLineBorder(Color.RED, 2));
	}

	public static void showConnLost(boolean lost) {
		onEdt(() -> {
			noIrzConnLabel.setText(language[323]);
			noIrzConnLabel.setVisible(lost);
		});
	}

	public static void reportLoaded(String mode, boolean connected) {
		onEdt(() -> {
			// Undoes what showReport set when the report started.
			showReportButton.setEnabled(true);
			mw.setCursor(defaultCursor);
		});
	}

	public static void updateUserInfo() {
		onEdt(() -> userLabel.setText(language[503] + ": " + user_name + ", " + IP.getHostName() + ":" + PORT
				+ ", " + serverSettings.version));
	}

	// ---------------------------------------------------------------- device table

	private void search() {
		String text = searchField.getText().trim();
		devicesTable.clearSelection();
		if (text.isEmpty()) return;
		// search returns model rows; selectRows converts them to view rows, and the first match is
		// scrolled into view. Empty text only clears the selection.
		List<Integer> rows = ((DeviceTableModel) devicesTable.getModel()).search(text);
		selectRows(devicesTable, rows);
		if (!rows.isEmpty()) {
			devicesTable.scrollRectToVisible(devicesTable.getCellRect(devicesTable.convertRowIndexToView(rows.get(0)), 0, true));
		}
	}

	public static void selectRows(JTable table, List<Integer> rows) {
		table.clearSelection();
		for (int row : rows) {
			// rows are model indices, converted here so a sorted view selects the right lines.
			int view = table.convertRowIndexToView(row);
			table.addRowSelectionInterval(view, view);
		}
	}

	/**
	 * Shows the columns chosen in the settings; the others keep their place with no width. The
	 * warning and UPS columns show on terminal servers only.
	 */
	public static void updColumnsDisp() {
		onEdt(() -> {
			List<String> shown = ParseFiles.getColumnsShown();
			// Columns are hidden by width, not removed, so indices stay the same in model and
			// view. The loop stops at the shorter of COLUMN_KEYS and the table's columns.
			for (int i = 0; i < ParseFiles.COLUMN_KEYS.length && i < devicesTable.getColumnCount(); i++) {
				boolean terminalOnly = i == DeviceTableModel.warnColumn || i == DeviceTableModel.upsColumn;
				// The warning and UPS columns need both the user's choice and a terminal server;
				// the others need only the choice.
				boolean show = shown.contains(ParseFiles.COLUMN_KEYS[i]) && (!terminalOnly || serverSettings.isTerminal());
				TableColumn column = devicesTable.getColumnModel().getColumn(i);
				// A minimum of 0 lets a maximum of 0 take effect; a shown column gets its
				// columnWidths entry, for example 130 for column 0, and no upper limit.
				column.setMinWidth(0);
				column.setMaxWidth(show ? Integer.MAX_VALUE : 0);
				column.setPreferredWidth(show ? columnWidths[i] : 0);
			}
		});
	}

	public static void resetDevicesTable() {
		updColumnsDisp();
	}

	private static List<String> selectedImeis() {
		List<String> imeis = new ArrayList<>();
		for (int row : devicesTable.getSelectedRows()) {
			// Reading the IMEI at a fixed column index works only because the columns are never
			// reordered.
			imeis.add(devicesTable.getValueAt(row, DeviceTableModel.IMEIcolumn).toString());
		}
		return imeis;
	}

	/** The only selected device, or null. */
	private static String selectedImei() {
		List<String> imeis = selectedImeis();
		// Null both for no selection and for several.
		return imeis.size() == 1 ? imeis.get(0) : null;
	}

	/** The selected devices' IMEIs; with none selected, says so. */
	private static List<String> selectedImeisOrWarn() {
		List<String> imeis = selectedImeis();
		if (imeis.isEmpty()) showError(language[531], language[12]);
		return imeis;
	}

	private static List<Device> selectedDevices() {
		// Each selected IMEI is looked up in the table model; an empty selection has already shown
		// the warning.
		return selectedImeisOrWarn().stream().map(DeviceTableModel::getDevice).toList();
	}

	private void editDevice() {
		String imei = selectedImei();
		if (imei == null) {
			showError(language[530], language[12]);
			return;
		}
		Device device = DeviceTableModel.getDevice(imei);
		// A device locked by another user cannot be edited; a lock held by this user is allowed.
		if (device.isBlocked()) {
			showError(language[11] + " " + language[319], language[12]);
			return;
		}
		ChangeDialog dialog = new ChangeDialog(this, device);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void removeDevices(boolean hard) {
		List<String> imeis = selectedImeisOrWarn();
		// The confirmation names every selected IMEI; hard picks title text 515 rather than 514
		// and is passed on to DBHelper.
		if (!imeis.isEmpty() && new ConfDialog(this, true).showDialog(language[hard ? 515 : 514] + ": " + String.join(", ", imeis) + "?", language[217])) {
			DBHelper.removeDevices(imeis.toArray(new String[0]), hard);
		}
	}

	private void sendCommand() {
		List<Device> devices = selectedDevices();
		if (devices.isEmpty()) return;
		JComboBox<CommandType> type = new JComboBox<>(CommandType.values());
		JTextField command = new JTextField(25);
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.add(new JLabel(language[534]));
		panel.add(type);
		panel.add(new JLabel(language[533]));
		panel.add(command);
		// Cancel or an empty command text sends nothing.
		if (JOptionPane.showConfirmDialog(this, panel, language[516], JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
				|| command.getText().isEmpty()) return;
		ArrayList<String[]> imPass = new ArrayList<>();
		for (Device d : devices) {
			// Each array holds imei, password, description and encapsulation in that order, as
			// sendCommandToDevs takes them.
			imPass.add(new String[]{d.getImei(), d.getPassword(), d.getDescription(), d.getEncapsulation()});
		}
		DBHelper.sendCommandToDevs(imPass, command.getText().getBytes(StandardCharsets.UTF_8),
				(CommandType) type.getSelectedItem(), false, false);
	}

	private void sendSms() {
		if (selectedImeisOrWarn().isEmpty()) return;
		SmsAtmDialog dialog = new SmsAtmDialog(this, true, smsTemplates());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * SMS templates of the resource sms_en.txt: key|text|title|hint a line.
	 */
	static HashMap<String, String[]> smsTemplates() {
		// A LinkedHashMap keeps the templates in file order; a repeated key replaces the text but
		// keeps its first position.
		HashMap<String, String[]> templates = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				MainWindow.class.getResourceAsStream("/sms_en.txt"), StandardCharsets.UTF_8))) {
			// Limit 4 lets the hint hold '|', so "k|t|ti|h|x" gives hint "h|x"; lines with fewer
			// than four parts are skipped. A read error is logged and the templates read so far
			// are returned.
			reader.lines().map(l -> l.split("\\|", 4)).filter(l -> l.length == 4)
					.forEach(l -> templates.put(l[0], new String[]{l[1], l[2], l[3]}));
		} catch (IOException e) {
			Logger.log(StandardError.FILE, e);
		}
		return templates;
	}

	private void callDevices() {
		List<String> imeis = selectedImeisOrWarn();
		if (imeis.isEmpty()) return;
		String description = JOptionPane.showInputDialog(this, language[535], language[517], JOptionPane.QUESTION_MESSAGE);
		// Cancel returns null and sends nothing; an empty description is still sent.
		if (description != null) HostConnection.callDevices(imeis, description);
	}

	/** Firmware or a settings file for the selected devices. */
	private void uploadFile(boolean firmware) {
		List<Device> devices = selectedDevices();
		if (devices.isEmpty()) return;
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File file = chooser.getSelectedFile();
		try {
			// The whole file is read into memory before any request; a read error is logged and
			// reported to the user.
			byte[] bytes = Files.readAllBytes(file.toPath());
			// imeis and passwords come from the same list, so entry i of each belongs to the same
			// device.
			String[] imeis = devices.stream().map(Device::getImei).toArray(String[]::new);
			String[] passwords = devices.stream().map(Device::getPassword).toArray(String[]::new);
			if (firmware) {
				HostConnection.firmwareATM(imeis, bytes, passwords, file.getAbsolutePath());
			} else {
				// The flag is true only when every selected device has an otap value.
				HostConnection.sendRemoteSettings(imeis, bytes, devices.stream().allMatch(Device::isTC65), passwords,
						file.getAbsolutePath());
			}
		} catch (IOException e) {
			Logger.log(StandardError.FILE, e);
			showError(language[169], language[12]);
		}
	}

	/** Reads the settings of the selected devices into imei.atm2 files of a chosen folder. */
	private void readSettings() {
		List<Device> devices = selectedDevices();
		if (devices.isEmpty()) return;
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		// a folder name typed in the chooser is made, so each device gets its own file in it
		chooser.getSelectedFile().mkdirs();
		List<String[]> imPass = new ArrayList<>();
		for (Device d : devices) {
			// All devices map to the same folder, where each gets its own imei.atm2 file; each
			// gets a pending line in the read-settings list before the request goes out.
			saveLoadedSettings.put(d.getImei(), chooser.getSelectedFile());
			imPass.add(new String[]{d.getImei(), d.getPassword()});
			updSettingsLoaded(d.getImei(), language[538], "");
		}
		HostConnection.getDevSettings(imPass);
	}

	/**
	 * One line of the list of settings read from devices.
	 */
	public static void updSettingsLoaded(String imei, String status, String path) {
		onEdt(() -> {
			settingsLoaded.put(imei, new ReportEntry(imei, imei,
					List.of(imei, DeviceTableModel.getDeviceNotNull(imei).getDescription(), status, path)));
			ReportDialog dialog = reportDialogs.get(ReportType.READ_SETTINGS_TYPE);
			if (dialog == null) {
				dialog = new ReportDialog(ReportType.READ_SETTINGS_TYPE);
				dialog.setTitle(language[520]);
				dialog.setSize(dialog.getPreferredSize());
				dialog.setLocationRelativeTo(mw);
				reportDialogs.put(ReportType.READ_SETTINGS_TYPE, dialog);
			}
			// The dialog gets a fresh list of the lines in first-seen order, and setVisible brings
			// it back if it was closed.
			dialog.setDataVector(new ArrayList<>(settingsLoaded.values()));
			dialog.setVisible(true);
		});
	}

	private void saveTable() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFileFilter("xls", new String[]{"xls"}));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		String path = chooser.getSelectedFile().getAbsolutePath();
		WriteExcel writer = new WriteExcel();
		// The extension check ignores case, so "Devices.XLS" is kept and "devices" becomes
		// "devices.xls".
		writer.setOutputFile(path.toLowerCase().endsWith(".xls") ? path : path + ".xls");
		try {
			writer.writeCurrentReport(DeviceTableModel.devices);
		} catch (Exception e) {
			Logger.log(StandardError.FILE, e);
			showError(language[170], language[12]);
		}
	}

	private void downloadFile() {
		String key = JOptionPane.showInputDialog(this, language[536], language[524], JOptionPane.QUESTION_MESSAGE);
		if (key == null || key.isBlank()) return;
		long fileKey;
		try {
			// The key is read as unsigned hex: "ff" gives 255, and up to 16 digits fit,
			// "ffffffffffffffff" giving -1 as a signed long.
			fileKey = Long.parseUnsignedLong(key.trim(), 16);
		} catch (NumberFormatException e) {
			showError(language[536], language[12]);
			return;
		}
		// The download runs off the event dispatch thread; an IOException's message is shown as
		// the error.
		new Thread(() -> {
			try {
				DBHelper.loadFile(fileKey);
			} catch (IOException e) {
				showError(e.getMessage(), language[12]);
			}
		}).start();
	}

	// ---------------------------------------------------------------- raw SMS progress

	public static void smsSendingStarted(int count) {
		onEdt(() -> {
			smsProgressLabel.setText(language[539] + ": 0/" + count);
			smsProgressLabel.setVisible(true);
		});
	}

	/**
	 * The server's progress "done;all"; the poll stops when all are done.
	 */
	public static void setSmsProgress(String progress) {
		String[] p = progress.split(";");
		// A reply without a ';' is ignored; "3;10" shows "3/10", and "10;10" also clears the
		// progress flag so the poll thread stops asking.
		if (p.length < 2) return;
		onEdt(() -> smsProgressLabel.setText(language[539] + ": " + p[0] + "/" + p[1]));
		// The flag is cleared here at once, not on the event thread, and only when the two texts
		// are equal.
		if (p[0].equals(p[1])) CheckNewPassThread.setNeedProgressFlag(false);
	}

	// ---------------------------------------------------------------- delivery settings tab

	public static boolean isDelEnabled() {
		return mainMode;
	}

	public static void clearDelSet() {
		// Six values that leave both channels empty, off and without a pause.
		onEdt(() -> fillDelSet(new LinkedList<>(List.of("", "0", "", "", "0", ""))));
	}

	public static void fillDelSet(LinkedList<String> set) {
		onEdt(() -> {
			// Both calls consume the same list: SMS takes the first three values, e-mail the next
			// three, and the caller's list loses what was read.
			mw.fillDelivery(set, mw.phonesField, mw.smsCheck, mw.smsTimeCheck, mw.smsTime);
			mw.fillDelivery(set, mw.mailsField, mw.mailCheck, mw.mailTimeCheck, mw.mailTime);
			mw.enableDelivery();
		});
	}

	private void fillDelivery(LinkedList<String> set, JTextField field, JCheckBox check, JCheckBox timeCheck, JTextField[] time) {
		// A list that runs short leaves the remaining field empty and the channel unticked.
		field.setText(set.isEmpty() ? "" : set.removeFirst());
		check.setSelected(!set.isEmpty() && set.removeFirst().equals("1"));
		String range = set.isEmpty() ? "" : set.removeFirst();
		// Only an exact hh:mm-hh:mm text ticks the pause; anything else, "" included, unticks it
		// and clears the four fields.
		timeCheck.setSelected(range.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
		// The text is till-since, so characters 6 to 11 fill the since fields and 0 to 5 the till
		// fields: "07:30-22:00" gives since 22:00 and till 07:30.
		String[] t = timeCheck.isSelected() ? new String[]{range.substring(6, 8), range.substring(9, 11),
				range.substring(0, 2), range.substring(3, 5)} : new String[]{"", "", "", ""};
		for (int i = 0; i < 4; i++) time[i].setText(t[i]);
	}
}

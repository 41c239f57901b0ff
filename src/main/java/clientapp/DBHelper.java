/*
 * Sends SQL text and typed service messages to the host through HostConnection.sender, parses the
 * delimited replies into a column-position map plus raw rows, and turns those rows into Device
 * objects or ReportEntry lists for Swing report dialogs. Most operations are
 * HostConnection.GeneralTask subclasses queued with HostConnection.addTask, and report results
 * reach the event thread through SwingUtilities.invokeLater. Static state is shared between them:
 * one Timer, a single RefreshCommands task that polls just-inserted commands until they complete,
 * a per-command-type map of the highest answer id already shown, and the device sync marker
 * lastSynchronizeDevices. Device refreshing keeps going by scheduling its next pass on that Timer
 * at the end of each pass.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;
import channelserver.Gpio;

import enums.CommandType;
import enums.ReportType;
import enums.ServiceMessageType;
import enums.StandardError;

import gui.ReportDialog;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import reports.ReportEntry;
import reports.ReportTransformer;

import service.ServiceMessage;

import utils.Logger;
import utils.Pair;
import utils.Sender;

import static enums.ReportType.ALL_COMMANDS_TYPE;
import static enums.ReportType.ALL_CONNECTIONS_TYPE;
import static enums.ReportType.ALL_WARNS_TYPE;
import static enums.ReportType.CALL_TYPE;
import static enums.ReportType.CONNECTIONS_TYPE;
import static enums.ReportType.DEVICES_TYPE;
import static enums.ReportType.GPIO_STATE;
import static enums.ReportType.GPIO_TYPE;
import static enums.ReportType.MIXED_COMMANDS_TYPE;
import static enums.ReportType.SETTINGS_TYPE;
import static enums.ReportType.SINGLE_TYPE;
import static enums.ReportType.STATE_TYPE;
import static enums.ReportType.WARNS_TYPE;
import static enums.ServiceMessageType.BLOCKEDMODEM;
import static enums.ServiceMessageType.DEVICEINFO;
import static enums.ServiceMessageType.DEVICELIST;
import static enums.ServiceMessageType.UNBLOCKEDMODEM;
import static enums.StandardError.DATA;
import static enums.StandardError.SERVER;
import static enums.StandardError.SYSTEM;
import static reports.ReportTransformer.transform;

/**
 * Apart from the empty run method, every member here is static or a static nested class, so the
 * class is used as a holder of query helpers rather than started as a thread.
 */
public class DBHelper extends Thread {

    /**
     * One shared java.util.Timer runs both the RefreshCommands polling and the chained
     * device-refresh passes, so these timer tasks run one after another on the same background
     * thread.
     */
    public final static java.util.Timer timer = new java.util.Timer();
    /**
     * When nonzero, breakConnection also shows the connection-lost indicator before it throws.
     */
    static long clear = 0;
        public final static int ADD = 0;
        public final static int DELETE = 1;
        public final static int EDIT = 2;

    /**
     * A TimerTask that has been cancelled cannot be scheduled again, so any current refresher is
     * cancelled first and a new RefreshCommands is built. Its first run comes one period (10
     * seconds) after scheduling and then repeats every period.
     */
    private static void scheduleCommandsRefresh(List<ReportEntry> data) {
        setRefreshCommandsToNull();
        commandsRefreshTt = new RefreshCommands(data);
        timer.scheduleAtFixedRate(commandsRefreshTt, RefreshCommands.REFRESH_COMMANDS_PERIOD, RefreshCommands.REFRESH_COMMANDS_PERIOD);
    }

    /**
     * Cancels the current refresher, if any, and clears the reference, so the next command send
     * schedules a new refresher instead of appending to this one. The null check lets it be called
     * when no refresher exists.
     */
    public static void setRefreshCommandsToNull() {
        if (commandsRefreshTt != null) {
            commandsRefreshTt.cancel();
        }
        commandsRefreshTt = null;
    }

    /**
     * Requires commandsRefreshTt to be non-null; the only caller checks this on the event thread
     * just before. The new ids join the running refresher's pending set, so they are polled on its
     * next tick.
     */
    private static void addDataToCommandsRefresh(List<ReportEntry> data) {
        commandsRefreshTt.addData(data);
    }

    ///// /////////////////////////////////////////////////////////////////////
    // Main Queryes  ////////////////////////////////////////////////////////
    public static int addFutureQuery(String query) {
        // Returns the sender's key for the queued query; poll isFutureDone with it and then fetch
        // the parsed reply with getFutureAnswer.
        return HostConnection.sender.addQuery(ServiceMessage.dataMessage(query));
    }

    public static boolean isFutureDone(int key) {
        return HostConnection.sender.isQueryReady(key);
    }

    /**
     * Turns the sender's reply for a key into the parsed column map and row list that every query
     * caller reads.
     */
    public static Pair<Map<String, Integer>, List<String>> getFutureAnswer(int key) {
        // A null reply is treated as a lost connection: the host connection is dropped before the
        // error result is built.
        ServiceMessage sm = HostConnection.sender.getQuery(key);
        // parse("ERROR") contains neither ':' nor "~~", so it yields an empty map and an empty row
        // list; callers therefore see no rows and no "~~" cache entry.
        if (sm == null) {
            HostConnection.disconnect();
            return parse("ERROR");
        }
        // An empty payload gives the same empty result through parse("NONE").
        if (sm.getData() == null || sm.getData().length == 0) {
            return parse("NONE");
        }

        // The payload bytes are decoded with the platform default charset.
        return parse(new String(sm.getData()));

    }

    /**
     * Shorthand for a plain DATA message; the answer is requested right after queueing, so the
     * caller gets the parsed reply directly.
     */
    public static Pair<Map<String, Integer>, List<String>> addQuery(String query) {
        return addQuery(ServiceMessageType.DATA, query);
    }

    /**
     * Typed variant used for DEVICEINFO, DEVICELIST and the modem blocking messages; the query
     * text is encoded with the platform default charset.
     */
    public static Pair<Map<String, Integer>, List<String>> addQuery(ServiceMessageType type, String query) {
        return getFutureAnswer(HostConnection.sender.addQuery(new ServiceMessage(type, query.getBytes())));
    }

    /**
     * The position in this list is the cache-mode code that parse stores under "~~": ALL is 0, NEW
     * 1, ERROR 2 and PACKETTOOBIG 3. The reports test the code for 3 to choose their message, and
     * a prefix that is not in the list gives -1.
     */
    private final static List<String> cacheConst = Arrays.asList("ALL", "NEW", "ERROR", "PACKETTOOBIG");

    /**
     * Parse data.
     * @param value optional cache mode followed by '~~', then column names separated by ',#\0#', a ':' and rows separated by ',%\0%'
     * @return map of lower-cased column names to their positions (cache mode index under "~~") and the list of rows
     */
    private static Pair<Map<String, Integer>, List<String>> parse(String value) {
        // Two steps: strip an optional cache-mode prefix, then split the header from the rows at
        // the first ':' that follows it.
        Map<String, Integer> map = new HashMap<>();
        // The first ':' ends the header; rows may contain further ':' characters because only this
        // first index is used.
        int indexOfDots = value.indexOf(':');
        int indexDoubleTilde = value.indexOf("~~");
        // The "~~" counts as a prefix marker only when it comes before the first ':' or there is
        // no ':' at all. Example: "ALL~~imei,#\0#ips:r1" has "~~" at 3 and ':' at 16, so "~~" maps
        // to 0, the rest becomes "imei,#\0#ips:r1", and the colon index shifts by 5 to 11.
        if (indexDoubleTilde != -1 && (indexDoubleTilde < indexOfDots || indexOfDots == -1)) {
            map.put("~~", cacheConst.indexOf(value.substring(0, indexDoubleTilde)));
            value = value.substring(indexDoubleTilde + 2);
            indexOfDots -= indexDoubleTilde + 2;
        }

        // Without a header separator the result has no rows, although the map may still hold the
        // "~~" mode.
        if (indexOfDots < 0) {
            return new Pair(map, new ArrayList<>());
        }
        // Rows are split on ",%\0%", and callers split each row on ",#\0#". An empty row section
        // yields one empty string, because splitting an empty string returns a single element.
        String[] rows = value.substring(indexOfDots + 1).split(",%\0%");
        // Column names are lower-cased before they are stored, so every lookup through
        // getOrDefault must use lower-case keys.
        String[] columnNames = value.substring(0, indexOfDots).split(",#\0#");
        int index = 0;
        for (String columnName : columnNames) {
            map.put(columnName.toLowerCase(), index++);
        }
        return new Pair(map, Arrays.asList(rows));
    }

    /**
     * Takes the value at the position the map gives for the key.
     * @param values
     * @param map
     * @param key
     * @return value
     * @throws NullPointerException if the key is unknown or its position is out of values
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key) throws NullPointerException {
        // Strict lookup: a column missing from the header or a row shorter than the column
        // position both throw NullPointerException, which the task methods catch to abandon the
        // whole reply.
        Integer m;
        if ((m = map.get(key)) != null && m < values.length) {
            return values[m];
        }
        throw new NullPointerException("null value of " + key);
    }

    /**
     * Lenient lookup: a missing column, an empty value or the literal text null in any letter case
     * all return the default. Example: the value NULL with default "0" returns "0".
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key, String _default) {
        try {
            String answer = getOrDefault(values, map, key);
            if (answer == null || answer.isEmpty() || answer.equalsIgnoreCase("null")) {
                return _default;
            }
            return answer;
        } catch (NullPointerException e) {
            return _default;
        }
    }

    ///// /////////////////////////////////////////////////////////////////////
    // Cheek new Commands ////////////////////////////////////////////////////////
    /**
     * Refresh commands data after adding.
     */
    private static RefreshCommands commandsRefreshTt;

    /**
     * Periodically requests the status of just sent commands.
     */
    public static class RefreshCommands extends TimerTask {

        /**
         * Used both as the refresher's timer period and as the sleep between passes of the
         * GPIO/ADC/USSD listener thread.
         */
        private static final int REFRESH_COMMANDS_PERIOD = 10 * 1000; // 10 seconds

        /**
         * TimerTask offers no way to ask whether it was cancelled, so this flag mirrors calls to
         * cancel and the disconnect branch of run.
         */
        protected boolean isCanceled() {
            return canceled;
        }

        /**
         * Entries sent minus those still pending. Example: five commands sent and two still
         * pending gives 3, which run and InsCommandsToSend put in the dialog title as "3(5)".
         */
        protected int getCompleteCount() {
            return data.size() - pendingIds.size();
        }

        protected int getAllCount() {
            return data.size();
        }

        /**
         * Latest polled snapshot per command id; each tick rebuilds the dialog table from its
         * values, so entries appear only after a poll has returned them, and their order follows
         * the HashMap.
         */
        private Map<Long, ReportEntry> refreshedEntries = new HashMap<>();
        /**
         * The list given to the constructor is kept by reference, and addData appends later
         * batches to that same list, so getAllCount covers every batch sent while this refresher
         * lived.
         */
        private List<ReportEntry> data;
        /**
         * Concurrent set because addData runs on the event thread while run removes ids on the
         * timer thread.
         */
        private Set<Long> pendingIds;
        private boolean canceled = false;

        /**
         * Every entry ID must parse as a long; otherwise NumberFormatException leaves the
         * constructor.
         */
        RefreshCommands(List<ReportEntry> data) {
            this.data = data;
            pendingIds = ConcurrentHashMap.newKeySet();
            for (ReportEntry cre : data) {
                pendingIds.add(Long.parseLong(cre.getID()));
            }
        }

        protected void addData(List<ReportEntry> data) {
            this.data.addAll(data);
            for (ReportEntry cre : data) {
                pendingIds.add(Long.parseLong(cre.getID()));
            }
        }

        /**
         * The flag is set before TimerTask.cancel so a tick already in progress sees the task as
         * cancelled.
         */
        @Override
        public boolean cancel() {
            canceled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            // Losing the connection cancels the task for good; a later send then schedules a new
            // refresher because isCanceled reports true.
            if (!HostConnection.isConnected()) {
                canceled = true;
                cancel();
            }
            // With nothing pending the task stays scheduled but does no query, until it is
            // cancelled or addData supplies new ids.
            if (pendingIds.isEmpty() || isCanceled()) {
                return;
            }
            try {
                // Example: pending ids 12 and 15 produce "SELECT * FROM commands WHERE id IN
                // (12,15);", with the id order following the set.
                String query = "SELECT * FROM commands WHERE id IN (" + pendingIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ");";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();

                // Each returned command replaces its previous snapshot, so the map holds the
                // latest state of every command polled so far.
                ReportTransformer.transform(MIXED_COMMANDS_TYPE, rows, map).forEach(e -> {
                    long id = Long.parseLong(e.getID());
                    refreshedEntries.put(id, e);
                });

                // Rows are split again to test completion. Missing attempts, error and ans_date
                // default to 0, true and 0, while a missing answer, command_id or id throws and
                // ends this tick at the catch below.
                for (String row : rows) {
                    String[] values = row.split(",#\0#");
                    int attempts = Integer.parseInt(getOrDefault(values, map, "attempts", "0"));
                    boolean error = Boolean.parseBoolean(getOrDefault(values, map, "error", "true"));
                    long ans_date = Long.parseLong(getOrDefault(values, map, "ans_date", "0"));
                    String sans = getOrDefault(values, map, "answer");
                    if (sans == null || sans.equalsIgnoreCase("null")) {
                        sans = "";
                    }
                    // The answer text is encoded with the Cp1251 charset before Command.isComplete
                    // examines it.
                    byte[] com_answer = sans.getBytes(Charset.forName("Cp1251"));
                    CommandType command_id = CommandType.of(Integer.parseInt(getOrDefault(values, map, "command_id")));
                    long id = Long.parseLong(getOrDefault(values, map, "id"));
                    Logger.log("Refresh [" + id + "]");

                    // A complete command leaves the pending set, so the next query no longer asks
                    // for it and the complete count rises.
                    if (Command.isComplete(attempts, error, ans_date, command_id, com_answer)) {
                        pendingIds.remove(id);
                    }
                }
                ReportDialog dialog;
                // The title counts come from the static commandsRefreshTt, which is this task
                // while it remains the current refresher.
                if ((dialog = MainWindow.reportDialogs.get(MIXED_COMMANDS_TYPE)) != null) {
                    dialog.setDataVector(new ArrayList<>(refreshedEntries.values()));
                    dialog.setTitle(MainWindow.language[386]
                            + " " + commandsRefreshTt.getCompleteCount() + "(" + commandsRefreshTt.getAllCount() + ")");
                }
                // When no command dialog is registered, the refresher is cancelled and dropped,
                // ending polling until the next send.
                if (dialog == null) {
                    setRefreshCommandsToNull();
                }
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }
        }

        /**
         * Highest command id already shown for each auto-reported command type; queries ask only
         * for ids above it, with -1 when a type has none yet. The shown code reads and writes it
         * only from the listener thread.
         */
        private static final Map<CommandType, Long> gpioUSSDIDMap = new HashMap<>();

        /**
         * Each call starts a new listener thread that loops until it is interrupted or
         * MainWindow.stop is set.
         */
        protected static void startListenGpioAndAdcData() {
            new Thread(() -> {
                // Clearing the marks makes a freshly started listener show again every answer
                // received since the connection time.
                gpioUSSDIDMap.clear();
                while (!Thread.interrupted() && !MainWindow.stop) {
                    try {
                        if (HostConnection.isConnected()) {
                            // One grouped count query finds the command types with new answers,
                            // and only those types are then fetched and shown.
                            checkAnyAutoReport().forEach(t -> showAnyCommandReport(CommandType.of(t)));
                        }
                        // Sleeps for the refresher period between passes, including passes skipped
                        // while disconnected.
                        TimeUnit.MILLISECONDS.sleep(REFRESH_COMMANDS_PERIOD);
                    } catch (NullPointerException | NumberFormatException ex) {
                        Logger.log(SERVER, ex);
                    } catch (InterruptedException ex) {
                        Logger.log(SYSTEM, ex);
                    }
                }
            }).start();
        }

        /**
         * Command types polled for new answers, each with the condition enabling it.
         */
        private static final List<Pair<CommandType, Supplier<Boolean>>> autoTypes = List.of(
                new Pair<>(CommandType.GPIOCHANGEID,
                        () -> MainWindow.gpios && !MainWindow.serverSettings.isTerminal()),
                new Pair<>(CommandType.ADCPERIODVOLTID, () -> MainWindow.gpios),
                new Pair<>(CommandType.ADCPERIODCURID, () -> MainWindow.gpios),
                new Pair<>(CommandType.ADCCHANGEVOLTID, () -> MainWindow.gpios),
                new Pair<>(CommandType.ADCCHANGECURID, () -> MainWindow.gpios),
                new Pair<>(CommandType.USSDID, () -> true)
        );

        /**
         * Builds one OR clause per enabled auto type, each limited to ids above that type's mark;
         * USSDID adds a filter on the ussd_sms command. Because USSDID's condition always returns
         * true, the clause list is never empty. Example with GPIO off: "command_id = <USSD id> AND
         * id > -1 AND `command` = 'ussd_sms'".
         */
        private static Set<Integer> checkAnyAutoReport() {
            String s = autoTypes.stream()
                    .filter(tt -> tt.getValue().get())
                    .map(Pair::getKey)
                    .map(t -> "command_id = " + t.getCommandId()
                    + " AND id > " + gpioUSSDIDMap.getOrDefault(t, -1L)
                    + (t == CommandType.USSDID ? " AND `command` = 'ussd_sms'" : ""))
                    .collect(Collectors.joining(" OR "));
            // Only answers dated at or after the connection time reported by serverSettings are
            // counted.
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT command_id, count(*) FROM `commands` WHERE `ans_date` >= "
                    + MainWindow.serverSettings.getTimeConnect()
                    + " AND (" + s + ") GROUP BY command_id;");
            List<String> rows = p.getValue();
            Set<Integer> result = new HashSet<>();
            // The columns are read by position, not through the header map: column 0 is command_id
            // and column 1 is the count, matching the SELECT order.
            for (String row : rows) {
                String[] values = row.split(",#\0#");
                if (Integer.parseInt(values[1]) > 0) {
                    result.add(Integer.parseInt(values[0]));
                }
            }
            return result;
        }

        /**
         * USSD answers go to the SMS dialog; every other auto type goes through the GPIO state
         * dialog, which opens only when new rows were fetched.
         */
        private static void showAnyCommandReport(CommandType command_id) {
            if (command_id == CommandType.USSDID) {
                getSmsUssdData();
            } else {
                List<ReportEntry> result = getGpioNewData(command_id);
                if (!result.isEmpty()) {
                    showGpioInfoWindow(result);
                }
            }
        }

        /**
         * Fetches the new ussd_sms answers, moves the USSDID mark to the largest id among them,
         * and shows them in the command dialog on the event thread.
         */
        private static void getSmsUssdData() {
            List<ReportEntry> res = new ArrayList<>();
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM `commands` WHERE `ans_date` >= "
                    + MainWindow.serverSettings.getTimeConnect()
                    + " and id > "
                    + gpioUSSDIDMap.getOrDefault(CommandType.USSDID, -1L)
                    + " and `command` = " + "'ussd_sms'" + ";");
            Map<String, Integer> map = p.getKey();
            List<String> rows = p.getValue();
            res.addAll(transform(MIXED_COMMANDS_TYPE, rows, map));
            // merge with Math::max keeps the mark at the highest id seen, so the next pass skips
            // rows already shown.
            res.forEach(r -> gpioUSSDIDMap.merge(CommandType.USSDID, Long.parseLong(r.getID()), Math::max));
            if (!res.isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    // An existing registered command dialog is reused; otherwise a new one is
                    // created for this display.
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(MIXED_COMMANDS_TYPE, new ReportDialog(MIXED_COMMANDS_TYPE));
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle("SMS Information");
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    crd.setDataVectorLimited(res, 1000);
                });
            }
        }

        /**
         * Same pattern as getSmsUssdData but filtered on one command_id and transformed as
         * GPIO_STATE entries; the mark for that type is advanced before the rows are returned.
         */
        private static List<ReportEntry> getGpioNewData(CommandType commandId) {
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM `commands` WHERE `ans_date` >= "
                    + MainWindow.serverSettings.getTimeConnect()
                    + " and id > "
                    + gpioUSSDIDMap.getOrDefault(commandId, -1L)
                    + " and `command_id` = " + commandId.getCommandId() + ";");
            Map<String, Integer> map = p.getKey();
            List<String> rows = p.getValue();
            List<ReportEntry> result = transform(GPIO_STATE, rows, map);
            result.forEach(r -> gpioUSSDIDMap.merge(commandId, Long.parseLong(r.getID()), Math::max));
            return result;
        }

        private static void showGpioInfoWindow(List<ReportEntry> result) {
            // The mark has already moved in getGpioNewData, so rows fetched while this checkbox is
            // cleared are not shown later.
            if (MainWindow.enableGpioStateListener.isSelected()) {
                ReportDialog dialog = MainWindow.reportDialogs.getOrDefault(GPIO_STATE, new ReportDialog(GPIO_STATE));
                dialog.setLocationRelativeTo(MainWindow.mw);
                dialog.setIconImage(MainWindow.logo);
                dialog.setVisible(true);
                dialog.setTitle(MainWindow.language[359]);
                dialog.setDataVectorLimited(result, 1000);
                // Registering the dialog lets later GPIO state updates reuse the same window.
                MainWindow.reportDialogs.put(GPIO_STATE, dialog);
            }
        }

    }

    ///// /////////////////////////////////////////////////////////////////////
    // LOAD FILE  ///////////////////////////////////////////////////////////
    public static void loadFile(long key) throws IOException {
        // Opens its own socket to HostConnection.IP and PORT with a separate Sender, so the file
        // transfer does not share the main query channel. The socket is closed by
        // try-with-resources.
        Logger.log("Start connect: " + key);
        try (Socket socket = new Socket(HostConnection.IP, HostConnection.PORT)) {
            Sender sender = new Sender(socket, HostConnection.responseWait);
            // Authorizes the transfer for this key with the stored login and password before the
            // file itself is requested.
            ServiceMessage sm = sender.addAndGetQuery(ServiceMessage.getFtpAuthorization(key, HostConnection.login, HostConnection.password));
            // This check runs only when assertions are enabled; without them a non-OK
            // authorization reply continues to the file request.
            assert sm != null && sm.getType() == ServiceMessageType.OK;
            sm = sender.addAndGetQuery(ServiceMessage.getFtp());
            // A NODATA reply shows an error dialog and writes no file.
            if (sm.getType() == ServiceMessageType.NODATA) {
                MainWindow.showError(MainWindow.language[89], MainWindow.language[12]);
            } else {
                try (
                        ByteArrayInputStream bais = new ByteArrayInputStream(sm.getData());
                        FileOutputStream fos = new FileOutputStream(Long.toHexString(key) + "." + sm.getType().name().substring(3).toLowerCase());) {
                    bais.transferTo(fos);
                    fos.flush();
                }
            }
            // A close message is sent and the sender cleared after the transfer, whether or not a
            // file was written.
            sender.addAndGetQuery(ServiceMessage.close());
            sender.clear();
        } catch (IOException ex) {
            Logger.log(SERVER, ex);
            breakConnection(key + ": " + ex.getMessage(), true);
        } catch (AssertionError | Exception ex) {
            Logger.log(SYSTEM, ex);
            breakConnection(key + ": " + ex.getMessage(), false);
        }
    }

    /**
     * Always throws, so loadFile callers see every failure as an IOException.
     */
    private static void breakConnection(String message, boolean isIO) throws IOException {
        if (clear != 0) {
            MainWindow.showConnLost(true);
        }
        throw new IOException((isIO ? "" : "ServerException: ") + message);
    }

    ///// /////////////////////////////////////////////////////////////////////
    // devices  /////////////////////////////////////////////////////////////
    public static void showDisconnect() {
        // Resetting the marker makes the next device-list request send 0 as its sync time instead
        // of the last successful pass time.
        lastSynchronizeDevices = 0;
        MainWindow.showConnLost(true);
        // The table and tab changes run on the event thread; tab index 2 is disabled and, if it
        // was selected, the selection moves to tab 0.
        SwingUtilities.invokeLater(() -> {
            MainWindow.devicesTable.setEnabled(false);
            ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).clear();
            MainWindow.jTabbedPane1.setEnabledAt(2, false);
            if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                MainWindow.jTabbedPane1.setSelectedIndex(0);
            }
        });
    }

    /**
     * Send command to devices.
     * @param imPass devices to send commands, first element in any array is imei. second is passwords if there is and !!! not equals null
     * @param command byte array of command
     * @param commandId command type
     * @param interrupt high priority command
     * @param needPass requires add password before command
     */
    public static void sendCommandToDevs(ArrayList<String[]> imPass, byte[] command, CommandType commandId, boolean interrupt, boolean needPass) {
        // Besides index 0, each array must hold index 3, which InsCommandsToSend writes as the
        // encapsulation column; index 1, the password, is read only when needPass is true.
        HostConnection.addTask(new InsCommandsToSend(imPass, command, commandId, interrupt, needPass));
    }

    /**
     * Inserts one commands row per device in a single multi-row INSERT, pairs the ids returned by
     * the server with local copies of the rows, shows them in the mixed commands dialog, and hands
     * them to the command refresher.
     */
    private static class InsCommandsToSend extends HostConnection.GeneralTask {

        private static final String prefixQuery = "INSERT INTO commands (imei, queued, interrupt, command, command_id, encapsulation) VALUES ";

        /**
         * The joiner adds the prefix once and a final ';'. Example for two devices: "INSERT INTO
         * commands (...) VALUES (...),(...);".
         */
        private final StringJoiner joiner = new StringJoiner(",", prefixQuery, ";");
        private ArrayList<String[]> imPass;
        private byte[] command;
        private boolean interrupt;
        private boolean needPass;
        private CommandType commandId;

        InsCommandsToSend(ArrayList<String[]> imPass, byte[] command, CommandType commandId, boolean interrupt, boolean needPass) {
            this.imPass = imPass;
            this.command = command;
            this.interrupt = interrupt;
            this.needPass = needPass;
            this.commandId = commandId;
        }

        @Override
        public Boolean call() {
            // One server-side timestamp is taken for the whole batch, so every inserted row and
            // every local row share the same queued time.
            String currentTime = Long.toString(MainWindow.serverSettings.currentServerTimeMillis());
            List<ReportEntry> data = new ArrayList<>();
            try {
                List<String> rows = new ArrayList<>();
                // Each row lists imei, queued, interrupt, command, command_id and encapsulation,
                // in the column order of prefixQuery.
                for (String[] device : imPass) {
                    String query = "";
                    query += "(";
                    query += "'" + device[0] + "',";
                    query += currentTime + ",";
                    query += String.valueOf(interrupt) + ",";
                    byte[] comm;
                    // The device password is UTF-8 encoded and placed in front of the command
                    // bytes. Example: password 1234 and command AT give 1234AT.
                    if (needPass) {
                        byte[] pass = device[1].getBytes(StandardCharsets.UTF_8);
                        comm = new byte[pass.length + command.length];
                        System.arraycopy(pass, 0, comm, 0, pass.length);
                        System.arraycopy(command, 0, comm, pass.length, command.length);
                    } else {
                        comm = command;
                    }
                    // Backslashes are doubled and single quotes doubled for the SQL literal, and
                    // each ';' is rewritten as the column separator followed by ';'. Example:
                    // a'b;c becomes a''b,#\0#;c.
                    query += "'" + new String(comm).replace("\\", "\\\\").replace("'", "''").replaceAll(";", ",#\0#;") + "',";
                    query += commandId.getCommandId() + ",";
                    query += "'" + device[3] + "'";
                    query += ")";
                    joiner.add(query); //Without ';'

                    // The local row holds imei, command_id, command, queued and encapsulation
                    // joined by the column separator; the command text is decoded as Cp1251 and
                    // does not include the password.
                    rows.add(Stream.of(
                            device[0],
                            Integer.toString(commandId.getCommandId()),
                            new String(command, Charset.forName("Cp1251")),
                            currentTime,
                            device[3]
                    ).collect(Collectors.joining(",#\0#")));
                }
                // The reply rows are taken as the generated ids, one per inserted row and in
                // insertion order.
                Pair<Map<String, Integer>, List<String>> p = addQuery(joiner.toString());
                if (p.getValue().size() > 0) {

                    // Prepends the i-th id to the i-th local row. Example: id 41 before
                    // "imeiA,#\0#..." gives "41,#\0#imeiA,#\0#...", matching the positions in the
                    // map below where id is 0 and encapsulation 5.
                    for (int i = 0; i < rows.size(); i++) {
                        rows.set(i, p.getValue().get(i) + ",#\0#" + rows.get(i));
                    }
                    System.out.println(rows.toString());
                    data.addAll(
                            transform(MIXED_COMMANDS_TYPE, rows, Map.of("id", 0, "imei", 1, "command_id", 2, "command", 3, "queued", 4, "encapsulation", 5))
                    );
                } else {
                    // With no ids returned, data stays empty, yet the finally block below still
                    // opens the dialog and schedules polling for that empty list.
                    Logger.log("No genereated keys for command: " + new String(command));
                }

                HostConnection.commandDevices();
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
                return false;
            } finally {
                // On the event thread the dialog's table is replaced by this batch only, while the
                // refresher accumulates every batch for its counts.
                SwingUtilities.invokeLater(() -> {
                    ReportDialog dialog = MainWindow.reportDialogs.getOrDefault(MIXED_COMMANDS_TYPE, new ReportDialog(MIXED_COMMANDS_TYPE));
                    dialog.setDataVector(data);
                    dialog.setLocationRelativeTo(MainWindow.mw);
                    dialog.setIconImage(MainWindow.logo);
                    dialog.setVisible(true);
                    // If the command dialog is not registered yet, the previous refresher is
                    // dropped so that polling starts over with this batch alone.
                    if (!MainWindow.reportDialogs.containsKey(MIXED_COMMANDS_TYPE)) {
                        setRefreshCommandsToNull();
                    }
                    // A missing or cancelled refresher is replaced by a new one over this batch;
                    // otherwise the batch is appended to the running refresher.
                    if (commandsRefreshTt == null || commandsRefreshTt.isCanceled()) {
                        scheduleCommandsRefresh(data);
                    } else {
                        addDataToCommandsRefresh(data);
                    }
                    MainWindow.reportDialogs.put(MIXED_COMMANDS_TYPE, dialog);
                    // The title reads "<text> complete(all)"; right after the first send of two
                    // commands it shows 0(2).
                    dialog.setTitle(MainWindow.language[386]
                            + " " + commandsRefreshTt.getCompleteCount() + "(" + commandsRefreshTt.getAllCount() + ")");

                });
            }
            return true;
        }
    }

    protected static void deviceApproved(String imei, String pass,
            String description, boolean ipType, String address, Device existingDev, String devType) {
        // Queued so that the device update runs on the host task queue instead of the calling
        // thread.
        HostConnection.addTask(new DeviceApprovedTask(imei, pass, description, ipType, address, existingDev, devType));
    }

    /**
     * Applies the approval form to an existing device: description, type, password and the address
     * split into IP and port, then saves it through EditDeviceTask.
     */
    private static class DeviceApprovedTask extends HostConnection.GeneralTask {

        String imei;
        String pass;
        String description;
        boolean ipType;
        String address;
        Device existingDev;
        String devType;

        DeviceApprovedTask(String imei, String pass, String description, boolean ipType, String address, Device existingDev, String devType) {
            this.imei = imei;
            this.pass = pass;
            this.description = description;
            this.ipType = ipType;
            this.address = address;
            this.existingDev = existingDev;
            this.devType = devType;
        }

        @Override
        public Boolean call() {
            try {
                // A null existing device is only logged, and nothing is saved.
                if (existingDev != null) {
                    existingDev.setDescription(description);
                    existingDev.setDevType(devType);
                    existingDev.setPassword(pass);

                    if (!address.isEmpty()) {
                        // With ipType the address is read as "host:port", so "host:5000" gives
                        // host and 5000. Otherwise it is split on " (" and the final ')' is cut,
                        // so "host (5000)" gives host and 5000.
                        String p[] = address.split(ipType ? ":" : " \\(");
                        // An address that does not split into exactly two parts leaves the
                        // device's IP and port as they were.
                        if (p.length == 2) {
                            existingDev.setIP(p[0]);
                            // A non-numeric port throws NumberFormatException, which the catch
                            // below logs, and the device is not saved.
                            existingDev.setPort(Integer.parseInt(ipType ? p[1] : p[1].substring(0, p[1].length() - 1)));
                        }
                    } else {
                        // An empty address clears the IP and sets port 0.
                        existingDev.setIP(null);
                        existingDev.setPort(0);
                    }
                    // Runs the edit directly inside this task instead of queuing it, with
                    // passChanged true so the password from the form is kept.
                    new EditDeviceTask(existingDev, true).call();
                } else {
                Logger.log(DATA, new RuntimeException("Changed device undefined"));
                }
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }
            // Returns null in every case, including after a logged failure.
            return null;
        }

    }

    /**
     * Edit device data.
     * @param dev edited device
     * @param passChanged if false the stored password of the device is kept
     */
    public static void editDevice(Device dev, boolean passChanged) {
        // The edit is queued and runs later on the host task queue.
        HostConnection.addTask(new EditDeviceTask(dev, passChanged));
    }

    /**
     * Rereads the device's stored row, keeps the stored password unless it was changed, and sends
     * the edit to the host only when the stored device is not blocked.
     */
    private static class EditDeviceTask extends HostConnection.GeneralTask {

        Device newDev;
        boolean passChanged;

        EditDeviceTask(Device newDev, boolean passChanged) {
            this.newDev = newDev;
            this.passChanged = passChanged;
        }

        @Override
        public Boolean call() {
            try {
                // DEVICEINFO takes a WHERE clause as its payload; the imei is placed inside
                // parentheses without quotes.
                Pair<Map<String, Integer>, List<String>> p = addQuery(DEVICEINFO, "WHERE devices.imei=(" + newDev.getImei() + ")");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                // When no row comes back nothing is edited, and the task still returns true.
                if (rows.size() > 0) {
                    String[] values = rows.get(0).split(",#\0#");
                    // Most columns use the strict lookup, so any missing one throws and the task
                    // returns false; only devtype, gpio and ups fall back to empty.
                    Device oldDev = new Device(
                            getOrDefault(values, map, "imei"),
                            getOrDefault(values, map, "ips"),
                            getOrDefault(values, map, "description"),
                            Integer.parseInt(getOrDefault(values, map, "state")),
                            Integer.parseInt(getOrDefault(values, map, "ports")),
                            Byte.parseByte(getOrDefault(values, map, "channel")),
                            Integer.parseInt(getOrDefault(values, map, "firmware")), //7
                            Integer.parseInt(getOrDefault(values, map, "sim")),
                            getOrDefault(values, map, "phone1"),
                            getOrDefault(values, map, "phone2"),
                            getOrDefault(values, map, "otap"),
                            getOrDefault(values, map, "csq"),
                            getOrDefault(values, map, "timetable"),
                            getOrDefault(values, map, "password"),
                            getOrDefault(values, map, "serveraddress"),
                            Boolean.parseBoolean(getOrDefault(values, map, "delivery")),
                            Integer.parseInt(getOrDefault(values, map, "revision")),
                            getOrDefault(values, map, "interfaces"),
                            getOrDefault(values, map, "hardware"),
                            getOrDefault(values, map, "build"),
                            getOrDefault(values, map, "encapsulation"),
                            getOrDefault(values, map, "devtype", ""),
                            Boolean.parseBoolean(getOrDefault(values, map, "callback")),
                            getOrDefault(values, map, "disdate"),
                            Long.parseLong(getOrDefault(values, map, "blocked")),
                            Gpio.parse(getOrDefault(values, map, "gpio", ""))
                    );
                    oldDev.setUPS(getOrDefault(values, map, "ups", ""));
                    // When the password was not changed, the stored one is copied onto the edited
                    // device so the edit does not overwrite it.
                    if (!passChanged) {
                        newDev.setPassword(oldDev.getPassword());
                    }
                    // Blocking is judged from the stored row's blocked column, not from the edited
                    // device.
                    if (!oldDev.isBlocked()) {
                        HostConnection.editDevice(newDev, oldDev);
                    } else {
                        MainWindow.showError(MainWindow.language[11] + " " + MainWindow.language[319], MainWindow.language[12]);
                    }

                }
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
                return false;
            }
            return true;
        }
    }

    static protected void removeDevices(String[] imeis, boolean hard) {
        // Queued so that the removal runs on the host task queue; hard is passed on unchanged to
        // HostConnection.removeDevices.
        HostConnection.addTask(new RemoveDevices(imeis, hard));
    }

    private static class RemoveDevices extends HostConnection.GeneralTask {

        private List<String> imeis;
        private boolean hard;

        RemoveDevices(String[] imeis, boolean hard) {
            this.imeis = Arrays.asList(imeis);
            this.hard = hard;
        }

        @Override
        public Boolean call() {
            if (imeis == null) {
                return false;
            }
            HostConnection.removeDevices(imeis, hard);
            return true;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // REFRESHING /////////////////////////////////////////////////////////
    protected static void startDeviceRefreshing() {
        (new GetDevicesTask()).call();
    }

    /**
     * Server time at the start of the last device pass that did not end in ERROR. It is sent
     * before "~~" in each DEVICELIST request, and showDisconnect resets it to 0.
     */
    private static long lastSynchronizeDevices = 0;

    /**
     * One pass of the device list: pages through DEVICELIST replies, builds Device objects, hands
     * them to the devices table and schedules the next pass.
     */
    private static class GetDevicesTask extends HostConnection.GeneralTask {

        @Override
        public Boolean call() {
            List<Device> devices = new ArrayList<>();
            // The start time is taken before querying so that changes made during the pass fall
            // after the next sync marker. It uses server time once settings exist, otherwise the
            // local clock.
            long start = MainWindow.serverSettings == null ? System.currentTimeMillis() : MainWindow.serverSettings.currentServerTimeMillis();
            String modeUpdate = "ERROR";
            try {
                // This early return still runs the finally block, so the next pass is scheduled
                // and the table gets an empty list in ERROR mode.
                if (MainWindow.loginPanel.isVisible() || !HostConnection.isConnected()) {
                    return false;
                }
                long lastImei = -1;
                // Keyset paging: each request asks for up to 1000 devices with an imei above the
                // largest one seen so far.
                int pageSize = 1_000;
                while (!MainWindow.stop) {
                    Pair<Map<String, Integer>, List<String>> pair = addQuery(DEVICELIST, lastSynchronizeDevices + "~~WHERE devices.imei > " + lastImei + " LIMIT " + pageSize + ";");
                    Map<String, Integer> map = pair.getKey();
                    List<String> rows = pair.getValue();
                    // Decodes the cache mode: no "~~" entry gives 2 and (2+4)%4 = 2, ERROR; an
                    // unknown prefix gives -1 and (-1+4)%4 = 3, PACKETTOOBIG; 0 gives ALL and 1
                    // gives NEW.
                    modeUpdate = cacheConst.get((map.getOrDefault("~~", cacheConst.size() - 2) + cacheConst.size()) % cacheConst.size());
                    for (String row : rows) {
                        String[] values = row.split(",#\0#");
                        // IMEIs are compared as longs, so the next page starts after the
                        // numerically largest IMEI in this page.
                        lastImei = Math.max(Long.parseLong(getOrDefault(values, map, "imei")), lastImei);
                        Device device = new Device(
                                getOrDefault(values, map, "imei"),
                                getOrDefault(values, map, "ips"),
                                getOrDefault(values, map, "description"),
                                Integer.parseInt(getOrDefault(values, map, "state")),
                                Integer.parseInt(getOrDefault(values, map, "ports")),
                                Byte.parseByte(getOrDefault(values, map, "channel")),
                                Integer.parseInt(getOrDefault(values, map, "firmware")), //7
                                Integer.parseInt(getOrDefault(values, map, "sim")),
                                getOrDefault(values, map, "phone1"),
                                getOrDefault(values, map, "phone2"),
                                getOrDefault(values, map, "otap"),
                                getOrDefault(values, map, "csq"),
                                getOrDefault(values, map, "timetable"),
                                getOrDefault(values, map, "password"),
                                getOrDefault(values, map, "serveraddress"),
                                Boolean.parseBoolean(getOrDefault(values, map, "delivery")),
                                Integer.parseInt(getOrDefault(values, map, "revision")),
                                getOrDefault(values, map, "interfaces"),
                                getOrDefault(values, map, "hardware"),
                                getOrDefault(values, map, "build"),
                                getOrDefault(values, map, "encapsulation"),
                                getOrDefault(values, map, "devtype", ""),
                                Boolean.parseBoolean(getOrDefault(values, map, "callback")),
                                getOrDefault(values, map, "disdate"),
                                Long.parseLong(getOrDefault(values, map, "blocked")),
                                Gpio.parse(getOrDefault(values, map, "gpio", ""))
                        );
                        device.setUPS(getOrDefault(values, map, "ups", ""));
                        devices.add(device);
                    }
                    // Only a full page in ALL mode asks for another page; NEW and other modes stop
                    // after a single request.
                    if (rows.size() < pageSize || !modeUpdate.equals("ALL")) {
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.log(SERVER, e);
                return false;
            } finally {
                // The finally block runs on every return path above, so the chain of passes goes
                // on after failures and early exits.
                boolean isAll = modeUpdate.equals("ALL");
                String finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> {
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            startDeviceRefreshing();
                        }
                    };

                    // The next pass is scheduled on the shared timer after
                    // HostConnection.responseWait milliseconds; it calls this task directly on the
                    // timer thread rather than through addTask.
                    timer.schedule(tt, HostConnection.responseWait);

                    // A failure while the table model takes the data is logged as CONCURRENT and
                    // skips the marker update, but the next pass is already scheduled.
                    try {
                        ((DeviceTableModel) MainWindow.devicesTable.getModel()).setDataVector(devices, isAll, false);
                    } catch (Exception e) {
                        Logger.log("CONCURRENT: " + e + " " + e.getMessage());
                        return;
                    }

                    // While disconnected the marker is not advanced, so the next connected pass
                    // asks again from the same sync time.
                    if (!HostConnection.isConnected()) {
                        MainWindow.showConnLost(true);
                        return;
                    }
                    // Every mode except ERROR advances the marker to this pass's start time, NEW
                    // and PACKETTOOBIG included.
                    if (!finalModeUpdate.equals("ERROR")) {
                        DBHelper.lastSynchronizeDevices = start;
                    }
                    if (!MainWindow.loginPanel.isShowing()) {
                        MainWindow.curLabel.setForeground(new Color(70, 68, 68));
                        MainWindow.curLabel.setText(DeviceTableModel.getCurText());
                    }
                });
            }
            return true;
        }
    }

    /**
     * Runs synchronously on the caller's thread and returns the latest deviceHistory description
     * per imei, using the row with the highest id for each imei.
     */
    public static Map<String, String> getAllDescription() {
        // Each row is split at the first separator only, so a description containing ",#\0#" stays
        // whole; rows without a separator, such as an empty row, are dropped.
        Map<String, String> map = addQuery("SELECT imei, description FROM deviceHistory WHERE id IN (SELECT max(id) FROM deviceHistory GROUP BY imei);")
                .getValue().stream()
                .map(s -> s.split(",#\0#", 2))
                .filter(ss -> ss.length == 2)
                .collect(Collectors.toMap(e -> e[0], e -> e[1]));
        System.out.println(map);
        return map;
    }

    /**
     * Reports *********
     */
    protected static void getAllConnectionsReport(Date one, Date two) {
        // Queues the all-devices connection report for the given period.
        HostConnection.addTask(new GetAllConnectionsReport(one, two));
    }

    /**
     * Sums session traffic and counts sessions per imei for the period and shows them in the
     * all-connections dialog, or a message when none were found.
     */
    private static class GetAllConnectionsReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;

        GetAllConnectionsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();

            // Stays 2 if the query fails before the mode is read; a reply without "~~" gives 0,
            // and only 3, PACKETTOOBIG, picks the other empty-result message.
            int modeUpdate = 2;
            try {
                // Duration is the sum of end times minus the sum of start times; an open session,
                // with disdate null or 0, ends at the database's current time in milliseconds.
                // Example: sessions 1000 to 4000 and 5000 to open, with now at 9000, give
                // (4000+9000)-(1000+5000) = 7000.
                final String query = "SELECT imei, "
                        + "SUM(traffic) AS traffic, "
                        + "SUM(trfin) AS trfin, "
                        + "SUM(trfout) AS trfout, "
                        + "COUNT(imei) AS count, "
                        + "SUM(IF(IFNULL(disdate, 0)=0,UNIX_TIMESTAMP()*1000,disdate))-SUM(conndate) AS duration "
                        + "FROM sessions "
                        + "WHERE conndate >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND conndate <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + " GROUP BY imei;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(ALL_CONNECTIONS_TYPE, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            // An empty list, whether from no rows or from a caught failure, shows a message
            // instead of the dialog.
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog rw = MainWindow.reportDialogs.getOrDefault(ALL_CONNECTIONS_TYPE, new ReportDialog(ALL_CONNECTIONS_TYPE));
                    rw.setDataVector(data);
                    rw.setLocationRelativeTo(MainWindow.mw);
                    rw.setTitle(MainWindow.language[437].replaceAll("</?html>", "").replaceAll("<br>", " "));
                    rw.setVisible(true);
                    rw.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(ALL_CONNECTIONS_TYPE, rw);
                });
            }

            // Runs on every path, failure included, reporting the ALL kind and the current
            // connection state.
            MainWindow.reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    protected static void getAllCommandsReport(Date one, Date two) {
        // Queues the all-devices command report for the given period.
        HostConnection.addTask(new GetAllCommandsReport(one, two));
    }

    /**
     * Lists every command queued within the period and shows it in the all-commands dialog; the
     * empty and mode handling matches GetAllConnectionsReport.
     */
    private static class GetAllCommandsReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;

        GetAllCommandsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();
            String query = "SELECT commands.* FROM commands "
                    + "WHERE queued >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                    + " AND queued <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ";";

            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(ALL_COMMANDS_TYPE, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(ALL_COMMANDS_TYPE, new ReportDialog(ALL_COMMANDS_TYPE));
                    crd.setDataVector(data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[440]);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(ALL_COMMANDS_TYPE, crd);
                });
            }

            MainWindow.reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    protected static void getAllWarnsReport(Date one, Date two) {
        HostConnection.addTask(new GetAllWarnsReport(one, two));
    }

    private static class GetAllWarnsReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;

        GetAllWarnsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();
            // Uses the answer time rather than the queued time, keeps command ids 8 and 6 only,
            // and orders by id.
            String query = "SELECT * FROM commands "
                    + "WHERE ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                    + " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                    + " AND (command_id = 8 OR command_id = 6) "
                    + "ORDER BY id;";

            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(ALL_WARNS_TYPE, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(ALL_WARNS_TYPE, new ReportDialog(ALL_WARNS_TYPE));
                    crd.setDataVector(data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[472]);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(ALL_WARNS_TYPE, crd);
                });
            }

            MainWindow.reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }

    }

    protected static void getDevicesReport(Date one, Date two) {
        // Queues the device history report for the given period.
        HostConnection.addTask(new GetDeviceReport(one, two));
    }

    /**
     * Lists deviceHistory rows dated within the period in ascending id order and shows them in the
     * devices dialog.
     */
    private static class GetDeviceReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;

        GetDeviceReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();

            int modeUpdate = 2;
            try {
                String query = "SELECT * FROM deviceHistory "
                        + "WHERE date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + " ORDER BY id ASC;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(DEVICES_TYPE, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(DEVICES_TYPE, new ReportDialog(DEVICES_TYPE));
                    crd.setDataVector(data);
                    crd.setTitle(MainWindow.language[445]);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(DEVICES_TYPE, crd);
                });
            }

            MainWindow.reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }

    }

    protected static void getCommandSettingsReport(Date one, Date two, String imei) {
        HostConnection.addTask(new TypedCommandReport(one, two, imei, SETTINGS_TYPE));
    }

    protected static void getCommandStateReport(Date one, Date two, String imei) {
        HostConnection.addTask(new TypedCommandReport(one, two, imei, STATE_TYPE));
    }

    protected static void getCommandGpioReport(Date one, Date two, String imei) {
        HostConnection.addTask(new TypedCommandReport(one, two, imei, GPIO_TYPE));
    }

    /**
     * One task class serves the settings, state and GPIO command reports for one device; group
     * chooses both the commands_list comGroup filter and the dialog title.
     */
    private static class TypedCommandReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;
        private final String imei;
        private final ReportType group;

        TypedCommandReport(Date one, Date two, String imei, ReportType group) {
            this.one = one;
            this.two = two;
            this.imei = imei;
            this.group = group;
        }

        /**
         * Maps the report type to its comGroup value, 3, 2 or 1; any other type throws
         * IllegalArgumentException, which the catch in call does not handle. The three callers
         * pass only the handled types.
         */
        private int getGroup(ReportType type) {
            switch (type) {
                case SETTINGS_TYPE:
                    return 3;
                case STATE_TYPE:
                    return 2;
                case GPIO_TYPE:
                    return 1;
                default:
                    throw new IllegalArgumentException("No such type: " + type);
            }
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();

            int modeUpdate = 2;
            try {
                // A command matches when either its queued time or its answer time falls in the
                // period; the outer join adds raw_command from commands_list, which is null when
                // no list entry matches.
                String query = "SELECT commands.*, commands_list.command as raw_command FROM commands "
                        + "LEFT OUTER JOIN commands_list ON (commands.command_id = commands_list.id) "
                        + "WHERE imei = '" + imei + "' AND ((queued >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND queued <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + ") OR (ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + ")) "
                        + "AND command_id IN (SELECT id FROM commands_list WHERE `comGroup` = " + getGroup(group) + ") "
                        + "ORDER BY id;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(group, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                // The empty-result message differs from the all-device reports, and 3 still
                // selects the PACKETTOOBIG message.
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 353], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(group, new ReportDialog(group));
                    crd.setDataVector(data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    // GPIO_TYPE and STATE_TYPE have their own titles; SETTINGS_TYPE takes the
                    // remaining one, followed by the imei.
                    crd.setTitle(MainWindow.language[group == GPIO_TYPE
                            ? 354
                            : (group == STATE_TYPE ? 379 : 381)
                    ] + " " + imei);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(group, crd);
                });
            }

            // The per-device reports report the PARTIAL kind to reportLoaded, the all-device
            // reports ALL.
            MainWindow.reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }
    }

    protected static void getWarnReport(Date one, Date two, String imei) {
        HostConnection.addTask(new WarnReport(one, two, imei));
    }

    /**
     * Per-device form of GetAllWarnsReport: the same command ids and answer-time window,
     * restricted to one imei.
     */
    private static class WarnReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;
        private final String imei;

        WarnReport(Date one, Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();

            int modeUpdate = 2;
            try {
                String query = "SELECT * FROM commands "
                        + "WHERE imei = '" + imei + "' AND ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + " AND (command_id = 8 OR command_id = 6) "
                        + "ORDER BY id;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(WARNS_TYPE, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 353], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(WARNS_TYPE, new ReportDialog(WARNS_TYPE));
                    crd.setDataVector(data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[472] + " " + imei);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(WARNS_TYPE, crd);
                });
            }

            MainWindow.reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }

    }

    protected static void getGPRSReport(Date one, Date two, String imei) {
        HostConnection.addTask(new GetGPRSReport(one, two, imei));
    }

    /**
     * Lists one device's sessions that started within the period, in ascending id order, for the
     * connections dialog.
     */
    private static class GetGPRSReport extends HostConnection.GeneralTask {

        private final Date one;
        private final Date two;
        private final String imei;

        GetGPRSReport(Date one, Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();

            int modeUpdate = 2;
            try {
                String query = "SELECT * FROM sessions "
                        + "WHERE imei='" + imei + "' AND conndate >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND conndate <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + " ORDER BY id ASC;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                data.addAll(transform(CONNECTIONS_TYPE, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 52], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog dialog = MainWindow.reportDialogs.getOrDefault(CONNECTIONS_TYPE, new ReportDialog(CONNECTIONS_TYPE));
                    dialog.setDataVector(data);
                    dialog.setSize(dialog.getPreferredSize());
                    dialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    dialog.setTitle(MainWindow.language[437].replaceAll("</?html>", "").replaceAll("<br>", " ").trim() + " " + imei);
                    dialog.setVisible(true);
                    dialog.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(CONNECTIONS_TYPE, dialog);
                });
            }

            MainWindow.reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }
    }

    protected static void getFullSingleReport(Date from, Date to, String imei) {
        HostConnection.addTask(new FullSingleReport(imei, from, to));
    }

    /**
     * Merges one device's sessions, commands and history rows for the period into a single
     * SINGLE_TYPE list.
     */
    private static class FullSingleReport extends HostConnection.GeneralTask {

        private final String imei;
        private final Date from;
        private final Date to;

        private FullSingleReport(String imei, Date from, Date to) {
            this.imei = imei;
            this.from = from;
            this.to = to;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> data = new ArrayList<>();

            // Starts at 0 and keeps the largest mode of the three replies, so a PACKETTOOBIG reply
            // from any one of them selects its message when nothing was found.
            int modeUpdate = 0;
            try {
                String queryDeviceHistory = "SELECT * FROM deviceHistory "
                        + "WHERE imei='" + imei + "' AND date >= " + MainWindow.serverSettings.serverTimeMillis(from.getTime())
                        + " AND date <= " + MainWindow.serverSettings.serverTimeMillis(to.getTime()) + ";";

                // A session is included when it overlaps the period: its end, or its start when
                // still open, is not before from, and it started by to. Example: a session from
                // 100 to 500 with a period 300 to 600 is included.
                String querySessions = "SELECT * FROM sessions "
                        + "WHERE imei='" + imei + "' AND IFNULL(disdate, conndate) >= " + MainWindow.serverSettings.serverTimeMillis(from.getTime())
                        + " AND conndate <= " + MainWindow.serverSettings.serverTimeMillis(to.getTime()) + ";";

                // A command is dated by its answer time, or by its queued time when it has no
                // answer.
                String queryCommands = "SELECT * FROM commands "
                        + "WHERE imei='" + imei + "' AND IFNULL(ans_date, queued) >= " + MainWindow.serverSettings.serverTimeMillis(from.getTime())
                        + " AND IFNULL(ans_date, queued) <= " + MainWindow.serverSettings.serverTimeMillis(to.getTime()) + ";";

                // All three queries run before any transform, so a failure in a later transform
                // leaves data with only the parts already added.
                Pair<Map<String, Integer>, List<String>> pdh = addQuery(queryDeviceHistory);
                Pair<Map<String, Integer>, List<String>> ps = addQuery(querySessions);
                Pair<Map<String, Integer>, List<String>> pc = addQuery(queryCommands);

                Map<String, Integer> header;
                List<String> rows;

                header = ps.getKey();
                rows = ps.getValue();
                modeUpdate = header.getOrDefault("~~", 0);
                // The list is filled in the order sessions, commands, history, which differs from
                // the order the queries were sent.
                data.addAll(transform(SINGLE_TYPE, rows, header));

                header = pc.getKey();
                rows = pc.getValue();
                modeUpdate = Math.max(modeUpdate, header.getOrDefault("~~", 0));
                data.addAll(transform(SINGLE_TYPE, rows, header));

                header = pdh.getKey();
                rows = pdh.getValue();
                modeUpdate = Math.max(modeUpdate, header.getOrDefault("~~", 0));
                data.addAll(transform(SINGLE_TYPE, rows, header));

            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 52], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ReportDialog dialog = MainWindow.reportDialogs.getOrDefault(SINGLE_TYPE, new ReportDialog(SINGLE_TYPE));
                    dialog.setDataVector(data);
                    dialog.setSize(dialog.getPreferredSize());
                    dialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    dialog.setTitle(MainWindow.language[205].replaceAll("</?html>", "").replaceAll("<br>", " ").trim() + " " + imei);
                    dialog.setVisible(true);
                    dialog.setIconImage(MainWindow.logo);
                    MainWindow.reportDialogs.put(SINGLE_TYPE, dialog);
                });
            }

            MainWindow.reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }
    }

    public static void getRemoteAutoReport(Date one, Date two, ReportType type) {
        HostConnection.addTask(new GetRemoteReport(one, two, type));
    }

    /**
     * Lists commands of one remote auto-report type within the period, newest first, and shows
     * them in that type's dialog.
     */
    private static class GetRemoteReport extends HostConnection.GeneralTask {

        Date one;
        Date two;
        ReportType type;

        private GetRemoteReport(Date one, Date two, ReportType type) {
            this.one = one;
            this.two = two;
            this.type = type;
        }

        @Override
        public Boolean call() {
            List<ReportEntry> res = new ArrayList<>();
            int modeUpdate = 2;

            try {
                // The command id is derived from enum order: CALLID's id plus the distance of type
                // from CALL_TYPE in ReportType. Example: a type two places after CALL_TYPE queries
                // CALLID's id plus 2.
                String query = "SELECT * FROM commands"
                        + " WHERE com_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime())
                        + " AND com_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime())
                        + " AND command_id = " + (CommandType.CALLID.getCommandId() + type.ordinal() - CALL_TYPE.ordinal())
                        + " ORDER BY id DESC;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                res.addAll(transform(type, rows, map));
            } catch (NullPointerException | NumberFormatException e) {
                Logger.log(SERVER, e);
            }

            // For an empty result, PACKETTOOBIG shows its own message; otherwise each handled type
            // has a message, and any other type shows nothing.
            if (res == null || res.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> {
                    if (finalModeUpdate == 3) {
                        MainWindow.showMessage(MainWindow.language[474], MainWindow.language[217]);
                        return;
                    }
                    switch (type) {
                        case CALL_TYPE:
                            MainWindow.showMessage(MainWindow.language[7], MainWindow.language[217]);
                            break;
                        case SET_TYPE:
                            MainWindow.showMessage(MainWindow.language[44], MainWindow.language[217]);
                            break;
                        case FRM_TYPE:
                            MainWindow.showMessage(MainWindow.language[51], MainWindow.language[217]);
                            break;
                        case SMS_TYPE:
                            MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);
                            break;
                    }
                });
            } else {
                SwingUtilities.invokeLater(() -> {
                    // Other types get an empty title; toFront brings a reused dialog forward.
                    ReportDialog crd = MainWindow.reportDialogs.getOrDefault(type, new ReportDialog(type));
                    crd.setDataVector(res);
                    String title = "";
                    switch (type) {
                        case CALL_TYPE:
                            title = MainWindow.language[442];
                            break;
                        case SET_TYPE:
                            title = MainWindow.language[436];
                            break;
                        case FRM_TYPE:
                            title = MainWindow.language[441];
                            break;
                        case SMS_TYPE:
                            title = MainWindow.language[443];
                            break;
                    }
                    crd.setTitle(title);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                    crd.toFront();
                    MainWindow.reportDialogs.put(type, crd);
                });
            }

            MainWindow.reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //Block
    private static void deviceBlockingFunction(boolean blockOn, String imei, String user_name) {
        // Sends the blocking message as a queued task and ignores the reply; while disconnected
        // nothing is sent, and the task returns true either way.
        HostConnection.addTask(new HostConnection.GeneralTask() {
            @Override
            public Boolean call() {
                if (HostConnection.isConnected()) {
                    // The payload is the imei and the user name joined by ":by:". Example: imei
                    // 123 and user op give 123:by:op.
                    addQuery(blockOn ? BLOCKEDMODEM : UNBLOCKEDMODEM, imei + ":by:" + user_name);
                }
                return true;
            }
        });
    }

    /**
     * Sends the BLOCKEDMODEM message for the device through deviceBlockingFunction.
     */
    public static void blockDevice(String imei, String user_name) {
        deviceBlockingFunction(true, imei, user_name);
    }

    /**
     * Sends the UNBLOCKEDMODEM message through the same path.
     */
    public static void unblockDevice(String imei, String user_name) {
        deviceBlockingFunction(false, imei, user_name);
    }

    /**
     * Starting a DBHelper thread does nothing.
     */
    @Override
    public void run() {
    }
}

/*
 * Backs the Swing devices table with a static list of Device objects, kept sorted by numeric IMEI.
 * For each column index it turns a device into a cell value, either text or an icon, and
 * setValueAt parses edited values back into the device. setDataVector takes server updates: it
 * either replaces the list or merges by IMEI, passes the list to the new-devices model, drops
 * devices with status 4 or a negative status, and recounts the totals that getCurText reports.
 * Selection and scroll position are read before each update and restored afterwards by IMEI. The
 * removed-IMEI set and blockedDevice are static, so they are shared with the rest of the client.
 * Column titles come from MainWindow.language and are rebuilt by setLanguage.
 */
package clientapp;

import channelserver.Device;

import enums.StandardError;

import gui.ChangeDialog;
import gui.MonitoringPanel;
import gui.Translatable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import utils.Logger;

/**
 * Implements Translatable so that setLanguage can replace the column titles when the language
 * changes.
 */
public class DeviceTableModel extends AbstractTableModel implements Translatable {
    /**
     * setDataVector sets this to a device that is blocked by this client. It clears it once the
     * device with that IMEI arrives no longer blocked by this client. If that IMEI is absent from
     * an update, the value stays.
     */
    public static Device blockedDevice;

    /**
     * Holds 21 titles, one per column index constant from 0 to 20, in the same order. setLanguage
     * must build the same sequence.
     */
    private String[] columnNames = {MainWindow.language[22], MainWindow.language[206], MainWindow.language[254], MainWindow.language[26],
            MainWindow.language[461], MainWindow.language[222], MainWindow.language[253] + ", №", MainWindow.language[417], MainWindow.language[256],
            MainWindow.language[95], MainWindow.language[270], MainWindow.language[271],
            MainWindow.language[98], MainWindow.language[101], MainWindow.language[102],
            MainWindow.language[209], MainWindow.language[208], MainWindow.language[258], MainWindow.language[301], MainWindow.language[400], MainWindow.language[455]};


    /**
     * Static, so it is shared by every instance. setDataVector assigns a new sorted list here
     * rather than refilling this one, and the constructor empties it.
     */
    public static List<Device> devices = new ArrayList<>();

    /**
     * Icons are loaded by file path under the pic directory. An ImageIcon built from a file name
     * takes that name as its description, which is what iconsMap uses as keys.
     */
    private static final ImageIcon onlineIc = getImageIcon("on.png");
    private static final ImageIcon offlineIc = getImageIcon("off.png");
    private static final ImageIcon dataIc = getImageIcon("data.png");
    private static final ImageIcon remoteIc = getImageIcon("remote.png");
    private static final ImageIcon oldIc = getImageIcon("old.png");
    private static final ImageIcon redBatteryIc = getImageIcon("red_battery.png");
    private static final ImageIcon greenBatteryIc = getImageIcon("green_battery.png");

    /**
     * Keys are three-digit strings from "000" to "333", one per warning icon. The constructor
     * fills it.
     */
    private static final Map<String, ImageIcon> tripleIcons = new HashMap<>();

    /**
     * Ranks each status icon by its description (its file path): remote 0, data 1, online 2,
     * offline 3, old 4.
     */
    public static Map<String, Integer> iconsMap = Map.of(remoteIc.getDescription(), 0, dataIc.getDescription(), 1,
            onlineIc.getDescription(), 2, offlineIc.getDescription(), 3, oldIc.getDescription(), 4);

    /**
     * all is the number of rows left after the last setDataVector. online counts those with status
     * 1 to 3. Both are read by getCurText.
     */
    private static int all = 0;
    private static int online = 0;

    private static final String DEVICE_TIME_FORMAT = "yyyy.MM.dd HH:mm";

    /**
     * The three indices count in base 4 from 000 to 333, which loads 64 icons. For example, after
     * "033" k reaches 4, so j becomes 4 and k 0. Then i becomes 1 and j 0, which gives "100". The
     * loop ends when i reaches 4.
     */
    public DeviceTableModel() {
        for (int i = 0, j = 0, k = 0; i < 4 && j < 4 && k < 4; ) {
            String s = "" + i + j + k;
            tripleIcons.put(s, getImageIcon("warn" + File.separatorChar + "bad" + s + ".png"));
            if (++k == 4) {
                j++;
                k = 0;
            }
            if (j == 4) {
                i++;
                j = 0;
            }
        }

        // The list is static, so building another model empties the list the first model shows.
        if (devices == null) devices = new ArrayList<>();
        else devices.clear();
    }

    /**
     * Builds the path pic/<name> with the platform separator; warning icons sit in pic/warn/.
     */
    private static ImageIcon getImageIcon(String name) {
        return new ImageIcon("pic" + File.separatorChar + name);
    }

    /**
     * Returns null for any key outside 000..333. The warning cell is then empty.
     */
    private ImageIcon getTripleIcon(String key) {
        return tripleIcons.get(key);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return devices.size();
    }

    /**
     * Model column indices, in the same order as columnNames.
     */
    public static final int IMEIcolumn = 0;
    public static final int descrColumn = 1;
    public static final int locAddrColumn = 2;
    public static final int stateColumn = 3;
    public static final int warnColumn = 4;
    public static final int upsColumn = 5;
    public static final int servColumn = 6;
    public static final int csqColumn = 7;
    public static final int servAddrColumn = 8;
    static final int firmColumn = 9;
    static final int hardColumn = 10;
    public static final int intColumn = 11;
    public static final int simColumn = 12;
    public static final int phone1Column = 13;
    public static final int phone2Column = 14;
    static final int timeColumn = 15;
    public static final int devTypeColumn = 16;
    public static final int deliveryColumn = 17;
    public static final int protColumn = 18;
    static final int callbackColumn = 19;
    public static final int blockColumn = 20;

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * One short key per column, listed in the same order as the index constants.
     */
    public static final String imeiC = "imei", descrC = "descr", locAdrC = "adress", stateC = "state", warnC = "warn", upsC = "ups",
            servC = "server", csqC = "csq", servAdrC = "servadr", firmC = "firm", hardC = "hard", intC = "interf",
            simC = "sim", phone1C = "phone1", phone2C = "phone2", timeC = "time", devTypeC = "dev", deliveryC = "delivery",
            protC = "prot", callbackC = "call", blockC = "block";

    @Override
    public Object getValueAt(int row, int col) {
        // Rows outside the list give null. A column index that no case handles gives "".
        if (devices.isEmpty() || row < 0 || row >= devices.size()) {
            return null;
        }
        Device dev = devices.get(row);

        switch (col) {
            case IMEIcolumn -> {
                if (dev.getImei() == null) {
                    return "";
                }
                return dev.getImei();
            }
            case descrColumn -> {
                if (dev.getDescription() == null) {
                    return "";
                }
                // Devices with status 4 or 5 show the text language[447] instead of their
                // description. The null check above still comes first.
                if (dev.getStatus() == 4 || dev.getStatus() == 5) {
                    return MainWindow.language[447];
                }
                return dev.getDescription();
            }
            case locAddrColumn -> {
                if (dev.getAddress() == null) {
                    return "";
                }
                // IP devices show their address as is. Other devices show IP and port, for example
                // "COM3 (9600)".
                if (dev.isIp()) {
                    return dev.getAddress();
                } else {
                    return dev.getIP() + " (" + dev.getPort() + ")";
                }
            }
            case stateColumn -> {
                return getStatusImageIcon(dev);
            }
            case warnColumn -> {
                String key = dev.getGpio(List.of((byte) 1, (byte) 2, (byte) 3)).stream()
                        .map(x -> String.valueOf(MonitoringPanel.getGpioRule(x)))
                        .collect(Collectors.joining(""));
                return getTripleIcon(key);
            }
            case upsColumn -> {
                // UPS "1" gives the green battery, "0" the red one, and any other value an empty
                // string.
                return Map.<String, Object>of("1", greenBatteryIc, "0", redBatteryIc).getOrDefault(dev.getUPS(), "");
            }
            case servColumn -> {
                // The channel is shown only for status 1 to 3. A channel of -1 also shows as "NA".
                String s = isDevNormalStatus(dev) ? String.valueOf(dev.getChannel()) : "NA";
                return s.equals("-1") ? "NA" : s;
            }
            case csqColumn -> {
                return dev.getCSQ();
            }
            case servAddrColumn -> {
                if (dev.getServerAddress() != null) {
                    return dev.getServerAddress();
                } else {
                    return "";
                }
            }
            case firmColumn -> {
                // Firmware 0 means unknown. Otherwise the value is firmware and revision joined by
                // a dot, so 3 and 12 show as "3.12".
                if (dev.getFirmware() == 0) return "?";
                return dev.getFirmware() + "." + dev.getRevision();
            }
            case hardColumn -> {
                return dev.getHardware();
            }
            case intColumn -> {
                return dev.get_interface();
            }
            case simColumn -> {
                return dev.getSim();
            }
            case phone1Column -> {
                if (dev.getPhone1() == null) {
                    return "";
                } else {
                    return dev.getPhone1();
                }
            }
            case phone2Column -> {
                // TC65 devices always show "-" here, whatever phone2 holds.
                if (dev.isTC65()) {
                    return "-";
                } else if (dev.getPhone2() == null) {
                    return "";
                } else {
                    return dev.getPhone2();
                }
            }
            case timeColumn -> {
                // With a blank timetable, the last visit, in server milliseconds, is converted by
                // localTimeMillis and formatted as yyyy.MM.dd HH:mm. A last visit that is not a
                // number is logged and shown empty.
                if (dev.getTimetable().trim().isEmpty()) {
                    String value = dev.getLastVisit();
                    try {
                        return new SimpleDateFormat(DEVICE_TIME_FORMAT).
                                format(new Date(MainWindow.serverSettings.localTimeMillis(Long.parseLong(value))));
                    } catch (NumberFormatException e) {
                        Logger.log(StandardError.DATA, e);
                        return "";
                    }
                }
                // A timetable that is not a number is shown as it is.
                try {
                    return new SimpleDateFormat(DEVICE_TIME_FORMAT).
                            format(new Date(MainWindow.serverSettings.
                                    localTimeMillis(Long.parseLong(dev.getTimetable()))));
                } catch (NumberFormatException e) {
                    return dev.getTimetable();
                }
            }
            case devTypeColumn -> {
                // The TC65 check comes first. Otherwise an empty or null type falls back to
                // language[190].
                if (dev.isTC65()) {
                    return MainWindow.language[189];
                }
                if (dev.getDevType() == null || dev.getDevType().isEmpty()) {
                    return MainWindow.language[190];
                } else {
                    return dev.getDevType();
                }
            }
            case deliveryColumn -> {
                if (dev.getDelivery()) {
                    return "+";
                } else {
                    return "";
                }
            }
            case protColumn -> {
                if (dev.getEncapsulation() == null) {
                    return "";
                } else {
                    return dev.getEncapsulation();
                }
            }
            case callbackColumn -> {
                if (dev.getCallback()) {
                    return "+";
                } else {
                    return "";
                }
            }
            case blockColumn -> {
                // Blocked by this client gives "E", blocked otherwise "B", and not blocked "O".
                // "E" wins when both flags are set.
                if (dev.isBlockedByMe())
                    return "E";
                if (dev.isBlocked())
                    return "B";
                else
                    return "O";
            }
        }
        return "";
    }

    /**
     * Maps status to an icon: 2 data, 1 online, 3 remote, and 0 offline or old. Any other status,
     * including 4, 5 and negative values, gives the old icon.
     */
    private static ImageIcon getStatusImageIcon(Device dev) {
        switch (dev.getStatus()) {
            case 2 -> {
                return dataIc;
            }
            case 1 -> {
                return onlineIc;
            }
            case 0 -> {
                // The age check runs only when ParseFiles.actuals is set. Otherwise every status 0
                // device shows as offline.
                if (ParseFiles.actuals) {
                    try {
                        // Whole days since the last visit, counted in seconds and rounded. For
                        // example, 129600 s is 1.5 days and rounds to 2. The device shows as old
                        // once this reaches the oldDays threshold.
                        int days = (int) Math.round((MainWindow.serverSettings.currentServerTimeMillis() / 1000L
                                - Long.parseLong(dev.getLastVisit()) / 1000L) / 86400.0);
                        if (days >= Integer.parseInt(ParseFiles.oldDays)) {
                            return oldIc;
                        } else {
                            return offlineIc;
                        }
                    } catch (NumberFormatException e) {
                        // A last visit or oldDays value that is not a number makes the device
                        // count as old.
                        return oldIc;
                    }
                } else {
                    return offlineIc;
                }
            }
            case 3 -> {
                return remoteIc;
            }
            default -> {
                return oldIc;
            }
        }
    }

    /**
     * True for statuses 1 to 3, the ones drawn with the online, data and remote icons.
     */
    private boolean isDevNormalStatus(Device dev) {
        return 1 <= dev.getStatus() && dev.getStatus() <= 3;
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        // Columns without a case here (IMEI, warning, UPS, device type and block) leave the device
        // unchanged. The cell update still fires.
        switch (col) {
            case descrColumn -> devices.get(row).setDescription(value.toString());
            case locAddrColumn -> {
                if (((String) value).contains(":")) {
                    devices.get(row).setIP(((String) value).
                            substring(0, ((String) value).lastIndexOf(":")));
                    devices.get(row).setPort(Integer.parseInt(((String) value).
                            substring(((String) value).lastIndexOf(":") + 1)));
                } else devices.get(row).setIP((String) value);
            }
            // Any value other than the online, offline or data icon sets status 3.
            case stateColumn ->
                    devices.get(row).setStatus(value.equals(onlineIc) ? 1 : (value.equals(offlineIc) ?
                            0 : (value.equals(dataIc) ? 2 : 3)));
            case servColumn -> devices.get(row).setChannel(Byte.parseByte(value.toString()));
            // Appending "0" and dividing by 10 gives the same number for digits, so "12" becomes
            // 120 and then 12. An empty value becomes "0", which stores 0 instead of throwing.
            case csqColumn -> devices.get(row).setCSQ(Integer.parseInt(value.toString() + "0") / 10);
            case servAddrColumn -> {
                if (value != null) devices.get(row).setServerAddress(value.toString());
            }
            // The value must already be an Integer, or the cast throws ClassCastException.
            case firmColumn -> devices.get(row).setFirmware((Integer) value);
            case hardColumn -> devices.get(row).setHardware(value.toString());
            case intColumn -> devices.get(row).set_interface(value.toString());
            case simColumn -> {
                try {
                    // A SIM value that is not a number is rethrown as IllegalArgumentException
                    // with the same message, as the throws clause declares.
                    devices.get(row).setSim(Integer.parseInt(value.toString()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            case phone1Column -> devices.get(row).setPhone1(value.toString());
            case phone2Column -> devices.get(row).setPhone2(value.toString());
            case timeColumn -> {
                String valueString = value.toString();
                // Only all-digit text counts as local milliseconds and is converted with
                // serverTimeMillis before it is stored. Any other text is stored as is. getValueAt
                // converts it back with localTimeMillis.
                if (value.toString().matches("[0-9]+")) {
                    valueString = Long.toString(MainWindow.serverSettings.
                            serverTimeMillis(Long.parseLong(valueString)));
                }
                // The timetable and the last visit both receive the same value.
                devices.get(row).setTimetable(valueString);
                devices.get(row).setLastVisit(valueString);
            }
            case deliveryColumn ->
                    devices.get(row).setDelivery(value.toString().equals("+"));
            case protColumn -> devices.get(row).setEncapsulation(value.toString());
            case callbackColumn ->
                    devices.get(row).setCallback(value.toString().equals("+"));
        }
        this.fireTableCellUpdated(row, col);
    }

    /**
     * Метод переопределён по причине того, что в массиве ImageIcon[] недостаточно данных
     * для определения класса, и в противном случае значки не будут отрисованы
     *
     * @param c --- Index of column
     * @return Returns the {@code Class} for the specified column
     */
    @Override
    public Class<?> getColumnClass(int c) {
        // The three icon columns are fixed to ImageIcon. The warning and UPS cells of row 0 can be
        // null or a String, which would give the wrong class.
        if (c == stateColumn || c == warnColumn || c == upsColumn) return ImageIcon.class;
        // With an empty table row 0 is null, so every other column reports String. Otherwise the
        // class is the runtime type of row 0's value.
        if (getValueAt(0, c) == null) return String.class;
        return getValueAt(0, c).getClass();
    }

    private static List<Device> sortDevice(Stream<Device> stream) {
        // Sorts by IMEI as a number, ascending. An IMEI that is not a decimal number within long
        // range throws NumberFormatException.
        return stream.sorted(Comparator.comparingLong(d -> Long.parseLong(d.getImei()))).collect(Collectors.toList());
    }

    public void setDataVector(List<Device> devs, boolean isAll, boolean forced) {
        // Scroll positions and selected IMEIs are read before the list is replaced, so
        // fireAndSelect can restore them on the new rows.
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        Set<String> imeisSelected = getSelectedImeis();

        // Skips the update when a partial update is empty, when there is no connection, or when
        // the login panel is visible, unless forced. In that case the new-devices table is only
        // emptied.
        if ((devs.isEmpty() && !isAll) || !HostConnection.isConnected() || MainWindow.loginPanel.isVisible()) {
            if (!forced) {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).setData(Collections.
                        emptyList());
                // On a terminal, repaints with the selection kept if the last applied update is
                // recent enough. For example, with a warn delay of 5000 and a refresh period of
                // 3000, that means less than 11000 ms ago.
                if (lastUpdated > System.currentTimeMillis() - MonitoringPanel.getWarnDelay() - MainWindow.refreshPeriod * 2L &&
                        MainWindow.serverSettings.isTerminal()) fireWithSelect();

                return;
            }
        }

        lastUpdated = System.currentTimeMillis();
        // A full update replaces the list. A partial one merges by IMEI: incoming devices
        // overwrite entries with the same IMEI, and the others are kept.
        if (isAll) {
            devices = sortDevice(devs.stream());
        }
        else {
            // Collectors.toMap throws IllegalStateException on a repeated key, so the current list
            // must hold each IMEI only once.
            Map<String, Device> map = devices.stream().collect(Collectors.toMap(Device::getImei, device -> device));
            devs.forEach(device -> map.put(device.getImei(), device));
            devices = sortDevice(map.values().stream());
        }

        // The table is shown once data arrives, unless the login panel is visible.
        if (!MainWindow.devicesTable.isVisible()) {
            if (!MainWindow.loginPanel.isVisible()) {
                MainWindow.devicesTable.setVisible(true);
            }
        }

        Device localBlockedDevice = null;

        // The last device in IMEI order that is blocked by this client is kept. A change dialog
        // open for a device now blocked by someone else is closed.
        for (Device device : devices) {
            if (blockedDevice != null) {
                if (device.getImei().equals(blockedDevice.getImei()) && !device.isBlockedByMe()) {
                    blockedDevice = null;
                }
            }
            if (device.isBlockedByMe()) {
                localBlockedDevice = device;
            }
            else if (device.isBlocked()) {
                if (MainWindow.changeDialog != null) {
                    if (MainWindow.changeDialog.isVisible()) {
                        if (((ChangeDialog) MainWindow.changeDialog).getImei().equals(device.getImei()))
                            MainWindow.changeDialog.setVisible(false);
                    }
                }
            }
        }

        if (localBlockedDevice != null) {
            blockedDevice = localBlockedDevice;
        }

        // The new-devices model receives the list before status 4 and negative-status devices are
        // taken out.
        NewDevsTableModel newModel = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
        newModel.setData(devices);
        // Status 5 IMEIs join the removed set and stay in the table. Status 4 IMEIs leave both the
        // set and the list.
        devices.stream().filter(x -> x.getStatus() == 5).map(Device::getImei)
                .forEach(DeviceTableModel::addRemoved);
        removeAllDevices(devices.stream().filter(device -> device.getStatus() == 4).
                map(Device::getImei).collect(Collectors.toSet()));

        // Negative statuses are dropped here too. Status 5 rows remain and show language[447] as
        // their description.
        devices.removeIf(device -> device.getStatus() <= -1 || device.getStatus() == 4);

        // For example, rows with statuses 0, 1, 2 and 5 give all 4 and online 2.
        all = devices.size();

        online = 0;
        for (Device device : devices) {
            if (device.getStatus() > 0 && device.getStatus() < 4) {
                online++;
            }
        }

        fireAndSelect(scroll, horScroll, imeisSelected);
    }

    /**
     * Fires the data change, then reselects rows by IMEI and restores both scroll bars.
     */
    private void fireAndSelect(int scroll, int horScroll, Set<String> imeisSelected) {
        // An exception from the listeners is ignored so that selection and scroll still get
        // restored.
        try {
            fireTableDataChanged();
        } catch (Exception ignore) {
        }

        List<Integer> rowsList = new ArrayList<>();
        for (int row = 0; row < devices.size(); row++) {
            // remove returns true only the first time, so each selected IMEI selects one row. The
            // IMEIs left over belong to devices no longer listed, and the actions popup is hidden
            // for them.
            if (imeisSelected.remove(devices.get(row).getImei()))
                rowsList.add(row);
        }

        if (!imeisSelected.isEmpty())
            MainWindow.deviceActionsPopup.setVisible(false);
        MainWindow.selectRows(MainWindow.devicesTable, rowsList);
        try {
            MainWindow.jScrollPane1.getVerticalScrollBar().setValue(scroll);
            MainWindow.jScrollPane1.getHorizontalScrollBar().setValue(horScroll);
        } catch (Exception e) {
            Logger.log(StandardError.MARKING, e);
        }
    }

    public static String getCurText() {
        // Reports the counts from the last setDataVector, not the current list size.
        return MainWindow.language[71] + ". " + MainWindow.language[28] +
                ": " + all + ", " + MainWindow.language[27] + ": " + online + ".";
    }

    /**
     * Collects the ports of IP devices, skipping the device whose IMEI equals without.
     */
    public List<Integer> getPorts(String without) {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devices) {
            if (dev.isIp()) {
                if (!dev.getImei().equals(without)) {
                    ports.add(dev.getPort());
                }
            }
        }
        return ports;
    }

    /**
     * For serial devices both values go into one list: the number after "COM" and then the port.
     * For example, COM3 with port 9600 adds 3 and 9600. An IP field not in the form COM<digits>
     * throws NumberFormatException.
     */
    public List<Integer> getCOMPorts(String without) {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devices) {
            if (!dev.isIp()) {
                if (!dev.getImei().equals(without)) {
                    ports.add(Integer.parseInt(dev.getIP().replace("COM", "")));
                    ports.add(dev.getPort());
                }
            }
        }
        return ports;
    }

    public static Device getDevice(String imei) {
        // Set.of throws NullPointerException for a null imei.
        return getDevices(Set.of(imei)).get(imei);
    }

    public static Device getDeviceNotNull(String imei) {
        Device d = getDevice(imei);

        // A device missing from both tables becomes a placeholder built from NUL-separated
        // key=value pairs: the IMEI and the description language[83].
        return d == null ? Device.deserialize("imei=" + imei + "\0" +
                "description=" + MainWindow.language[83]) : d;
    }

    /**
     * Looks up IMEIs first in the main list, then, unless skipNew, in the new-devices model. A
     * device found in both is taken from the new-devices model, because it is put last. IMEIs
     * found in neither are absent from the map.
     */
    public static Map<String, Device> getDevices(Set<String> imeis, boolean skipNew) {
        Map<String, Device> devs = new HashMap<>();

        for (Device device : devices) {
            if (imeis.contains(device.getImei()))
                devs.put(device.getImei(), device);
        }
        if (!skipNew)
            for (String imei : imeis) {
                NewDevsTableModel newModel = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
                Device device;
                if ((device = newModel.getDevice(imei)) != null)
                    devs.put(imei, device);
            }

        return devs;
    }

    public static Map<String, Device> getDevices(Set<String> imeis) {
        return getDevices(imeis, false);
    }

    /**
     * Returns model row indices in list order, each row at most once. An empty query splits into
     * one empty word, which every string contains, so every row matches when field 0 is on.
     */
    public List<Integer> search(String search) {
        search = search.toLowerCase();
        List<Integer> res = new ArrayList<>();
        // Each flag turns on one field of the search. The array must hold at least 11 entries.
        boolean[] searchFields = ParseFiles.getSearch();
        // Splits the query on runs of whitespace. A row is added once, at its first
        // matching word and field, because break leaves the word loop.
        String[] words = search.trim().split("\\s+", 0);
        for (int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            for (String word : words) {
                if (searchFields[0]) {
                    // The query is lowercased, and so are the address and server address; the
                    // address and firmware are read as the table shows them. IMEI, phones and the
                    // other fields are compared as they are.
                    if (dev.getImei().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (searchFields[1]) {
                    if (dev.getDescription() != null && dev.getDescription().toLowerCase().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                // Matches the word against language text 36 for non-IP devices and text 35 for IP
                // devices, not against the device's own data.
                if (searchFields[2]) {
                    if (!dev.isIp()) {
                        if (MainWindow.language[36].toLowerCase().contains(word)) {
                            res.add(i);
                            break;
                        }
                    } else if (MainWindow.language[35].toLowerCase().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                // The address is read as the table shows it, so a serial device is matched on text
                // such as "com3 (9600)".
                String address = getValueAt(i, locAddrColumn).toString();
                if (searchFields[3]) {
                    if (address.toLowerCase().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (searchFields[4]) {
                    if (dev.getServerAddress() != null) {
                        if (dev.getServerAddress().toLowerCase().contains(word)) {
                            res.add(i);
                            break;
                        }
                    }
                }
                if (searchFields[5]) {
                    // Firmware is matched as shown, either "?" or a value such as "3.12".
                    if (getValueAt(i, firmColumn).toString().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (searchFields[6]) {
                    String sim = Integer.toString(dev.getSim());
                    if (sim.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (searchFields[7]) {
                    if (dev.getPhone1() != null) {
                        if (dev.getPhone1().contains(word)) {
                            res.add(i);
                            break;
                        }
                    }
                    if (dev.getPhone2() != null) {
                        if (dev.getPhone2().contains(word)) {
                            res.add(i);
                            break;
                        }
                    }
                }
                if (searchFields[8]) {
                    // The time as the table shows it; '.' and '/' match each other.
                    String time = getValueAt(i, timeColumn).toString();
                    if (time.replaceAll("\\.", "/").contains(word.replaceAll("\\.", "/"))) {
                        res.add(i);
                        break;
                    }
                }
                if (searchFields[9]) {
                    // The channel must equal the word exactly, so "7" matches channel 7 but not
                    // 17.
                    if (Integer.toString(dev.getChannel()).equals(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (searchFields[10]) {
                    // Matches language text 190, or 189 for TC65 devices, rather than the device
                    // type string.
                    String type = MainWindow.language[190].toLowerCase();
                    if (dev.isTC65()) {
                        type = MainWindow.language[189].toLowerCase();
                    }
                    if (type.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Holds the IMEIs of devices that arrived with status 5. removeAllDevices takes them out
     * again.
     */
    private static final Set<String> removed = new HashSet<>();

    public boolean isRemoved(String imei) {
        return removed.contains(imei);
    }

    /**
     * Also closes a change dialog open for that IMEI.
     */
    public static void addRemoved(String imei) {
        removed.add(imei);
        if (MainWindow.changeDialog != null) {
            if (MainWindow.changeDialog.isVisible()) {
                if (((ChangeDialog) MainWindow.changeDialog).getImei().equals(imei))
                    MainWindow.changeDialog.setVisible(false);
            }
        }
    }

    /**
     * Removes the IMEIs from the removed set and the list, closes a change dialog open for any of
     * them, and refreshes the table.
     */
    public void removeAllDevices(Set<String> imeis) {
        imeis.forEach(removed::remove);
        devices.removeIf(device -> imeis.contains(device.getImei()));
        if (MainWindow.changeDialog != null) {
            if (MainWindow.changeDialog.isVisible()) {
                if (imeis.contains(((ChangeDialog) MainWindow.changeDialog).getImei()))
                    MainWindow.changeDialog.setVisible(false);
            }
        }
        fireTableDataChanged();
    }

    /**
     * Repaints the table while keeping selection and scroll, without touching the data.
     */
    public void fireWithSelect() {
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        Set<String> imeisSelected = getSelectedImeis();

        fireAndSelect(scroll, horScroll, imeisSelected);
    }

    private Set<String> getSelectedImeis() {
        Set<String> imeisSelected = new HashSet<>();
        for (int row : MainWindow.devicesTable.getSelectedRows()) {
            // The view row is converted to the model row so that a sorted or filtered view still
            // reads the right device.
            imeisSelected.add(
                    (String) MainWindow.devicesTable.
                            getModel().getValueAt(
                            MainWindow.devicesTable.
                                    convertRowIndexToModel(row), IMEIcolumn));
        }
        return imeisSelected;
    }

    /**
     * Time in milliseconds of the last applied update. While it is 0, the recent-update refresh in
     * setDataVector stays off.
     */
    private long lastUpdated = 0;

    /**
     * Titles must change before fireTableStructureChanged, because the table rebuilds its columns
     * from getColumnName.
     */
    public void modelChanged() {
        setLanguage(MainWindow.language);
        fireTableStructureChanged();
        MainWindow.resetDevicesTable();
    }

    /**
     * Устанавливает названия колонок из переданного массива строк
     */
    @Override
    public void setLanguage(String[] language) {
        // Uses the same language indices and order as the field initializer, so titles stay
        // aligned with the column constants.
        columnNames = new String[]{
                language[22],
                language[206],
                language[254],
                language[26],
                language[461],
                language[222],
                language[253] + ", №",
                language[417],
                language[256],
                language[95],
                language[270],
                language[271],
                language[98],
                language[101],
                language[102],
                language[209],
                language[208],
                language[258],
                language[301],
                language[400],
                language[455],
        };
    }
}

package clientapp;

import channelserver.Command;
import channelserver.Device;

import enums.ReportType;
import enums.ServiceMessageType;
import enums.StandardError;

import gui.ChangeDialog;
import gui.MonitoringPanel;
import gui.ReportDialog;
import gui.ShowColumnsDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import reports.ReportEntry;
import reports.ReportTransformer;

import service.ServiceMessage;

import utils.Logger;
import utils.Pair;
import utils.Sender;
import utils.ServerSettings;
import utils.Validation;

public class HostConnection extends Thread {

    static InetAddress IP = MainWindow.IP;
    static Integer PORT = MainWindow.PORT;
    private static Socket socket = null;
    private static boolean connected = false;
    public static Sender sender;

    static String login;
    static String password;

    private static final LinkedBlockingQueue<GeneralTask> tasks = new LinkedBlockingQueue<>();
    public static final int REFRESH_PERIOD = 3000;
    public static int responseWait = 15000;
    public static int coefWait = 3;
    private static final int maxResponseWait = 15000;

    private static boolean vmismatch = false;

    public static final int NOTREADY = -1;
    public static final int NOCONN = 0;
    private static final int VERSERROR = 1;
    private static final int REJECTED = 2;
    public static final int OK = 3;
    public static int loginResult = NOTREADY;
    public static Thread loginThread;

    protected static void rememberLoginData(String name, String password) {
        HostConnection.login = name;
        HostConnection.password = password;
    }

    protected static void setResponseWait(int seconds) {
        responseWait = Math.min(Math.max(coefWait*seconds*1000, REFRESH_PERIOD), maxResponseWait);
        if (HostConnection.sender != null) {
            HostConnection.sender.setTimeWait(responseWait);
        }
    }

    private static void connect() throws IOException {
        try {
            if (HostConnection.connected) {
                return;
            }
            if (!MainWindow.isLoginShowing())
                MainWindow.showLoginStat(true, "connect1");
            if (HostConnection.socket == null) {
                HostConnection.socket = new Socket(IP, PORT);
                HostConnection.sender = new Sender(HostConnection.socket, responseWait);
                SwingUtilities.invokeLater(() -> MainWindow.noIrzConnLabel.setVisible(false));
                HostConnection.connected = true;
                Logger.log("Connected to server. Address: " + IP + ":" + PORT);
            }
        } 
        catch (IOException e) {
            if (connected) {
                return;
            }
            Logger.log("Connection to server failed. Address: " + IP + ":" + PORT);
            Logger.log(StandardError.CONNECTION, e);
            SwingUtilities.invokeLater(() -> {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).clear();
                MainWindow.jTabbedPane1.setEnabledAt(2, false);
                if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                }
            });
            throw e;
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void softDisconnect() {
        if (!MainWindow.isLoginShowing())
            MainWindow.showLoginStat(true, "soft");
        if (HostConnection.sender != null) {
            HostConnection.sender.clear();
            HostConnection.sender.addQuery(ServiceMessage.close());
        }
    }

    public static void disconnect() {
        if (!MainWindow.isLoginShowing())
            MainWindow.showLoginStat(true, "disconnectS");
        try {
            if (HostConnection.socket != null) {
                HostConnection.sender.clear();
                HostConnection.sender.interrupt();
                HostConnection.socket.close();
            }
            DBHelper.showDisconnect();
        } 
        catch (IOException e) {
            Logger.log(StandardError.CONNECTION, e);
        } 
        finally {
            HostConnection.connected = false;
            Socket closed = HostConnection.socket;
            SwingUtilities.invokeLater(() -> {
                MainWindow.noIrzConnLabel.setText(MainWindow.language[323]);
                MainWindow.noIrzConnLabel.setVisible(true);
                if (!MainWindow.isLoginShowing())
                    MainWindow.showLoginStat(true, "disconnectS");
                if (HostConnection.socket != null && HostConnection.socket == closed) {
                    HostConnection.socket = null;
                    HostConnection.sender = null;
                }
            });
        }
    }

    protected static void commandDevices() {
        HostConnection.tasks.add(new CommandDevicesTask());
    }

    private static class CommandDevicesTask extends GeneralTask {
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSendCommand();
            return processMessageWaitOK(sm, null);
        }
    }

    public static void login(String login, String pass, boolean startRefresh) {
        MainWindow.interruptThread(loginThread);
        loginResult = NOTREADY;
        loginThread = new LoginThread(login, pass, startRefresh);
        loginThread.start();
    }

    private static class LoginThread extends Thread {
        String login;
        String pass;
        boolean startRefresh;

        LoginThread(String login, String pass, boolean startRefresh) {
            this.login = login;
            this.pass = pass;
            this.startRefresh = startRefresh;
        }
        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getAuthorization(login, pass));
                int time = (int) (Math.max(1000L, System.currentTimeMillis() - start)/1000L);
                setResponseWait(time);
                Logger.log("Normal start Sender(" + socket.getInetAddress() + ", " + coefWait * time + ")");
                switch (ans.getType()) {
                    case ACCESS:
                        loginResult = OK;
                        if (startRefresh) {
                            Logger.log("StartRefr");
                            MainWindow.startRefreshing();
                        }
                        return;
                    case USED:
                        MainWindow.showError(MainWindow.language[449], MainWindow.language[12]);
                        break;
                    case NODATA:
                        MainWindow.showError(MainWindow.language[251], MainWindow.language[12]);
                        break;
                    default:
                        HostConnection.disconnect();
                        break;
                }
                loginResult = REJECTED;
                HostConnection.disconnect();
            } catch (Exception ex) {
                Logger.log(StandardError.SERVER, ex);
                HostConnection.disconnect();
            } finally {
                if (loginResult == NOTREADY) loginResult = NOCONN;
            }
        }
    }

    public static void getFreeComs() {
        ChangeDialog.comPairs = null;
        HostConnection.tasks.add(new GetFreeComsTask());
    }

    private static class GetFreeComsTask extends GeneralTask {
        @Override
        public Boolean call() throws Exception {
            try {
                Logger.log("getComsTask started");
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getGetAvailComs());
                if (ans.getType() == ServiceMessageType.NODATA) {
                    ChangeDialog.setComPairs(new int[0]);
                }
                else {
                    String[] pairs = new String(ans.getData(), StandardCharsets.UTF_8).split("\\.");
                    int[] cp = new int[pairs.length*2];
                    for (int i = 0; i < pairs.length; i++) {
                        String[] pp = pairs[i].split(",");
                        cp[i*2] = Integer.parseInt(pp[0]);
                        cp[i*2+1] = Integer.parseInt(pp[1]);
                    }
                    ChangeDialog.setComPairs(cp);
                }
                Logger.log("getComsTask finished");
                return true;
            } catch (IOException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                return false;
            } catch (RuntimeException e) {
                // a list that cannot be read counts as no free pair, so that nobody waits for it
                Logger.log(StandardError.SERVER, e);
                ChangeDialog.setComPairs(new int[0]);
                return false;
            }
        }
    }

    private static void getRawSmsReportReady() {
        HostConnection.tasks.add(new GetRawSmsReportTask());
    }

    private static class GetRawSmsReportTask extends GeneralTask {
        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getRawSmsReport());
                List<ReportEntry> res = new ArrayList<>();
                String[] data = new String(ans.getData()).split(",%\\u0000%");
                AtomicInteger aInt = new AtomicInteger();
                Map<String, Integer> map = Arrays.asList(data[0].split(",#\0#")).stream()
                        .map(item -> new Pair<>(item, aInt.getAndIncrement())).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
                List<String> rows = new ArrayList<>(Arrays.asList(data).subList(1, data.length));
                res.addAll(ReportTransformer.transform(ReportType.RAW_SMS_TYPE, rows, map));
                if (res.isEmpty()) {
                    SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]));
                }
                else {
                    SwingUtilities.invokeLater(() -> {
                        ReportDialog dialog = new ReportDialog(ReportType.RAW_SMS_TYPE);
                        dialog.setDataVector(res);
                        dialog.setSize(dialog.getPreferredSize());
                        dialog.setTitle(MainWindow.language[443]);
                        dialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        dialog.setVisible(true);
                        dialog.toFront();
                    });
                }
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                return false;
            }
        }
    }

    protected static void setDeliverySet(LinkedList<String> set) {
        HostConnection.tasks.add(new SetDeliverySetTask(set));
    }

    private static class SetDeliverySetTask extends GeneralTask {
        LinkedList<String> set;
        SetDeliverySetTask(LinkedList<String> set) { this.set = set; }
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSetDelSet(set);
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            MainWindow.mw.servSetTab.setCursor(MainWindow.defaultCursor);
            if (res) {
                (new Thread(() -> {
                    MainWindow.delSetSavedLabel.setVisible(true);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        Logger.log(StandardError.SYSTEM, ex);
                    }
                    MainWindow.delSetSavedLabel.setVisible(false);
                })).start();
            }
            return res;
        }
    }

    protected static void getDeliverySet(boolean hard) {
        if (HostConnection.tasks.size() <= 3 || hard) {
            MainWindow.mw.deliveryPanel.setCursor(MainWindow.waitCursor);
            HostConnection.tasks.add(new GetDeliverySetTask());
        }
    }

    private static class GetDeliverySetTask extends GeneralTask {
        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getGetDelSet());
                if (ans.getType() == ServiceMessageType.NODATA) {
                    MainWindow.clearDelSet();
                } 
                else if (ans.getType() == ServiceMessageType.DELSET) {
                    String[] data = (new String(ans.getData())).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    MainWindow.fillDelSet(set);
                }
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                return false;
            }
        }
    }

    public static void setMonitoringSet(LinkedList<String> set) {
        HostConnection.tasks.add(new SetMonitoringSetTask(set));
    }

    private static class SetMonitoringSetTask extends GeneralTask {
        LinkedList<String> set;
        SetMonitoringSetTask(LinkedList<String> set) { this.set = set; }
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getMonitorSetMes(set);
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
            if (res) {
                (new Thread(() -> {
                    MonitoringPanel.delSetSavedLabel.setVisible(true);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        Logger.log(StandardError.SYSTEM, ex);
                    }
                    MonitoringPanel.delSetSavedLabel.setVisible(false);
                })).start();
            }
            MonitoringPanel.saveDelSetBut.setCursor(MainWindow.defaultCursor);
            return res;
        }
    }

    public static void getMonitoringSet(boolean hard) {
        if (HostConnection.tasks.size() <= 3 || hard) {
            MainWindow.mw.servDelTab.setCursor(MainWindow.waitCursor);
            HostConnection.tasks.add(new GetWarnSetTask());
            MainWindow.updateUserInfo();
        }
    }

    private static class GetWarnSetTask extends GeneralTask {
        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getGetWarnSet());
                if (ans.getType() == ServiceMessageType.NODATA) {
                    MonitoringPanel.clearSet();
                } 
                else if (ans.getType() == ServiceMessageType.WARNSET) {
                    String[] data = (new String(ans.getData())).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    Logger.log(set.toString());
                    MonitoringPanel.init(set);
                }
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                return false;
            }
        }
    }

    protected static void sendRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
        HostConnection.tasks.add(new SetRemoteSettingsTask(imeis, file, tc65, pass, filePath));
    }

    private static class SetRemoteSettingsTask extends GeneralTask {
        String[] imeis;
        byte[] file;
        boolean tc65;
        String[] pass;
        String filePath;

        SetRemoteSettingsTask(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
            this.imeis = imeis;
            this.file = file;
            this.tc65 = tc65;
            this.pass = pass;
            this.filePath = filePath;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getRemoteSettings(imeis, file, tc65, pass, filePath);
            return processMessageWaitOK(sm, MainWindow.language[53]);
        }
    }

    protected static void firmwareATM(String[] imeis, byte[] b, String[] servicePass, String filePath) {
        HostConnection.tasks.add(new FirmwareATMTask(imeis, b, servicePass, filePath));
    }

    private static class FirmwareATMTask extends GeneralTask {
        String[] imeis;
        String filePath;
        byte[] b;
        String[] servicePass;

        FirmwareATMTask(String[] imeis, byte[] b, String[] servicePass, String filePath) {
            this.imeis = imeis;
            this.filePath = filePath;
            this.b = b;
            this.servicePass = servicePass;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm =ServiceMessage.getFirmwareUpdate(imeis, servicePass, b, filePath);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }

    protected static void getDevSettings(List<String[]> imPass) {
        HostConnection.tasks.add(new GetDevSettingsTask(imPass));
    }

    private static class GetDevSettingsTask extends GeneralTask {
        List<String[]> imPass;

        GetDevSettingsTask(List<String[]> imPass) {
            this.imPass = imPass;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getGetDevSettings(imPass);
            return processMessageWaitOK(sm, MainWindow.language[329]);
        }
    }

    public static void smsDevices(List<String> numbers, String sms, boolean needProgress) {
        HostConnection.tasks.add(new SMSDevicesTask(numbers, sms, needProgress));
        CheckNewPassThread.setNeedProgressFlag(needProgress);

    }

    private static class SMSDevicesTask extends GeneralTask {
        List<String> numbers;
        String sms;
        boolean raw;

        SMSDevicesTask(List<String> numbers, String sms, boolean raw) {
           this.numbers = numbers;
           this.sms = sms;
           this.raw = raw;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSMSDevices(numbers, sms, MainWindow.user_name, raw);
            return processMessageWaitOK(sm, MainWindow.language[70]);
        }
    }

    public static void getProgress() {
        HostConnection.tasks.add(new GetSmsProgressTask());
    }

    private static class GetSmsProgressTask extends GeneralTask {
        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getGetProgressMessage());
                if (ans.getType() == ServiceMessageType.SMSPROGRESS) {
                    MainWindow.setSmsProgress(new String(ans.getData()));
                }
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                return false;
            }
        }
    }

    private static boolean processMessageWaitOK(ServiceMessage sm, String errorMessage) {
        try {
            ServiceMessage ans = HostConnection.getLongAns(sm);
            if (ans.getType().equals(ServiceMessageType.NOMODEM)) {
                MainWindow.noIrzConnLabel.setText(MainWindow.language[193]);
                MainWindow.noIrzConnLabel.setVisible(true);
                MainWindow.showError(MainWindow.language[193], MainWindow.language[12]);
                return true;
            }
            else if (ans.getType().equals(ServiceMessageType.ERRORFILEFORMAT)) {
                MainWindow.showError(MainWindow.language[272], MainWindow.language[12]);
                return true;
            }
            else if (ans.getType().equals(ServiceMessageType.OK)) {
                return true;
            }
            else {
                MainWindow.showError(errorMessage == null ? MainWindow.language[382]:errorMessage, MainWindow.language[12]);
                return false;
            }
        } catch (IOException | InterruptedException ex) {
            Logger.log(StandardError.SERVER, ex);
            HostConnection.disconnect();
            MainWindow.showError(errorMessage == null ? MainWindow.language[382] : errorMessage, MainWindow.language[12]);
            return false;
        }
    }

    protected static void updateSignalLevels() {
        tasks.add(new GeneralTask() {
            @Override
            public Boolean call() {
                return processMessageWaitOK(ServiceMessage.getCsqTask(), null);
            }
        });
    }

    protected static void callDevices(List<String> imeis, String descr) {
        HostConnection.tasks.add(new CallDevicesTask(imeis, descr));
    }

    private static class CallDevicesTask extends GeneralTask {
        List<String> imeis;
        String descr;

        CallDevicesTask(List<String> imeis, String descr) {
            this.descr = descr;
            this.imeis = imeis;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getCallDevices(imeis, descr);
            return processMessageWaitOK(sm, MainWindow.language[187]);
        }
    }

    private static void devRejected(String imei) {
        tasks.add(new RejectDevice(imei));
    }

    private static class RejectDevice extends GeneralTask {
        String imei;
        RejectDevice(String imei) {
            this.imei = imei;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getDeviceRejected(imei);
            return processMessageWaitOK(sm, MainWindow.language[183] + ": " + imei);
        }
    }

    public static void editDevice(Device newDev, Device oldDev) {
        HostConnection.tasks.add(new EditDeviceTask(newDev, oldDev));
    }

    private static class EditDeviceTask extends GeneralTask {
        Device newDev;
        Device oldDev;

        EditDeviceTask(Device newDev, Device oldDev) {
            this.newDev = newDev;
            this.oldDev = oldDev;
        }
        @Override
        public Boolean call() {
            Logger.log("editAction");
            ArrayList<Device> dev = new ArrayList<>();
            dev.add(newDev);
            dev.add(oldDev);
            byte[] devSerialized;
            try {
                devSerialized = Device.serializeDevices(dev);
            } 
            catch (IOException e) {
                Logger.log(StandardError.DATA, e);
                MainWindow.showError(MainWindow.language[14] + ": " + newDev.getImei(), MainWindow.language[12]);
                return false;
            }
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.EDITDEVICE, devSerialized.length, devSerialized);
            ChangeDialog dialog = (ChangeDialog) MainWindow.changeDialog;
            boolean changeDialogUsed = (dialog != null && dialog.getImei().equals(newDev.getImei()));
            String errorMessage = MainWindow.language[452];
            if (changeDialogUsed) {
                dialog.setEnabledButtons(true);
                int ind = errorMessage.indexOf(".");
                errorMessage = errorMessage.substring(0, ind) + errorMessage.substring(errorMessage.indexOf(".", ind + 1));
            }
            Logger.log("editActionFinished");
            if (!processMessageWaitOK(sm, errorMessage) && newDev.getStatus() <= -1) {
                NewDevsTableModel model = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
                model.abortRow(model.getRow(newDev.getImei()), true);
                return false;
            }
            DBHelper.unblockDevice(newDev.getImei(), MainWindow.user_name);
            if (changeDialogUsed) {
                dialog.dispose();
            }
            return true;
        }
    }

    public static void approveAllDevices() {
        HostConnection.tasks.add(new ApproveAllDevicesTask());
    }

    private static class ApproveAllDevicesTask extends GeneralTask {
        private boolean repeated;

        @Override
        public Boolean call() {
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.REGISTEREDEVICE, 0, null);
            if (!processMessageWaitOK(sm, null)) {
                if (repeated) return false;
                repeated = true;
                HostConnection.tasks.add(this);
                SwingUtilities.invokeLater(() -> MainWindow.showError(MainWindow.language[318], MainWindow.language[12]));
                return false;
            }
            return true;
        }
    }

    protected static void checkNewDevices() {
        if (HostConnection.tasks.size() < 3 && HostConnection.connected) {
            HostConnection.tasks.add(new CheckNewTask());
        }
    }

    private static class CheckNewTask extends GeneralTask {
        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = HostConnection.getLongAns(ServiceMessage.getNewList());
                try {
                    Calendar cal = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    long time = MainWindow.serverSettings == null ? System.currentTimeMillis() : MainWindow.serverSettings.currentServerTimeMillis();
                    cal2.setTime(new Date(time + 7200000));
                    cal.setTime(new Date(time - 86400000));
                    switch (sm.getType()) {
                        case NODATA -> MainWindow.noIrzConnLabel.setVisible(false);
                        case NOMODEM -> {
                            MainWindow.noIrzConnLabel.setText(MainWindow.language[193]);
                            MainWindow.noIrzConnLabel.setVisible(true);
                        }
                        case GETWARSET -> HostConnection.getMonitoringSet(true);
                        case CALLREPORTREADY -> DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), ReportType.CALL_TYPE);
                        case UPDREPORTREADY -> DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), ReportType.FRM_TYPE);
                        case SETTINGSREPORTREADY -> DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), ReportType.SET_TYPE);
                        case SMSREPORTREADY -> DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), ReportType.SMS_TYPE);
                        case RAWSMSREPORTREADY -> HostConnection.getRawSmsReportReady();
                        case DEVSETTINGSLOADED -> {
                            sm = HostConnection.getLongAns(new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, null));
                            if (sm.getType() == ServiceMessageType.DATA) {
                                String settings = new String(sm.getData(), StandardCharsets.UTF_8);
                                // Records are "imei;length;settings;" one after another
                                int ind = 0, allLength = settings.length();
                                while (settings.indexOf(";", ind) > 0 && settings.indexOf(";", ind) != allLength-1) {
                                    int next = settings.indexOf(";", ind);
                                    String imei = settings.substring(ind, next);
                                    next = settings.indexOf(";", next + 1);
                                    int length = Integer.parseInt(settings.substring(ind + imei.length() + 1, next));
                                    String set = settings.substring(next + 1, next + 1 + length);
                                    ind = next + 1 + length + 1;
                                    File f;
                                    if (Command.isErrorAnswer(set)) {
                                        if (Command.isErrorPassSetAns(set)) {
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[185], "");
                                        }
                                        else if (Command.isBadConnectionError(set)) {
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[196], "");
                                        }
                                        else if (Command.isUnknownCommandError(set)) {
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[330], "");
                                        }
                                        else {
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[12] + ": " + set, "");
                                        }
                                        continue;
                                    }
                                    f = MainWindow.saveLoadedSettings.get(imei);
                                    if (f.isDirectory()) f = new File(f.getAbsolutePath() + File.separatorChar + imei + ".atm2");
                                    if (f.exists()) f.delete();
                                    try (FileOutputStream out = new FileOutputStream(f)) {
                                        try {
                                            out.write(set.getBytes(StandardCharsets.UTF_8));
                                        } catch (UnsupportedEncodingException ex) {
                                            Logger.log(StandardError.DATA, ex);
                                            out.write(set.getBytes());
                                        }
                                    }
                                    MainWindow.updSettingsLoaded(imei, MainWindow.language[327], f.getAbsolutePath());
                                }
                            }
                        }
                    }
                } catch (StreamCorruptedException | ClassCastException e) {
                    Logger.log(StandardError.SYSTEM, e);
                }
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                return false;
            }
        }
    }

    protected static void removeDevices(List<String> list, boolean hard) {
        HostConnection.tasks.add(new RemoveDeviceTask(list, hard));
    }

    private static class RemoveDeviceTask extends GeneralTask {
        private final List<String> devs;
        private final boolean hard;
        private boolean repeated;

        RemoveDeviceTask(List<String> list, boolean hard) {
            this.devs = list;
            this.hard = hard;
        }

        @Override
        public Boolean call() {
            byte[] ser = ((devs.stream().reduce((x, y) -> x.concat(",").concat(y)).orElse("")).concat("#" + hard)).getBytes();
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, ser.length, ser);
            if (!processMessageWaitOK(sm, null)) {
                if (repeated) return false;
                repeated = true;
                HostConnection.tasks.add(this);
                SwingUtilities.invokeLater(() -> MainWindow.showError(MainWindow.language[318], MainWindow.language[12]));
                return false;
            }
            return true;
        }
    }

    public static void getServerSettings() {
        HostConnection.tasks.add(new GetServerSettingsTask());
    }

    private static class GetServerSettingsTask extends GeneralTask {
        @Override
        public Boolean call() throws Exception {
            ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getServerSettings());
            Logger.log("ServerSettings: " + new String(ans.getData()));
            MainWindow.serverSettings = ServerSettings.parseSettings(new String(ans.getData()));
            MainWindow.mainMode = MainWindow.serverSettings.isMainMode();
            Logger.log("Local version: 4.2");
            Logger.log("Server version: " + MainWindow.serverSettings.version);
            if (!"4.2".equals(MainWindow.serverSettings.version)) {
                HostConnection.softDisconnect();
                return false;
            }
            if (MainWindow.serverSettings.isTerminal()) {
                MainWindow.jTabbedPane1.addTab(MainWindow.language[460], MainWindow.mw.servDelTab);
                HostConnection.getMonitoringSet(true);
                ShowColumnsDialog.warnCheck.setVisible(true);
                MainWindow.allWarnings.setVisible(true);
                MainWindow.warnRadio.setVisible(true);
            }
            else {
                MainWindow.jTabbedPane1.remove(MainWindow.mw.servDelTab);
                ShowColumnsDialog.warnCheck.setVisible(false);
            }
            MainWindow.updColumnsDisp();
            MainWindow.updateUserInfo();
            return true;
        }
    }

    private static ServiceMessage getLongAns(ServiceMessage sm) throws IOException, InterruptedException {
        HostConnection.connect();
        ServiceMessage answer = HostConnection.sender.addAndGetQuery(sm);
        if (answer == null) {
            throw new IOException("Answer null");
        }
        if (answer.getType() != ServiceMessageType.VERSION_ERROR) {
            vmismatch = false;
            return answer;
        }
        if (!vmismatch) {
            MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
            vmismatch = true;
            loginResult = VERSERROR;
        }
        throw new IOException("Version error");
    }

    public static void addTask(GeneralTask task) {
        HostConnection.tasks.add(task);
    }

    protected abstract static class GeneralTask implements Callable<Boolean> {
    }

    @Override
    public void run() {
        while (!interrupted() && !MainWindow.stop) {
            try {
                try {
                    GeneralTask t = tasks.take();
                    if (tasks.size() > 15) Logger.log("TOO LARGE QUEUE! TASKSSIZE: " + tasks.size() + " // " + tasks + " // " + t);
                    if (connected) {
                        t.call();
                    }
                    else {
                        TimeUnit.SECONDS.sleep(1);
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    Logger.log(StandardError.SYSTEM, e);
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (InterruptedException e) {
                Logger.log(StandardError.SYSTEM, e);
                return;
            }
        }
    }

    protected static Action addAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean valid = true;
            String devType = "", description, imei, pass, address;
            Device existingDev;
            Boolean ipType;
            int modelRow;
            synchronized (MainWindow.newDevsTable) {
                modelRow = getRowAndStopEdit(e);
                if (modelRow < 0) return;
                description = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.DESCRIPTION_COLUMN).toString();
                System.out.println(description);
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.IMEI_COLUMN).toString();
                if (isBlockedRow(imei, description, modelRow)) return;
                Logger.log("addAction");
                StringBuilder descrBuilder = new StringBuilder();
                for (char c : description.toCharArray()) {
                    if (Validation.isBadCharacter(c)) {
                        valid = false;
                    } 
                    else {
                        descrBuilder.append(c);
                    }
                }
                description = descrBuilder.toString();
                if (!valid) {
                    MainWindow.newDevsTable.getModel().setValueAt(description, modelRow, NewDevsTableModel.DESCRIPTION_COLUMN);
                    return;
                }
                ((NewDevsTableModel) (MainWindow.newDevsTable.getModel())).hideRow(modelRow, true);
                existingDev = DeviceTableModel.getDevice(imei);
                if (existingDev == null) {
                    existingDev = ((NewDevsTableModel) (MainWindow.newDevsTable.getModel())).getDevice(imei);
                }
                pass = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.PASSWORD_COLUMN).toString();
                ipType = (Boolean) (MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.CONNECTION_TYPE_COLUMN));
                address = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.ADDRESS_COLUMN).toString();
                devType = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.DEVICE_TYPE_COLUMN).toString();
                boolean tc65 = devType.equals(MainWindow.language[189]);
                if (tc65 || devType.equals(MainWindow.language[190])) devType = "";
                if (!ipType) {
                    address = (address == null || address.isEmpty()) ? "":address;
                    HostConnection.getFreeComs();
                    Logger.log("get coms check");
                    while (ChangeDialog.comPairs == null && !Thread.interrupted() && !MainWindow.stop) {
                        if (!HostConnection.connected) return;
                        try {
                            TimeUnit.MILLISECONDS.sleep(100L);
                        } catch (InterruptedException ex) {
                            Logger.log(StandardError.SYSTEM, ex);
                        }
                    }
                    Logger.log("got coms check");
                    List<String> cps = new ArrayList<>(Arrays.asList(ChangeDialog.comPairs));
                    if ((existingDev.getAddress().endsWith(address) && existingDev.getStatus() == -2) || cps.contains(address)) {
                        address = address.startsWith("COM") ? address:"COM".concat(address);
                    }
                    else {
                        int rows = MainWindow.newDevsTable.getModel().getRowCount();
                        for (int i = 0; i < rows; i++) {
                            cps.remove(MainWindow.newDevsTable.getValueAt(i, NewDevsTableModel.ADDRESS_COLUMN).toString());
                        }
                        if (!cps.isEmpty() && Validation.isPairComPort(cps.get(0))) {
                            MainWindow.newDevsTable.setValueAt(cps.get(0), modelRow, NewDevsTableModel.ADDRESS_COLUMN);
                        }
                        else {
                            MainWindow.newDevsTable.setValueAt("", modelRow, NewDevsTableModel.ADDRESS_COLUMN);
                        }
                        MainWindow.showError(MainWindow.language[36]
                                .concat(address).concat(" ").concat(MainWindow.language[286]),
                                MainWindow.language[12]);
                        valid = false;
                    }
                } 
                else {
                    address = (address == null || address.isEmpty()) ? (existingDev != null && existingDev.isIp() ? existingDev.getIP()
                            .concat(":").concat(String.valueOf(existingDev.getPort())) : ""):address;
                    int indexOfDelimiter = address.indexOf(":");
                    String ip = "", port = "";
                    if (indexOfDelimiter == -1) {
                        port = address.isEmpty() ? "":"-1";
                    } 
                    else {
                        ip = address.substring(0, indexOfDelimiter);
                        port = address.substring(indexOfDelimiter + 1);
                    }
                    valid = (ip.isEmpty() || !port.isEmpty())
                            && Validation.isIP(ip, true)
                            && Validation.isPort(port, true);
                    if (!valid) {
                        MainWindow.showError(MainWindow.language[263]
                                .concat(" '").concat(address).concat("'"),
                                MainWindow.language[12]);
                    }
                    else if (ip.equals(MainWindow.serverSettings.getIP()) 
                            && Integer.parseInt(port) >= MainWindow.serverSettings.getPortFirst() 
                            && Integer.parseInt(port) <= MainWindow.serverSettings.getPortLast()) {
                        if (!ip.isEmpty() && !SetAddress.checkAvailable(ip, Integer.parseInt(port), imei, MainWindow.serverSettings)) {
                            MainWindow.showError(MainWindow.language[21], MainWindow.language[12]);
                            valid = false;
                        }
                    }
                    else {
                        MainWindow.showError(MainWindow.language[452], MainWindow.language[12]);
                        valid = false;
                    }
                }
            }
            if (valid && Validation.isServiceModePassword(pass)) {
                Logger.log("APPROVE");
                DBHelper.deviceApproved(imei, pass, description, ipType, address, existingDev, devType);
            } 
            else {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).abortRow(modelRow, !valid);
                System.out.println(description);
                MainWindow.newDevsTable.getModel().setValueAt(description, modelRow, NewDevsTableModel.DESCRIPTION_COLUMN);
                HostConnection.updateDeviceAddress(imei);
                NewDevsTableModel.selectedRow = modelRow;
            }
        }
    };

    private static void updateDeviceAddress(String imei) {
        HostConnection.tasks.add(new HostConnection.UpdateDeviceAddressTask(imei));
    }

    private static class UpdateDeviceAddressTask extends GeneralTask {
        private final String imei;

        private UpdateDeviceAddressTask(String imei) {
            this.imei = imei;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getUpdateDeviceAddress(imei);
            return processMessageWaitOK(sm, null);
        }
    }

    private static boolean isBlockedRow(String imei, String description, int modelRow) {
        return !MainWindow.newDevsTable.isCellEditable(modelRow, NewDevsTableModel.DESCRIPTION_COLUMN) 
                || description.equals(MainWindow.language[446]) 
                || description.equals(MainWindow.language[447]) 
                || (DeviceTableModel.blockedDevice != null && !DeviceTableModel.blockedDevice.getImei().equals(imei));
    }

    protected static Action rejAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
            String description = "", imei;
            int modelRow;
            synchronized (MainWindow.newDevsTable) {
                modelRow = getRowAndStopEdit(e);
                if (modelRow < 0) return;
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.IMEI_COLUMN).toString();
                description = MainWindow.newDevsTable.getModel().getValueAt(modelRow, NewDevsTableModel.DESCRIPTION_COLUMN).toString();
                if (isBlockedRow(imei, description, modelRow)) return;
                ((NewDevsTableModel) (MainWindow.newDevsTable.getModel())).hideRow(modelRow, false);
            }
            Logger.log("DISAPPROVE");
            NewDevsTableModel.selectedRow = modelRow;
            devRejected(imei);
        }
    };

    private static int getRowAndStopEdit(ActionEvent e) {
        int modelRow;
        try {
            modelRow = Integer.parseInt(e.getActionCommand());
        }
        catch (NumberFormatException ignored) {
            if (MainWindow.newDevsTable.getSelectedRows().length != 1) return -1;
            modelRow = MainWindow.newDevsTable.getSelectedRow();
        }
        if (modelRow == MainWindow.newDevsTable.getEditingRow()) MainWindow.newDevsTable.editingStopped(null);
        return modelRow;
    }
}

/*
 * Stand-in for the modem server: requests a modem or device would carry out (calls, SMS,
 * firmware and settings uploads, reading settings back, signal-level updates, sending queued
 * commands). The stand-in reaches no device: it stores each request in the commands table as not
 * done, and queues the event the client waits for with NEW.
 */
package standin;

import static enums.CommandType.*;
import static enums.ServiceMessageType.*;

import channelserver.Command;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class Jobs {
    private Jobs() {
    }

    /** Adds an answered commands row; imei or phone may be null. Returns its id. */
    private static long command(Connection db, Long imei, String phone, int commandId, String answer) throws SQLException {
        long now = System.currentTimeMillis();
        Object encapsulation = imei == null ? null
                : Db.first(db, "SELECT encapsulation FROM devices WHERE imei = ?", imei);
        return Db.insert(db, "INSERT INTO commands (imei, phone, queued, command_id, encapsulation, com_date, ans_date, "
                        + "answer) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", imei, phone, now, commandId,
                encapsulation == null ? "1.0" : encapsulation, now, now, answer.getBytes(Db.CP1251));
    }

    /** CALLDEVICES "descr@@@imei;imei;" (Cp1251): every call fails (result 2). */
    static void call(Session s, byte[] data) throws SQLException {
        String text = new String(data, Db.CP1251);
        int at = text.indexOf("@@@");
        String descr = text.substring(0, Math.max(at, 0));
        for (String imei : text.substring(at + 3).split(";")) {
            if (!imei.isBlank()) command(s.db, Long.parseLong(imei.trim()), null, CALLID.getCommandId(), "description:" + descr + " result:2");
        }
        s.events.add(CALLREPORTREADY);
    }

    /**
     * FIRMWAREUPDATE "imei=pass;...;@@@path@@@" + bytes, or REMOTESETTINGS with "1@@@" or "0@@@"
     * before the bytes. Keeps the bytes per device when the password matches; the device never
     * gets them (firmware result 3, or 5 for a wrong password; settings result 2, or 3).
     */
    static void upload(Session s, byte[] data, boolean settings) throws SQLException {
        String head = new String(data, Db.CP1251);   // one char per byte: indexes are byte offsets
        int a = head.indexOf("@@@"), b = head.indexOf("@@@", a + 3);
        int start = settings ? head.indexOf("@@@", b + 3) + 3 : b + 3;
        String path = head.substring(a + 3, b);
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        byte[] file = Arrays.copyOfRange(data, start, data.length);
        for (String pair : head.substring(0, a).split(";")) {
            if (pair.isBlank()) continue;
            String[] p = pair.split("=", 2);
            boolean passOk = p.length == 2 && p[1].equals(Devices.password(s.db, p[0]));
            long imei = Long.parseLong(p[0].trim());
            if (passOk) {
                Db.update(s.db, "INSERT INTO uploads (imei, kind, data) VALUES (?, ?, ?) "
                                + "ON DUPLICATE KEY UPDATE data = VALUES(data)", imei, settings ? "settings" : "firmware", file);
            }
            int result = settings ? (passOk ? 2 : 3) : (passOk ? 3 : 5);
            command(s.db, imei, null, (settings ? SETID : FRMID).getCommandId(), "description:" + name + " result:" + result);
        }
        s.events.add(settings ? SETTINGSREPORTREADY : UPDREPORTREADY);
    }

    /** GETDEVSETTINGS "imei,pass!imei,pass": remembered for DEVSETTINGSLOADED. */
    static void askSettings(Session s, String text) {
        s.settingsAsked = new ArrayList<>();
        for (String imeiPass : text.split("!")) {
            if (!imeiPass.isBlank()) s.settingsAsked.add(imeiPass.split(",", 2));
        }
        s.events.add(DEVSETTINGSLOADED);
    }

    /**
     * "imei;length;settings;" per device asked for: the settings last uploaded for it, or the
     * error answer "ERROR" + 1 (wrong password) or + 2 (nothing to read).
     */
    static String loadedSettings(Session s) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (String[] imeiPass : s.settingsAsked) {
            String set;
            if (imeiPass.length < 2 || !imeiPass[1].equals(Devices.password(s.db, imeiPass[0]))) {
                set = Command.ERROR + Command.PASSWORD_ERROR;
            } else {
                Object file = Db.first(s.db, "SELECT data FROM uploads WHERE imei = ? AND kind = 'settings'",
                        Long.parseLong(imeiPass[0].trim()));
                set = file == null ? Command.ERROR + Command.CONNECTION_ERROR : new String((byte[]) file, StandardCharsets.UTF_8);
            }
            sb.append(imeiPass[0]).append(';').append(set.length()).append(';').append(set).append(';');
        }
        return sb.toString();
    }

    /**
     * SMSDEVICES "name@@@row|none@@@text^^^numbers" (numbers joined by ",%\0%"): one row per
     * number, not sent (result 1). A "row" batch is the one RAWSMSREPORT and GETSMSPROGRESS read.
     */
    static void sms(Session s, String text) throws SQLException {
        String[] p = text.split("@@@", 3);
        int hat = p[2].indexOf("^^^");
        String sms = p[2].substring(0, hat);
        List<Long> ids = new ArrayList<>();
        for (String number : p[2].substring(hat + 3).split(Db.ROW)) {
            if (!number.isEmpty()) ids.add(command(s.db, null, number, SMSID.getCommandId(), "description:" + sms + " result:1"));
        }
        boolean raw = p[1].equals("row");
        if (raw) s.rawSmsBatch = ids;
        s.events.add(raw ? RAWSMSREPORTREADY : SMSREPORTREADY);
    }

    /** Column names, then the rows of the last raw SMS batch, all joined by ",%\0%"; empty when there are none. */
    static String rawSmsReport(Session s) throws SQLException {
        if (s.rawSmsBatch.isEmpty()) return "";
        String in = String.join(",", Collections.nCopies(s.rawSmsBatch.size(), "?"));
        try (var ps = s.db.prepareStatement("SELECT id, phone, ans_date, answer FROM commands WHERE id IN (" + in + ")")) {
            for (int i = 0; i < s.rawSmsBatch.size(); i++) ps.setObject(i + 1, s.rawSmsBatch.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                // no column name holds a ':'
                return Db.tableText(rs).replaceFirst(":", Db.ROW);
            }
        }
    }

    /** CSQUPDATETASK: a csq command per registered device, its attempts used up unanswered. */
    static void csq(Session s) throws SQLException {
        long now = System.currentTimeMillis();
        Db.update(s.db, "INSERT INTO commands (imei, queued, command, command_id, encapsulation, com_date, attempts) "
                + "SELECT imei, ?, ?, ?, encapsulation, ?, 3 FROM devices WHERE state >= 0",
                now, "csq".getBytes(StandardCharsets.US_ASCII), CSQID.getCommandId(), now);
    }
}

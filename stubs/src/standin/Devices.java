/*
 * Stand-in for the modem server: requests that read or change the devices table (device list,
 * blocking, editing and approving, removing, rejecting, free COM pairs) and the deviceHistory rows
 * they leave.
 */
package standin;

import channelserver.Device;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

final class Devices {
    /** deviceHistory actions. */
    static final int ADD = 0, DELETE = 1, EDIT = 2;

    private Devices() {
    }

    /** Table text of "SELECT * FROM devices" followed by the client's WHERE ... text, as given. */
    static String select(Connection db, String where) throws SQLException {
        return Db.runClientSql(db, "SELECT * FROM devices " + where);
    }

    /** "imei:by:user": blocked = Device.blockKey(user), or 0 to unblock. */
    static void block(Connection db, String text, boolean on) throws SQLException {
        String[] p = text.split(":by:", 2);
        Db.update(db, "UPDATE devices SET blocked = ? WHERE imei = ?",
                on && p.length == 2 ? Device.blockKey(p[1]) : 0L, Long.parseLong(p[0].trim()));
    }

    /** Adds a deviceHistory row from the device's current row. */
    static void history(Connection db, long imei, int action) throws SQLException {
        Db.update(db, "INSERT INTO deviceHistory (imei, date, action, description, devtype, address, phone1, phone2, "
                + "firmware, revision, build, hardware) SELECT imei, ?, ?, description, devtype, "
                + "CASE WHEN ips = '' THEN '' WHEN ips LIKE 'COM%' THEN CONCAT(ips, ' (', ports, ')') "
                + "ELSE CONCAT(ips, ':', ports) END, phone1, phone2, firmware, revision, build, hardware "
                + "FROM devices WHERE imei = ?", System.currentTimeMillis(), action, imei);
    }

    /**
     * EDITDEVICE: data is Device.serializeDevices of the new and the old device. Stores the new
     * one's fields; a new device (negative state) becomes registered. False when the device is
     * unknown or its address is outside the server's range or taken.
     */
    static boolean edit(Connection db, byte[] data) throws SQLException {
        Device d = Device.deserializeDevices(data).get(0);
        long imei = Long.parseLong(d.getImei().trim());
        List<Object[]> old = Db.query(db, "SELECT state, encapsulation FROM devices WHERE imei = ?", imei);
        if (old.isEmpty() || !addressFree(db, imei, d.getIP(), d.getPort())) return false;
        int state = ((Number) old.get(0)[0]).intValue();
        String encapsulation = d.getEncapsulation().isEmpty() ? (String) old.get(0)[1] : d.getEncapsulation();
        Db.update(db, "UPDATE devices SET description = ?, password = ?, ips = ?, ports = ?, devtype = ?, phone1 = ?, "
                        + "phone2 = ?, delivery = ?, callback = ?, encapsulation = ?, timetable = ?, serveraddress = ?, "
                        + "interfaces = ?, sim = ?, state = ? WHERE imei = ?",
                d.getDescription(), d.getPassword(), d.getIP(), d.getPort(), d.getDevType(), d.getPhone1(),
                d.getPhone2(), d.getDelivery(), d.getCallback(), encapsulation, d.getTimetable(),
                d.getServerAddress(), d.get_interface(), d.getSim(), state < 0 ? 0 : state, imei);
        history(db, imei, state < 0 ? ADD : EDIT);
        return true;
    }

    /**
     * An IP device needs the server's IP and a port in its range, a COM device ("COMa", port b)
     * one of the server's COM pairs "a,b"; and no other device may have the same address.
     */
    private static boolean addressFree(Connection db, long imei, String ip, int port) throws SQLException {
        if (ip.startsWith("COM")) {
            if (!comPairs().contains(ip.substring(3) + "," + port)) return false;
        } else if (!ip.equals(StandInServer.setting("IP", "")) || port < StandInServer.intSetting("portFirst", 0)
                || port > StandInServer.intSetting("portLast", 0)) {
            return false;
        }
        return Db.first(db, "SELECT imei FROM devices WHERE ips = ? AND ports = ? AND imei <> ?", ip, port, imei) == null;
    }

    private static List<String> comPairs() {
        List<String> pairs = new ArrayList<>();
        for (String p : StandInServer.setting("comPairs", "").split("\\.")) {
            if (!p.isBlank()) pairs.add(p.trim());
        }
        return pairs;
    }

    /** The server's COM pairs no device uses, "a,b.c,d"; empty when none is free. */
    static String freeComPairs(Connection db) throws SQLException {
        Set<String> used = new HashSet<>();
        for (Object[] r : Db.query(db, "SELECT ips, ports FROM devices WHERE ips LIKE 'COM%'")) {
            used.add(((String) r[0]).substring(3) + "," + r[1]);
        }
        StringJoiner free = new StringJoiner(".");
        comPairs().stream().filter(p -> !used.contains(p)).forEach(free::add);
        return free.toString();
    }

    /** "imei,imei#hard": removes the devices; hard also removes their commands and sessions. */
    static void unregister(Connection db, String text) throws SQLException {
        int sharp = text.lastIndexOf('#');
        boolean hard = sharp >= 0 && Boolean.parseBoolean(text.substring(sharp + 1).trim());
        for (String s : (sharp >= 0 ? text.substring(0, sharp) : text).split(",")) {
            if (s.isBlank()) continue;
            long imei = Long.parseLong(s.trim());
            history(db, imei, DELETE);
            Db.update(db, "DELETE FROM devices WHERE imei = ?", imei);
            if (hard) {
                Db.update(db, "DELETE FROM commands WHERE imei = ?", imei);
                Db.update(db, "DELETE FROM sessions WHERE imei = ?", imei);
            }
        }
    }

    /** REGISTEREDEVICE: every new device (negative state) becomes registered. */
    static void registerNew(Connection db) throws SQLException {
        for (Object[] r : Db.query(db, "SELECT imei FROM devices WHERE state < 0")) {
            long imei = ((Number) r[0]).longValue();
            Db.update(db, "UPDATE devices SET state = 0 WHERE imei = ?", imei);
            history(db, imei, ADD);
        }
    }

    /** REJECTNEW: removes that new device. */
    static void reject(Connection db, String imei) throws SQLException {
        Db.update(db, "DELETE FROM devices WHERE imei = ? AND state < 0", Long.parseLong(imei));
    }

    /** The device's service password, or null when there is no such device. */
    static String password(Connection db, String imei) throws SQLException {
        try {
            return (String) Db.first(db, "SELECT password FROM devices WHERE imei = ?", Long.parseLong(imei.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Stand-in for the modem server: one client connection. Reads a request frame, does its plain
 * effect on the database and writes one reply frame, until the client closes.
 */
package standin;

import static enums.ServiceMessageType.*;

import enums.ServiceMessageType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import service.ServiceMessage;

class Session extends Thread {
    private final Socket socket;
    Connection db;
    /** Name given ACCESS on this connection, else null. */
    private String user;
    /** File key given with FTP_AUTHORIZATION, else null. */
    private String ftpKey;
    /** Events for NEW: types of the reports this connection's requests made ready. */
    final Deque<ServiceMessageType> events = new ArrayDeque<>();
    /** Devices asked for in the last GETDEVSETTINGS: {imei, service password}. */
    List<String[]> settingsAsked = new ArrayList<>();
    /** Ids of the commands rows of the last raw SMS batch. */
    List<Long> rawSmsBatch = new ArrayList<>();

    Session(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        String peer = String.valueOf(socket.getRemoteSocketAddress());
        StandInServer.log("connected " + peer);
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            db = StandInServer.openDb();
            String frame;
            while ((frame = Frames.read(in)) != null) {
                ServiceMessage request = ServiceMessage.deserialize(frame.getBytes(StandardCharsets.US_ASCII));
                ServiceMessage reply;
                try {
                    reply = answer(request);
                } catch (SQLException | RuntimeException e) {
                    StandInServer.log(request.getType() + " failed: " + e);
                    reply = new ServiceMessage(NODATA, request.getKey(), null);
                }
                if (request.getType() != KEEPALIVE) {
                    StandInServer.log(peer + " " + request.getType() + " -> " + reply.getType());
                }
                Frames.write(out, new String(reply.serialize(), StandardCharsets.US_ASCII));
                if (request.getType() == CLOSECONNECTION) break;
            }
        } catch (IOException | SQLException e) {
            StandInServer.log(peer + " " + e);
        } finally {
            if (user != null) StandInServer.users.remove(user, this);
            try {
                if (db != null) db.close();
            } catch (SQLException ignored) {
            }
            StandInServer.log("closed " + peer);
        }
    }

    private ServiceMessage answer(ServiceMessage rq) throws SQLException {
        int key = rq.getKey();
        byte[] data = rq.getData() == null ? new byte[0] : rq.getData();
        String text = new String(data, StandardCharsets.UTF_8);
        switch (rq.getType()) {
            case KEEPALIVE:
                return new ServiceMessage(KEEPALIVE, key, null);
            case CLOSECONNECTION:
                return new ServiceMessage(CLOSECONNECTION, key, null);
            case AUTHORIZATION:
                return new ServiceMessage(authorize(text), key, null);
            case FTP_AUTHORIZATION: {
                String[] p = text.split("@@@", 3);
                boolean valid = p.length == 3 && validUser(p[1], p[2]);
                ftpKey = valid ? p[0].toLowerCase() : null;
                return new ServiceMessage(valid ? OK : NODATA, key, null);
            }
            case FTP:
                return ftpKey == null ? new ServiceMessage(NODATA, key, null) : file(key);
            default:
                if (user == null) return new ServiceMessage(NODATA, key, null);
        }
        ServiceMessageType replyType = OK;
        switch (rq.getType()) {
            case RETRY, UPDATEDEVICEADDRESS -> { }
            case SERVERTYPE -> {
                return reply(DATA, key, serverType());
            }
            case DATA -> {
                String result = Db.runClientSql(db, text);
                return result == null ? new ServiceMessage(OK, key, null) : reply(DATA, key, result);
            }
            case DEVICELIST -> {
                String where = text.substring(text.indexOf("~~") + 2);
                return reply(DATA, key, "ALL~~" + Devices.select(db, where));
            }
            case DEVICEINFO -> {
                return reply(DATA, key, Devices.select(db, text));
            }
            case NEW -> {
                ServiceMessageType event = events.poll();
                return new ServiceMessage(event == null ? NODATA : event, key, null);
            }
            case BLOCKEDMODEM, UNBLOCKEDMODEM -> Devices.block(db, text, rq.getType() == BLOCKEDMODEM);
            case EDITDEVICE -> replyType = Devices.edit(db, data) ? OK : NODATA;
            case UNREGISTERDEVICE -> Devices.unregister(db, text);
            case REGISTEREDEVICE -> Devices.registerNew(db);
            case REJECTNEW -> Devices.reject(db, text.trim());
            case GETAVAILCOMS -> {
                String free = Devices.freeComPairs(db);
                return free.isEmpty() ? new ServiceMessage(NODATA, key, null) : reply(DATA, key, free);
            }
            case SETDELSET, SETWARSET -> Db.update(db, "INSERT INTO settings (name, value) VALUES (?, ?) "
                            + "ON DUPLICATE KEY UPDATE value = VALUES(value)", rq.getType() == SETDELSET ? "delivery" : "warnings", text);
            case GETDELSET, GETWARSET -> {
                boolean del = rq.getType() == GETDELSET;
                Object value = Db.first(db, "SELECT value FROM settings WHERE name = ?", del ? "delivery" : "warnings");
                if (value == null) return new ServiceMessage(NODATA, key, null);
                // MonitoringPanel.init skips the first element of WARNSET
                return reply(del ? DELSET : WARNSET, key, (del ? "" : ";") + value);
            }
            case CALLDEVICES -> Jobs.call(this, data);
            case FIRMWAREUPDATE -> Jobs.upload(this, data, false);
            case REMOTESETTINGS -> Jobs.upload(this, data, true);
            case GETDEVSETTINGS -> Jobs.askSettings(this, text);
            case DEVSETTINGSLOADED -> {
                return reply(DATA, key, Jobs.loadedSettings(this));
            }
            case SMSDEVICES -> Jobs.sms(this, text);
            case RAWSMSREPORT -> {
                return reply(DATA, key, Jobs.rawSmsReport(this));
            }
            case GETSMSPROGRESS -> {
                return reply(SMSPROGRESS, key, rawSmsBatch.size() + ";" + rawSmsBatch.size());
            }
            case CSQUPDATETASK -> Jobs.csq(this);
            case SENDCOMMANDS -> Db.update(db, "UPDATE commands SET com_date = ?, attempts = 3 WHERE com_date IS NULL",
                    System.currentTimeMillis());
            default -> replyType = NODATA;
        }
        return new ServiceMessage(replyType, key, null);
    }

    private static ServiceMessage reply(ServiceMessageType type, int key, String text) {
        return new ServiceMessage(type, key, text.getBytes(StandardCharsets.UTF_8));
    }

    private boolean validUser(String name, String password) throws SQLException {
        return Db.first(db, "SELECT 1 FROM users WHERE name = ? AND password = ?", name, password) != null;
    }

    /** ACCESS, NODATA for a wrong name or password, USED when another connection has the name. */
    private ServiceMessageType authorize(String text) throws SQLException {
        String[] p = text.split("@@@", 2);
        if (p.length < 2 || !validUser(p[0], p[1])) return NODATA;
        synchronized (StandInServer.users) {
            Session other = StandInServer.users.get(p[0]);
            if (other != null && other != this && other.isAlive()) return USED;
            if (user != null) StandInServer.users.remove(user, this);
            user = p[0];
            StandInServer.users.put(user, this);
        }
        return ACCESS;
    }

    private static String serverType() {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"mainMode", "modem", "version", "IP", "portFirst", "portLast", "terminal", "phone"}) {
            sb.append(k).append(Db.COL).append(StandInServer.setting(k, "")).append(Db.ROW);
        }
        return sb.append("serverTimeMillis").append(Db.COL).append(System.currentTimeMillis()).toString();
    }

    /** The file kept under the FTP key, as FTP&lt;KIND&gt; with its bytes. */
    private ServiceMessage file(int key) throws SQLException {
        List<Object[]> rows = Db.query(db, "SELECT kind, data FROM files WHERE filekey = ?", ftpKey);
        if (rows.isEmpty()) return new ServiceMessage(NODATA, key, null);
        try {
            ServiceMessageType type = ServiceMessageType.valueOf("FTP" + String.valueOf(rows.get(0)[0]).toUpperCase());
            return new ServiceMessage(type, key, (byte[]) rows.get(0)[1]);
        } catch (IllegalArgumentException e) {
            return new ServiceMessage(NODATA, key, null);
        }
    }
}

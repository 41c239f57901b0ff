/*
 * Stand-in for the modem server: main class. Reads the settings file, accepts the clients'
 * connections (one Session thread each) and keeps what the sessions share.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    private static final Properties settings = new Properties();

    /** User names logged in (ACCESS given) with the session that holds each. */
    static final Map<String, Session> users = new ConcurrentHashMap<>();

    /**
     * @param args path of the settings file (default stubs/standin.properties)
     */
    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "stubs/standin.properties";
        try (Reader r = Files.newBufferedReader(Path.of(path))) {
            settings.load(r);
        }
        int port = Integer.parseInt(setting("port", "4242"));
        String bind = setting("bind", "");
        try (ServerSocket server = bind.isEmpty() ? new ServerSocket(port)
                : new ServerSocket(port, 50, InetAddress.getByName(bind))) {
            log("listening on port " + port + ", settings " + path);
            while (true) {
                new Session(server.accept()).start();
            }
        }
    }

    static String setting(String key, String def) {
        return settings.getProperty(key, def).trim();
    }

    static int intSetting(String key, int def) {
        return Integer.parseInt(setting(key, String.valueOf(def)));
    }

    static Connection openDb() throws SQLException {
        return DriverManager.getConnection(setting("db.url", ""), setting("db.user", ""), setting("db.password", ""));
    }

    static void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
    }
}

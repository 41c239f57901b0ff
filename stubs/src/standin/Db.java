/*
 * Stand-in for the modem server: database helpers. Turns result sets into the client's table
 * text, runs the client's own SQL as given, and runs the stand-in's SQL with parameters.
 */
package standin;

import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

final class Db {
    static final Charset CP1251 = Charset.forName("Cp1251");
    /** Separators of the table text: between values and between rows. */
    static final String COL = ",#\0#", ROW = ",%\0%";

    private Db() {
    }

    /** Table text: column labels joined by COL, ":", the rows (joined by ROW, values by COL); empty when there are no rows. */
    static String tableText(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        StringJoiner header = new StringJoiner(COL);
        for (int i = 1; i <= md.getColumnCount(); i++) header.add(md.getColumnLabel(i));
        StringJoiner rows = new StringJoiner(ROW);
        boolean any = false;
        while (rs.next()) {
            StringJoiner row = new StringJoiner(COL);
            for (int i = 1; i <= md.getColumnCount(); i++) row.add(value(rs, md.getColumnType(i), i));
            rows.add(row.toString());
            any = true;
        }
        return any ? header + ":" + rows : "";
    }

    /** NULL as "null", flags as true/false, binary columns decoded as Cp1251. */
    private static String value(ResultSet rs, int type, int i) throws SQLException {
        switch (type) {
            case Types.BIT, Types.BOOLEAN -> {
                boolean b = rs.getBoolean(i);
                return rs.wasNull() ? "null" : String.valueOf(b);
            }
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> {
                byte[] b = rs.getBytes(i);
                return b == null ? "null" : new String(b, CP1251);
            }
            default -> {
                String s = rs.getString(i);
                return s == null ? "null" : s;
            }
        }
    }

    /**
     * Runs SQL that came from the client in a DATA request (",#\0#;" stands for ';', the
     * trailing ';' ends it). Returns the table text of a SELECT, "id:" and the generated ids of an
     * INSERT, null for any other statement. The driver gives only the first id of a multi-row
     * INSERT; the others follow it (step auto_increment_increment).
     */
    static String runClientSql(Connection c, String sql) throws SQLException {
        sql = sql.replace(COL + ";", ";").trim();
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1);
        try (Statement st = c.createStatement()) {
            if (sql.regionMatches(true, 0, "INSERT", 0, 6)) {
                int count = st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
                long id0;
                try (ResultSet rs = st.getGeneratedKeys()) {
                    if (!rs.next() || (id0 = rs.getLong(1)) <= 0) return "";
                }
                long step = ((Number) first(c, "SELECT @@auto_increment_increment")).longValue();
                StringJoiner ids = new StringJoiner(ROW, "id:", "");
                for (int i = 0; i < count; i++) ids.add(String.valueOf(id0 + i * step));
                return ids.toString();
            }
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    return tableText(rs);
                }
            }
            return null;
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, int keys, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** Runs a parameterized statement and returns the number of rows changed. */
    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args)) {
            return ps.executeUpdate();
        }
    }

    /** Runs a parameterized INSERT of one row and returns its generated id. */
    static long insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.RETURN_GENERATED_KEYS, args)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** Runs a parameterized SELECT and returns its rows as arrays of column values. */
    static List<Object[]> query(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args);
             ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object o = rs.getObject(i + 1);
                    row[i] = o instanceof Blob b ? b.getBytes(1, (int) b.length()) : o;
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    static Object first(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> rows = query(c, sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }
}

// Host platform stand-in: the database (an H2 database).
package kd.bos.db;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.FormMeta;

/**
 * Host stand-in: the database, an H2 database at the setting gai.db.url. On first use it creates
 * the table of every persisted entity in the metadata/*.json resources on the class path (column
 * "f" + field name without underscores, primary key fid; entry rows fentryid, fid, fseq) and
 * inserts their seed rows. All access is serialised on DB.class.
 */
public class DB {

    private static Connection conn;

    public static void update(DBRoute route, String sql, Object[] params) {
        execute(sql, params);
    }

    public static long genLongId(String entity) {
        return genGlobalLongId();
    }

    public static long genGlobalLongId() {
        return (Long) query("select next value for gai_id_seq").get(0).values().iterator().next();
    }

    /**
     * The column of a field: "f" + its name without underscores; "id" is fid.
     */
    public static String column(String field) {
        return "f" + field.replace("_", "");
    }

    /**
     * Runs an insert, update or delete with parameters; returns the row count.
     */
    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /**
     * Runs a query with parameters; each row maps its lower-case column labels to values (dates
     * as java.util.Date).
     */
    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
        return rows;
    }

    /**
     * Inserts a row given as column -> value.
     */
    public static void insert(String table, Map<String, Object> cols) {
        execute("insert into " + table + " (" + String.join(",", cols.keySet()) + ") values ("
                + "?,".repeat(cols.size() - 1) + "?)", cols.values().toArray());
    }

    /**
     * A field value as stored: basedata as its primary key, others converted to the field's type
     * (booleans and dates are bound as the statement's parameters are).
     */
    public static Object toDb(FieldProp prop, Object v) {
        if (prop.isBasedata()) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            return v == null || "".equals(v.toString()) ? null : Long.valueOf(v.toString());
        }
        return prop.convert(v);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            } else if (p instanceof Date && !(p instanceof Timestamp)) {
                p = new Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    private static synchronized Connection conn() throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection(System.getProperty("gai.db.url", "jdbc:h2:mem:gai;DB_CLOSE_DELAY=-1"));
            execute("create sequence if not exists gai_id_seq start with 1000000000");
            for (String id : metadataIds()) {
                FormMeta meta = FormMeta.get(id);
                if (meta.table != null) {
                    createTables(meta.getEntityType());
                    for (JSONObject row : meta.rows) {
                        insertSeed(meta.getEntityType(), row);
                    }
                }
            }
        }
        return conn;
    }

    /** The ids of all metadata/*.json resources in the class path's folders. */
    private static TreeSet<String> metadataIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                for (String name : new File(urls.nextElement().toURI()).list()) {
                    if (name.endsWith(".json")) {
                        ids.add(name.substring(0, name.length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        return ids;
    }

    private static void createTables(MainEntityType type) {
        execute("create table if not exists " + type.getTableName()
                + " (fid bigint primary key" + columns(type.getProperties()) + ")");
        for (EntryType et : type.getEntries().values()) {
            execute("create table if not exists " + et.getTableName()
                    + " (fentryid bigint primary key, fid bigint, fseq int" + columns(et.getProperties()) + ")");
        }
    }

    private static String columns(Map<String, FieldProp> props) {
        StringBuilder sb = new StringBuilder();
        for (FieldProp p : props.values()) {
            if (!p.isEntry()) {
                sb.append(", ").append(column(p.getName())).append(' ').append(sqlType(p));
            }
        }
        return sb.toString();
    }

    private static String sqlType(FieldProp p) {
        if (p.isBasedata()) {
            return "bigint";
        }
        switch (p.getType()) {
            case "boolean":
                return "char(1)";
            case "integer":
                return "int";
            case "long":
                return "bigint";
            case "decimal":
                return "decfloat";
            case "date":
                return "timestamp";
            default:
                return "varchar";
        }
    }

    /** Inserts a seed row (and its entry rows) unless a record with its id is there. */
    private static void insertSeed(MainEntityType type, JSONObject row) {
        long id = row.getLongValue("id");
        if (!query("select fid from " + type.getTableName() + " where fid=?", id).isEmpty()) {
            return;
        }
        insert(type.getTableName(), seedColumns(type.getProperties(), row, "fid", id));
        for (EntryType et : type.getEntries().values()) {
            JSONArray entryRows = row.getJSONArray(et.getName());
            for (int i = 0; entryRows != null && i < entryRows.size(); i++) {
                JSONObject er = entryRows.getJSONObject(i);
                long eid = er.getLongValue("id") == 0 ? genGlobalLongId() : er.getLongValue("id");
                Map<String, Object> cols = seedColumns(et.getProperties(), er, "fentryid", eid);
                cols.put("fid", id);
                cols.put("fseq", i + 1);
                insert(et.getTableName(), cols);
            }
        }
    }

    private static Map<String, Object> seedColumns(Map<String, FieldProp> props, JSONObject row, String pk, long id) {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put(pk, id);
        for (FieldProp p : props.values()) {
            if (!p.isEntry()) {
                cols.put(column(p.getName()), toDb(p, row.containsKey(p.getName()) ? row.get(p.getName()) : p.getDefault()));
            }
        }
        return cols;
    }
}

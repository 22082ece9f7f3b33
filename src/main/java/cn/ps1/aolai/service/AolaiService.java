/*
 * Builds SQL text from table names, condition maps and column lists, binds every value as a JDBC
 * parameter and returns rows as maps of strings. Each call resolves its tables' columns through
 * columns(), which asks information_schema once per table name and keeps the answer in a shared
 * cache. where() and clause() turn a condition map into a WHERE text while appending values to the
 * same args list the caller already filled, so the "?" marks and args stay in one order.
 * addTreeNode chains maxOf, addRecord and update inside one transaction.
 */
package cn.ps1.aolai.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes the tables of the default database. The base argument is always null.
 * A where key that is a column of the statement's tables is "column = value"; a key with {field}
 * references and {} slots is that clause, its value filling the slots (a String[] one per slot,
 * a Set as a list); other keys are left out. Every value is bound as a parameter.
 */
@Service
public class AolaiService {
    private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);
    /**
     * Matches "{name}" and the empty "{}"; group 1 is the name, or "" for a value slot.
     */
    private static final Pattern BRACES = Pattern.compile("\\{(\\w*)\\}");

    @Autowired private JdbcTemplate jdbc;
    @Autowired private UtilsService utils;
    /**
     * Table name to its column names; the shown code only adds entries, so columns added to a
     * table after its first lookup stay unknown here.
     */
    private final Map<String, Set<String>> columns = new ConcurrentHashMap<>();

    /** Rows of joined tables: the table with a null map is the base, each other joins on its map */
    public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables,
            String uri, Map<String, Object> where, Map<String, String> order, String x) {
        // base, uri and x are not read; a limit of 0 adds no LIMIT clause.
        return query(tables, where, order, 0);
    }

    public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables,
            String uri, Map<String, Object> where, Map<String, String> order) {
        return findAll(base, tables, uri, where, order, null);
    }

    /** Rows of one table, args { base, table, uri, "0" } */
    public List<Map<String, String>> findAll(Map<String, Object> where, Map<String, String> order, String[] args) {
        // Only args[1], the table name, is read.
        return query(Collections.singletonMap(args[1], null), where, order, 0);
    }

    /** { items: rows }, at most limit rows */
    public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables, String uri,
            Map<String, Object> where, Map<String, String> order, String x, int limit) {
        Map<String, Object> result = new HashMap<>();
        // A limit of 0 or less returns every matching row.
        result.put("items", query(tables, where, order, limit));
        return result;
    }

    /** The first matching row, or an answer holding "status" when none matches */
    public Map<String, String> findOne(String table, Map<String, Object> where) {
        // No ORDER BY is given, so when several rows match, which one comes first is left to the
        // database.
        List<Map<String, String>> rows = query(Collections.singletonMap(table, null), where, null, 1);
        return rows.isEmpty() ? utils.result("noData") : rows.get(0);
    }

    public boolean exists(String table, Map<String, Object> where) {
        // A found row is told apart from the noData answer only by its lack of a "status" key.
        return !findOne(table, where).containsKey("status");
    }

    public boolean exists(String base, String table, Map<String, Object> where) {
        return exists(table, where);
    }

    /** A row per group of keys, with its count as CNT */
    public List<Map<String, String>> groupCount(String base, String table, String[] keys, Map<String, Object> cond) {
        List<Object> args = new ArrayList<>();
        // keys and table go into the SQL text as given and only the condition values are bound;
        // keys {"a","b"} give "SELECT a,b, COUNT(*) AS CNT FROM t ... GROUP BY a,b".
        String group = String.join(",", keys);
        String sql = "SELECT " + group + ", COUNT(*) AS CNT FROM " + table
                + where(cond, columns(table), args) + " GROUP BY " + group;
        return rows(sql, args);
    }

    /** The code after the highest numeric value of field among the rows of cond; 1 when there is none */
    public int getMaxCode(String base, String table, String field, Map<String, Object> cond) {
        // With no matching row MAX is NULL, maxOf gives 0 and the answer is 1; a highest value of
        // 41 gives 42. The long is narrowed to int.
        return (int) maxOf(table, field, cond) + 1;
    }

    private long maxOf(String table, String expr, Map<String, Object> cond) {
        List<Object> args = new ArrayList<>();
        // CAST AS UNSIGNED compares the values as numbers, so "010" ranks above "9" though it
        // sorts below it as text; expr may be any SQL expression, as addTreeNode's SUBSTRING is.
        String sql = "SELECT MAX(CAST(" + expr + " AS UNSIGNED)) FROM " + table + where(cond, columns(table), args);
        Long max = jdbc.queryForObject(sql, Long.class, args.toArray());
        // MAX over no rows is NULL, read here as 0.
        return max == null ? 0 : max;
    }

    public Map<String, String> addRecord(String table, Map<String, Object> data) {
        return addRecord(table, data, false);
    }

    public Map<String, String> addRecord(String base, String table, Map<String, Object> data) {
        return addRecord(table, data, false);
    }

    public Map<String, String> addRecord(String base, String table, Map<String, Object> data, boolean replace) {
        return addRecord(table, data, replace);
    }

    /** Inserts the columns of data; replace takes the place of a row with the same key */
    public Map<String, String> addRecord(String table, Map<String, Object> data, boolean replace) {
        // Walks the table's columns rather than data's keys, so keys that are not columns are
        // dropped, while a key present with a null value inserts NULL; fields and args grow
        // together, keeping names and values in the same order.
        List<String> fields = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (String col : columns(table)) {
            if (data.containsKey(col)) {
                fields.add(col);
                args.add(data.get(col));
            }
        }
        // REPLACE is the MySQL statement that deletes a row holding the same primary or unique key
        // before inserting.
        String sql = (replace ? "REPLACE" : "INSERT") + " INTO " + table
                + " (" + String.join(",", fields) + ") VALUES (" + slots(fields.size()) + ")";
        jdbc.update(sql, args.toArray());
        return utils.success();
    }

    public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where) {
        // Only keys of fields that are columns are set; their values enter args before where()
        // appends its own, the order in which their "?" marks appear.
        Set<String> cols = columns(table);
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (cols.contains(e.getKey())) {
                sets.add(e.getKey() + "=?");
                args.add(e.getValue());
            }
        }
        // A where map with no column or brace key gives no WHERE, and then every row of the table
        // is updated.
        String sql = "UPDATE " + table + " SET " + String.join(",", sets) + where(where, cols, args);
        jdbc.update(sql, args.toArray());
        return utils.success();
    }

    public Map<String, String> update(String base, String table, Map<String, Object> fields, Map<String, Object> where) {
        return update(table, fields, where);
    }

    public Map<String, String> delete(String table, Map<String, Object> where) {
        List<Object> args = new ArrayList<>();
        // As in update, a where map with no usable key deletes every row.
        jdbc.update("DELETE FROM " + table + where(where, columns(table), args), args.toArray());
        return utils.success();
    }

    public Map<String, String> delete(String base, String table, Map<String, Object> where) {
        return delete(table, where);
    }

    /**
     * Adds a tree node; parser { table, comp, id, parent, leaf, level, op-uid fields }. The new id is
     * the parent's id ("" at the top) and the next free child code of width digits; the parent stops
     * being a leaf.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> addTreeNode(Map<String, Object> params, String[] parser, int width) {
        String table = parser[0], comp = parser[1], id = parser[2];
        // A missing or empty parent value makes pid "", a top-level node.
        String pid = UtilsService.isEmpty(params.get(parser[3])) ? "" : params.get(parser[3]).toString();
        // The brace keys below are expanded by clause(): {id} becomes the column name and {} takes
        // the value, so siblings are the rows with the same comp value whose id is width
        // characters longer than pid and starts with it.
        Map<String, Object> cond = new HashMap<>();
        cond.put(comp, params.get(comp));
        cond.put("LENGTH({" + id + "})={}", pid.length() + width);
        cond.put("LEFT({" + id + "}, " + pid.length() + ")={}", pid);
        // SUBSTRING from pid.length()+1 leaves each sibling's own code: with pid "01", width 2 and
        // siblings "0101" and "0102", the codes are 1 and 2, code becomes 3 and the id "0103". At
        // the top, LEFT(id, 0) matches every id and the whole id is the code.
        long code = maxOf(table, "SUBSTRING(" + id + ", " + (pid.length() + 1) + ")", cond) + 1;
        // The code is zero-padded to width; a code with more digits than width is not cut.
        String nodeId = pid + String.format("%0" + width + "d", code);

        // params is the caller's map and is changed: the parent is stored as "" at the top, the
        // new node is a leaf, and a child of "0101" with width 2 gets level 4/2 + 1 = 3.
        params.put(parser[3], pid);
        params.put(id, nodeId);
        params.put(parser[4], "1");
        params.put(parser[5], pid.length() / width + 1);
        // addRecord keeps only those params keys that are columns of the table.
        addRecord(table, params);
        // Marks the parent as no longer a leaf; rollbackFor Throwable undoes the insert when this
        // update throws, provided the call goes through the Spring proxy.
        if (!pid.isEmpty()) {
            Map<String, Object> parent = new HashMap<>();
            parent.put(comp, params.get(comp));
            parent.put(id, pid);
            Map<String, Object> fields = new HashMap<>();
            fields.put(parser[4], "0");
            fields.put(parser[6], params.get(parser[6]));
            update(table, fields, parent);
        }
        Map<String, String> result = utils.success();
        // The answer carries the new id under the id field's name.
        result.put(id, nodeId);
        return result;
    }

    private List<Map<String, String>> query(Map<String, Map<String, String>> tables,
            Map<String, Object> where, Map<String, String> order, int limit) {
        // cols is the union of all tables' columns, so where keys and join values may name a
        // column of any of them.
        Set<String> cols = new HashSet<>();
        String base = null;
        for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
            cols.addAll(columns(e.getKey()));
            // When several tables have a null map, the last one iterated becomes the base.
            if (e.getValue() == null) base = e.getKey();
        }
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM " + base);
        for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
            if (e.getValue() == null) continue;
            List<String> on = new ArrayList<>();
            for (Map.Entry<String, String> c : e.getValue().entrySet()) {
                // A value naming a column of another table joins on it; any other value is bound.
                boolean field = cols.contains(c.getValue()) && !columns(e.getKey()).contains(c.getValue());
                // For {T1: null, T2: {a: "b"}} with b a column of T1 only, this gives "LEFT JOIN
                // T2 ON a=b"; with "1" instead of b it gives "a=?" and binds "1".
                on.add(c.getKey() + "=" + (field ? c.getValue() : "?"));
                // Join values enter args before the WHERE values, matching the order of their "?"
                // marks in the text.
                if (!field) args.add(c.getValue());
            }
            sql.append(" LEFT JOIN ").append(e.getKey()).append(" ON ").append(String.join(" AND ", on));
        }
        sql.append(where(where, cols, args));
        if (order != null && !order.isEmpty()) {
            List<String> by = new ArrayList<>();
            // Any direction other than DESC, null included, sorts ascending; field names go into
            // the text unchecked.
            order.forEach((field, dir) -> by.add(field + ("DESC".equalsIgnoreCase(dir) ? " DESC" : " ASC")));
            sql.append(" ORDER BY ").append(String.join(",", by));
        }
        if (limit > 0) sql.append(" LIMIT ").append(limit);
        return rows(sql.toString(), args);
    }

    /**
     * Keys that are neither a column nor contain "{" are dropped without notice; a null where map
     * throws.
     */
    private String where(Map<String, Object> where, Set<String> cols, List<Object> args) {
        List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, Object> e : where.entrySet()) {
            String key = e.getKey();
            if (cols.contains(key)) {
                clauses.add(key + "=?");
                args.add(e.getValue());
            } else if (key.contains("{")) {
                // A clause naming a field that is not a column is dropped whole.
                String clause = clause(key, e.getValue(), cols, args);
                if (clause != null) clauses.add(clause);
            }
        }
        return clauses.isEmpty() ? "" : " WHERE " + String.join(" AND ", clauses);
    }

    /** The clause of a key with {field} references and {} slots; null when a field is no column */
    private String clause(String key, Object value, Set<String> cols, List<Object> args) {
        // Values are gathered apart and added to args only after every field has passed, so a
        // rejected clause leaves no stray parameter.
        List<Object> values = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        Matcher m = BRACES.matcher(key);
        int slot = 0;
        while (m.find()) {
            String field = m.group(1);
            String text = field;
            if (field.isEmpty()) {
                if (value instanceof Object[]) {
                    // A String[] or any Object[] hands its elements to the slots in order; fewer
                    // elements than slots throws ArrayIndexOutOfBoundsException.
                    values.add(((Object[]) value)[slot++]);
                    text = "?";
                } else if (value instanceof Collection) {
                    // A Collection fills one slot with a list: "{a} IN {}" with three values
                    // becomes "a IN (?,?,?)"; an empty one gives "()".
                    values.addAll((Collection<?>) value);
                    text = "(" + slots(((Collection<?>) value).size()) + ")";
                } else {
                    // Any other value fills every slot of the key, repeated.
                    values.add(value);
                    text = "?";
                }
            } else if (!cols.contains(field)) {
                return null;
            }
            // The replacement is a column name, "?" or "(?,?)", none holding the "$" or "\" that
            // appendReplacement reads as group references.
            m.appendReplacement(sb, text);
        }
        m.appendTail(sb);
        args.addAll(values);
        return sb.toString();
    }

    private static String slots(int n) {
        // n = 3 gives "?,?,?"; n = 0 gives "".
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private List<Map<String, String>> rows(String sql, List<Object> args) {
        LOG.debug("{} {}", sql, args);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, Object> row : jdbc.queryForList(sql, args.toArray())) {
            Map<String, String> map = new LinkedHashMap<>();
            // Each value becomes its toString text and SQL NULL stays null; LinkedHashMap keeps
            // the result's column order.
            row.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
            rows.add(map);
        }
        return rows;
    }

    /** The columns of a table, read once */
    private Set<String> columns(String table) {
        // Loads the current schema's column names once per table name; an unknown table caches an
        // empty set, so every key of every later call on it is dropped.
        return columns.computeIfAbsent(table, t -> new HashSet<>(jdbc.queryForList(
                "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?",
                String.class, t)));
    }
}

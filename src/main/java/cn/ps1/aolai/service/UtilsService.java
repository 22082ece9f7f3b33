/*
 * Reads the JSON request body and the signed-in user, builds the status answer maps and makes the
 * brace keys that AolaiService.where() expands. pHolder, jsonExt and sameIf return keys whose
 * {field} parts must be table columns and whose {} parts take the map value. The status "1" marks
 * success, and isSuccess tests exactly that string.
 */
package cn.ps1.aolai.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parameters, answers and where conditions shared by the services.
 * A where key holds {field} references and {} slots for its values; AolaiService reads them.
 */
@Service
public class UtilsService {
    private static final String STATUS = "status";
    private static final String OK = "1";
    private final ObjectMapper mapper = new ObjectMapper();

    /** The JSON body of the call without keys holding braces; an empty body is an empty map */
    public Map<String, Object> jsonParams(HttpServletRequest req) {
        try {
            // The input stream is consumed here, so the body can be read only once per request.
            byte[] body = req.getInputStream().readAllBytes();
            if (body.length == 0) return new HashMap<>();
            // The body must be a JSON object; nested objects become maps and arrays lists, and any
            // parse failure is an IOException rethrown unchecked.
            Map<String, Object> params = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
            // A key with braces would be read as a where clause: only the code makes those.
            params.keySet().removeIf(key -> key.contains("{"));
            return params;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The signed-in user { userId, userComp }, put into the request by the sign-in service as "user" */
    @SuppressWarnings("unchecked")
    public Map<String, String> userSelf(HttpServletRequest req) {
        // null when the attribute was never set; the map is cast unchecked.
        return (Map<String, String>) req.getAttribute("user");
    }

    /** Puts the user's company into where under key */
    public Object setUserComp(HttpServletRequest req, Map<String, Object> where, String key) {
        // The company written into where is also returned, null when the user map has no userComp.
        String comp = userSelf(req).get("userComp");
        where.put(key, comp);
        return comp;
    }

    public static boolean isEmpty(Object obj) {
        // Only null and text of length 0 are empty; " " and 0 are not.
        return obj == null || obj.toString().isEmpty();
    }

    /** A map or list as JSON text; a string stays as it is */
    public String obj2Str(Object obj) {
        // A String comes back unquoted, not as a JSON string literal; null stays null.
        if (obj == null || obj instanceof String) return (String) obj;
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Map<String, String> json2Map(String json) {
        try {
            return mapper.readValue(json, new TypeReference<Map<String, String>>() {});
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> obj2List(Object obj) {
        // Unchecked cast with no copy; a wrong element type fails only when a row is read.
        return (List<Map<String, String>>) obj;
    }

    /** Each row's keyField value mapped to its valueField value */
    public Map<String, String> list2Map(List<Map<String, String>> list, String keyField, String valueField) {
        Map<String, String> map = new HashMap<>();
        for (Map<String, String> row : list) {
            // A later row with the same key value overwrites an earlier one; a missing field puts
            // a null key or value.
            map.put(row.get(keyField), row.get(valueField));
        }
        return map;
    }

    public Map<String, String> success() {
        // A new mutable map on each call, so callers may add entries, as addTreeNode adds the new
        // id.
        return result(OK);
    }

    /** A map answers with its own entries, anything else as { items } */
    @SuppressWarnings("unchecked")
    public Map<String, Object> success(Object obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj instanceof Map) {
            map.putAll((Map<String, Object>) obj);
        } else {
            map.put("items", obj);
        }
        // Put last, so it replaces any status the map already held; a null obj gives items null.
        map.put(STATUS, OK);
        return map;
    }

    public Map<String, String> result(String status) {
        Map<String, String> map = new HashMap<>();
        map.put(STATUS, status);
        return map;
    }

    public boolean isSuccess(Map<String, ?> result) {
        // Only the String "1" counts; an Integer 1 does not.
        return OK.equals(result.get(STATUS));
    }

    /** An 11-digit mobile number */
    public boolean isMobile(String mobi) {
        // Exactly 11 ASCII digits, with no sign, space or prefix.
        return mobi != null && mobi.matches("\\d{11}");
    }

    /** The where key "field op value"; with "in", the value is a Set */
    public static String pHolder(String field, String op) {
        // pHolder("name", "LIKE") gives "{name} LIKE {}"; op is copied into the SQL text as given.
        return "{" + field + "} " + op + " {}";
    }

    /** The where key "member key of the JSON in field = value"; key reaches SQL only as hex digits */
    public String jsonExt(String field, Object key) {
        StringBuilder hex = new StringBuilder();
        for (byte b : String.valueOf(key).getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte becomes two lowercase hex digits, so key "A1" gives "4131".
            hex.append(String.format("%02x", b));
        }
        // The X'' literal, read as utf8mb4 and quoted by JSON_QUOTE, makes the path $."A1", so the
        // key is always a single member name.
        return "JSON_VALUE({" + field + "}, CONCAT('$.', JSON_QUOTE(_utf8mb4 X'" + hex + "')))={}";
    }

    /** The value that fills a {} slot of a raw where clause */
    public String sqlVal(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /** Brings a state value to the "1"/"0" form of the state columns; an empty one is removed */
    public void resetState(Map<String, Object> map, String key) {
        Object state = map.get(key);
        if (isEmpty(state)) {
            // Removing an empty state keeps it out of both where conditions and updated fields.
            map.remove(key);
        } else if (state instanceof Boolean) {
            // true and false become "1" and "0"; other values keep their text, so Integer 0
            // becomes "0" but the string "false" stays "false".
            map.put(key, (Boolean) state ? "1" : "0");
        } else {
            map.put(key, state.toString());
        }
    }

    /**
     * Another row with the same values: keys[0], the row's own id, differs when data has it; each
     * other key that data has must be equal.
     */
    public Map<String, Object> sameIf(Map<String, Object> data, String[] keys) {
        Map<String, Object> cond = new HashMap<>();
        // Keys {"jobNo","jobName","jobComp"} with data {jobNo: "A", jobName: "X", jobComp: "c"}
        // give {"{jobNo} != {}": "A", jobName: "X", jobComp: "c"}; without jobNo, as when adding,
        // any row with the same values matches.
        if (!isEmpty(data.get(keys[0]))) {
            cond.put(pHolder(keys[0], "!="), data.get(keys[0]));
        }
        for (int i = 1; i < keys.length; i++) {
            // A key that data lacks is left out, which widens the match.
            if (data.containsKey(keys[i])) cond.put(keys[i], data.get(keys[i]));
        }
        return cond;
    }

    /** The row itself: {pre}Id and {pre}Comp */
    public Map<String, Object> sameId(Map<String, Object> data, String pre) {
        return same(data, pre + "Id", pre + "Comp");
    }

    /** The row itself: {pre}No and {pre}Comp */
    public Map<String, Object> sameNo(Map<String, Object> data, String pre) {
        return same(data, pre + "No", pre + "Comp");
    }

    private Map<String, Object> same(Map<String, Object> data, String id, String comp) {
        Map<String, Object> cond = new HashMap<>();
        // Both keys are put even when null, and "col=?" bound to null matches no row in SQL.
        cond.put(id, data.get(id));
        cond.put(comp, data.get(comp));
        return cond;
    }
}

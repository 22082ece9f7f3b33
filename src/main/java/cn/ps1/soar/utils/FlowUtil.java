/*
 * Holds the table name, sizes and a condition helper used by the organisation services.
 */
package cn.ps1.soar.utils;

import cn.ps1.aolai.service.UtilsService;

import java.util.Map;

/**
 * Names and conditions shared by the organisation services.
 */
public class FlowUtil {
    /** The department table */
    public static final String DEPT_TABLE = "FF_DEPT";
    /** The width of one tier of a department id: "01", "0101", "010102" */
    public static final int DEPT_TIER_W = 2;
    /** Tries of a loop that draws a new key when an insert fails */
    public static final int TRY_TIMES = 3;

    /** A non-empty value of field becomes a contains-match on it; an empty one is dropped */
    public static void likeCond(Map<String, Object> where, String field) {
        // The plain key is always removed, so an empty value leaves no condition; "o" for empName
        // becomes {"{empName} LIKE {}": "%o%"}, and % or _ in the value still act as wildcards.
        Object value = where.remove(field);
        if (!UtilsService.isEmpty(value)) {
            where.put(UtilsService.pHolder(field, "LIKE"), "%" + value + "%");
        }
    }
}

package cn.ps1.aolai.utils;

/**
 * Settings shared by the services.
 */
public class ConfUtil {
    /** The most rows that one list call answers */
    public static final int LIMIT_ROWS = 1000;
}

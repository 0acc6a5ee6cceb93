package EvviRel;

/**
 * The licence holder's name and serial key, set by the caller before connecting.
 */
public class authentication {
    /**
     * These are static, so one name and key serve every device in the process.
     */
    public static String userName;
    public static String serialKey;
}

/*
 * Splits each version on dots and compares part by part, stopping at the first difference.
 */
package com.meldelix.toybox;

/**
 * Compares dotted version strings such as "1.2.10" part by part, as numbers.
 */
public class VersionUtil {

    private VersionUtil() {
    }

    /**
     * A null or empty version counts as "0", a missing part as 0 ("1.2" equals "1.2.0") and a
     * part that is not a number as 0.
     * @return -1, 0 or 1 as version1 is lower than, equal to or higher than version2
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = split(version1);
        String[] parts2 = split(version2);
        // Runs to the longer version, padding the shorter with 0. "1.2.10" against "1.2.9" gives
        // 10 > 9, so 1, where a string compare would say lower.
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            long part1 = (i < parts1.length) ? parsePart(parts1[i]) : 0;
            long part2 = (i < parts2.length) ? parsePart(parts2[i]) : 0;
            if (part1 != part2)
                return (part1 < part2) ? -1 : 1;
        }
        return 0;
    }

    private static String[] split(String version) {
        // Whitespace-only input also counts as "0".
        if (version == null || version.trim().length() == 0)
            return new String[] { "0" };
        // The dot is escaped because split takes a regex; "1..2" yields an empty middle part, read
        // as 0.
        return version.trim().split("\\.");
    }

    private static long parsePart(String part) {
        try {
            // Parts are trimmed and read as long, so numbers beyond int range still compare; a
            // part beyond long range also reads as 0.
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

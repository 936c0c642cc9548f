/*
 * Compares plugin version strings such as 7.2.14, v2.0 or 1.4.0-SNAPSHOT part by part.
 */
package de.garberel.plugmaster.core.util;

import java.util.Locale;

/** Version comparison for plugin versions. */
public final class Versions {

    private Versions() {}

    /**
     * Whether {@code candidate} is a later version than {@code current}. Numbers are compared by
     * value ("1.10" is newer than "1.9"), a leading "v" is ignored, missing parts count as zero,
     * and a release is newer than a pre-release with the same numbers ("1.4.0" after
     * "1.4.0-SNAPSHOT"). A null on either side is never newer.
     */
    public static boolean isNewer(String candidate, String current) {
        if (candidate == null || current == null) {
            return false;
        }
        String[] a = numbers(candidate);
        String[] b = numbers(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int cmp = comparePart(i < a.length ? a[i] : "0", i < b.length ? b[i] : "0");
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        // Same numbers: a release beats a pre-release, anything else is no update.
        return qualifier(candidate).isEmpty() && !qualifier(current).isEmpty();
    }

    private static String[] numbers(String version) {
        String core = strip(version);
        int dash = core.indexOf('-');
        if (dash >= 0) {
            core = core.substring(0, dash);
        }
        int plus = core.indexOf('+');
        if (plus >= 0) {
            core = core.substring(0, plus);
        }
        return core.isEmpty() ? new String[0] : core.split("\\.");
    }

    private static String qualifier(String version) {
        String core = strip(version);
        int dash = core.indexOf('-');
        return dash < 0 ? "" : core.substring(dash + 1);
    }

    private static String strip(String version) {
        String v = version.trim().toLowerCase(Locale.ROOT);
        return v.startsWith("v") ? v.substring(1) : v;
    }

    private static int comparePart(String a, String b) {
        long x = leadingNumber(a);
        long y = leadingNumber(b);
        if (x != y) {
            return Long.compare(x, y);
        }
        return a.compareTo(b);
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Long.parseLong(part.substring(0, end));
    }
}

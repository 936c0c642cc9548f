/*
 * Strips section-sign color and format codes from text for plain logging.
 */
package de.garberel.plugmaster.core.util;

import java.util.regex.Pattern;

/** Text helpers shared by every adapter. */
public final class Chat {

    private static final Pattern COLOR = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    private Chat() {}

    /** Strip §-style color codes so console output stays plain, whatever the server. */
    public static String strip(String message) {
        // Null input yields an empty string rather than throwing.
        return message == null ? "" : COLOR.matcher(message).replaceAll("");
    }
}

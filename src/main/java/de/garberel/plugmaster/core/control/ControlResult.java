/*
 * Outcome of one control command: whether it worked, the message to show and an optional warning
 * that goes on its own line after a success.
 */
package de.garberel.plugmaster.core.control;

/** Result of a {@link PluginController} operation. */
public final class ControlResult {

    private final boolean success;
    private final String message;
    private final String warning;

    private ControlResult(boolean success, String message, String warning) {
        this.success = success;
        this.message = message;
        this.warning = warning;
    }

    public static ControlResult ok(String message) {
        return new ControlResult(true, message, null);
    }

    public static ControlResult okWithWarning(String message, String warning) {
        return new ControlResult(true, message, warning);
    }

    public static ControlResult fail(String message) {
        return new ControlResult(false, message, null);
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    /** Optional second line after a success, or null. */
    public String warning() {
        return warning;
    }
}

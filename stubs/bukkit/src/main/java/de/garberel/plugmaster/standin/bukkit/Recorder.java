/*
 * Stand-in Bukkit server (no Bukkit server can be had here): the messages one command sender
 * received, as plain text with the colour codes taken out.
 */
package de.garberel.plugmaster.standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Recorder {

    private final List<String> lines = new ArrayList<>();
    private volatile Consumer<String> echo;

    /** Strips § colour and format codes. */
    public static String plain(String message) {
        return message == null ? "null" : message.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    /** Also hands every new line to {@code echo} (the console main prints them). */
    void echo(Consumer<String> echo) {
        this.echo = echo;
    }

    void record(String message) {
        String line = plain(message);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
        Consumer<String> out = echo;
        if (out != null) {
            out.accept(line);
        }
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** The first line containing {@code fragment}, waiting up to {@code timeoutMillis} for it. */
    public String await(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.contains(fragment)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no line containing \"" + fragment + "\" in " + lines);
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("interrupted while waiting for \"" + fragment + "\"");
                }
            }
        }
    }
}

/*
 * Stand-in Velocity proxy (own code, the Velocity proxy is not to be had here): the messages one
 * command source received, as plain text.
 */
package de.garberel.plugmaster.standin.velocity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Messages one command source received; {@link #await} waits for answers from other threads. */
public final class Recorder {

    private static final Pattern CODES = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    private final List<String> lines = new ArrayList<>();
    private String echoPrefix;

    synchronized void add(String text) {
        for (String line : CODES.matcher(text).replaceAll("").split("\n", -1)) {
            lines.add(line);
            if (echoPrefix != null) {
                System.out.println(echoPrefix + line);
            }
        }
        notifyAll();
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized void clear() {
        lines.clear();
    }

    /** The first line containing {@code fragment}, waiting for it up to {@code timeoutMillis}. */
    public synchronized String await(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String line : lines) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no line containing '" + fragment + "' in " + lines);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted while waiting for '" + fragment + "'", e);
            }
        }
    }

    /** Prints the lines so far and every later one to standard output, each after {@code prefix}. */
    synchronized void echo(String prefix) {
        for (String line : lines) {
            System.out.println(prefix + line);
        }
        echoPrefix = prefix;
    }
}

/*
 * Stand-in for the BungeeCord proxy (not served by Maven Central): records the messages one
 * command sender (the console or a player) receives, as plain text without colour codes, and
 * optionally prints each one as it arrives.
 */
package de.garberel.plugmaster.standin.bungee;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

/** The messages one sender received, oldest first. */
public final class Recorder {

    private final List<String> lines = new ArrayList<>();
    private final PrintStream echo;
    private final String prefix;

    /** @param echo where each message is printed as it arrives ({@code prefix} first), or null */
    Recorder(PrintStream echo, String prefix) {
        this.echo = echo;
        this.prefix = prefix;
    }

    void add(String text) {
        String plain = ChatColor.stripColor(text);
        synchronized (this) {
            lines.add(plain);
            notifyAll();
        }
        if (echo != null) {
            echo.println(prefix + plain);
        }
    }

    void add(BaseComponent... components) {
        add(BaseComponent.toPlainText(components));
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized void clear() {
        lines.clear();
    }

    /**
     * The first recorded line containing {@code fragment}, waiting up to {@code timeoutMillis} for
     * it to arrive.
     *
     * @throws AssertionError with every recorded line when none arrives in time
     */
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
                throw new AssertionError("no line containing '" + fragment + "' within "
                        + timeoutMillis + " ms; received: " + lines);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted while waiting for '" + fragment + "'");
            }
        }
    }
}

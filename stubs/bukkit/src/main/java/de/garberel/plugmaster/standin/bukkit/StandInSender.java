/*
 * Stand-in Bukkit server (no Bukkit server can be had here): the console or a joined player. An
 * operator holds every permission, anyone else only the ones given.
 */
package de.garberel.plugmaster.standin.bukkit;

import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class StandInSender implements CommandSender {

    private final String name;
    private final boolean op;
    private final Set<String> permissions;
    private final Recorder recorder = new Recorder();

    StandInSender(String name, boolean op, Set<String> permissions) {
        this.name = name;
        this.op = op;
        this.permissions = permissions;
    }

    Recorder recorder() {
        return recorder;
    }

    @Override
    public void sendMessage(String message) {
        recorder.record(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** A player on the stand-in server. */
    static final class StandInPlayer extends StandInSender implements Player {

        StandInPlayer(String name, boolean op, Set<String> permissions) {
            super(name, op, permissions);
        }
    }
}

/*
 * Stand-in Velocity proxy (own code, the Velocity proxy is not to be had here): the console and the
 * players as command sources. Their Adventure messages are recorded as plain text; a source built
 * with no permissions holds every permission.
 */
package de.garberel.plugmaster.standin.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

class Source implements CommandSource {

    private final Set<String> permissions;
    private final Recorder recorder = new Recorder();

    /** @param permissions the permissions held, or {@code null} for all of them */
    Source(Set<String> permissions) {
        this.permissions = permissions;
    }

    Recorder recorder() {
        return recorder;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        recorder.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** A player on the proxy. */
    static final class ProxyPlayer extends Source implements Player {

        private final String name;

        ProxyPlayer(String name, Set<String> permissions) {
            super(permissions);
            this.name = name;
        }

        @Override
        public String getUsername() {
            return name;
        }
    }
}

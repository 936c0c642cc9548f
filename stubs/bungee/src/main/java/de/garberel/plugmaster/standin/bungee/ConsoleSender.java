/*
 * Stand-in for the BungeeCord proxy (not served by Maven Central): the proxy's console as a
 * command sender. It holds every permission and records what it is sent.
 */
package de.garberel.plugmaster.standin.bungee;

import java.util.Collection;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

final class ConsoleSender implements CommandSender {

    private final Recorder messages;

    ConsoleSender(Recorder messages) {
        this.messages = messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(BaseComponent message) {
        messages.add(message);
    }

    @Override
    public void sendMessages(String... lines) {
        // Throws here, whereas BungeeCord's console sends each line in turn.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getGroups() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getPermissions() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Stand-in for the BungeeCord proxy (not served by Maven Central): a player connected to the
 * proxy. It has a name, a set of permissions (or every permission, as an admin) and records the
 * chat messages it is sent; nothing else of a connection exists here.
 */
package de.garberel.plugmaster.standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

/**
 * Only the name, the permission check and the three plain sendMessage forms work here; every other
 * member throws UnsupportedOperationException, whereas a player on a real BungeeCord proxy serves
 * them over its client connection.
 */
final class StandinPlayer implements ProxiedPlayer {

    private final String name;
    /** Null for an admin, who holds every permission. */
    private final Set<String> permissions;
    private final Recorder messages;

    StandinPlayer(String name, Set<String> permissions, Recorder messages) {
        this.name = name;
        this.permissions = permissions;
        this.messages = messages;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // A null set grants every permission here; BungeeCord's own player instead checks the
        // permissions it gathered from its groups in the proxy configuration.
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        // Messages are only recorded here and reach no client, unlike BungeeCord, which sends them
        // to the player's game client.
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

    // Not reached by the PluginManager or the plug-in.
    @Override public String getDisplayName() { throw new UnsupportedOperationException(); }
    @Override public void setDisplayName(String text) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo serverInfo) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo serverInfo, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo serverInfo, Callback<Boolean> callback) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo serverInfo, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerConnectRequest serverConnectRequest) { throw new UnsupportedOperationException(); }
    @Override public Server getServer() { throw new UnsupportedOperationException(); }
    @Override public int getPing() { throw new UnsupportedOperationException(); }
    @Override public void sendData(String text, byte[] values) { throw new UnsupportedOperationException(); }
    @Override public PendingConnection getPendingConnection() { throw new UnsupportedOperationException(); }
    @Override public void chat(String text) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getReconnectServer() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectServer(ServerInfo serverInfo) { throw new UnsupportedOperationException(); }
    @Override public String getUUID() { throw new UnsupportedOperationException(); }
    @Override public Locale getLocale() { throw new UnsupportedOperationException(); }
    @Override public byte getViewDistance() { throw new UnsupportedOperationException(); }
    @Override public ChatMode getChatMode() { throw new UnsupportedOperationException(); }
    @Override public boolean hasChatColors() { throw new UnsupportedOperationException(); }
    @Override public SkinConfiguration getSkinParts() { throw new UnsupportedOperationException(); }
    @Override public MainHand getMainHand() { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent baseComponent, BaseComponent baseComponent2) { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent[] baseComponents, BaseComponent[] baseComponents2) { throw new UnsupportedOperationException(); }
    @Override public void resetTabHeader() { throw new UnsupportedOperationException(); }
    @Override public void sendTitle(Title title) { throw new UnsupportedOperationException(); }
    @Override public boolean isForgeUser() { throw new UnsupportedOperationException(); }
    @Override public Map<String, String> getModList() { throw new UnsupportedOperationException(); }
    @Override public Scoreboard getScoreboard() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String text) { throw new UnsupportedOperationException(); }
    @Override public void storeCookie(String text, byte[] values) { throw new UnsupportedOperationException(); }
    @Override public void transfer(String text, int value) { throw new UnsupportedOperationException(); }
    @Override public String getClientBrand() { throw new UnsupportedOperationException(); }
    @Override public void clearDialog() { throw new UnsupportedOperationException(); }
    @Override public void showDialog(Dialog dialog) { throw new UnsupportedOperationException(); }
    @Override public void sendServerLinks(List<ServerLink> list) { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException(); }
    @Override public void disconnect(String text) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent... baseComponents) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent baseComponent) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnected() { throw new UnsupportedOperationException(); }
    @Override public Connection.Unsafe unsafe() { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException(); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessages(String... lines) { throw new UnsupportedOperationException(); }
    @Override public UUID getUniqueId() { throw new UnsupportedOperationException(); }
}

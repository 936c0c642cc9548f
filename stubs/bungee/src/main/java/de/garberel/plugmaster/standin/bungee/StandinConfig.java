/*
 * Stand-in for the BungeeCord proxy (not served by Maven Central): the proxy's settings that the
 * PluginManager asks for, read from the optional config.yml in the server folder
 * (log_commands: true|false, disabled_commands: [list]). Without the file no command is disabled
 * and commands are not logged.
 */
package de.garberel.plugmaster.standin.bungee;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import org.yaml.snakeyaml.Yaml;

final class StandinConfig implements ProxyConfig {

    private final boolean logCommands;
    private final Collection<String> disabledCommands;

    StandinConfig(File file) throws IOException {
        Map<?, ?> values = Collections.emptyMap();
        // Without the file nothing is written and no settings are read, unlike BungeeCord, which
        // creates config.yml with its defaults.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map) {
                    values = (Map<?, ?>) loaded;
                }
            }
        }
        logCommands = Boolean.TRUE.equals(values.get("log_commands"));
        List<String> disabled = new ArrayList<>();
        if (values.get("disabled_commands") instanceof Collection) {
            for (Object command : (Collection<?>) values.get("disabled_commands")) {
                disabled.add(String.valueOf(command).toLowerCase(Locale.ROOT));
            }
        }
        disabledCommands = Collections.unmodifiableList(disabled);
    }

    @Override
    public boolean isLogCommands() {
        return logCommands;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return disabledCommands;
    }

    // Not reached by the PluginManager or the plug-in.
    @Override public int getTimeout() { throw new UnsupportedOperationException(); }
    /**
     * These getters throw here, whereas BungeeCord's ProxyConfig returns the values from
     * config.yml or its defaults.
     */
    @Override public String getUuid() { throw new UnsupportedOperationException(); }
    @Override public Collection<ListenerInfo> getListeners() { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public boolean isOnlineMode() { throw new UnsupportedOperationException(); }
    @Override public int getRemotePingCache() { throw new UnsupportedOperationException(); }
    @Override public int getPlayerLimit() { throw new UnsupportedOperationException(); }
    @Override public int getServerConnectTimeout() { throw new UnsupportedOperationException(); }
    @Override public int getRemotePingTimeout() { throw new UnsupportedOperationException(); }
    @Override public int getThrottle() { throw new UnsupportedOperationException(); }
    @Override public boolean isIpForward() { throw new UnsupportedOperationException(); }
    @Override public String getFavicon() { throw new UnsupportedOperationException(); }
    @Override public Favicon getFaviconObject() { throw new UnsupportedOperationException(); }
}

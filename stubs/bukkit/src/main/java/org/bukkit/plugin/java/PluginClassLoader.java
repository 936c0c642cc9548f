/*
 * Stand-in for the Bukkit API (not served by Maven Central): the class loader of one plug-in jar.
 * It builds the main class and hands it its server, description, data folder and file. Classes
 * in the jar are taken from the jar first, so a plug-in really comes from its own jar; everything
 * else comes from the server.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {

    private PluginClassLoader(URL jar, ClassLoader parent) {
        super(new URL[] {jar}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException notInJar) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** Reads plugin.yml out of a jar. */
    public static PluginDescriptionFile describe(File file) throws InvalidPluginException {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidPluginException(file.getName() + " has no plugin.yml", null);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        } catch (IOException | InvalidDescriptionException e) {
            throw new InvalidPluginException(file.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Loads the jar's main class in a loader of its own and builds the plug-in. */
    public static JavaPlugin load(Server server, File file, File pluginsFolder) throws InvalidPluginException {
        PluginDescriptionFile description = describe(file);
        PluginClassLoader loader = null;
        try {
            loader = new PluginClassLoader(file.toURI().toURL(), PluginClassLoader.class.getClassLoader());
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(pluginsFolder, description.getName()), file);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException | IOException | LinkageError e) {
            if (loader != null) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // the load failed already
                }
            }
            throw new InvalidPluginException("cannot load " + description.getMain() + " from " + file.getName(), e);
        }
    }
}

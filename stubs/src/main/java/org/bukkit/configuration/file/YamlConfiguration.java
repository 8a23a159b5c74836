// Stand-in for the Bukkit API (see README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the file; a missing or unreadable one gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Map<String, Object> loaded = new Yaml().load(reader);
                if (loaded != null) {
                    config.root = loaded;
                }
            } catch (IOException e) {
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }
}

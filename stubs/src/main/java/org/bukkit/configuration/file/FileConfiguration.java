/*
 * Stand-in for Bukkit's FileConfiguration: values under dotted paths of nested YAML maps, with
 * defaults, read and saved with SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    void load(File file) {
        if (!file.exists()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> loaded = new Yaml().load(reader);
            // Keys stay as SnakeYAML read them, so a number key is not found by its text path,
            // unlike Bukkit, which turns keys into strings.
            if (loaded != null) root = loaded;
        } catch (IOException e) {
            // A read error escapes from loadConfiguration here, where Bukkit's loadConfiguration
            // logs it and returns an empty configuration.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults) defaults.forEach((path, value) -> { if (!isSet(path)) set(root, path, value); });
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) for (String line : options.header.split("\n")) text.append("# ").append(line).append('\n');
        text.append(new Yaml(dump).dump(root));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    public YamlConfigurationOptions options() { return options; }
    public void addDefault(String path, Object value) { defaults.put(path, value); }
    /**
     * Defaults never count here, while Bukkit's isSet counts them when copyDefaults is on.
     */
    public boolean isSet(String path) { return get(root, path) != null; }

    public Object get(String path) {
        Object value = get(root, path);
        return value != null ? value : defaults.get(path);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @SuppressWarnings("unchecked")
    private static Object get(Map<String, Object> map, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof Map ? get((Map<String, Object>) child, path.substring(dot + 1)) : null;
    }

    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> map, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            map.put(path, value);
            return;
        }
        Object child = map.computeIfAbsent(path.substring(0, dot), k -> new LinkedHashMap<String, Object>());
        set((Map<String, Object>) child, path.substring(dot + 1), value);
    }
}

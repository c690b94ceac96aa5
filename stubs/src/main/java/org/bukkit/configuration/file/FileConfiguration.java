// Stand-in for Bukkit's FileConfiguration: the top-level keys of a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
  /**
   * Keys are whole paths here, whereas Bukkit splits a dotted path into nested sections.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();

  public FileConfiguration(File file) {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      Map<String, Object> read = new Yaml().load(in);
      if (read != null)
        values.putAll(read);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getInt(String path) {
    Object value = values.get(path);
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  public String getString(String path) {
    Object value = values.get(path);
    return value == null ? null : value.toString();
  }

  public void set(String path, Object value) {
    values.put(path, value);
  }

  public void save(File file) {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try {
      Files.writeString(file.toPath(), new Yaml(options).dump(values));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

/*
 * Reads and writes a key=value settings file limited to a fixed set of keys, each with a default
 * and a validity check. values() lays what the file contains over the defaults. save() validates
 * submitted form fields, rewrites matching lines in place and appends keys the file lacks. Both
 * are synchronized, so on one instance a read never interleaves with a save.
 */
package io.github.sytanor.ultrafastpregen.manager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class UfpSettings {
    /**
     * Only the exact lowercase words "true" and "false" pass.
     */
    private static final Predicate<String> BOOLEAN =
        value -> value.equals("true") || value.equals("false");
    /**
     * Insertion-ordered, so save() checks and appends keys in the order they are added below.
     */
    private static final Map<String, Predicate<String>> KEYS = new LinkedHashMap<>();
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    private static void add(String key, String fallback, Predicate<String> valid) {
        KEYS.put(key, valid);
        DEFAULTS.put(key, fallback);
    }

    /**
     * Inclusive range check; for batch_size "512" and "10000" pass, while "511", "1e3" and ""
     * fail.
     */
    private static boolean whole(String value, int min, int max) {
        try {
            int number = Integer.parseInt(value);
            return number >= min && number <= max;
        } catch (NumberFormatException wrong) {
            return false;
        }
    }

    static {
        add("batch_size", "1000", value -> whole(value, 512, 10_000));
        add("threads", "max", value -> value.equals("max") || whole(value, 1, 128));
        add("parallel_features", "auto", value -> value.equals("auto") || value.equals("always"));
        add("skip_existing_chunks", "true", BOOLEAN);
        add("resume_after_restart", "true", BOOLEAN);
        add("release_memory_each_batch", "true", BOOLEAN);
        add("terrain_pipeline", "auto",
            value -> value.equals("auto") || value.equals("fused") || value.equals("vanilla"));
    }

    private final Path file;

    UfpSettings(Path file) {
        this.file = file;
    }

    synchronized Map<String, String> values() throws IOException {
        Map<String, String> values = new LinkedHashMap<>(DEFAULTS);
        // A missing file means all defaults.
        if (!Files.isRegularFile(file)) return values;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            // Only a # in the first column marks a comment; a line without = is skipped.
            if (line.startsWith("#") || equals < 0) continue;
            String key = line.substring(0, equals).trim();
            // Unknown keys are ignored; values from the file are taken without validation, and a
            // repeated key keeps its last line.
            if (values.containsKey(key)) {
                values.put(key, line.substring(equals + 1).trim());
            }
        }
        return values;
    }

    synchronized void save(Map<String, List<String>> fields) throws IOException {
        Map<String, String> changes = new LinkedHashMap<>();
        for (var setting : KEYS.entrySet()) {
            List<String> given = fields.get(setting.getKey());
            // Absent or empty fields leave a setting unchanged; of a repeated field only the first
            // value is used.
            if (given == null || given.isEmpty()) continue;
            String text = given.get(0).trim();
            if (!setting.getValue().test(text)) {
                // Thrown before the file is touched, so one bad value rejects the whole save.
                throw new WebServer.BadRequest(setting.getKey() + " cannot be " + text);
            }
            changes.put(setting.getKey(), text);
        }
        List<String> lines = new ArrayList<>(Files.isRegularFile(file)
            ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of());
        // Rewrite existing entries in place; keys not yet in the file are appended. The walk goes
        // from the end, so a repeated key gets its last line rewritten, the one values() keeps.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) continue;
            String value = changes.remove(line.substring(0, equals).trim());
            // Keeps the key text as written up to the =, so "threads = 8" saved with 16 becomes
            // "threads =16".
            if (value != null) lines.set(i, line.substring(0, equals + 1) + value);
        }
        changes.forEach((key, value) -> lines.add(key + "=" + value));
        Files.createDirectories(file.getParent());
        // Overwrites the whole file with the edited lines; comments and unknown keys stay as they
        // were.
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}

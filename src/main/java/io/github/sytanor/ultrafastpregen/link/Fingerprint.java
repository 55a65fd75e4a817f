/*
 * Records what decides whether chunks from one world fit another: data version, seed, loader,
 * mods, datapacks and each dimension's generator and probe strings. compute builds one from the
 * running server's facts, write stores it as JSON beside the world, and read and fromJson load one
 * back. compare sets a source world's fingerprint against this server's and sorts the findings
 * into blocking problems, differences, shared dimensions and notes. Comparison.importable then
 * decides from those lists whether an import may go ahead.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

final class Fingerprint {

    static final String FILE_NAME = "ufplink-fingerprint.json";
    /**
     * Written into every file; fromJson refuses any other value with an IOException.
     */
    static final int FORMAT = 1;

    final String minecraft;
    final int dataVersion;
    final long seed;
    final String loader;
    final String link;
    /**
     * Sorted maps keep mods and dimensions in key order, so equal content always gives the same
     * JSON text and compare walks dimensions in a fixed order.
     */
    final SortedMap<String, String> mods;
    /**
     * A list, not a set: compare uses List.equals, so the same packs in another order count as a
     * difference.
     */
    final List<String> datapacks;
    final SortedMap<String, Dimension> dimensions;

    record Dimension(String generator, String probe) {
    }

    record Comparison(List<String> blocking, List<String> differences,
                      List<String> dimensions, List<String> notes) {

        /**
         * Blocking problems can never be overridden, differences only with force, and at least one
         * shared dimension is needed. For example, a lone mod version change with force set and
         * one common dimension gives true, while the same case without force gives false.
         */
        boolean importable(boolean force) {
            return blocking.isEmpty() && (force || differences.isEmpty()) && !dimensions.isEmpty();
        }
    }

    private Fingerprint(String minecraft, int dataVersion, long seed, String loader, String link,
                        SortedMap<String, String> mods, List<String> datapacks,
                        SortedMap<String, Dimension> dimensions) {
        this.minecraft = minecraft;
        this.dataVersion = dataVersion;
        this.seed = seed;
        this.loader = loader;
        this.link = link;
        this.mods = mods;
        this.datapacks = datapacks;
        this.dimensions = dimensions;
    }

    /**
     * Matched ids are left out of the fingerprint and so never show up as mod differences; every
     * id starting with fabric- is skipped, and matching is exact and case-sensitive.
     */
    static boolean ignoredMod(String id) {
        return id.equals("minecraft")
            || id.equals("java")
            || id.equals("fabricloader")
            || id.equals("forge")
            || id.equals("mixinextras")
            || id.equals("fabric-api")
            || id.startsWith("fabric-")
            || id.equals("ufplink")
            || id.equals("ufpmanager")
            || id.equals("UltraFastPregenManager")
            || id.equals("UltraFastPregenLink");
    }

    /**
     * Copies the facts into fresh sorted collections, drops ignored mods, and takes the link's own
     * version from UfpLink.version instead of the facts.
     */
    static Fingerprint compute() {
        PregenWorlds.ServerFacts facts = UfpLink.worlds().facts();

        SortedMap<String, String> mods = new TreeMap<>();
        facts.mods().forEach((id, version) -> {
            if (!ignoredMod(id)) mods.put(id, version);
        });

        SortedMap<String, Dimension> dimensions = new TreeMap<>();
        facts.dimensions().forEach((id, dim) ->
            dimensions.put(id, new Dimension(dim.generator(), dim.probe())));

        return new Fingerprint(facts.minecraft(), facts.dataVersion(), facts.seed(), facts.loader(),
            UfpLink.version(), mods, new ArrayList<>(facts.datapacks()), dimensions);
    }

    static Path file(Path worldFolder) {
        return worldFolder.resolve(FILE_NAME);
    }

    /**
     * Runs on a daemon thread so the caller doesn't wait for compute and file I/O, and a write
     * still in progress doesn't keep the JVM from exiting.
     */
    static void writeInBackground() {
        Thread thread = new Thread(() -> {
            try {
                Path written = compute().write(UfpLink.worlds().worldFolder());
                UfpLink.LOGGER.info("[UFP Link] Fingerprint of this world written to {}", written);
            } catch (IOException | RuntimeException failure) {
                // Failures after the server has stopped are expected and not reported.
                if (UfpLink.worlds().serverRunning()) {
                    UfpLink.LOGGER.warn("[UFP Link] Could not write this world's fingerprint", failure);
                }
            }
        }, "UFP-Link-Fingerprint");
        thread.setDaemon(true);
        thread.start();
    }

    Path write(Path worldFolder) throws IOException {
        Path file = file(worldFolder);
        // Writing to a .tmp sibling and then moving it over the file with ATOMIC_MOVE means a
        // reader sees the old or the new file, never a half-written one; if the move fails, the
        // .tmp file stays behind.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(temp, toJsonString(), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    static Fingerprint read(Path worldFolder) throws IOException {
        Path file = file(worldFolder);
        // A world without the file gives null rather than an exception, so callers must check for
        // null.
        if (!Files.isRegularFile(file)) return null;
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Builds the JSON by hand: every entry after the first is prefixed with a comma and newline,
     * so no entry trails a comma. An empty map or list just leaves a blank line between its
     * brackets, which is still valid JSON. The about text is for readers and is never read back by
     * fromJson.
     */
    String toJsonString() {
        StringBuilder mods = new StringBuilder();
        this.mods.forEach((id, version) -> mods.append(mods.length() == 0 ? "" : ",\n")
            .append("    ").append(quote(id)).append(": ").append(quote(version)));
        StringBuilder packs = new StringBuilder();
        datapacks.forEach(pack -> packs.append(packs.length() == 0 ? "" : ",\n")
            .append("    ").append(quote(pack)));
        StringBuilder worlds = new StringBuilder();
        dimensions.forEach((id, dimension) -> worlds.append(worlds.length() == 0 ? "" : ",\n")
            .append("    ").append(quote(id)).append(": {\"generator\": "
                + quote(dimension.generator()) + ", \"probe\": " + quote(dimension.probe()) + "}"));
        return "{\n"
            + "  \"format\": " + FORMAT + ",\n"
            + "  \"about\": " + quote("Written by Ultra Fast Pregen Link; /ufplink import on "
            + "another server compares it with its own.") + ",\n"
            + "  \"minecraft\": " + quote(minecraft) + ",\n"
            + "  \"data_version\": " + dataVersion + ",\n"
            + "  \"seed\": " + seed + ",\n"
            + "  \"loader\": " + quote(loader) + ",\n"
            + "  \"ufplink\": " + quote(link) + ",\n"
            + "  \"mods\": {\n" + mods + "\n  },\n"
            + "  \"datapacks\": [\n" + packs + "\n  ],\n"
            + "  \"dimensions\": {\n" + worlds + "\n  }\n"
            + "}\n";
    }

    /**
     * Escapes backslashes before quotes so the backslashes added for quotes aren't doubled again;
     * a"b becomes "a\"b".
     */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @SuppressWarnings("unchecked")
    static Fingerprint fromJson(String text) throws IOException {
        Map<String, Object> json = (Map<String, Object>) Json.parse(text);

        // Format is checked before the other fields, so a file of another format fails with this
        // IOException instead of a later cast error.
        int format = ((Number) json.get("format")).intValue();
        if (format != FORMAT) {
            throw new IOException("fingerprint format " + json.get("format")
                + "; this version of Ultra Fast Pregen Link reads " + FORMAT);
        }

        SortedMap<String, String> mods = new TreeMap<>();
        ((Map<String, Object>) json.get("mods")).forEach((id, version) ->
            mods.put(id, (String) version));

        List<String> datapacks = new ArrayList<>();
        for (Object pack : (List<Object>) json.get("datapacks")) datapacks.add((String) pack);

        SortedMap<String, Dimension> dimensions = new TreeMap<>();
        ((Map<String, Object>) json.get("dimensions")).forEach((id, value) -> {
            Map<String, Object> dimension = (Map<String, Object>) value;
            dimensions.put(id, new Dimension((String) dimension.get("generator"),
                (String) dimension.get("probe")));
        });

        // Numbers are read through Number, so whichever numeric type Json.parse returns is
        // accepted.
        return new Fingerprint((String) json.get("minecraft"),
            ((Number) json.get("data_version")).intValue(), ((Number) json.get("seed")).longValue(),
            (String) json.get("loader"), (String) json.get("ufplink"), mods, datapacks, dimensions);
    }

    /**
     * source is the other world's fingerprint and target this server's; the messages call the
     * target "here" or "this server".
     */
    static Comparison compare(Fingerprint source, Fingerprint target) {
        List<String> blocking = new ArrayList<>();
        List<String> differences = new ArrayList<>();
        List<String> dimensions = new ArrayList<>();
        List<String> notes = new ArrayList<>();

        // Only data versions are compared; the minecraft strings appear just in the message.
        if (source.dataVersion != target.dataVersion) {
            blocking.add("Minecraft differs: the source world is " + source.minecraft
                + " (data version " + source.dataVersion + "), this server "
                + target.minecraft + " (" + target.dataVersion + ").");
        }

        if (source.seed != target.seed) {
            blocking.add("The seed differs: the source world has " + source.seed
                + ", this world " + target.seed + ".");
        }

        // The sorted union of both id sets lets one loop find mods missing on either side and
        // changed versions, all joined into one difference. For example, source {a:1, b:2} and
        // target {b:3, c:1} give "Mods differ: a 1 only in the source; b 2 in the source, 3 here;
        // c 1 only here."
        TreeSet<String> modIds = new TreeSet<>(source.mods.keySet());
        modIds.addAll(target.mods.keySet());
        List<String> modChanges = new ArrayList<>();
        for (String id : modIds) {
            String there = source.mods.get(id);
            String here = target.mods.get(id);
            if (there == null) modChanges.add(id + " " + here + " only here");
            else if (here == null) modChanges.add(id + " " + there + " only in the source");
            else if (!there.equals(here)) {
                modChanges.add(id + " " + there + " in the source, " + here + " here");
            }
        }
        if (!modChanges.isEmpty()) {
            differences.add("Mods differ: " + String.join("; ", modChanges) + ".");
        }

        if (!source.datapacks.equals(target.datapacks)) {
            differences.add("Datapacks differ: the source has "
                + source.datapacks + ", this server " + target.datapacks + ".");
        }

        // Only source dimensions are walked: one that exists only on this server is neither listed
        // nor noted, and a source one missing here is just a note.
        for (Map.Entry<String, Dimension> entry : source.dimensions.entrySet()) {
            Dimension here = target.dimensions.get(entry.getKey());
            if (here == null) {
                notes.add(entry.getKey() + " is not on this server; skipped.");
                continue;
            }
            // Added before its settings are checked, so a dimension with differences still counts
            // as shared; force, not this list, decides whether those differences are accepted.
            dimensions.add(entry.getKey());
            // Probe strings are compared only when generators match, so each dimension adds at
            // most one difference.
            if (!here.generator().equals(entry.getValue().generator())) {
                differences.add(entry.getKey() + ": the generator settings differ.");
            } else if (!here.probe().equals(entry.getValue().probe())) {
                differences.add(entry.getKey()
                    + ": the generator gives other terrain or biomes at the probed places.");
            }
        }

        return new Comparison(blocking, differences, dimensions, notes);
    }
}

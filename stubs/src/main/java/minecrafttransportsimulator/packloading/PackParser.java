/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.packloading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * IV's pack registry: each jar in mods/ with a packdefinition.json is a pack, and each other JSON
 * file under assets/&lt;packID&gt;/ in that jar is one of its items. The first jar to name a pack
 * ID keeps it.
 */
public final class PackParser {
    public static final Map<String, PackConfiguration> packMap = new LinkedHashMap<>();
    public static final Map<String, File> packJarMap = new LinkedHashMap<>();
    private static final Map<String, List<PackItem>> packItems = new LinkedHashMap<>();

    private PackParser() {
    }

    public static void addPacksFromDirectory(Path modsDir) throws IOException {
        if (!Files.isDirectory(modsDir)) {
            return;
        }
        try (Stream<Path> jars = Files.list(modsDir)) {
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                addPack(jar.toFile());
            }
        }
    }

    private static void addPack(File jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry definition = zip.getEntry("packdefinition.json");
            if (definition == null) {
                return;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(definition), StandardCharsets.UTF_8)).getAsJsonObject();
            PackConfiguration configuration = new PackConfiguration();
            configuration.packID = json.get("packID").getAsString();
            configuration.packName = json.has("packName") ? json.get("packName").getAsString() : configuration.packID;
            configuration.packVersion = json.has("packVersion") ? json.get("packVersion").getAsString() : null;
            if (packMap.putIfAbsent(configuration.packID, configuration) != null) {
                return;
            }
            packJarMap.put(configuration.packID, jar);
            List<PackItem> items = new ArrayList<>();
            String prefix = "assets/" + configuration.packID + "/";
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.startsWith(prefix) && name.endsWith(".json")) {
                    // An item is just its file name without the .json suffix:
                    // assets/p/vehicles/car.json gives car. The JSON is never read into a
                    // definition, unlike IV, which parses each one.
                    items.add(new PackItem(configuration.packID, name.substring(name.lastIndexOf('/') + 1, name.length() - 5), configuration.packID));
                }
            }
            packItems.put(configuration.packID, items);
        }
    }

    public static Set<String> getAllPackIDs() {
        return packMap.keySet();
    }

    public static PackConfiguration getPackConfiguration(String packID) {
        return packMap.get(packID);
    }

    /**
     * The includeSubItems flag is ignored and every item of the pack comes back, in jar order; IV
     * leaves sub-items out when it is false.
     */
    public static List<PackItem> getAllItemsForPack(String packID, boolean includeSubItems) {
        return packItems.getOrDefault(packID, List.of());
    }

    public static PackItem getItem(String packID, String systemName, String subName) {
        for (PackItem item : getAllItemsForPack(packID, true)) {
            if (item.systemName.equals(systemName + subName) || item.systemName.equals(systemName)) {
                return item;
            }
        }
        return null;
    }

    public static final class PackConfiguration {
        public String packID;
        public String packName;
        public String packVersion;
    }

    public static final class PackItem {
        public final String packID;
        public final String systemName;
        public final String sourcePackID;

        PackItem(String packID, String systemName, String sourcePackID) {
            this.packID = packID;
            this.systemName = systemName;
            this.sourcePackID = sourcePackID;
        }
    }
}

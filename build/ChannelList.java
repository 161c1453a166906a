// Build step, run by the pom after compiling: writes the bundled channel list into the given
// classes folder, under the name that EpgAgent reads, from SourceRegistry's own prefix constants.
// Each prefix gets a channel keyed by its constant's name without "Prefix", and "mixed" lists
// three sources in the order EpgAgent tries them.

import static epg.EpgUtils.fromCodePoints;

import app.epg.SourceRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelList {

    public static void main(String[] args) throws Exception {
        JSONArray channels = new JSONArray();
        for (Field field : SourceRegistry.class.getFields()) {
            String name = field.getName();
            if (name.endsWith("Prefix")) {
                String key = name.substring(0, name.length() - "Prefix".length());
                channels.put(new JSONObject().put(key, new JSONArray().put(field.get(null) + "://" + key)));
            }
        }
        channels.put(new JSONObject().put("mixed", new JSONArray()
                .put(SourceRegistry.programJsonPrefix + "://mixed")
                .put(SourceRegistry.htmlTimePrefix + "://mixed")
                .put(SourceRegistry.placeholderPrefix + "://mixed")));
        File file = new File(args[0], fromCodePoints(118, 101, 114));
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(channels.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

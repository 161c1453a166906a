/*
 * Returns the cached day if present. Otherwise it fetches the script for the channel code and date
 * and extracts the assigned array. Each [time, title] pair becomes a "time@.@title" line, and
 * parseSchedule turns those lines into the day before it is saved.
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.findGroup;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fetches a script that assigns the day's programs as an array literal of [time, title] pairs.
 */
public class ArrayScriptEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLXNjcmlwdC5leGFtcGxlL2pzLyVzXyVzLmpz");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            String script = fetchText(String.format(urlFormat, extractHost(channelUrl), date), randomUserAgent(), null);
            // Since . does not match line breaks, the array must sit on one line; the greedy .*
            // reaches its last "]", so the nested pairs are captured whole.
            JSONArray pairs = new JSONArray(findGroup(script, "=\\s*(\\[.*\\])"));
            List<String> lines = new ArrayList<>();
            for (int j = 0, pLen = pairs.length(); j < pLen; j++) {
                JSONArray pair = pairs.getJSONArray(j);
                // Time and title are joined with "@.@", the line form parseSchedule reads, as its
                // own test also shows.
                lines.add(pair.getString(0) + "@.@" + pair.getString(1));
            }
            return saveContent(context, channelId, date, parseSchedule(lines, date));
        } catch (Throwable t) {
            return "";
        }
    }
}

/*
 * Serves one channel's programs for one day from the cache or from a JSON service. The URL is
 * built from the channel URL's host and the date. The answer's object keyed by that host holds a
 * "program" array, and each entry is converted into the shared title, playTime, startTime and
 * endTime form. A non-empty result is wrapped with the channel id, cached and returned. Every
 * failure gives "".
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.randomUserAgent;
import static epg.EpgUtils.saveEpgCache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramJsonEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2FwaS5jbnR2LmNuL2VwZy9lcGdpbmZvP3NlcnZpY2VJZD1jYm94JmM9JXMmZD0lcw==");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            String host = extractHost(channelUrl);
            String url = String.format(urlFormat, host, date);
            String text = fetchText(url, randomUserAgent(), null);
            // contains is only a quick check. If the host appears in the text but is not a
            // top-level key, getJSONObject throws and the catch returns "".
            if (isNullOrBlank(text) || !text.contains(host)) {
                return "";
            }
            JSONObject hostObject = new JSONObject(text).getJSONObject(host);
            JSONArray programs = hostObject.getJSONArray("program");
            int pLen = programs.length();
            if (pLen == 0) {
                return "";
            }
            JSONArray content = new JSONArray();
            for (int j = 0; j < pLen; j++) {
                JSONObject program = programs.getJSONObject(j);
                JSONObject item = new JSONObject();
                item.put("title", program.getString("t"));
                item.put("playTime", program.getString("showTime"));
                // st and et are seconds and are stored as milliseconds. For example, st 1000
                // becomes 1000000.
                long ms = program.getLong("st") * 1000;
                item.put("startTime", ms);
                ms = program.getLong("et") * 1000;
                item.put("endTime", ms);
                content.put(item);
            }
            if (content.length() == 0) {
                return "";
            }
            JSONObject json = new JSONObject();
            json.put("id", channelId);
            json.put("content", content);
            cachedText = json.toString();
            saveEpgCache(context, cachedText, channelId, date);
            return cachedText;
        } catch (Throwable t) {
            return "";
        }
    }
}

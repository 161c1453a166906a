/*
 * Returns the cached day, or else asks for the programs between the day's first and last second in
 * Unix seconds. The answer is an array of objects with title, start and end in seconds, and each
 * is converted to milliseconds for addProgram before the day is saved.
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.endOfDayMillis;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.parseTime;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks a JSON API for the programs between the day's first and last second; the answer is an
 * array with times in seconds.
 */
public class RangeJsonEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLXJhbmdlLmV4YW1wbGUvZXBnP2lkPSVzJnN0YXJ0PSVzJmVuZD0lcw==");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            // Integer division drops the 999 ms that endOfDayMillis adds, so last is exactly
            // 86,399 s after first. An unreadable date gives first 0 (-1 / 1000) and last 86,399,
            // the window starting at the epoch.
            long first = parseTime(date, "yyyyMMdd") / 1000;
            long last = endOfDayMillis(date) / 1000;
            String url = String.format(urlFormat, extractHost(channelUrl), first, last);
            JSONArray programs = new JSONArray(fetchText(url, randomUserAgent(), null));
            JSONArray content = new JSONArray();
            for (int j = 0, pLen = programs.length(); j < pLen; j++) {
                JSONObject program = programs.getJSONObject(j);
                addProgram(content, program.getString("title"), program.getLong("start") * 1000, program.getLong("end") * 1000);
            }
            return saveContent(context, channelId, date, content);
        } catch (Throwable t) {
            return "";
        }
    }
}

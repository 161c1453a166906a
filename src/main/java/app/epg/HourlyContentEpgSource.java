package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadFreshEpgCache;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one day's programs from a "content" array with times in milliseconds. The site's guide
 * changes during the day, so a cached day is fetched again once it is over an hour old.
 */
public class HourlyContentEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLWhvdXJseS5leGFtcGxlL2FwaS9jb250ZW50P2NoYW5uZWw9JXMmZGF5PSVz");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadFreshEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            String url = String.format(urlFormat, extractHost(channelUrl), date);
            JSONArray programs = new JSONObject(fetchText(url, randomUserAgent(), null)).getJSONArray("content");
            JSONArray content = new JSONArray();
            for (int j = 0, pLen = programs.length(); j < pLen; j++) {
                JSONObject program = programs.getJSONObject(j);
                addProgram(content, program.getString("title"), program.getLong("startTime"), program.getLong("endTime"));
            }
            return saveContent(context, channelId, date, content);
        } catch (Throwable t) {
            return "";
        }
    }
}

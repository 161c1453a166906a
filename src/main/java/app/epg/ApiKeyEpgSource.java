/*
 * Returns the cached day when there is one. Otherwise it requests the channel code and date with
 * the shared headers and checks the answer's code, then passes its "data" array to readPrograms
 * with the "yyyy-MM-dd HH:mm:ss" pattern before saveContent stores and returns the result. Any
 * exception, such as a missing "data" array, gives "" instead.
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one day's programs from a JSON API that wants a key, with times as
 * "yyyy-MM-dd HH:mm:ss". An answer whose code is not 0 reports an error and gives "".
 */
public class ApiKeyEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLWFwaWtleS5leGFtcGxlL3YxL2VwZz9jaGFubmVsPSVzJmRhdGU9JXM=");

    public static final String apiKey = decodeBase64("azN7ZAsxLaM8EUCa");

    /**
     * Shared and mutable: each request from this class sends whatever this map holds at that
     * moment.
     */
    public static final Map<String, String> requestHeaders = new HashMap<>();

    static {
        requestHeaders.put("X-Api-Key", apiKey);
    }

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            String url = String.format(urlFormat, extractHost(channelUrl), date);
            JSONObject answer = new JSONObject(fetchText(url, randomUserAgent(), requestHeaders));
            // A missing "code" reads as -1, so only an explicit 0 goes on to parse programs.
            if (answer.optInt("code", -1) != 0) {
                return "";
            }
            JSONArray content = readPrograms(answer.getJSONArray("data"), "yyyy-MM-dd HH:mm:ss");
            return saveContent(context, channelId, date, content);
        } catch (Throwable t) {
            return "";
        }
    }
}

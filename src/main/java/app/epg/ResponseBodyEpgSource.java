package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the code and date as JSON; the programs sit under "responseBody", with times as
 * yyyyMMddHHmmss.
 */
public class ResponseBodyEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLXBvc3QuZXhhbXBsZS9hcGkvZXBn");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            JSONObject body = new JSONObject();
            body.put("code", extractHost(channelUrl));
            body.put("date", date);
            HttpRequest request = openRequest(urlFormat, "POST", randomUserAgent(), null);
            // The writer takes its charset from the Content-Type, so it is set before the body.
            request.connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            request.writeBody(body.toString());
            JSONArray programs = new JSONObject(request.getResponseBody()).getJSONArray("responseBody");
            return saveContent(context, channelId, date, readPrograms(programs, "yyyyMMddHHmmss"));
        } catch (Throwable t) {
            return "";
        }
    }
}

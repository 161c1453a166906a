package app.epg;

import static epg.EpgUtils.endOfDayMillis;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.parseTime;

import android.content.Context;

import org.json.JSONArray;

/**
 * Makes no request: the day is one program, titled with the text after "://", from midnight to
 * the end of the day.
 */
public class PlaceholderEpgSource extends AbstractEpgSource {

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            JSONArray content = new JSONArray();
            addProgram(content, extractHost(channelUrl), parseTime(date, "yyyyMMdd"), endOfDayMillis(date));
            return saveContent(context, channelId, date, content);
        } catch (Throwable t) {
            return "";
        }
    }
}

/*
 * Converts the yyyyMMdd date into the yyyy-MM-dd form the page URL uses and fetches that page.
 * findSchedule collects each time with the text up to the next </li>, and parseSchedule builds the
 * day from those lines before it is saved.
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.formatTime;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.parseTime;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import java.util.List;

/**
 * Fetches one HTML page per code and date (as yyyy-MM-dd), where each program follows its time.
 */
public class HtmlTimeEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLWh0bWx0aW1lLmV4YW1wbGUvc2NoZWR1bGUvJXMvJXMuaHRtbA==");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            // An unreadable date makes parseTime give -1, which still formats, as 1970-01-01 in
            // GMT+8, so a request goes out for that day.
            String day = formatTime(3, parseTime(date, "yyyyMMdd"));
            String html = fetchText(String.format(urlFormat, extractHost(channelUrl), day), randomUserAgent(), null);
            List<String> lines = findSchedule(html, "<time>([\\d:]+)</time>(.+?)</li>");
            return saveContent(context, channelId, date, parseSchedule(lines, date));
        } catch (Throwable t) {
            return "";
        }
    }
}

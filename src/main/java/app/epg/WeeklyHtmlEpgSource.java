/*
 * Finds the site's weekday page for a date. It takes today's weekday under GMT+8 from the
 * server-corrected clock and adds the whole days from today to the date. Only results from 1 to 7
 * lead to a request, so dates outside this Monday-to-Sunday span return "" with nothing fetched.
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.formatTime;
import static epg.EpgUtils.getServerTime;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.parseTime;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Fetches the HTML page of one weekday of the current week, numbered 1 (Monday) to 7 (Sunday).
 * The site has no other weeks, so any other date gives "".
 */
public class WeeklyHtmlEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLXdlZWtseS5leGFtcGxlL3R2LyVzL2RheSVzLmh0bWw=");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            // Formatting to yyyyMMdd and parsing back cuts the time to midnight GMT+8, so the two
            // midnights differ by whole days.
            long today = parseTime(formatTime(2, getServerTime(context)), "yyyyMMdd");
            long day = parseTime(date, "yyyyMMdd");
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            calendar.setTimeInMillis(today);
            // DAY_OF_WEEK counts Sunday as 1, so Monday becomes 1 and Sunday 7.
            int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            // On a Wednesday (3), the coming Sunday is 4 days on, giving 7; the Monday after gives
            // 8 and is refused.
            weekday += (int) ((day - today) / (24 * 60 * 60 * 1000));
            // -1 is parseTime's failure value.
            if (day == -1 || weekday < 1 || weekday > 7) {
                return "";
            }
            String url = String.format(urlFormat, extractHost(channelUrl), weekday);
            String html = fetchText(url, randomUserAgent(), null);
            List<String> lines = findSchedule(html, "<span class=\"time\">([\\d:]+)</span><span class=\"title\">(.+?)</span>");
            return saveContent(context, channelId, date, parseSchedule(lines, date));
        } catch (Throwable t) {
            return "";
        }
    }
}

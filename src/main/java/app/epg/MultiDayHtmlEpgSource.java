/*
 * Serves one channel's programs for one day. The cache is checked first; otherwise a single HTML
 * page that lists several days is fetched, parsed into per-day program lists, every day found is
 * cached, and the requested day is returned. Before any network work, a server time below a fixed
 * threshold or a date earlier than today yields "". The fetch runs inside a class-wide lock that
 * re-checks the cache, so concurrent callers wait and then usually find the day already cached.
 * Any exception yields "".
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.endOfDayMillis;
import static epg.EpgUtils.findGroup;
import static epg.EpgUtils.formatTime;
import static epg.EpgUtils.getServerTime;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.parseTime;
import static epg.EpgUtils.randomUserAgent;
import static epg.EpgUtils.saveEpgCache;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiDayHtmlEpgSource extends AbstractEpgSource {

    /**
     * Takes one %s, the part of the channel URL after "://".
     */
    public static final String urlFormat = decodeBase64("aHR0cDovL20uaHVhY2hlbmctd2VpeGluLmNuL21vYmlsZS5waHA/YWN0PW1vZHVsZSZwZGlkPSVzJm5hbWU9Y2hjJmRvPWFwcGxpc3Qmd2VpZD0x");

    public static final String cookie = decodeBase64("MzU0OF9fX21zZXNzPWV5SnZjR1Z1YVdRaU9pSnZSMjlsY0dwcVNWWnVWQzA1VFZZd2FtVkpjalJyWkhndFozZDNJaXdpYUdGemFDSTZJamt3WW1NMkluMD0=");

    /**
     * The headers are shared by every instance and filled once when the class loads, so one random
     * user agent is used for the life of the process.
     */
    public static final Map<String, String> requestHeaders = new HashMap<>();

    static {
        requestHeaders.put("User-Agent", randomUserAgent());
        requestHeaders.put("Cookie", cookie);
    }

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            long serverTime = getServerTime(context);
            // A server time below this fixed value is treated as unusable, and "" is returned
            // without caching.
            if (serverTime < 1659283200000L) {
                return "";
            }
            String today = formatTime(2, serverTime);
            // Dates before today are refused. This relies on string order, which matches day order
            // only because both sides use the same fixed-width digit form.
            if (date.compareTo(today) < 0) {
                return "";
            }
            // One lock covers all channels, so at most one page fetch runs at a time. Re-reading
            // the cache inside the lock lets callers that waited reuse the page fetched just
            // before them.
            synchronized (MultiDayHtmlEpgSource.class) {
                cachedText = loadEpgCache(context, channelId, date);
                if (!isNullOrBlank(cachedText)) {
                    return cachedText;
                }
                // The pause comes before each page request, so successive fetches under the lock
                // are at least a second apart.
                SystemClock.sleep(1000);
                String host = extractHost(channelUrl);
                String url = String.format(urlFormat, host);
                String html = fetchText(url, null, requestHeaders);

                String[] htmlLines = html.split("<div class=\"part_title\"><span>");
                // Index 0 is the text before the first day header. The loop covers indices 1 to
                // length-1.
                int len = htmlLines.length;
                List<String> dateList = new ArrayList<>(len);
                Map<String, JSONObject> recordMap = new HashMap<>(len);
                for (int idx = 1; idx < len; idx++) {
                    html = htmlLines[idx];
                    html = html.replace("\r", "");
                    html = html.replace("\t", "");
                    html = html.replace("  ", "");
                    String[] lines = html.split("\n");
                    int dataSize = lines.length;
                    String line = lines[0];
                    // The first run of digits and dots on the header line becomes the day key once
                    // the dots are removed. The key is later parsed as yyyyMMdd, so a header
                    // without such a run is skipped.
                    Pattern pattern = Pattern.compile("[\\d\\.]+");
                    Matcher matcher = pattern.matcher(line);
                    String d = null;
                    if (matcher.find()) {
                        d = matcher.group(0);
                    }
                    if (isNullOrBlank(d)) {
                        continue;
                    }
                    d = d.replace(".", "");
                    String lastTitle = null;
                    String lastTime = null;
                    long lastTimestamp = -1;
                    JSONArray content = new JSONArray();
                    for (int j = 1; j < dataSize; j++) {
                        line = lines[j];
                        String title = findGroup(line, "<b>(.+?)<");
                        String time = findGroup(line, "<div class=\"part_item\"><span>([\\d:]+)<b>");
                        String timeWithDate = String.format("%s %s", d, time);
                        long timestamp = parseTime(timeWithDate, "yyyyMMdd HH:mm");
                        // A line without both a title and a time, or with a time that does not
                        // parse (-1), is skipped and does not break the chain of programs.
                        if (title == null || time == null || timestamp == -1) {
                            continue;
                        }
                        if (lastTitle == null) {
                            // 当天首个节目不从零点开始时,用前一天最后的节目补齐
                            if (!"00:00".equals(time)) {
                                // The "previous day" is the last section already kept in dateList,
                                // that is, the preceding parsed section. The placeholder runs from
                                // the day's midnight to this first program's start. If midnight
                                // fails to parse, startTime stays -1.
                                int listSize = dateList.size();
                                if (listSize > 0) {
                                    String lastDate = dateList.get(listSize - 1);
                                    JSONObject json = recordMap.get(lastDate);
                                    if (json != null) {
                                        JSONArray contentArray = json.getJSONArray("content");
                                        int contentIndex = contentArray.length() - 1;
                                        JSONObject item = contentArray.getJSONObject(contentIndex);
                                        JSONObject placeholder = new JSONObject();
                                        placeholder.put("title", item.getString("title"));
                                        placeholder.put("playTime", "00:00");
                                        long zeroTime = -1;
                                        try {
                                            zeroTime = parseTime(d, "yyyyMMdd");
                                        } catch (Throwable ignored) {
                                        }
                                        placeholder.put("startTime", zeroTime);
                                        placeholder.put("endTime", timestamp);
                                        content.put(placeholder);
                                    }
                                }
                            }
                        } else {
                            // Each program is written once the next start is known, ending at that
                            // start. For example, A at 08:00 followed by B at 09:30 gives A from
                            // 08:00 to 09:30.
                            JSONObject record = new JSONObject();
                            record.put("title", lastTitle);
                            record.put("playTime", lastTime);
                            record.put("startTime", lastTimestamp);
                            record.put("endTime", timestamp);
                            content.put(record);
                        }
                        lastTimestamp = timestamp;
                        lastTitle = title;
                        lastTime = time;
                    }
                    // The day's last program has no successor, so it ends at the end of that day.
                    if (lastTitle != null) {
                        JSONObject lastRecord = new JSONObject();
                        lastRecord.put("title", lastTitle);
                        lastRecord.put("playTime", lastTime);
                        lastRecord.put("startTime", lastTimestamp);
                        lastRecord.put("endTime", endOfDayMillis(d));
                        content.put(lastRecord);
                    }
                    // Empty days are not kept, so they are neither cached nor used to fill the
                    // next day's gap.
                    if (content.length() == 0) {
                        continue;
                    }
                    JSONObject result = new JSONObject();
                    result.put("id", channelId);
                    result.put("content", content);
                    dateList.add(d);
                    recordMap.put(d, result);
                }
                // Every parsed day is cached, not only the requested one, so later calls for other
                // days on this page are served from the cache.
                for (Map.Entry<String, JSONObject> entry : recordMap.entrySet()) {
                    JSONObject item = entry.getValue();
                    saveEpgCache(context, item.toString(), channelId, entry.getKey());
                }
                // If the page lacks the requested day, "" is returned and nothing is cached for
                // it, so the next call fetches the page again.
                JSONObject dayEpg = recordMap.get(date);
                if (dayEpg != null) {
                    return dayEpg.toString();
                }
                return "";
            }
        } catch (Throwable t) {
            return "";
        }
    }
}

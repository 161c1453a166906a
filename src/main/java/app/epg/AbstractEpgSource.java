package app.epg;

import static epg.EpgUtils.endOfDayMillis;
import static epg.EpgUtils.formatTime;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.parseTime;
import static epg.EpgUtils.saveEpgCache;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEpgSource implements EpgSource {

    /**
     * Sends a GET that follows redirects, with 3 s connect and 5 s read timeouts. Error statuses
     * still return their body.
     */
    public String fetchText(String url, String userAgent, Map<String, String> extHeaders) {
        return openRequest(url, "GET", userAgent, extHeaders).getResponseBody();
    }

    /**
     * Prepares the request that fetchText sends, for sources that read it another way.
     */
    public HttpRequest openRequest(String url, String method, String userAgent, Map<String, String> extHeaders) {
        HttpRequest request = new HttpRequest(url, method, true);
        if (!isNullOrBlank(userAgent)) {
            request.connection.setRequestProperty("User-Agent", userAgent);
        }
        if (extHeaders != null) {
            request.setHeaders(extHeaders);
        }
        request.connection.setConnectTimeout(3000);
        request.connection.setReadTimeout(5000);
        return request;
    }

    public String extractHost(String url) {
        if (isNullOrBlank(url) || !url.contains("://")) {
            return "";
        }
        return url.split("://")[1];
    }

    /**
     * Each line is "HH:mm@.@title", and each entry ends where the next begins. "08:00@.@News",
     * "09:30@.@Film" gives News 08:00–09:30 and Film 09:30 to end of day. A line without the
     * separator throws.
     */
    public JSONArray parseSchedule(List<String> lines, String date) throws JSONException {
        JSONArray content = new JSONArray();
        if (!lines.isEmpty()) {
            String firstLine = lines.get(0);
            // split takes a regex, so the '.' matches any character; "@x@" also splits.
            String[] parts = firstLine.split("@.@");
            String title = parts[1];
            String time = parts[0];
            long startTime = parseTime(String.format("%s %s", date, time), "yyyyMMdd HH:mm");
            for (int i = 1, len = lines.size(); i < len; i++) {
                String line = lines.get(i);
                String[] programParts = line.split("@.@");
                JSONObject item = new JSONObject();
                item.put("title", title);
                item.put("playTime", time);
                item.put("startTime", startTime);
                title = programParts[1];
                time = programParts[0];
                startTime = parseTime(String.format("%s %s", date, time), "yyyyMMdd HH:mm");
                item.put("endTime", startTime);
                content.put(item);
            }
            // 处理最后一条
            JSONObject lastItem = new JSONObject();
            lastItem.put("title", title);
            lastItem.put("playTime", time);
            lastItem.put("startTime", startTime);
            lastItem.put("endTime", endOfDayMillis(date));
            content.put(lastItem);
        }
        return content;
    }

    /**
     * Gives a "HH:mm@.@title" line for parseSchedule from each match of a pattern whose two groups
     * are the time and the title.
     */
    public List<String> findSchedule(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        List<String> lines = new ArrayList<>();
        while (matcher.find()) {
            lines.add(matcher.group(1) + "@.@" + matcher.group(2));
        }
        return lines;
    }

    /**
     * Adds one program; its play time is its start time as HH:mm.
     */
    public void addProgram(JSONArray content, String title, long startTime, long endTime) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("title", title);
        item.put("playTime", formatTime(1, startTime));
        item.put("startTime", startTime);
        item.put("endTime", endTime);
        content.put(item);
    }

    /**
     * Reads an answer's programs, each with a "title" and its "startTime" and "endTime" as text in
     * the given pattern.
     */
    public JSONArray readPrograms(JSONArray programs, String timePattern) throws JSONException {
        JSONArray content = new JSONArray();
        for (int j = 0, pLen = programs.length(); j < pLen; j++) {
            JSONObject program = programs.getJSONObject(j);
            long start = parseTime(program.getString("startTime"), timePattern);
            long end = parseTime(program.getString("endTime"), timePattern);
            addProgram(content, program.getString("title"), start, end);
        }
        return content;
    }

    /**
     * Wraps a day's programs with the channel id and caches the text. A day without programs gives
     * "" and is not cached, so it is fetched again on the next call.
     */
    public String saveContent(Context context, String channelId, String date, JSONArray content) throws JSONException {
        if (content.length() == 0) {
            return "";
        }
        JSONObject json = new JSONObject();
        json.put("id", channelId);
        json.put("content", content);
        String text = json.toString();
        saveEpgCache(context, text, channelId, date);
        return text;
    }
}

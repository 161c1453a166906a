/*
 * Resolves a channel id and date to program text. Certain id prefixes go straight to
 * ProtoEpgSource, and certain host package names get ids rewritten or routed to a fixed source.
 * All other channels are looked up in a channel-to-URL table loaded once from a resource. The URLs
 * are then tried in order, each through the source its prefix selects. The first result containing
 * "content" wins, and every failure path returns "".
 */
package com.ralredor.epg;

import static epg.EpgUtils.formatTime;
import static epg.EpgUtils.fromCodePoints;
import static epg.EpgUtils.getServerTime;
import static epg.EpgUtils.isNullOrBlank;
import static app.epg.IoUtils.readResourceText;
import static app.epg.SourceRegistry.apiKeyPrefix;
import static app.epg.SourceRegistry.arrayScriptPrefix;
import static app.epg.SourceRegistry.getProvider;
import static app.epg.SourceRegistry.hourlyContentPrefix;
import static app.epg.SourceRegistry.htmlTimePrefix;
import static app.epg.SourceRegistry.multiDayHtmlPrefix;
import static app.epg.SourceRegistry.placeholderPrefix;
import static app.epg.SourceRegistry.programJsonPrefix;
import static app.epg.SourceRegistry.protoPrefix;
import static app.epg.SourceRegistry.rangeJsonPrefix;
import static app.epg.SourceRegistry.responseBodyPrefix;
import static app.epg.SourceRegistry.weeklyHtmlPrefix;

import android.content.Context;

import app.epg.ApiKeyEpgSource;
import app.epg.ArrayScriptEpgSource;
import app.epg.EpgSource;
import app.epg.HourlyContentEpgSource;
import app.epg.HtmlTimeEpgSource;
import app.epg.MultiDayHtmlEpgSource;
import app.epg.PlaceholderEpgSource;
import app.epg.ProgramJsonEpgSource;
import app.epg.ProtoEpgSource;
import app.epg.RangeJsonEpgSource;
import app.epg.ResponseBodyEpgSource;
import app.epg.WeeklyHtmlEpgSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgAgent {

    /**
     * Maps a channel key to its source URLs in resource order. It is filled only while empty, so a
     * load that finds nothing is retried on the next call.
     */
    public static final Map<String, List<String>> channelCache = new HashMap<>();

    public static String getEpg(Context context, final String channelId, String date) {
        if (isNullOrBlank(channelId)) {
            return "";
        }
        // A blank date means today's server date. An explicit date before a fixed cutoff yields ""
        // at once.
        if (isNullOrBlank(date)) {
            long timestamp = getServerTime(context);
            date = formatTime(2, timestamp);
        } else if (date.compareTo("20220801") < 0) {
            return "";
        }
        // These ids skip the URL table and are passed with a null URL.
        boolean isTab = channelId.startsWith("zj-") || channelId.startsWith("hxlb-")
                || channelId.startsWith("yslb-") || channelId.startsWith("mglb-")
                || channelId.startsWith("otlb-");
        if (isTab) {
            return ProtoEpgSource.fetchPrograms(context, channelId, null, date);
        } else {
            String epg;
            String realChannelId = channelId;
            String packageName = context.getPackageName();
            boolean isSpoilerPlayer = "com.dornelio.tv".equals(packageName)
                    || "com.fengyun.live".equals(packageName)
                    || "com.kukantv".equals(packageName)
                    || "com.kklive.sun".equals(packageName);
            // These ids are turned into source URLs by prefix replacement. They use a new source
            // instance on each call instead of the cached one from getProvider.
            if (isSpoilerPlayer) {
                if (channelId.startsWith("hx_mg_")) {
                    return new HourlyContentEpgSource().fetchEpg(context, channelId, channelId.replace("hx_mg_", "mg://"), date);
                }
                if (channelId.startsWith("hx_iqy_")) {
                    return new ApiKeyEpgSource().fetchEpg(context, channelId, channelId.replace("hx_iqy_", "iqy://"), date);
                }
                if ("com.dornelio.tv".equals(packageName)) {
                    // replace removes every "hx-" in the id, not only a leading one. For example,
                    // "hx-abc" becomes "abc".
                    realChannelId = realChannelId.replace("hx-", "");
                } else {
                    boolean isDssPlayer = "com.fengyun.live".equals(packageName)
                            || "com.kukantv".equals(packageName)
                            || "com.kklive.sun".equals(packageName);
                    if (isDssPlayer) {
                        realChannelId = realChannelId.replace("kb-", "");
                    }
                }
            }
            if (channelCache.isEmpty()) {
                try {
                    // The resource is an array of objects. Only the last key the iterator yields
                    // is used, so an object with several keys keeps one entry. A URL list is kept
                    // only when its first value contains "://".
                    String json = readResourceText(fromCodePoints(118, 101, 114), true);
                    JSONArray array = new JSONArray(json);
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            Iterator<String> keysIt = obj.keys();
                            String tvId = "";
                            while (keysIt.hasNext()) {
                                tvId = keysIt.next();
                            }
                            JSONArray channels = obj.optJSONArray(tvId);
                            if (channels != null) {
                                int cLen = channels.length();
                                if (cLen != 0) {
                                    String firstValue = channels.get(0).toString();
                                    if (firstValue.contains("://")) {
                                        ArrayList<String> collection = new ArrayList<>(cLen);
                                        collection.add(firstValue);
                                        for (int j = 1; j < cLen; j++) {
                                            collection.add(channels.get(j).toString());
                                        }
                                        channelCache.put(tvId, collection);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // ignored
                }
            }
            String key = realChannelId;
            // Only the table key drops the three-char prefix, so "gq-abc" is looked up as "abc".
            // realChannelId keeps the prefix and is what each source receives and caches under.
            if (realChannelId.startsWith("gq-") || realChannelId.startsWith("hx-") || realChannelId.startsWith("kb-")) {
                key = realChannelId.substring(3);
            }
            List<String> channelUrls = channelCache.get(key);
            if (channelUrls != null && !channelUrls.isEmpty()) {
                for (String tvUrl : channelUrls) {
                    EpgSource provider;
                    // The first matching prefix wins, so the order of these checks decides the
                    // source whenever one prefix starts another. A URL that matches no prefix
                    // yields "" and moves on to the next URL.
                    if (tvUrl.startsWith(protoPrefix)) {
                        provider = getProvider(ProtoEpgSource.class);
                    } else if (tvUrl.startsWith(programJsonPrefix)) {
                        provider = getProvider(ProgramJsonEpgSource.class);
                    } else if (tvUrl.startsWith(hourlyContentPrefix)) {
                        provider = getProvider(HourlyContentEpgSource.class);
                    } else if (tvUrl.startsWith(weeklyHtmlPrefix)) {
                        provider = getProvider(WeeklyHtmlEpgSource.class);
                    } else if (tvUrl.startsWith(htmlTimePrefix)) {
                        provider = getProvider(HtmlTimeEpgSource.class);
                    } else if (tvUrl.startsWith(apiKeyPrefix)) {
                        provider = getProvider(ApiKeyEpgSource.class);
                    } else if (tvUrl.startsWith(rangeJsonPrefix)) {
                        provider = getProvider(RangeJsonEpgSource.class);
                    } else if (tvUrl.startsWith(arrayScriptPrefix)) {
                        provider = getProvider(ArrayScriptEpgSource.class);
                    } else if (tvUrl.startsWith(multiDayHtmlPrefix)) {
                        provider = getProvider(MultiDayHtmlEpgSource.class);
                    } else if (tvUrl.startsWith(responseBodyPrefix)) {
                        provider = getProvider(ResponseBodyEpgSource.class);
                    } else if (tvUrl.startsWith(placeholderPrefix)) {
                        provider = getProvider(PlaceholderEpgSource.class);
                    } else {
                        provider = null;
                    }
                    if (provider != null) {
                        epg = provider.fetchEpg(context, realChannelId, tvUrl, date);
                    } else {
                        epg = "";
                    }
                    // A result that lacks the text "content" counts as empty, so the next URL is
                    // tried.
                    if (isNullOrBlank(epg) || !epg.contains("content")) {
                        epg = "";
                    }
                    if (!isNullOrBlank(epg)) {
                        return epg;
                    }
                }
                // "" is returned when every URL yields nothing.
                return "";
            } else {
                return "";
            }
        }
    }
}

/*
 * Robolectric tests of EpgAgent.getEpg from end to end. Before each test GuideSites starts with
 * one "channel time title" line per program, and after each test it stops. Tests check the
 * returned JSON's id and content and compare GuideSites.requests with the source class names
 * expected to have made requests. The public static helpers day, at and programs, also used by
 * SourceRulesTest, all work in GMT+8 like EpgUtils, so dates and minutes agree with the sources.
 */
package com.ralredor.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.ContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.GuideSites;

@RunWith(RobolectricTestRunner.class)
public class EpgAgentTest {

    /**
     * 86,400,000 ms, used to step from one GMT+8 midnight to another.
     */
    public static final long DAY = 24 * 60 * 60 * 1000L;

    Context context;
    String today;

    @Before
    public void startSites() throws Exception {
        GuideSites.start(Arrays.asList(
                "programJson 00:00 Night News", "programJson 19:00 Evening News",
                "multiDayHtml 06:00 Sunrise", "multiDayHtml 22:00 Late Talk",
                "proto 09:00 Quiz", "hourlyContent 10:00 Concert", "weeklyHtml 20:00 Drama",
                "htmlTime 08:15 Nature", "apiKey 15:00 Football", "rangeJson 13:45 Matinee",
                "arrayScript 17:00 Kids", "responseBody 11:30 Cooking",
                "zj-7 05:00 Carousel", "x1 06:00 Hidden"));
        context = RuntimeEnvironment.getApplication();
        // today comes from the device clock, not server time, so a test that stores an offset
        // works out its expected day itself.
        today = day(System.currentTimeMillis());
    }

    @After
    public void stopSites() {
        GuideSites.stop();
    }

    /**
     * GMT+8 makes the yyyyMMdd string the same day the sources mean, whatever zone the machine
     * runs in.
     */
    public static String day(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(time));
    }

    /**
     * Milliseconds at HH:mm of the given day in GMT+8; at(date, "00:00") is the midnight that
     * minutes are counted from.
     */
    public static long at(String date, String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.parse(date + " " + time).getTime();
    }

    /** "title playTime start-end" for each program, start and end as minutes into the day. */
    public static String programs(String epg, String date) throws Exception {
        // Throws on "" or on JSON without "content", so tests that expect no guide compare with ""
        // instead.
        JSONArray content = new JSONObject(epg).getJSONArray("content");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            long midnight = at(date, "00:00");
            // The end gets 1 ms before division, so 23:59:59.999 shows as 1440, not 1439; a start
            // at 08:15 shows as 495.
            text.append(i == 0 ? "" : ", ").append(item.getString("title")).append(' ').append(item.getString("playTime"))
                    .append(' ').append((item.getLong("startTime") - midnight) / 60000)
                    .append('-').append((item.getLong("endTime") - midnight + 1) / 60000);
        }
        return text.toString();
    }

    /**
     * Only getPackageName is overridden, so the wrapper acts as a host app with the given package
     * while every other call goes to the real context.
     */
    static Context host(Context context, String packageName) {
        return new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void listedChannelGoesThroughProgramJsonSource() throws Exception {
        // The returned id is the channel id asked for, and the day splits at 19:00.
        String epg = EpgAgent.getEpg(context, "programJson", today);
        assertEquals("programJson", new JSONObject(epg).getString("id"));
        assertEquals("Night News 00:00 0-1140, Evening News 19:00 1140-1440", programs(epg, today));
        assertEquals(Collections.singletonList("ProgramJsonEpgSource"), GuideSites.requests);
    }

    @Test
    public void everySourceOfTheListGivesItsChannelsDay() throws Exception {
        // Each channel name, capitalized and suffixed with EpgSource, is the class expected to
        // make its one request, for example "htmlTime" to HtmlTimeEpgSource.
        String[][] channels = {
                {"proto", "Quiz 09:00 540-1440"},
                {"hourlyContent", "Concert 10:00 600-1440"},
                {"weeklyHtml", "Drama 20:00 1200-1440"},
                {"htmlTime", "Nature 08:15 495-1440"},
                {"apiKey", "Football 15:00 900-1440"},
                {"rangeJson", "Matinee 13:45 825-1440"},
                {"arrayScript", "Kids 17:00 1020-1440"},
                {"responseBody", "Cooking 11:30 690-1440"},
        };
        for (String[] channel : channels) {
            // Clearing for each channel makes each request list hold only that channel's traffic.
            GuideSites.requests.clear();
            String source = Character.toUpperCase(channel[0].charAt(0)) + channel[0].substring(1) + "EpgSource";
            assertEquals(channel[0], channel[1], programs(EpgAgent.getEpg(context, channel[0], today), today));
            assertEquals(Collections.singletonList(source), GuideSites.requests);
        }
        GuideSites.requests.clear();
        // placeholder makes no request: its one program carries the channel name and covers the
        // whole day, 0-1440.
        assertEquals("placeholder 00:00 0-1440", programs(EpgAgent.getEpg(context, "placeholder", today), today));
        assertEquals(Collections.emptyList(), GuideSites.requests);
    }

    @Test
    public void multiDayPageCachesEveryDayAndFillsTheMorningFromTheDayBefore() throws Exception {
        assertEquals("Sunrise 06:00 360-1320, Late Talk 22:00 1320-1440",
                programs(EpgAgent.getEpg(context, "multiDayHtml", today), today));
        // With the sites stopped, later days can only come from what the first fetch cached.
        // Tomorrow and the sixth day on return guides, each starting with the previous evening's
        // Late Talk until 06:00, while yesterday gives "".
        GuideSites.stop();
        String tomorrow = day(at(today, "00:00") + DAY);
        assertEquals("Late Talk 00:00 0-360, Sunrise 06:00 360-1320, Late Talk 22:00 1320-1440",
                programs(EpgAgent.getEpg(context, "multiDayHtml", tomorrow), tomorrow));
        String lastDay = day(at(today, "00:00") + 6 * DAY);
        assertEquals("Late Talk 00:00 0-360, Sunrise 06:00 360-1320, Late Talk 22:00 1320-1440",
                programs(EpgAgent.getEpg(context, "multiDayHtml", lastDay), lastDay));
        String yesterday = day(at(today, "00:00") - DAY);
        assertEquals("", EpgAgent.getEpg(context, "multiDayHtml", yesterday));
    }

    @Test
    public void prefixedKeyFindsTheStrippedKey() throws Exception {
        // Each prefixed id reaches the programJson guide, and the returned id keeps its prefix.
        for (String id : new String[] {"gq-programJson", "hx-programJson", "kb-programJson"}) {
            assertEquals(id, new JSONObject(EpgAgent.getEpg(context, id, today)).getString("id"));
        }
    }

    @Test
    public void carouselIdsGoStraightToTheProtoSource() throws Exception {
        for (String id : new String[] {"zj-", "hxlb-", "yslb-", "mglb-", "otlb-"}) {
            // Each carousel id is served under its full name, and ProtoEpgSource is the only
            // source asked.
            GuideSites.start(Collections.singletonList(id + "7 05:00 Carousel"));
            assertEquals("Carousel 05:00 300-1440", programs(EpgAgent.getEpg(context, id + "7", today), today));
            assertEquals(Collections.singletonList("ProtoEpgSource"), GuideSites.requests);
        }
    }

    @Test
    public void hostPackagesReachTheirSourcesAndStripTheirPrefixes() throws Exception {
        GuideSites.start(Arrays.asList("x1 06:00 Hidden", "programJson 19:00 Evening News"));
        Context kukan = host(context, "com.kukantv");
        // Two prefixes on the same x1 reach two sources, HourlyContent then ApiKey, in the order
        // the request list expects.
        assertEquals("Hidden 06:00 360-1440", programs(EpgAgent.getEpg(kukan, "hx_mg_x1", today), today));
        assertEquals("Hidden 06:00 360-1440", programs(EpgAgent.getEpg(kukan, "hx_iqy_x1", today), today));
        assertEquals(Arrays.asList("HourlyContentEpgSource", "ApiKeyEpgSource"), GuideSites.requests);
        assertEquals("programJson", new JSONObject(EpgAgent.getEpg(kukan, "kb-programJson", today)).getString("id"));
        Context dornelio = host(context, "com.dornelio.tv");
        assertEquals("programJson", new JSONObject(EpgAgent.getEpg(dornelio, "hx-programJson", today)).getString("id"));
        // Outside the host packages the ids keep their prefixes and hx_mg_ ids are not listed.
        assertEquals("", EpgAgent.getEpg(context, "hx_mg_x1", today));
    }

    @Test
    public void mixedChannelTriesItsUrlsInOrder() throws Exception {
        // Today neither ProgramJson nor HtmlTime has a mixed program, so both are asked in order
        // and the request-free placeholder supplies the all-day "mixed" entry. Once the site
        // offers one, tomorrow is answered by the first source alone.
        assertEquals("mixed 00:00 0-1440", programs(EpgAgent.getEpg(context, "mixed", today), today));
        assertEquals(Arrays.asList("ProgramJsonEpgSource", "HtmlTimeEpgSource"), GuideSites.requests);
        GuideSites.start(Collections.singletonList("mixed 08:15 Nature"));
        String tomorrow = day(at(today, "00:00") + DAY);
        assertEquals("Nature 08:15 495-1440", programs(EpgAgent.getEpg(context, "mixed", tomorrow), tomorrow));
        assertEquals(Collections.singletonList("ProgramJsonEpgSource"), GuideSites.requests);
    }

    @Test
    public void fetchedDayIsServedFromCacheWithTheSitesStopped() throws Exception {
        // The first call fetches and caches; with the sites stopped the same text comes back,
        // while rangeJson, never fetched, gives "".
        String epg = EpgAgent.getEpg(context, "htmlTime", today);
        GuideSites.stop();
        assertEquals(epg, EpgAgent.getEpg(context, "htmlTime", today));
        assertEquals("", EpgAgent.getEpg(context, "rangeJson", today));
    }

    @Test
    public void noDateTakesTodayFromServerTimePlusStoredOffset() throws Exception {
        // A two-day offset with a null date is expected to make the agent use the day two days on,
        // so the programs are measured from that date.
        context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE).edit().putLong("diff_server_time", 2 * DAY).commit();
        String later = day(at(today, "00:00") + 2 * DAY);
        assertEquals("Night News 00:00 0-1140, Evening News 19:00 1140-1440",
                programs(EpgAgent.getEpg(context, "programJson", null), later));
    }

    @Test
    public void blankIdEarlyDateAndUnknownChannelGiveEmpty() {
        // A blank id, a date before 20220801 and an unknown channel give "", while 20220801 itself
        // gives a guide.
        assertEquals("", EpgAgent.getEpg(context, " ", today));
        assertEquals("", EpgAgent.getEpg(context, "programJson", "20220731"));
        assertNotEquals("", EpgAgent.getEpg(context, "programJson", "20220801"));
        assertEquals("", EpgAgent.getEpg(context, "nowhere", today));
    }
}

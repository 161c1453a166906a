/*
 * Robolectric tests of rules particular to single sources, run through EpgAgent.getEpg against
 * GuideSites. Each test starts GuideSites with "channel time title" lines, and the @After stops
 * it. Results are checked with EpgAgentTest's helpers, and GuideSites.requests is compared with
 * the expected source class names.
 */
package app.epg;

import static com.ralredor.epg.EpgAgentTest.DAY;
import static com.ralredor.epg.EpgAgentTest.at;
import static com.ralredor.epg.EpgAgentTest.day;
import static com.ralredor.epg.EpgAgentTest.programs;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralredor.epg.EpgAgent;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.GuideSites;

@RunWith(RobolectricTestRunner.class)
public class SourceRulesTest {

    Context context;
    String today;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        today = day(System.currentTimeMillis());
    }

    @After
    public void stopSites() {
        GuideSites.stop();
    }

    @Test
    public void parseScheduleEndsEachProgramWhereTheNextStarts() throws Exception {
        // Only start times are given, so each expected end is the next program's start, and the
        // last program's end is the end of the day.
        String epg = new JSONObject().put("content", new PlaceholderEpgSource()
                .parseSchedule(Arrays.asList("08:00@.@News", "09:30@.@Film", "21:00@.@Late"), today)).toString();
        assertEquals("News 08:00 480-570, Film 09:30 570-1260, Late 21:00 1260-1440", programs(epg, today));
    }

    @Test
    public void weeklyHtmlGivesNothingOutsideTheCurrentWeek() throws Exception {
        GuideSites.start(Collections.singletonList("weeklyHtml 20:00 Drama"));
        long midnight = at(today, "00:00");
        int inWeek = 0;
        // Of fifteen days, a week either side of today, exactly seven are expected to give a
        // guide, with one request each.
        for (int d = -7; d <= 7; d++) {
            if (!EpgAgent.getEpg(context, "weeklyHtml", day(midnight + d * DAY)).isEmpty()) {
                inWeek++;
            }
        }
        assertEquals(7, inWeek);
        assertEquals(7, GuideSites.requests.size());
    }

    @Test
    public void hourlyContentFetchesAgainOnceItsCacheIsOverAnHourOld() throws Exception {
        GuideSites.start(Collections.singletonList("hourlyContent 10:00 Concert"));
        EpgAgent.getEpg(context, "hourlyContent", today);
        // The site now offers another program, so a reply of Concert shows that the cached day was
        // used.
        GuideSites.start(Collections.singletonList("hourlyContent 11:00 Encore"));
        assertEquals("Concert 10:00 600-1440", programs(EpgAgent.getEpg(context, "hourlyContent", today), today));
        // A 61-minute offset moves getServerTime past the one-hour window of loadFreshEpgCache, so
        // the next call fetches Encore.
        context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE).edit()
                .putLong("diff_server_time", 61 * 60 * 1000).commit();
        assertEquals("Encore 11:00 660-1440", programs(EpgAgent.getEpg(context, "hourlyContent", today), today));
    }

    @Test
    public void apiKeySourceGivesNothingWhenTheSiteReportsAnError() throws Exception {
        GuideSites.start(Collections.singletonList("apiKey 15:00 Football"));
        // put returns the replaced key, which the finally block puts back because the map is
        // shared by all later requests.
        String key = ApiKeyEpgSource.requestHeaders.put("X-Api-Key", "wrong");
        try {
            assertEquals("", EpgAgent.getEpg(context, "apiKey", today));
            assertEquals(Collections.singletonList("ApiKeyEpgSource"), GuideSites.requests);
        } finally {
            ApiKeyEpgSource.requestHeaders.put("X-Api-Key", key);
        }
    }
}

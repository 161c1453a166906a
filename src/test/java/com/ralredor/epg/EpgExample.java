package com.ralredor.epg;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.GuideSites;

/**
 * The README's example, outside the default test run: it does the host app's part. It serves the
 * schedule file given as -Dschedule with the stand-in for the guide sites, then prints the guide
 * that EpgAgent.getEpg gives for -Dchannel, with -Ddate (yyyyMMdd, default today) and -Dhost (the
 * host app's package name) if given.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgExample {

    @Test
    public void printGuide() throws Exception {
        GuideSites.start(Files.readAllLines(Paths.get(System.getProperty("schedule", "stubs/schedule.txt"))));
        Context context = RuntimeEnvironment.getApplication();
        String host = System.getProperty("host");
        if (host != null) {
            context = EpgAgentTest.host(context, host);
        }
        System.out.println(EpgAgent.getEpg(context, System.getProperty("channel"), System.getProperty("date")));
        GuideSites.stop();
    }
}

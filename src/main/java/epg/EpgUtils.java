/*
 * Helpers for a program-guide cache and for time handling. Times are formatted and parsed in a
 * fixed GMT+08:00 zone. Guide content is stored per key and date as files under the app cache
 * directory, each prefixed with a stamp from getServerTime. It is read back either regardless of
 * age or only when the stamp is within an hour of the current server-corrected time. All three
 * cache methods build the same file name, so key and date must match between calls. The class also
 * has small helpers for regex capture, Base64, code points and user-agent choice.
 */
package epg;

import android.content.Context;
import android.util.Base64;

import app.epg.IoUtils;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpgUtils {

    /**
     * fmt picks one of 13 patterns, and any other value, including 0, falls back to full date and
     * time. Output is always in GMT+08:00 whatever the device zone, so time 0 with fmt 1 gives
     * "08:00".
     */
    public static String formatTime(int fmt, long time) {
        String f = "yyyy/MM/dd HH:mm:ss";
        if (fmt == 1) {
            f = "HH:mm";
        } else if (fmt == 2) {
            f = "yyyyMMdd";
        } else if (fmt == 3) {
            f = "yyyy-MM-dd";
        } else if (fmt == 4) {
            f = "yyyy/MM/dd";
        } else if (fmt == 5) {
            f = "HH:mm:ss";
        } else if (fmt == 6) {
            f = "HHmmss";
        } else if (fmt == 7) {
            f = "HH";
        } else if (fmt == 8) {
            f = "yyyyMMddHHmmss";
        } else if (fmt == 9) {
            f = "yyyy-MM-dd-HH";
        } else if (fmt == 10) {
            f = "yyyy-MM-dd HH:mm:ss";
        } else if (fmt == 11) {
            f = "yyyyMMddHHmm";
        } else if (fmt == 12) {
            f = "HHmm";
        } else if (fmt == 13) {
            f = "yyyyMMddHH";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return sdf.format(new Date(time));
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches; the regex must
     * define at least one group or group(1) throws.
     */
    public static String findGroup(String content, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Text is read as GMT+08:00 and any parse failure returns -1. For example, "19700101" with
     * "yyyyMMdd" gives -28800000.
     */
    public static long parseTime(String text, String format) {
        long date = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            date = sdf.parse(text).getTime();
        } catch (Throwable ignored) {
        }
        return date;
    }

    // Cache entries are stored as "<server time>@time<content>".
    public static void saveEpgCache(Context context, String content, String key, String date) {
        // The name pattern must stay identical to the one in both loaders or saved entries will
        // not be found.
        File cacheFile = new File(getEpgDir(context), String.format("epg-%s-%s.json", key, date));
        // The stamp goes first so loaders can split on the marker; content that itself contains
        // "@time" splits into more than two parts and both loaders then ignore it.
        String value = String.format("%s@time%s", getServerTime(context), content);
        if (!isNullOrBlank(value)) {
            // Any existing entry is removed before writing, and write errors are swallowed.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                outputStream.write(value.getBytes());
            } catch (Throwable ignored) {
            }
            IoUtils.closeQuietly(outputStream);
        }
    }

    public static File getEpgDir(Context context) {
        // If a plain file already occupies this path it is deleted so the directory can be
        // created.
        File epgDir = new File(context.getCacheDir(), "epg");
        if (!epgDir.isDirectory()) {
            if (epgDir.exists()) {
                epgDir.delete();
            }
            epgDir.mkdirs();
        }
        return epgDir;
    }

    public static String randomUserAgent() {
        String[] userAgents = {
                "Mozilla/5.0 (Android 5.1.1; Mobile; rv:66.0) Gecko/66.0 Firefox/66.0",
                "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:67.0) Gecko/20100101 Firefox/67.0",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/104.0.0.0 Safari/537.36",
        };
        // Seeding with the current millis, then one of the four strings is picked uniformly.
        Random r = new Random(System.currentTimeMillis());
        return userAgents[r.nextInt(userAgents.length)];
    }

    /**
     * Returns the part after the marker without checking its age. It returns "" when the file is
     * missing, unreadable or blank, or when the split does not give exactly two parts.
     */
    public static String loadEpgCache(Context context, String key, String date) {
        File cacheFile = new File(getEpgDir(context), String.format("epg-%s-%s.json", key, date));
        if (cacheFile.isFile()) {
            String content = readFile(cacheFile);
            if (!isNullOrBlank(content) && content.contains("@time")) {
                String[] values = content.split("@time");
                if (values.length == 2) return values[1];
            }
        }
        return "";
    }

    public static String readFile(File file) {
        String content = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The whole file is read in one call into a buffer sized by available(); any error
            // leaves content null.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            content = new String(buffer);
        } catch (Throwable th) {
        }
        IoUtils.closeQuietly(is);
        return content;
    }

    public static String decodeBase64(String encoded) {
        if (isNullOrBlank(encoded)) return "";
        // Input is decoded without line wrapping and the bytes become a string in the default
        // charset. Input that is not valid Base64 makes Base64.decode throw.
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    /**
     * Each int is cast to char, so values above 0xFFFF are cut to 16 bits rather than becoming
     * surrogate pairs; 65, 66 gives "AB".
     */
    public static String fromCodePoints(int... codePoints) {
        StringBuilder result = new StringBuilder();
        for (int codePoint : codePoints) {
            result.append((char) codePoint);
        }
        return result.toString();
    }

    public static boolean isNullOrBlank(String str) {
        // Because of trim, whitespace-only strings count as blank.
        return str == null || str.trim().length() == 0;
    }

    // Current time corrected by the stored offset to the server clock.
    public static long getServerTime(Context context) {
        long offset;
        try {
            // The offset comes from the MMKV store; if that call throws, SharedPreferences of the
            // same name is read instead. A missing key gives 0, so the device clock is used
            // unchanged.
            offset = MMKV.mmkvWithID("spider_prefs", MMKV.SINGLE_PROCESS_MODE).getLong("diff_server_time", 0);
        } catch (Throwable ignored) {
            offset = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE).getLong("diff_server_time", 0);
        }
        return offset + System.currentTimeMillis();
    }

    public static long endOfDayMillis(String date) {
        try {
            // Adds 86399999 ms to the start of the day in GMT+08:00, giving the last millisecond
            // of that date; "19700101" yields 57599999.
            return parseTime(date, "yyyyMMdd") + (24 * 60 * 60 * 1000 - 1);
        } catch (Throwable e) {
            return -1;
        }
    }

    // Returns the cached content only if it was written within the last hour.
    public static String loadFreshEpgCache(Context context, String key, String date) {
        File cacheFile = new File(getEpgDir(context), String.format("epg-%s-%s.json", key, date));
        if (cacheFile.isFile()) {
            String content = readFile(cacheFile);
            if (!isNullOrBlank(content) && content.contains("@time")) {
                String[] values = content.split("@time");
                if (values.length == 2) {
                    // values[0] is the stamp written by saveEpgCache.
                    long time = Long.parseLong(values[0]);
                    // The limit is 3,600,000 ms. Because the difference is absolute, a stamp up to
                    // an hour ahead of the current server time also passes.
                    if (Math.abs(getServerTime(context) - time) <= 1000 * 60 * 60) return values[1];
                }
            }
        }
        return "";
    }
}

/*
 * Decodes a protobuf stream by hand with CodedInputStream. Each top-level field 1 is a
 * length-delimited program whose title, start and end become one addProgram entry, and other
 * fields are skipped. fetchEpg only delegates to the static fetchPrograms, which checks the cache
 * first and closes the stream in its finally block on every path.
 */
package app.epg;

import static epg.EpgUtils.decodeBase64;
import static epg.EpgUtils.isNullOrBlank;
import static epg.EpgUtils.loadEpgCache;
import static epg.EpgUtils.randomUserAgent;

import android.content.Context;

import com.google.protobuf.CodedInputStream;

import java.io.InputStream;

import org.json.JSONArray;

/**
 * Fetches one day's programs as a protobuf list: field 1 repeats a program whose fields are
 * 1 title, 2 start and 3 end, both in seconds.
 */
public class ProtoEpgSource extends AbstractEpgSource {

    public static final String urlFormat = decodeBase64("aHR0cDovL2d1aWRlLXByb3RvLmV4YW1wbGUvZXBnL2xpc3Q/Y29kZT0lcyZkYXRlPSVz");

    @Override
    public String fetchEpg(Context context, String channelId, String channelUrl, String date) {
        return fetchPrograms(context, channelId, channelUrl, date);
    }

    /**
     * Without a channel URL, as for the carousel ids, the channel id itself is the code.
     */
    public static String fetchPrograms(Context context, String channelId, String channelUrl, String date) {
        InputStream input = null;
        try {
            String cachedText = loadEpgCache(context, channelId, date);
            if (!isNullOrBlank(cachedText)) {
                return cachedText;
            }
            // A static method has no this, so a fresh instance supplies the inherited helpers.
            ProtoEpgSource source = new ProtoEpgSource();
            String code = channelUrl == null ? channelId : source.extractHost(channelUrl);
            input = source.openRequest(String.format(urlFormat, code, date), "GET", randomUserAgent(), null).getInputStream();
            CodedInputStream in = CodedInputStream.newInstance(input);
            JSONArray content = new JSONArray();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                // The field number is the tag shifted right by three and the low bits hold the
                // wire type, so tag 10 is field 1, wire type 2.
                if (tag >>> 3 != 1) {
                    in.skipField(tag);
                    continue;
                }
                // The limit confines reads to this program's bytes, so the inner readTag gives 0
                // at its end; popLimit restores the outer limit. Without the pair, the inner loop
                // would swallow the following programs.
                int limit = in.pushLimit(in.readRawVarint32());
                String title = "";
                long start = 0;
                long end = 0;
                for (int field = in.readTag(); field != 0; field = in.readTag()) {
                    switch (field >>> 3) {
                        case 1:
                            title = in.readString();
                            break;
                        case 2:
                            // Seconds become milliseconds: 3600 becomes 3,600,000.
                            start = in.readInt64() * 1000;
                            break;
                        case 3:
                            end = in.readInt64() * 1000;
                            break;
                        default:
                            in.skipField(field);
                    }
                }
                in.popLimit(limit);
                source.addProgram(content, title, start, end);
            }
            return source.saveContent(context, channelId, date, content);
        } catch (Throwable t) {
            return "";
        } finally {
            IoUtils.closeQuietly(input);
        }
    }
}

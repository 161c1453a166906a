// Stand-in for the guide sites, which can't be reached here; compiled with the tests and started
// in-process by them and by the README example. It serves one schedule, lines "code HH:mm title"
// that are the same every day, on 127.0.0.1 at a free port, and points every http URL of this JVM
// at itself, keeping host and path. A request is matched against each source's own urlFormat, read
// at run time, and answered in that source's format for the code and date asked; an unknown code
// or address is a 404, and ApiKeyEpgSource's site refuses a request without its key.
package sites;

import app.epg.ApiKeyEpgSource;
import app.epg.ArrayScriptEpgSource;
import app.epg.HourlyContentEpgSource;
import app.epg.HtmlTimeEpgSource;
import app.epg.MultiDayHtmlEpgSource;
import app.epg.ProgramJsonEpgSource;
import app.epg.ProtoEpgSource;
import app.epg.RangeJsonEpgSource;
import app.epg.ResponseBodyEpgSource;
import app.epg.WeeklyHtmlEpgSource;

import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideSites {

    /** The simple names of the sources whose sites were asked, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static final String PORT = "guide.sites.port";
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final Map<String, TreeMap<String, String>> schedule = new HashMap<>();
    private static final Map<Class<?>, Site> SITES = sites();
    private static HttpServer server;

    private record Program(String time, String title, long start, long end) {
    }

    private interface Site {
        byte[] answer(Matcher url, HttpExchange exchange) throws Exception;
    }

    public static synchronized void start(List<String> lines) throws IOException {
        stop();
        requests.clear();
        schedule.clear();
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3) {
                schedule.computeIfAbsent(parts[0], code -> new TreeMap<>()).put(parts[1], parts[2]);
            }
        }
        URL local = new URL("http://127.0.0.1/");
        try {
            // A URL made from "local" keeps the JDK's own handler, so the forwarding doesn't loop.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    String port = System.getProperty(PORT);
                    return new URL(local, "http://127.0.0.1:" + port + "/" + url.getAuthority() + url.getFile()).openConnection(proxy);
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier start in this JVM; it reads the port afresh on every request.
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", GuideSites::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String url = "http:/" + exchange.getRequestURI();
        int status = 404;
        byte[] body = new byte[0];
        try {
            for (Map.Entry<Class<?>, Site> site : SITES.entrySet()) {
                String format = (String) site.getKey().getField("urlFormat").get(null);
                Matcher matcher = Pattern.compile(Pattern.quote(format).replace("%s", "\\E(.*?)\\Q")).matcher(url);
                if (matcher.matches()) {
                    requests.add(site.getKey().getSimpleName());
                    body = site.getValue().answer(matcher, exchange);
                    status = body == null ? 401 : 200;
                    break;
                }
            }
        } catch (UnknownCode e) {
            status = 404;
        } catch (Exception e) {
            status = 500;
        }
        if (status == 401) {
            body = "{\"code\":401,\"msg\":\"invalid key\"}".getBytes(StandardCharsets.UTF_8);
        } else if (status != 200) {
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class UnknownCode extends Exception {
    }

    /** Each source's site, by the source class whose urlFormat it answers. */
    private static Map<Class<?>, Site> sites() {
        Map<Class<?>, Site> sites = new HashMap<>();
        sites.put(ProgramJsonEpgSource.class, (url, exchange) -> {
            JSONArray programs = new JSONArray();
            for (Program p : programs(url.group(1), url.group(2))) {
                programs.put(new JSONObject().put("t", p.title).put("showTime", p.time)
                        .put("st", p.start / 1000).put("et", p.end / 1000));
            }
            return text(new JSONObject().put(url.group(1), new JSONObject().put("program", programs)));
        });
        sites.put(MultiDayHtmlEpgSource.class, (url, exchange) -> {
            StringBuilder html = new StringBuilder("<html>\n");
            String today = format("yyyyMMdd", System.currentTimeMillis());
            for (int d = 0; d < 7; d++) {
                String date = format("yyyyMMdd", parse("yyyyMMdd", today) + d * DAY);
                html.append("<div class=\"part_title\"><span>").append(format("yyyy.MM.dd", parse("yyyyMMdd", date)))
                        .append("</span></div>\n");
                for (Program p : programs(url.group(1), date)) {
                    html.append("  <div class=\"part_item\"><span>").append(p.time).append("<b>").append(p.title)
                            .append("</b></span></div>\n");
                }
            }
            return text(html.append("</html>"));
        });
        sites.put(ProtoEpgSource.class, (url, exchange) -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            for (Program p : programs(url.group(1), url.group(2))) {
                ByteArrayOutputStream program = new ByteArrayOutputStream();
                CodedOutputStream fields = CodedOutputStream.newInstance(program);
                fields.writeString(1, p.title);
                fields.writeInt64(2, p.start / 1000);
                fields.writeInt64(3, p.end / 1000);
                fields.flush();
                out.writeByteArray(1, program.toByteArray());
            }
            out.flush();
            return bytes.toByteArray();
        });
        sites.put(HourlyContentEpgSource.class, (url, exchange) -> {
            JSONArray content = new JSONArray();
            for (Program p : programs(url.group(1), url.group(2))) {
                content.put(new JSONObject().put("title", p.title).put("startTime", p.start).put("endTime", p.end));
            }
            return text(new JSONObject().put("content", content));
        });
        sites.put(WeeklyHtmlEpgSource.class, (url, exchange) -> {
            Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"), Locale.CHINA);
            monday.setTimeInMillis(parse("yyyyMMdd", format("yyyyMMdd", System.currentTimeMillis())));
            monday.setFirstDayOfWeek(Calendar.MONDAY);
            monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            long day = monday.getTimeInMillis() + (Integer.parseInt(url.group(2)) - 1) * DAY;
            StringBuilder html = new StringBuilder("<ul>\n");
            for (Program p : programs(url.group(1), format("yyyyMMdd", day))) {
                html.append("<li><span class=\"time\">").append(p.time).append("</span><span class=\"title\">")
                        .append(p.title).append("</span></li>\n");
            }
            return text(html.append("</ul>"));
        });
        sites.put(HtmlTimeEpgSource.class, (url, exchange) -> {
            StringBuilder html = new StringBuilder("<ol>\n");
            String date = format("yyyyMMdd", parse("yyyy-MM-dd", url.group(2)));
            for (Program p : programs(url.group(1), date)) {
                html.append("<li><time>").append(p.time).append("</time>").append(p.title).append("</li>\n");
            }
            return text(html.append("</ol>"));
        });
        sites.put(ApiKeyEpgSource.class, (url, exchange) -> {
            if (!exchange.getRequestHeaders().values().stream().anyMatch(v -> v.contains(ApiKeyEpgSource.apiKey))) {
                return null;
            }
            JSONArray data = new JSONArray();
            for (Program p : programs(url.group(1), url.group(2))) {
                data.put(new JSONObject().put("title", p.title).put("startTime", format("yyyy-MM-dd HH:mm:ss", p.start))
                        .put("endTime", format("yyyy-MM-dd HH:mm:ss", p.end)));
            }
            return text(new JSONObject().put("code", 0).put("data", data));
        });
        sites.put(RangeJsonEpgSource.class, (url, exchange) -> {
            JSONArray programs = new JSONArray();
            String date = format("yyyyMMdd", Long.parseLong(url.group(2)) * 1000);
            for (Program p : programs(url.group(1), date)) {
                programs.put(new JSONObject().put("title", p.title).put("start", p.start / 1000).put("end", p.end / 1000));
            }
            return text(programs);
        });
        sites.put(ArrayScriptEpgSource.class, (url, exchange) -> {
            JSONArray pairs = new JSONArray();
            for (Program p : programs(url.group(1), url.group(2))) {
                pairs.put(new JSONArray().put(p.time).put(p.title));
            }
            return text("var epgData = " + pairs + ";");
        });
        sites.put(ResponseBodyEpgSource.class, (url, exchange) -> {
            JSONObject asked = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray programs = new JSONArray();
            for (Program p : programs(asked.getString("code"), asked.getString("date"))) {
                programs.put(new JSONObject().put("title", p.title).put("startTime", format("yyyyMMddHHmmss", p.start))
                        .put("endTime", format("yyyyMMddHHmmss", p.end)));
            }
            return text(new JSONObject().put("responseBody", programs));
        });
        return sites;
    }

    /** The code's programs on a day; each ends where the next starts, the last at the next midnight. */
    private static List<Program> programs(String code, String date) throws Exception {
        TreeMap<String, String> day = schedule.get(code);
        if (day == null) {
            throw new UnknownCode();
        }
        List<Program> programs = new ArrayList<>();
        long midnight = parse("yyyyMMdd", date);
        for (Map.Entry<String, String> entry : day.entrySet()) {
            String next = day.higherKey(entry.getKey());
            long end = next == null ? midnight + DAY : parse("yyyyMMdd HH:mm", date + " " + next);
            programs.add(new Program(entry.getKey(), entry.getValue(), parse("yyyyMMdd HH:mm", date + " " + entry.getKey()), end));
        }
        return programs;
    }

    private static byte[] text(Object text) {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static SimpleDateFormat pattern(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format;
    }

    private static String format(String pattern, long time) {
        return pattern(pattern).format(new Date(time));
    }

    private static long parse(String pattern, String text) throws Exception {
        return pattern(pattern).parse(text).getTime();
    }
}

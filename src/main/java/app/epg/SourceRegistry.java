/*
 * Holds the channel URL prefixes that EpgAgent tests to choose a program source. It also keeps one
 * instance per source class, created through its no-argument constructor and reused on every later
 * call.
 */
package app.epg;

import static epg.EpgUtils.fromCodePoints;

import java.util.HashMap;
import java.util.Map;

public class SourceRegistry {

    /** 频道地址前缀,用于选择对应的节目源 */
    public static final String protoPrefix = fromCodePoints(100, 115, 106);
    public static final String programJsonPrefix = fromCodePoints(99, 110, 116, 118);
    public static final String hourlyContentPrefix = fromCodePoints(109, 105, 103, 117);
    public static final String weeklyHtmlPrefix = fromCodePoints(116, 118, 109, 97, 111);
    public static final String htmlTimePrefix = fromCodePoints(116, 118, 99, 104, 97);
    public static final String apiKeyPrefix = fromCodePoints(105, 113, 105, 121, 105);
    public static final String rangeJsonPrefix = fromCodePoints(105, 113, 105, 108, 117);
    public static final String arrayScriptPrefix = fromCodePoints(115, 110, 114, 116, 118);
    public static final String multiDayHtmlPrefix = fromCodePoints(99, 104, 99);
    public static final String responseBodyPrefix = fromCodePoints(115, 120, 98);
    public static final String placeholderPrefix = fromCodePoints(102, 107);

    /** 源提供者缓存 */
    public static final Map<String, EpgSource> providerCache = new HashMap<>();

    /**
     * 获取源提供者实例
     */
    public static EpgSource getProvider(Class sourceType) {
        // If creating the instance fails, null is returned and nothing is cached, so the next call
        // tries again.
        String key = sourceType.getName();
        EpgSource source = providerCache.get(key);
        if (source == null) {
            try {
                source = (EpgSource) sourceType.newInstance();
                providerCache.put(key, source);
            } catch (Throwable t) {
                // ignored
            }
        }
        return source;
    }
}

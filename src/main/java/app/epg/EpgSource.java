package app.epg;

import android.content.Context;

/**
 * A guide source: returns one channel's programs for a day as JSON, or "" when it has none.
 */
public interface EpgSource {

    String fetchEpg(Context context, String channelId, String channelUrl, String date);
}

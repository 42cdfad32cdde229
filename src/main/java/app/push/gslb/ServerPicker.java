/*
 * Scans the list once and keeps the first usable entry with the highest priority. Nothing else
 * about an entry affects the choice.
 */
package app.push.gslb;

import android.text.TextUtils;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;

import java.util.List;

/**
 * Picks the push server of highest priority; the first one wins a tie. Entries with an empty url
 * or no cdn type are skipped, and null means none was usable.
 */
public class ServerPicker {
    public static class ServerInfo {
        public String url;
        public int priority;
        public GslbOutParam.CND_TYPE cdnType;
        public GslbOutParam.SourceType sourceType;
        public String extraInfo;
    }

    public ServerInfo pick(List<ServerInfo> servers) {
        ServerInfo best = null;
        for (ServerInfo server : servers) {
            if (TextUtils.isEmpty(server.url) || server.cdnType == null) {
                continue;
            }
            // The strict > keeps the earlier of two equal priorities, so priorities 3, 5, 5 return
            // the first 5. An empty list returns null.
            if (best == null || server.priority > best.priority) {
                best = server;
            }
        }
        return best;
    }
}

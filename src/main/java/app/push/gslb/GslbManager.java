/*
 * Asks a GSLB service where to push an RTMP stream and writes the answer into caller-owned
 * objects. requestGslb builds the JSON request, connect posts it on a new thread, and the caller
 * then waits on lock for up to 6500 ms. On success the callback holds lock and runs parseResponse,
 * which either picks one server into gslbResult or, when the caller passed a list, appends one
 * GslbOutParam per server. It then sets responded and notifies. An error on the primary URL
 * retries once on the backup URL.
 */
package app.push.gslb;

import app.livestream.capture.net.ApiUrls;
import app.livestream.capture.net.HttpRequest;
import app.livestream.capture.net.HttpRequestTask;
import app.livestream.params.PreviewParamFactory;

import android.os.Build;
import android.text.TextUtils;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GslbManager {
    /**
     * onError switches from this primary endpoint to gslbBackupUrl, and the backup gets no further
     * retry.
     */
    public static final String gslbUrl = ApiUrls.GSLB_URL;
    public static final String gslbBackupUrl = ApiUrls.GSLB_BACKUP_URL;

    /**
     * A zero-length array used only as the monitor for wait/notify and to keep the waiting caller
     * and the response thread from touching gslbResult and serverList at the same time.
     */
    public final byte[] lock = new byte[0];
    /**
     * Set to true by parseResponse when it finishes, or by requestGslb when it stops waiting;
     * whichever sets it first decides whether the parsed result counts.
     */
    public AtomicBoolean responded = new AtomicBoolean(false);
    public GslbOutParam gslbResult;
    /**
     * null selects single-server mode in parseResponse, where gslbResult gets the best server;
     * non-null selects list mode, where every returned server is appended.
     */
    public List<GslbOutParam> serverList = null;

    /**
     * Blocks the caller for up to 6500 ms. networkType is compared as a network name and must not
     * be null; result must not be null. Fields of result are written here and by the response
     * thread, which leaves them alone once the wait has ended.
     */
    public void requestGslb(boolean gotoDirect, String url, List<GslbOutParam> serverList, GslbOutParam result, String networkType) {
        gslbResult = result;
        this.serverList = serverList;
        // Presetting the caller's URL keeps it as the push target when the reply has no server and
        // no cdnserver entry, or never arrives.
        gslbResult.pushUrl = url;

        JSONObject params = new JSONObject();
        JSONObject sdkParas = new JSONObject();
        try {
            sdkParas.put("domainUrl", url);
            int isForSaas = 0;
            sdkParas.put("sdk_type", isForSaas);
            // Strips every "." and "v", e.g. a version "v2.5.0" becomes "250".
            String versionString = lsMediaCapture.SDK_VERSION.replace(".", "").replace("v", "");
            sdkParas.put("sdk_version", versionString);
            int network = 0;
            // Exact, case-sensitive match: "WIFI", "2G", "3G" and "4G" map to 1 to 4, and anything
            // else, such as "wifi" or "5G", sends 0.
            if (networkType.contentEquals("WIFI"))
                network = 1;   ///< wifi
            else if (networkType.contentEquals("2G"))
                network = 2;  ///< 2G
            else if (networkType.contentEquals("3G"))
                network = 3;   ///< 3G
            else if (networkType.contentEquals("4G"))
                network = 4;  ///< 4G
            sdkParas.put("network", network);
            sdkParas.put("platform", 2);
            sdkParas.put("sys_version", Build.VERSION.SDK_INT);
            sdkParas.put("device_id", Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            params.put("pushUrl", url);
            params.put("sdkParas", sdkParas);
            params.put("version", lsMediaCapture.SDK_VERSION + "-android");  // SDK版本
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String urlString = gslbUrl;
        // connect returns at once and the reply is handled on the thread it starts, so the wait
        // below is what makes this call blocking.
        connect(gotoDirect, url, urlString, params.toString());

        try {
            synchronized (lock) {
                lsLogUtil.instance().i("GslbManager", "gslb request wait");
                // Wakes on a notify from the response thread or after 6500 ms, whichever comes
                // first.
                lock.wait(6500L);
                // getAndSet both reads and closes the window. false means nothing was parsed,
                // either a timeout or a failed backup URL, and setting true makes a later reply
                // return without writing. true means parseResponse has already filled result.
                if (!responded.getAndSet(true)) {
                    lsLogUtil.instance().i("GslbManager", "gslb request wait timeout: 6500");
                } else {
                    lsLogUtil.instance().i("GslbManager", "gslb request success.  pushUrl: " + gslbResult.pushUrl);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void connect(boolean gotoDirect, String url, String gslbUrl, String msg) {
        lsLogUtil.instance().i("GslbManager", "Connecting to gslb: " + gslbUrl + "  source url: " + url + " goDirect: " + gotoDirect);
        // Taken before the thread starts, so gslbTime covers thread start-up, the request and the
        // reply; a backup retry starts its own clock.
        final long startTime = System.currentTimeMillis();
        HttpRequest httpClient = new HttpRequest("POST", gslbUrl, msg, new HttpRequest.Callback() {
            @Override
            public void onSuccess(String result) {
                long endTime = System.currentTimeMillis();
                // A response that comes after requestGslb stopped waiting is dropped.
                synchronized (lock) {
                    if (responded.get()) {
                        return;
                    }
                    // Only reached while the waiter still counts the result; because lock is held,
                    // requestGslb cannot finish its timeout check until the parse is done.
                    gslbResult.gslbTime = endTime - startTime;
                    lsLogUtil.instance().i("GslbManager", "gslb use time: " + gslbResult.gslbTime);
                    parseResponse(result);
                }
            }

            @Override
            public void onError(String error) {
                //gslb请求错误，重新尝试请求
                lsLogUtil.instance().e("GslbManager", "gslb request error: " + error);
                // Only a failure of the primary URL retries. A backup failure notifies without
                // setting responded, so requestGslb logs a timeout and result keeps the caller's
                // URL.
                if (gslbUrl.equals(GslbManager.gslbUrl)) {
                    lsLogUtil.instance().e("GslbManager", "connect: " + GslbManager.gslbUrl + " error so reConnect: " + GslbManager.gslbBackupUrl);
                    connect(gotoDirect, url, GslbManager.gslbBackupUrl,msg);
                } else {
                    synchronized (lock) {
                        lsLogUtil.instance().i("GslbManager", "gslb onHttpError notify");
                        lock.notify();
                    }
                }
            }
        });
        if (gotoDirect) {
            httpClient.headers.put("GoDirect", "true");
        }
        URI uri = null;
        String pushDomain = "";
        // The domain header carries the host of the push URL. A null or empty URL, one URI.create
        // rejects, or one without a host sends no domain header.
        if (!TextUtils.isEmpty(url)) {
            try {
                uri = URI.create(url);
                pushDomain = uri.getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(pushDomain)) {
            httpClient.headers.put("domain", pushDomain);
        }

        HttpRequestTask mRunnable = new HttpRequestTask(httpClient);
        new Thread(mRunnable).start();
    }

    public final void parseResponse(String response) {
        lsLogUtil.instance().i("GslbManager", "gslb response: " + response);
        try {
            // Invalid JSON throws here and lands in the catch below, which still marks the reply
            // as handled, so the caller's URL stays in place.
            JSONObject root = new JSONObject(response);
            JSONObject cdn = root.optJSONObject("cdnserver");
            JSONArray server = root.optJSONArray("rtmpservers");
            JSONObject sdkParas = root.optJSONObject("sdkParasRet");
            // Set before any server handling, so cdnParam is filled even when rtmpservers is
            // missing; list mode shares this same object with every entry.
            gslbResult.cdnParam = PreviewParamFactory.parse(sdkParas);

            // The server "time" is taken only when the round trip took 200 ms or less; otherwise
            // serverTime is left unchanged.
            if (gslbResult.gslbTime <= 200) {
                // A reply without "time" sets serverTime to 0.
                gslbResult.serverTime = root.optLong("time", 0);
            }

            if (server != null) {
                if (serverList == null) {
                    // ServerPicker makes the choice, and a null pick falls back to the cdnserver
                    // entry below.
                    ServerPicker.ServerInfo selectedServer = pickBestServer(server);
                    if (selectedServer != null) {
                        gslbResult.pushUrl = selectedServer.url;
                        gslbResult.cdnType = selectedServer.cdnType;
                        gslbResult.sourceType = selectedServer.sourceType;
                        gslbResult.extraInfo = selectedServer.extraInfo;
                    } else {
                        //没有server时，使用后备url
                        if (cdn != null) {
                            // optString gives "" for a missing key, so a cdnserver without "url"
                            // sets pushUrl to an empty string.
                            String cdnUrl = cdn.optString("url");
                            String cdnType = cdn.optString("type");
                            gslbResult.pushUrl = cdnUrl;
                            gslbResult.backupCdnUsed = true;
                            lsLogUtil.instance().w("GslbManager", "use back cdn: " + cdnUrl);
                            // CNC and CNC_resolved both give source ws, the two dnion types give
                            // dnlive and netease gives netease, all with SERVER_AUTO. Any other
                            // type keeps cdnType and sourceType as they were.
                            if ("CNC".equals(cdnType)) {
                                gslbResult.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                                gslbResult.sourceType = GslbOutParam.SourceType.ws;
                            } else if ("dnion".equals(cdnType)) {
                                gslbResult.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                                gslbResult.sourceType = GslbOutParam.SourceType.dnlive;
                            } else if ("CNC_resolved".equals(cdnType)) {
                                gslbResult.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                                gslbResult.sourceType = GslbOutParam.SourceType.ws;
                            } else if ("dnion_resolved".equals(cdnType)) {
                                gslbResult.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                                gslbResult.sourceType = GslbOutParam.SourceType.dnlive;
                            } else if ("netease".equals(cdnType)) {
                                gslbResult.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                                gslbResult.sourceType = GslbOutParam.SourceType.netease;
                            }
                        } else {
                            lsLogUtil.instance().w("GslbManager", "sdk choose null and back cdn is null so use app set url: " + gslbResult.pushUrl);
                        }
                    }

                    // responded is set before notify under the same lock, so the waiter reads true
                    // on waking and keeps this result.
                    synchronized (lock) {
                        responded.set(true);
                        lock.notify();
                    }
                } else {
                    // This mapping differs from pickBestServer: it gives each type its own
                    // CND_TYPE, and needResolve is true only for CNC and dnion. An unrecognised type
                    // leaves cdnType unset.
                    int len = server.length();
                    for (int i = 0; i < len; i++) {
                        // A non-object entry gives null here, and the optString call below then
                        // throws. The catch marks the reply handled and keeps the entries already
                        // appended.
                        JSONObject rtmpServer = server.optJSONObject(i);
                        String url = rtmpServer.optString("url");
                        String type = rtmpServer.optString("type");
                        String region = rtmpServer.optString("region");

                        // Each server gets its own GslbOutParam. sourceType is set only for
                        // netease, and the entry carries region, which single-server mode ignores.
                        GslbOutParam result = new GslbOutParam();
                        result.pushUrl = url;
                        result.cdnParam = gslbResult.cdnParam;
                        result.region = region;
                        if (type.equals("CNC")) {
                            result.cdnType = GslbOutParam.CND_TYPE.WANGSU;
                            result.needResolve = true;
                        } else if (type.equals("dnion")) {
                            result.cdnType = GslbOutParam.CND_TYPE.DILIAN;
                            result.needResolve = true;
                        } else if (type.equals("CNC_resolved")) {
                            result.cdnType = GslbOutParam.CND_TYPE.WANGSU;
                        } else if (type.equals("dnion_resolved")) {
                            result.cdnType = GslbOutParam.CND_TYPE.DILIAN;
                        } else if (type.equals("netease")) {
                            result.cdnType = GslbOutParam.CND_TYPE.NETEASE;
                            result.sourceType = GslbOutParam.SourceType.netease;
                        }
                        // Appended in reply order to the caller's list, with no check for
                        // duplicates or earlier contents.
                        serverList.add(result);
                    }
                    synchronized (lock) {
                        responded.set(true);
                        lock.notify();
                    }
                }
            } else {
                // A missing rtmpservers still counts as an answer: cdnParam and possibly
                // serverTime are updated, while pushUrl keeps the caller's value.
                lsLogUtil.instance().e("GslbManager", "parse gslb error: rtmpservers null");
                synchronized (lock) {
                    lsLogUtil.instance().i("GslbManager", "gslb onHttpComplete notify");
                    responded.set(true); //如果出错，就使用用户设置的推流地址

                    lock.notify();
                }
            }
        } catch (Exception e) {
            // Fields written before the failure, such as cdnParam, stay as written.
            lsLogUtil.instance().e("GslbManager", "parse gslb error: " + e.toString());
            synchronized (lock) {
                lsLogUtil.instance().i("GslbManager", "gslb onHttpComplete notify");
                responded.set(true); //如果出错，就使用用户设置的推流地址
                lock.notify();
            }
        }
    }

    /**
     * Maps every entry to a ServerInfo holding url, priority and a type mapping that matches the
     * cdnserver fallback, and leaves the choice to ServerPicker.pick.
     */
    public final ServerPicker.ServerInfo pickBestServer(JSONArray server) {
        int len = server.length();
        List<ServerPicker.ServerInfo> serverList = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            ServerPicker.ServerInfo si = new ServerPicker.ServerInfo();
            JSONObject rtmpServer = server.optJSONObject(i);
            String url = rtmpServer.optString("url");
            String type = rtmpServer.optString("type");
            // A missing or non-numeric priority counts as 1.
            int priority = rtmpServer.optInt("priority", 1);
            si.url = url;
            si.priority = priority;

            if ("CNC".equals(type)) {
                si.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                si.sourceType = GslbOutParam.SourceType.ws;
            } else if ("dnion".equals(type)) {
                si.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                si.sourceType = GslbOutParam.SourceType.dnlive;
            } else if ("CNC_resolved".equals(type)) {
                si.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                si.sourceType = GslbOutParam.SourceType.ws;
            } else if ("dnion_resolved".equals(type)) {
                si.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                si.sourceType = GslbOutParam.SourceType.dnlive;
            } else if ("netease".equals(type)) {
                si.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
                si.sourceType = GslbOutParam.SourceType.netease;
            }

            serverList.add(si);
        }

        ServerPicker pk = new ServerPicker();
        return pk.pick(serverList);
    }
}

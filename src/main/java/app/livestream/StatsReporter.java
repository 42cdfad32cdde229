/*
 * Builds every report from a session template that init fills once. The template is copied for
 * each event and stamped with the event name and the current outputAddress, cdnSourceType and
 * qosOn. Each report is posted as JSON to ApiUrls.STATS_URL on a thread of its own, so calls
 * return before the request ends and reports may arrive in any order. Only minute reports notify
 * the owner. Call init first, since reports made earlier carry none of the session fields.
 */
package app.livestream;

import app.livestream.capture.net.ApiUrls;
import app.livestream.capture.net.HttpRequest;
import app.livestream.capture.net.HttpRequestTask;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the init result and the minute report of a session to the server as JSON. The minute
 * report's outcome reaches the app as handler message 22 (sent) or 23 (failed).
 */
public class StatsReporter {
    /**
     * Left null, reports still go out but no message reaches the app.
     */
    public MediaCaptureImpl owner;
    public String sessionId;
    public GslbOutParam.SourceType cdnSourceType;
    public boolean qosOn;

    /**
     * Read when each report is built, so a new value affects only later reports; a null value
     * leaves the key out.
     */
    private String outputAddress;
    /**
     * Used only as a template and never sent itself; copying it keeps one report's fields out of
     * the next.
     */
    private final JSONObject session = new JSONObject();

    public void setOutputAddress(String outputAddress) {
        this.outputAddress = outputAddress;
    }

    /**
     * Stores the session fields; a null string leaves its key out, and a second call overwrites
     * the keys of the first.
     */
    public void init(String sdkVersion, String pushUrl, String operators, String deviceId, String network,
                     String sessionId, boolean forSaas, boolean hardwareEncode) {
        this.sessionId = sessionId;
        try {
            session.put("sdkVersion", sdkVersion);
            session.put("pushUrl", pushUrl);
            session.put("isp", operators);
            session.put("deviceId", deviceId);
            session.put("network", network);
            session.put("sessionId", sessionId);
            session.put("forSaas", forSaas);
            session.put("hardwareEncode", hardwareEncode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reportInitResult(boolean success, long beginTime, double latitude, double longitude, long gslbTime, String extraInfo) {
        try {
            JSONObject body = event("init");
            body.put("success", success);
            // Milliseconds since beginTime: a session begun 1200 ms ago reports 1200.
            body.put("initTime", System.currentTimeMillis() - beginTime);
            body.put("latitude", latitude);
            body.put("longitude", longitude);
            body.put("gslbTime", gslbTime);
            body.put("extraInfo", extraInfo);
            post(body, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Sends one minute of per-second samples, copied before this returns. */
    public void report(long[] timestamps, String[] encodeResolution, String[] setResolution, int[] encodeFps,
                       int[] encodeBitrate, int[] setFps, int[] setBitrate, int[] audioBitrate,
                       int[] videoSendBitrate, int[] audioSendBitrate, int[] totalSendBitrate, long[] inputFps,
                       int[] videoPreProcessTime, int[] videoEncodeTime, int[] videoMuxSendTime,
                       int[] audioPreProcessTime, int[] audioEncodeTime, int[] audioMuxSendTime,
                       int[] writeFrameTime, int[] networkLevel, String[] cpuInfo, String[] memoryInfo,
                       int[] streamMode, int[] cameraState, JSONObject extra) {
        try {
            JSONObject body = event("minute");
            // Holds alternating name and array pairs, 24 pairs in 48 entries, so the loop reads
            // names at even indexes, from "time" at 0 to "cameraState" at 46. A pair out of step
            // puts an array where a name is cast, and the resulting ClassCastException is not
            // caught below.
            Object[] series = {"time", timestamps, "encodeResolution", encodeResolution, "setResolution", setResolution,
                    "encodeFps", encodeFps, "encodeBitrate", encodeBitrate, "setFps", setFps, "setBitrate", setBitrate,
                    "audioBitrate", audioBitrate, "videoSendBitrate", videoSendBitrate, "audioSendBitrate", audioSendBitrate,
                    "totalSendBitrate", totalSendBitrate, "inputFps", inputFps, "videoPreProcessTime", videoPreProcessTime,
                    "videoEncodeTime", videoEncodeTime, "videoMuxSendTime", videoMuxSendTime,
                    "audioPreProcessTime", audioPreProcessTime, "audioEncodeTime", audioEncodeTime,
                    "audioMuxSendTime", audioMuxSendTime, "writeFrameTime", writeFrameTime, "networkLevel", networkLevel,
                    "cpu", cpuInfo, "memory", memoryInfo, "streamMode", streamMode, "cameraState", cameraState};
            for (int i = 0; i < series.length; i += 2) {
                body.put((String) series[i], new JSONArray(series[i + 1]));
            }
            // A null extra leaves the key out.
            body.put("extra", extra);
            post(body, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject event(String name) throws JSONException {
        // A fresh copy through the template's string form, so the puts below never touch the
        // template.
        JSONObject body = new JSONObject(session.toString());
        body.put("event", name);
        body.put("outputAddress", outputAddress);
        body.put("cdnSourceType", cdnSourceType);
        body.put("qosOn", qosOn);
        return body;
    }

    /**
     * Starts a new thread for each call, with no limit on how many run at once; the callbacks run
     * on that thread.
     */
    private void post(JSONObject body, final boolean notify) {
        HttpRequest request = new HttpRequest("POST", ApiUrls.STATS_URL, body.toString(), new HttpRequest.Callback() {
            @Override
            public void onSuccess(String result) {
                // Only minute reports pass notify true; a report that completes after owner is
                // cleared sends nothing.
                if (notify && owner != null) {
                    owner.sendHandlerMessage(MediaCaptureImpl.SEND_STATICS_LOG_FINISHED, "Send Statics Log Finished");
                }
            }

            @Override
            public void onError(String error) {
                // Failures are logged whatever notify is.
                lsLogUtil.instance().e("StatsReporter", "report error: " + error);
                if (notify && owner != null) {
                    owner.sendHandlerMessage(MediaCaptureImpl.SEND_STATICS_LOG_FAILED, "Send Statics Log Error");
                }
            }
        });
        new Thread(new HttpRequestTask(request), "StatsReportThread").start();
    }
}

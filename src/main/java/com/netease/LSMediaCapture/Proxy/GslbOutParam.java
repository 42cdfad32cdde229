/*
 * Plain result holder with no logic. The enums list the cdn and source kinds a result can carry,
 * and cdnParam holds the parsed sdkParasRet settings.
 */
package com.netease.LSMediaCapture.Proxy;

import app.livestream.params.CdnParam;

/**
 * The GSLB server's answer: where to push and how.
 */
public class GslbOutParam {
    public enum CND_TYPE {SERVER_AUTO, WANGSU, DILIAN, NETEASE}

    public enum SourceType {ws, dnlive, netease}

    public String pushUrl;
    public CND_TYPE cdnType;
    public SourceType sourceType;
    public CdnParam cdnParam;
    /** the server type is CNC or dnion, not one of their "_resolved" forms */
    public boolean needResolve;
    public String region;
    /** the backup cdn is used, so heartbeats say so */
    public boolean backupCdnUsed;
    /** gslb round trip in ms */
    public long gslbTime;
    public String extraInfo;
    public long serverTime;
}

package com.netease.LSMediaCapture.Proxy;

import app.livestream.params.CdnParam;

/**
 * The GSLB server's answer: where to push and how.
 */
public class GslbOutParam {
    public enum CND_TYPE {SERVER_AUTO, WANGSU, DILIAN, NETEASE}

    public enum SourceType {ws, dnlive, netease}

    /** push url */
    public String a;
    public CND_TYPE b;
    public SourceType c;
    public CdnParam cdnParam;
    public boolean e;
    /** region */
    public String f;
    /** the backup cdn is used, so heartbeats say so */
    public boolean g;
    /** gslb round trip in ms */
    public long h;
    /** extra info */
    public String i;
    /** server time */
    public long j;
}

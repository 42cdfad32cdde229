/*
 * PreviewParamFactory.parse fills it and gives each field a default when the server omits its key.
 */
package app.livestream.params;

/**
 * Settings the server sends back in sdkParasRet.
 */
public class CdnParam {
    public int qosLevel;
    public boolean useSecureUrl;
    public int logLevel;
    public boolean speedTest;
    public String cdnUrl;
}

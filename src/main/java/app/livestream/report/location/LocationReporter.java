/*
 * Builds a JSON body from the product DCClient holds and one NIMLocation, then posts it to
 * ApiUrls.LOCATION_URL on a new thread. The outcome is only logged: there is no retry and no
 * result for the caller. One eager singleton serves every caller and holds no state.
 */
package app.livestream.report.location;

import app.livestream.capture.net.ApiUrls;
import app.livestream.capture.net.HttpRequest;
import app.livestream.capture.net.HttpRequestTask;

import com.netease.LSMediaCapture.dc.sdk.DCClient;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.ProductInfo;
import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device's location, with the product DCClient was given, to the server.
 */
public class LocationReporter {
    private static final LocationReporter INSTANCE = new LocationReporter();

    public static LocationReporter getInstance() {
        return INSTANCE;
    }

    public void report(NIMLocation location) {
        JSONObject body = new JSONObject();
        try {
            ProductInfo product = DCClient.productInfo;
            // Without DCClient.init, or with a null info passed to it, the body has no product,
            // key or version fields.
            if (product != null) {
                body.put("product", product.name);
                body.put("key", product.key);
                body.put("version", product.version);
            }
            // location must not be null, because its fields are read directly.
            body.put("type", location.type);
            body.put("coordinateType", location.coordinateType);
            body.put("latitude", location.latitude);
            body.put("longitude", location.longitude);
            body.put("altitude", location.altitude);
            body.put("accuracy", location.accuracy);
            body.put("time", location.time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest("POST", ApiUrls.LOCATION_URL, body.toString(), new HttpRequest.Callback() {
            @Override
            public void onSuccess(String result) {
                lsLogUtil.instance().i("LocationReporter", "location reported");
            }

            @Override
            public void onError(String error) {
                lsLogUtil.instance().e("LocationReporter", "location report error: " + error);
            }
        });
        new Thread(new HttpRequestTask(request), "LocationReportThread").start();
    }
}

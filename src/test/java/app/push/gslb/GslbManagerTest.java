/*
 * Tests how GslbManager turns a server answer into push targets and how ServerPicker chooses among
 * them. Each manager starts with a result already holding the app's push URL and with serverList
 * as the list parseResponse fills, so a test can check both the entries per server and whether the
 * URL was replaced. Cases cover the server list, the cdnserver entry that overrides the URL, and
 * answers that are not JSON or lack the expected keys.
 */
package app.push.gslb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Proxy.GslbOutParam.CND_TYPE;
import com.netease.LSMediaCapture.Proxy.GslbOutParam.SourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GslbManagerTest {

    /**
     * Tests that only look at gslbResult pass null for the list.
     */
    private static GslbManager manager(List<GslbOutParam> list) {
        GslbManager manager = new GslbManager();
        manager.gslbResult = new GslbOutParam();
        manager.gslbResult.pushUrl = "rtmp://app/live/x";
        manager.serverList = list;
        return manager;
    }

    private static ServerPicker.ServerInfo server(String url, int priority, CND_TYPE type) {
        ServerPicker.ServerInfo info = new ServerPicker.ServerInfo();
        info.url = url;
        info.priority = priority;
        info.cdnType = type;
        return info;
    }

    @Test
    public void thePickerTakesTheHighestUsablePriorityAndTheFirstOnATie() {
        ServerPicker picker = new ServerPicker();
        ServerPicker.ServerInfo first = server("a", 2, CND_TYPE.SERVER_AUTO);
        ServerPicker.ServerInfo tie = server("b", 2, CND_TYPE.SERVER_AUTO);
        // The priority 9 entries lose, one for its empty url and one for having no CDN type; of
        // the two priority 2 entries the earlier wins over the later and over priority 1.
        assertSame(first, picker.pick(Arrays.asList(server("low", 1, CND_TYPE.SERVER_AUTO), first, tie,
                server("", 9, CND_TYPE.SERVER_AUTO), server("untyped", 9, null))));
        // When no entry has both a url and a type, pick returns null.
        assertNull(picker.pick(Arrays.asList(server("", 1, CND_TYPE.SERVER_AUTO), server("x", 1, null))));
    }

    @Test
    public void theListFormGivesEachTypeItsOwnCdn() {
        List<GslbOutParam> list = new ArrayList<>();
        GslbManager manager = manager(list);
        // The type strings map per entry: CNC to WANGSU with resolution needed, the _resolved
        // suffix to no resolution, a third string to a SourceType, and an unknown one to a null
        // cdnType; sdkParasRet reaches the first entry's cdnParam.
        manager.parseResponse("{\"rtmpservers\":[{\"url\":\"a\",\"type\":\"CNC\",\"region\":\"r\"},"
                + "{\"url\":\"b\",\"type\":\"dnion_resolved\"},{\"url\":\"c\",\"type\":\"netease\"},{\"url\":\"d\",\"type\":\"other\"}],"
                + "\"sdkParasRet\":{\"qosLevel\":3}}");
        assertTrue(manager.responded.get());
        assertEquals(4, list.size());
        assertEquals(CND_TYPE.WANGSU, list.get(0).cdnType);
        assertTrue(list.get(0).needResolve);
        assertEquals("r", list.get(0).region);
        assertEquals(3, list.get(0).cdnParam.qosLevel);
        assertEquals(CND_TYPE.DILIAN, list.get(1).cdnType);
        assertFalse(list.get(1).needResolve);
        assertEquals(SourceType.netease, list.get(2).sourceType);
        assertNull(list.get(3).cdnType);
        // The list alone leaves the app's push URL in the result.
        assertEquals("rtmp://app/live/x", manager.gslbResult.pushUrl);
    }

    @Test
    public void theCdnEntryMapsItsTypeToASource() {
        String[][] cases = {{"CNC", "ws"}, {"dnion", "dnlive"}, {"CNC_resolved", "ws"}, {"dnion_resolved", "dnlive"}, {"netease", "netease"}};
        for (String[] c : cases) {
            GslbManager manager = manager(null);
            // Only the cdnserver type varies: the result always takes the cdn URL, sets
            // backupCdnUsed and SERVER_AUTO, and maps the type to the source named in the second
            // column.
            manager.parseResponse("{\"rtmpservers\":[{\"url\":\"\",\"type\":\"CNC\"}],\"cdnserver\":{\"url\":\"rtmp://cdn/x\",\"type\":\"" + c[0] + "\"}}");
            assertEquals("rtmp://cdn/x", manager.gslbResult.pushUrl);
            assertTrue(manager.gslbResult.backupCdnUsed);
            assertEquals(CND_TYPE.SERVER_AUTO, manager.gslbResult.cdnType);
            assertEquals(c[1], manager.gslbResult.sourceType.name());
        }
        GslbManager noCdn = manager(null);
        // Without a cdnserver entry the URL and the flag stay as they were.
        noCdn.parseResponse("{\"rtmpservers\":[]}");
        assertEquals("rtmp://app/live/x", noCdn.gslbResult.pushUrl);
        assertFalse(noCdn.gslbResult.backupCdnUsed);
    }

    @Test
    public void anUnreadableAnswerKeepsTheAppsUrl() {
        for (String answer : new String[]{"not json", "{\"time\":5}"}) {
            GslbManager manager = manager(null);
            manager.parseResponse(answer);
            // responded is set even when parsing fails, while the URL and cdnParam stay untouched.
            assertTrue(manager.responded.get());
            assertEquals("rtmp://app/live/x", manager.gslbResult.pushUrl);
            assertNull(manager.gslbResult.cdnParam);
        }
    }
}

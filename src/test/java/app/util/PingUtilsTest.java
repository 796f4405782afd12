package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Network quality from the device's ping, which pings this machine only. */
@RunWith(RobolectricTestRunner.class)
public class PingUtilsTest {

    @Test
    public void loopbackPingIsParsedIntoRttLossAndQuality() {
        Map<String, Integer> result = PingUtils.getPingResult("127.0.0.1", 2, 2, 5);
        assertTrue(result.get("rtt") >= 0);
        // The mdev field is the last one, followed by its unit.
        assertTrue(PingUtils.getPingResult("127.0.0.1", 4, 2, 5).get("rtt") >= 0);
        assertTrue(PingUtils.getPingRtt("127.0.0.1", 4, 2, 5) >= 0);
        assertEquals(0, (int) result.get("lost"));
        assertEquals(PingUtils.LEVEL_GOOD, PingUtils.getPingQuality("http://127.0.0.1:5060/sip", 3, 1, 5));
        assertEquals(0f, PingUtils.getPacketLossRate("127.0.0.1", 1, 5), 0f);
        // Loopback's round trip rounds to 0 ms, which is not "good"; no loss makes it "normal".
        assertEquals(PingUtils.LEVEL_NORMAL, PingUtils.getNetworkLevel("127.0.0.1"));
    }

    @Test
    public void unknownFieldsAndUnreadableHostsAreBad() {
        assertEquals(-1, PingUtils.getPingRtt("127.0.0.1", 9, 1, 5));
        assertEquals(PingUtils.LEVEL_BAD, PingUtils.getPingQuality("http://[bad", 2, 1, 1));
        assertEquals(-1f, PingUtils.getPacketLossRate("http://[bad", 1, 1), 0f);
    }
}

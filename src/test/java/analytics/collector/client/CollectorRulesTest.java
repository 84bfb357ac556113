/*
 * Runs three rule checks under Robolectric. The first covers the order in which DeviceIdentifiers
 * picks an id, including the ad tracking flag and missing ids. The second covers how
 * CollectorConfig's validator clamps the flush interval and warns when an API key does not match
 * the endpoint. The third covers how JsonEncoder writes non-finite or out-of-range numbers and
 * null values.
 */
package analytics.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DeviceIdentifiers' priority, CollectorConfig's checks and JsonEncoder's non-finite numbers. */
@RunWith(RobolectricTestRunner.class)
public class CollectorRulesTest {
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";

    @Test
    public void deviceIdentifiersPreferGaidThenAppSetIdThenAndroidId() {
        // The arguments are the GAID, the limited-ad-tracking flag, the app set id, the Android id
        // and a fallback. The expected value lists the chosen id, its source label, and then the
        // three ids that were kept.
        DeviceIdentifiers gaid = DeviceIdentifiers.Companion.create("g", false, "s", "a", "fb");
        assertEquals(new DeviceIdentifiers("g", "gaid", "g", "s", "a"), gaid);
        // Limited ad tracking discards the GAID.
        assertEquals(new DeviceIdentifiers("s", "asid", null, "s", "a"),
                DeviceIdentifiers.Companion.create("g", true, "s", "a", "fb"));
        // Zero and blank ids count as missing.
        assertEquals(new DeviceIdentifiers("a", "aid", null, null, "a"),
                DeviceIdentifiers.Companion.create(ZERO, false, ZERO, "a", "fb"));
        // With all three ids missing, the fallback "fb" becomes the id with a null source, and no
        // kind of id is kept.
        assertEquals(new DeviceIdentifiers("fb", null, null, null, null),
                DeviceIdentifiers.Companion.create(null, false, " ", "", "fb"));
    }

    @Test
    public void configClampsTheIntervalAndWarnsOnKeyEndpointMix() {
        CollectorConfig.ConfigValidator v = CollectorConfig.ConfigValidator;
        // The interval is held between 5_000 and 10_000: 2_000 rises to 5_000, 60_000 drops to
        // 10_000, and 7_500 passes unchanged.
        assertEquals(5_000, v.clampFlushIntervalMs(2_000));
        assertEquals(10_000, v.clampFlushIntervalMs(60_000));
        assertEquals(7_500, v.clampFlushIntervalMs(7_500));
        // A non-null result is a warning. An "acdev-" key paired with the default endpoint warns,
        // and so does an endpoint that does not parse as a URL.
        assertNotNull(v.checkKeyEndpointMismatch("acdev-1", CollectorConfig.DEFAULT_ENDPOINT));
        assertNotNull(v.checkKeyEndpointMismatch("acdev-1", "not a url"));
        // The host is matched without regard to case, so an upper-case dev host raises no warning.
        assertNull(v.checkKeyEndpointMismatch("acdev-1", "https://COLLECTOR-DEV.analytics.example/"));
        // The mismatch runs both ways: an "ac-" key pointed at the dev endpoint warns too.
        assertNotNull(v.checkKeyEndpointMismatch("ac-1", CollectorConfig.DEV_ENDPOINT));
        assertNull(v.checkKeyEndpointMismatch("ac-1", "http://127.0.0.1:8080"));
        // A key with neither prefix never warns, whatever the endpoint.
        assertNull(v.checkKeyEndpointMismatch("other", CollectorConfig.DEV_ENDPOINT));
    }

    @Test
    public void nonFiniteNumbersBecomeJsonNull() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("nan", Double.NaN);
        map.put("inf", Float.POSITIVE_INFINITY);
        map.put("list", Arrays.asList(1.5, Double.NEGATIVE_INFINITY));
        map.put("array", new double[] {Double.NaN});
        map.put("big", new BigDecimal("1e400"));
        map.put("absent", null);
        // The encoded string is parsed back with org.json, so the checks see what a JSON reader
        // would get.
        JSONObject json = new JSONObject(JsonEncoder.INSTANCE.toJson(map));
        // isNull is also true for a missing key, so has confirms the key was written with an
        // explicit null.
        assertTrue(json.isNull("nan") && json.has("nan"));
        assertTrue(json.isNull("inf") && json.has("inf"));
        // Finite values inside a list are kept; only the non-finite element becomes null.
        assertEquals(1.5, json.getJSONArray("list").getDouble(0), 0);
        assertTrue(json.getJSONArray("list").isNull(1));
        assertTrue(json.getJSONArray("array").isNull(0));
        // A BigDecimal beyond double range is written as null, the same as NaN or infinity.
        assertTrue(json.isNull("big"));
        // A null map value is left out entirely rather than written as null.
        assertFalse(json.has("absent"));
    }
}

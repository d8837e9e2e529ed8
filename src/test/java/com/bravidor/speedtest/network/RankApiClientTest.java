package com.bravidor.speedtest.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravidor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rank upload of the result screen: the JSON it posts and how it reads the rank API's answer
 * (the stub server's rank API answers).
 */
@RunWith(RobolectricTestRunner.class)
public class RankApiClientTest {

    private JSONObject posted;

    /** The program's client, noting the JSON it posts. */
    private final RankApiClient client = new RankApiClient() {
        @Override
        public String post(String urlString, JSONObject params) {
            posted = params;
            return super.post(urlString, params);
        }
    };

    @Before
    public void startServer() throws Exception {
        client.baseUrl = StubServer.start();
    }

    @Test
    public void postsTheResultAndReadsTheRank() throws Exception {
        // far from the stub's places, so the map's records near them stay as they were
        JSONObject answer = client.postRank(1, "15", "install-1", "46001", 2, 1234.5f, 456.25f, -33.9, 18.4);
        assertEquals(4, posted.getInt("app_id"));
        assertEquals("install-1", posted.getString("app_uuid"));
        assertEquals("46001", posted.getString("imsi"));
        assertEquals(1, posted.getInt("os_name"));
        assertEquals("15", posted.getString("os_version"));
        assertEquals(2, posted.getInt("networking"));
        assertEquals(1234.5, posted.getDouble("speed"), 0);
        assertEquals(456.25, posted.getDouble("upload_speed"), 0);
        assertEquals("[-33.9,18.4]", posted.getJSONArray("location").toString());
        assertTrue(answer.getInt("appinst_id") > 0);
        assertTrue(answer.getInt("record_id") > 0);
        assertTrue(answer.has("broke"));
        // no location known (-1): none is posted
        assertTrue(client.postRank(1, "15", "install-1", "46001", 1, 10f, 5f, -1, -1).has("record_id"));
        assertFalse(posted.has("location"));
    }

    @Test
    public void noRankOnAnErrorStatusATextAnswerOrAnUnknownHost() {
        // the map records' path answers 400 to a post without location
        client.baseUrl = StubServer.baseUrl() + "/speedtest";
        assertNull(client.postRank(1, "15", "install-1", "46001", 2, 1f, 1f, -1, -1));
        // the speed-test hosts answer a POST with plain text
        client.baseUrl = StubServer.baseUrl() + "/upload";
        assertNull(client.postRank(1, "15", "install-1", "46001", 2, 1f, 1f, -1, -1));
        client.baseUrl = "http://unknown-host.invalid";
        assertNull(client.postRank(1, "15", "install-1", "46001", 2, 1f, 1f, -1, -1));
    }
}

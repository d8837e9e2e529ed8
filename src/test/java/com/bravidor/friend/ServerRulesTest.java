/*
 * Robolectric tests for the server list: the app's SAX handlers parse server and client XML,
 * servers are sorted by distance from the client's location, and a live fetch runs against a stub
 * server. Before each test the static instance fields of ServerListManager and ClientConfigFetcher
 * are cleared, so no manager carries servers or a context over. The sort tests expect the location
 * to come from a fetched client config when there is one, else from LocationStore, and sorting to
 * fail when there is neither.
 */
package com.bravidor.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravidor.speedtest.core.LocationStore;
import com.bravidor.stub.StubServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The server list and client config as parsed from their XML, and the server list sorted by
 * distance from the client (the server picker's order).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    /**
     * Seven servers: one full entry, one with no id, one with id="", one at 0,0, one without
     * coordinates, and two more cities; five of them (ids 1 to 5) are expected to survive parsing.
     */
    private static final String SERVERS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings><servers>\n"
            + "<server url=\"http://a/u.php\" lat=\"39.9042\" lon=\"116.4074\" name=\"Beijing\" country=\"China\""
            + " cc=\"CN\" sponsor=\"A\" id=\"1\" host=\"a:80\"/>\n"
            + "<server lat=\"22.5431\" lon=\"114.0579\" name=\"No id\" host=\"noid:80\"/>\n"
            + "<server lat=\"22.5431\" lon=\"114.0579\" name=\"Empty id\" id=\"\" host=\"empty:80\"/>\n"
            + "<server lat=\"0\" lon=\"0\" name=\"Nowhere\" id=\"2\" host=\"zero:80\"/>\n"
            + "<server name=\"Unplaced\" id=\"3\" host=\"unplaced:80\"/>\n"
            + "<server lat=\"31.2304\" lon=\"121.4737\" name=\"Shanghai\" id=\"4\" host=\"b:80\"/>\n"
            + "<server lat=\"23.1291\" lon=\"113.2644\" name=\"Guangzhou\" id=\"5\" host=\"c:80\"/>\n"
            + "</servers></settings>\n";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's singletons keep the first test's context and data: start each test afresh. */
    @Before
    public void forgetSingletons() throws Exception {
        // Reflection nulls each private static instance field so the next getInstance builds a
        // fresh object; renaming either field makes this throw NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[] {ServerListManager.class, ClientConfigFetcher.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Parses as the fetchers do: a namespace-aware SAX parser. */
    private static void parse(String xml, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
    }

    /**
     * A fresh parser each call, so results never accumulate across calls.
     */
    private static List<Server> parseServers() throws Exception {
        ServerListParser parser = new ServerListParser();
        parse(SERVERS, parser);
        return parser.getServers();
    }

    /**
     * Joins the ids in list order in List.toString form, for example "[1, 2, 3, 4, 5]", so a whole
     * order is checked with one string compare.
     */
    private static String ids(List<Server> servers) {
        List<String> ids = new ArrayList<String>();
        for (Server server : servers) {
            ids.add(server.getId());
        }
        return ids.toString();
    }

    @Test
    public void parsersReadTheirElementsAndDropServersWithoutId() throws Exception {
        List<Server> servers = parseServers();
        // The server with no id attribute and the one with an empty id are both dropped, leaving
        // ids 1 to 5 in document order.
        assertEquals("[1, 2, 3, 4, 5]", ids(servers));
        Server beijing = servers.get(0);
        assertEquals("Beijing", beijing.getName());
        assertEquals("a:80", beijing.getHost());
        assertEquals("39.9042", beijing.getLat());
        assertEquals("116.4074", beijing.getLon());
        // a dropped server leaves nothing on the next one
        assertEquals("zero:80", servers.get(1).getHost());
        // Server 3 has no lat attribute, so its latitude stays null instead of becoming a default.
        assertNull(servers.get(2).getLat());

        ClientConfigParser client = new ClientConfigParser();
        // Only the client element's lat and lon are asserted; the ip, isp and empty times parts
        // are present but not checked.
        parse("<?xml version=\"1.0\"?><settings><client ip=\"10.1.2.3\" lat=\"31.2304\" lon=\"121.4737\""
                + " isp=\"T\"/><times/></settings>", client);
        assertEquals("31.2304", client.getClientInfo().getLat());
        assertEquals("121.4737", client.getClientInfo().getLon());
    }

    @Test
    public void sortsByDistanceFromTheStoredLocationWithUnplacedServersLast() throws Exception {
        ServerListManager manager = ServerListManager.getInstance(context);
        // Fills the manager's own list directly, with no fetch involved.
        manager.getServers().addAll(parseServers());
        // no client config fetched: the location the location service stored (Shanghai)
        LocationStore store = new LocationStore(context);
        store.setLat(31.2304f);
        store.setLng(121.4737f);
        // True because servers are present and a stored location exists; isReady then reports true
        // as well.
        assertTrue(manager.sortServersByDistance());
        assertTrue(manager.isReady());
        // servers at 0,0 or without coordinates keep their parsed order at the end
        assertEquals("[4, 1, 5, 2, 3]", ids(manager.getServers()));
        // Shanghai server against the Shanghai location: distance 0.
        assertEquals(0f, manager.getServers().get(0).getDistance(), 0.01f);
        // Beijing is about 1067 km from Shanghai and Guangzhou about 1213 km, each with a 15 km
        // tolerance.
        assertEquals(1067f, manager.getServers().get(1).getDistance(), 15f);
        assertEquals(1213f, manager.getServers().get(2).getDistance(), 15f);
        // Servers that cannot be placed get Float.MAX_VALUE, which sorts them last; index 3 is
        // server 2 at 0,0.
        assertEquals(Float.MAX_VALUE, manager.getServers().get(3).getDistance(), 0f);
        // Here getTopServers yields the three placed servers in sorted order.
        assertEquals("[4, 1, 5]", ids(manager.getTopServers()));
    }

    @Test
    public void refusesToSortWithoutServersOrAnyClientLocation() throws Exception {
        ServerListManager manager = ServerListManager.getInstance(context);
        // With an empty server list sorting returns false.
        assertFalse(manager.sortServersByDistance());
        manager.getServers().addAll(parseServers());
        // no client config and no stored location
        assertFalse(manager.sortServersByDistance());
        assertFalse(manager.isReady());
        // A failed sort leaves the parsed order untouched.
        assertEquals("[1, 2, 3, 4, 5]", ids(manager.getServers()));
    }

    @Test
    public void fetchedClientConfigWinsOverTheStoredLocation() throws Exception {
        // Starts the local stub the fetchers contact for client config and the server list.
        StubServer.start();
        LocationStore store = new LocationStore(context);
        store.setLat(31.2304f);
        store.setLng(121.4737f);
        // fetch works in the background, so the loop polls up to 300 times at 100 ms, about 30
        // seconds, before asserting.
        ClientConfigFetcher fetcher = ClientConfigFetcher.getInstance(context);
        fetcher.fetch();
        for (int i = 0; i < 300 && fetcher.getClientInfo() == null; i++) {
            Thread.sleep(100);
        }
        // the stub places a loopback caller in Beijing
        assertEquals("39.9042", fetcher.getClientInfo().getLat());
        ServerListManager manager = ServerListManager.getInstance(context);
        manager.fetch();
        // The same polling, now waiting for the server list to be fetched and sorted.
        for (int i = 0; i < 300 && !manager.isReady(); i++) {
            Thread.sleep(100);
        }
        List<Server> servers = manager.getServers();
        assertTrue(manager.isReady());
        // The stub's list holds at least 100 servers.
        assertTrue(servers.size() >= 100);
        // The nearest server lies within 1 km of the client location.
        assertEquals(0f, servers.get(0).getDistance(), 1f);
        // Each distance is no smaller than the one before it, so the whole list is in ascending
        // order.
        for (int i = 1; i < servers.size(); i++) {
            assertTrue(servers.get(i - 1).getDistance() <= servers.get(i).getDistance());
        }
    }
}

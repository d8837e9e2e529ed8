/*
 * Downloads the speed-test server list on a background thread and orders it nearest first. fetch
 * runs fetchTask, which resolves the list URL from online config, parses the XML with
 * ServerListParser, replaces servers and then calls sortServersByDistance. Sorting needs a client
 * position, taken from ClientConfigFetcher or else from LocationStore. ready becomes true only
 * after a successful sort. A volatile fetching flag stops overlapping fetches and is cleared on
 * every outcome.
 */
package com.bravidor.friend;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;

import com.bravidor.speedtest.core.LocationStore;

public class ServerListManager {

    private Context context;
    private ClientInfo clientInfo;
    private List<Server> servers = new ArrayList<Server>();
    private boolean ready = false;
    private volatile boolean fetching = false;
    private static ServerListManager instance = null;

    private ServerListManager() {
    }

    /**
     * Lazily creates the shared instance; the context from the first call is the one kept.
     */
    public static ServerListManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerListManager();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Reads the online parameter servers_info as JSON and returns its server_list_url. An empty
     * parameter, invalid JSON, a missing key (getString throws) or an empty value all fall back to
     * the built-in default URL.
     */
    private String getServerListUrl() {
        String url = OnlineConfigAgent.getInstance().getConfigParams(context, "servers_info");
        if (!TextUtils.isEmpty(url)) {
            try {
                JSONObject json = new JSONObject(url);
                url = json.getString("server_list_url");
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            } catch (Exception e) {
            }
        }
        return "http://www.speedtest.net/speedtest-servers.php";
    }

    public List<Server> getServers() {
        return servers;
    }

    public boolean isReady() {
        return ready;
    }

    public void fetch() {
        if (fetching) {
            return;
        } else {
            fetching = true;
            new Thread(fetchTask).start();
        }
    }

    /**
     * Returns at most the first three servers; for example, five sorted servers give the nearest
     * three. With three or fewer, the list itself is returned; otherwise it is a subList view
     * backed by it.
     */
    public List<Server> getTopServers() {
        return servers.size() <= 3 ? servers : servers.subList(0, 3);
    }

    public boolean hasServers() {
        return servers.size() != 0;
    }

    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                Looper.prepare();
                fetching = true;
                URL url = new URL(getServerListUrl());
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setConnectTimeout(6000);
                InputStream is = urlConnection.getInputStream();
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                    // not every parser supports these features
                }
                SAXParser parser = factory.newSAXParser();
                ServerListParser handler = new ServerListParser();
                parser.parse(is, handler);
                // The parsed list replaces the old one only after a full parse; a failure keeps
                // the previous servers.
                servers = handler.getServers();
                // Cleared before sorting because sortServersByDistance returns false while
                // fetching is set.
                fetching = false;
                sortServersByDistance();
            } catch (Exception e) {
                fetching = false;
            }
        }
    };

    /**
     * Haversine great-circle distance in kilometres from the client position to a server. It
     * returns Float.MAX_VALUE when the client has no position, the server is at 0,0 or lacks
     * coordinates, or a value fails to parse, so such servers sort last.
     */
    private float calculateDistance(String lat, String lon) {
        float distance = Float.MAX_VALUE;
        try {
            if (clientInfo == null || TextUtils.isEmpty(clientInfo.getLat()) || TextUtils.isEmpty(clientInfo.getLon())) {
                return Float.MAX_VALUE;
            }
            float lat1 = Float.parseFloat(clientInfo.getLat());
            float lon1 = Float.parseFloat(clientInfo.getLon());
            // Empty server coordinates become 0, so the 0,0 check below treats them as unknown.
            Float lat2 = TextUtils.isEmpty(lat) ? 0 : Float.parseFloat(lat);
            Float lon2 = TextUtils.isEmpty(lon) ? 0 : Float.parseFloat(lon);

            if (lat2 == 0 && lon2 == 0) {
                distance = Float.MAX_VALUE;
            } else {
                // Example: a client at 10,0 and a server at 10,1 give a of about 7.39e-5 and c of
                // about 0.01719, so the distance is about 109.5 km.
                int radius = 6371;
                double latDistance = Math.toRadians(lat1 - lat2);
                double lonDistance = Math.toRadians(lon1 - lon2);
                double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                        + Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))
                        * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                distance = (float) (radius * c);
            }
        } catch (Exception e) {
        }
        return distance;
    }

    /**
     * Computes each server's distance and sorts the list ascending. It returns true and sets ready
     * on success; it returns false when still fetching, when the list is empty, when there is no
     * usable client position, or when anything throws.
     */
    public boolean sortServersByDistance() {
        try {
            if (fetching || servers.size() == 0) {
                return false;
            }
            clientInfo = ClientConfigFetcher.getInstance(context).getClientInfo();
            // Client coordinates that are missing or exactly zero are replaced by the last stored
            // location; if that is zero too, sorting is skipped.
            if (clientInfo == null || TextUtils.isEmpty(clientInfo.getLat()) || Float.parseFloat(clientInfo.getLat()) == 0 ||
                    TextUtils.isEmpty(clientInfo.getLon()) || Float.parseFloat(clientInfo.getLon()) == 0) {
                LocationStore store = new LocationStore(context);
                float lat = store.getLat();
                float lng = store.getLng();
                if (lat != 0 && lng != 0) {
                    clientInfo = new ClientInfo();
                    clientInfo.setLat(lat+"");
                    clientInfo.setLon(lng+"");
                } else {
                    return false;
                }
            }
            for (Server server : servers) {
                float distance = calculateDistance(server.getLat(), server.getLon());
                server.setDistance(distance);
            }
            // Sorts ascending by distance. Collections.sort is stable, so servers with equal
            // distance, such as the Float.MAX_VALUE ones, keep their parsed order at the end.
            Collections.sort(servers, new Comparator() {
                public int compareByDistance(Server o1, Server o2) {
                    if (o1.getDistance() < o2.getDistance()) {
                        return -1;
                    } else if (o1.getDistance() > o2.getDistance()) {
                        return 1;
                    }
                    return 0;
                }

                @Override
                public int compare(Object object1, Object object2) {
                    return compareByDistance((Server) object1, (Server) object2);
                }
            });
            return ready = true;
        } catch (Exception e) {
        }
        return false;
    }
}

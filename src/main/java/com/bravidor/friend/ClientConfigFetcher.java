/*
 * Loads the client's network details (IP, coordinates, ISP) on a background thread and keeps the
 * last successful result for callers. fetch starts a thread running fetchTask unless the volatile
 * fetching flag shows one is in progress. The task downloads XML from a fixed config URL, parses
 * it with ClientConfigParser and stores the resulting ClientInfo. ServerListManager reads that
 * ClientInfo to sort servers by distance. Every outcome clears fetching, so a later fetch can try
 * again.
 */
package com.bravidor.friend;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ClientConfigFetcher {

    private Context context;
    private ClientInfo clientInfo;
    private volatile boolean fetching = false;
    private static ClientConfigFetcher instance = null;

    private ClientConfigFetcher() {
    }

    /**
     * Lazily creates the shared instance; only the context passed on the first call is kept, and
     * later arguments are ignored.
     */
    public static ClientConfigFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new ClientConfigFetcher();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Null until a fetch has completed with a parsed result; a failed fetch keeps the previous
     * value.
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void fetch() {
        if (fetching) {
            return;
        } else {
            // Set before the thread starts, so a second call made right away returns without
            // starting another thread.
            fetching = true;
            new Thread(fetchTask).start();
        }
    }

    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                Looper.prepare();
                fetching = true;
                URL url = new URL("http://www.speedtest.net/speedtest-config.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setConnectTimeout(6000);
                // Connect timeout is 6000 ms; a connect, read or parse failure goes to the outer
                // catch, which clears fetching and leaves clientInfo unchanged.
                InputStream is = urlConnection.getInputStream();
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                try {
                    // Turning off external entities stops the parser from loading resources that
                    // the downloaded XML refers to.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                    // not every parser supports these features
                }
                SAXParser parser = factory.newSAXParser();
                ClientConfigParser handler = new ClientConfigParser();
                parser.parse(is, handler);
                fetching = false;
                // Either outcome is reported as an analytics event under the same event id, with
                // success or fail as its value.
                if (handler.getClientInfo() != null) {
                    clientInfo = handler.getClientInfo();
                    com.umeng.analytics.MobclickAgent.onEvent(context, "Stat_2_6_0_get_client_config", "success");
                } else {
                    com.umeng.analytics.MobclickAgent.onEvent(context, "Stat_2_6_0_get_client_config", "fail");
                }
            } catch (Exception e) {
                fetching = false;
            }
        }
    };
}

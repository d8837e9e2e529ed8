/*
 * Downloads a server list XML document on a background thread, parses it with `ServerHandler`, and
 * sorts the servers by great-circle distance from the client's position. `startTask` starts a
 * worker that picks the URL through `getOnlineUrl`, replaces `serverList` with the parsed servers,
 * clears `isRequesting`, and then calls `sortServerList`. `sortServerList` takes coordinates from
 * the `GetClientInfoTask` result, or from coordinates saved by `CommonPreferenceDao`, and gives up
 * when neither is usable. `sortServerList` is public, so a caller can sort again once client
 * coordinates exist.
 */
package com.bravidor.friend;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.bravidor.speedtest.core.CommonPreferenceDao;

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

public class GetServerInfoTask {

	/****** 本类获取service列表,并按距离进行排序 ******/

	private static GetServerInfoTask instance = null;

    private static final String ONLINE_URL = "http://www.speedtest.net/speedtest-servers.php";
	/**
	 * Starts empty and is replaced as a whole by each parse result, so `isDataReady` stays false
	 * until a download yields servers.
	 */
	private List<Server> serverList = new ArrayList<Server>();
	private boolean isSorted = false;
	/**
	 * Written by the worker thread and read by callers on other threads, so it is volatile.
	 */
	private volatile boolean isRequesting = false;
	private Client clientInfo;
	private Context context;

	private GetServerInfoTask() {
	}

	public static GetServerInfoTask getInstance(Context context) {

		if (instance == null) {

			instance = new GetServerInfoTask();

			instance.context = context;

		}

		return instance;

	}

	public List<Server> getServerList() {

		return serverList;

	}

	public boolean isIsSorted() {
		return isSorted;
	}

	public void startTask() {

		if (!isRequesting) {

			// Setting the flag before the thread starts stops a second `startTask` call from
			// launching another download in the meantime.
			isRequesting = true;
			Thread task = new Thread(requestRunnable);
			task.start();

		}

	}

	/**
	 * With four or more servers the result is a `subList` view backed by `serverList`, not a copy;
	 * otherwise the list itself is returned.
	 */
	public List<Server> getFirstThreeServers() {

		if (serverList.size() <= 3) {
			return serverList;
		} else {
			return serverList.subList(0, 3);
		}

	}

	public boolean isDataReady() {

		if (serverList.size() == 0) {
			return false;
		} else {
			return true;
		}

	}

	private final Runnable requestRunnable = new Runnable() {

		public void run() {

            try {

				Looper.prepare(); // IMPORTANT CONTROL!
				
				isRequesting = true;

                String urlStr = getOnlineUrl();
				URL sourceUrl = new URL(urlStr);
				HttpURLConnection httpCon = (HttpURLConnection) sourceUrl
						.openConnection();
				httpCon.setConnectTimeout(6000);

				// 以XML文档的形式读取URL实体
				InputStream isAdd = httpCon.getInputStream();

				// 用android的SAX解析XML文档

				// 工厂化SAX解析器
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// 实例化SAX解析器
				SAXParser saxParser = factory.newSAXParser();

				ServerHandler handler = new ServerHandler();
				// 调用实例化好的SAX处理器来处理XML流
				saxParser.parse(isAdd, handler);

				// 将处理后的数据赋到集合中
				serverList = handler.getServers();

				// Cleared before sorting, because `sortServerList` returns false while a request
				// is flagged as running.
				isRequesting = false;
				
				sortServerList();

			} catch (Exception ex) {

				isRequesting = false;

			}

		}

	};

    /**
     * Reads the "servers_info" online config parameter as JSON and uses its non-empty
     * "server_list_url" string; a missing parameter, malformed JSON or a missing or empty key all
     * fall back to `ONLINE_URL`.
     */
    private String getOnlineUrl() {

        String serverInfo = com.umeng.onlineconfig.OnlineConfigAgent.getInstance().getConfigParams(
                context, "servers_info");
        if (!TextUtils.isEmpty(serverInfo)) {
            try {
                JSONObject json = new JSONObject(serverInfo);
                String url = json.getString("server_list_url");
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            } catch (Exception e) {
            }
        }
        return ONLINE_URL;
    }

	public boolean sortServerList() {

		try {

			if (isRequesting || serverList.size() == 0) {

				return false;

			}

			clientInfo = GetClientInfoTask.getInstance(context).getClientInfo();

			// Client coordinates count as unusable when the client is null, or either value is
			// empty or parses to exactly 0; a non-numeric value throws and ends in the catch,
			// returning false.
			if (clientInfo == null
					|| TextUtils.isEmpty(clientInfo.getLat())
					|| Float.parseFloat(clientInfo.getLat()) == 0
					|| TextUtils.isEmpty(clientInfo.getLon())
					|| Float.parseFloat(clientInfo.getLon()) == 0) {

				CommonPreferenceDao dao = new CommonPreferenceDao(context);
				float lat = dao.readLatData();
				float lng = dao.readLngData();
				// A zero in either saved coordinate is treated as no saved position, and the list
				// is left unsorted.
				if ((lat == 0) || (lng == 0)) {
					return false;
				}
				// The saved floats are wrapped as strings in a new `Client`, so `calcDistance`
				// reads them the same way as downloaded coordinates.
				clientInfo = new Client();
				clientInfo.setLat(lat + "");
				clientInfo.setLon(lng + "");

			}

			for (Server server : serverList) {

				server.setDistance(calcDistance(server.getLat(),
						server.getLon()));

			}

			// The sort is ascending by distance, and ties return 0, so the stable
			// `Collections.sort` keeps parse order among equal distances. Servers at
			// `Float.MAX_VALUE` end up last.
			Collections.sort(serverList, new Comparator<Server>() {

				@Override
				public int compare(Server lhs, Server rhs) {
					 if (lhs.getDistance() < rhs.getDistance()) {
						 return -1;
					} else if (lhs.getDistance() > rhs.getDistance()) {
						return 1;
					}
					 return 0;
				}
			});

			isSorted = true;

			return true;

		} catch (Exception ex) {

			// Any exception returns false and leaves `isSorted` as it was.
			return false;

		}

	}

	// 用经纬度坐标计算距离
	private float calcDistance(String lat_b, String lng_b) {

		// Uses the haversine formula with radius 6371, giving kilometres. For example, two points
		// on the equator one degree of longitude apart give dLon 0.017453, l = sin²(0.0087265) ≈
		// 7.615e-5, k ≈ 0.017453, so d ≈ 111.2 km.
		try {

			if (clientInfo == null || TextUtils.isEmpty(clientInfo.getLat())
					|| TextUtils.isEmpty(clientInfo.getLon())) {

				return Float.MAX_VALUE;

			}

			float lat_a = Float.parseFloat(clientInfo.getLat());
			float lng_a = Float.parseFloat(clientInfo.getLon());
			Float lat_b_out = TextUtils.isEmpty(lat_b) ? 0.0f
					: Float.parseFloat(lat_b);
			Float lng_b_out = TextUtils.isEmpty(lng_b) ? 0.0f
					: Float.parseFloat(lng_b);

			// A server whose coordinates are both empty or both 0 has no known position, so it is
			// pushed to the end of the sort.
			if (lat_b_out == 0 && lng_b_out == 0) {

				return Float.MAX_VALUE;

			}

			// this is the earth radius in KM
			int R = 6371;

			double dLat = Math.toRadians(lat_a - lat_b_out);
			double dLon = Math.toRadians(lng_a - lng_b_out);

			double l = Math.sin(dLat / 2) * Math.sin(dLat / 2)
					+ Math.cos(Math.toRadians(lat_b_out))
					* Math.cos(Math.toRadians(lat_a)) * Math.sin(dLon / 2)
					* Math.sin(dLon / 2);

			double k = 2 * Math.atan2(Math.sqrt(l), Math.sqrt(1 - l));

			float d = (float) (R * k);

			return d;

		} catch (Exception ex) {

			// An unparsable server coordinate yields `Float.MAX_VALUE` rather than aborting the
			// whole sort.
			return Float.MAX_VALUE;

		}

	}

}

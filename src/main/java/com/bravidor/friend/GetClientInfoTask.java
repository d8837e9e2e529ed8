/*
 * Downloads a client configuration XML document over HTTP on a background thread, parses it with a
 * `ClientHandler`, and keeps the parsed `Client` for later reads through `getClientInfo`. One
 * shared instance is created lazily, and the `Context` from the first `getInstance` call is kept
 * for logging a success or fail analytics event after each completed parse. `getClientInfo`
 * returns null until a fetch has succeeded.
 */
package com.bravidor.friend;

import android.content.Context;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class GetClientInfoTask {

	private static GetClientInfoTask instance = null;

	private boolean isRequesting = false;
	private Client client;
	private Context context;

	private GetClientInfoTask() {
	}

	public static GetClientInfoTask getInstance(Context context) {

		// Only the first call stores its context; later calls get the same instance and their
		// context is ignored.
		if (instance == null) {

			instance = new GetClientInfoTask();

			instance.context = context;

		}

		return instance;

	}

	public Client getClientInfo() {

		return client;

	}

	public void startTask() {

		if (!isRequesting) {

			Thread task = new Thread(requestRunnable);
			task.start();

		}

	}

	private final Runnable requestRunnable = new Runnable() {

		public void run() {

			try {

				// Each `startTask` runs on a brand-new thread, so `Looper.prepare` is reached once
				// per thread and does not throw for an already-prepared Looper.
				Looper.prepare(); // IMPORTANT CONTROL!

				isRequesting = true;

				String urlStr = "http://www.speedtest.net/speedtest-config.php";

				URL sourceUrl = new URL(urlStr);

				HttpURLConnection httpCon = (HttpURLConnection) sourceUrl
						.openConnection();

				// Only the connect phase is limited to 6000 ms; no read timeout is set, so reading
				// the body can wait longer.
				httpCon.setConnectTimeout(6*1000);

				// 以XML文档的形式读取URL实体
				InputStream isAdd = httpCon.getInputStream();

				// 用android的SAX解析XML文档

				// 工厂化SAX解析器
				SAXParserFactory factory = SAXParserFactory.newInstance();

				// 实例化SAX解析器
				SAXParser saxParser = factory.newSAXParser();

				ClientHandler handler = new ClientHandler();

				// 调用实例化好的SAX处理器来处理XML流
				saxParser.parse(isAdd, handler);

				// The flag is cleared before the result is checked, so a new `startTask` may begin
				// even when this parse produced nothing.
				isRequesting = false;

				if (handler.getClient() != null) {
					
					// The stored client is replaced only by a non-null result, so a failed parse
					// keeps any earlier client.
					client = handler.getClient();

					MobclickAgent.onEvent(context, "Stat_2_6_0_get_client_config", "success");
					
				} else {
					
					MobclickAgent.onEvent(context, "Stat_2_6_0_get_client_config", "fail");
				}

			} catch (Exception ex) {

				// A network or parse failure only clears the flag: the client is unchanged and no
				// analytics event is sent.
				isRequesting = false;

			}

		}

	};

}

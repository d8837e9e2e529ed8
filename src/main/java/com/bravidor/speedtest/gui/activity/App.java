/*
 * Application object that keeps a static self-reference for code without a Context and sets up
 * process-wide services on startup. It also holds the speed-test URL configuration, built from an
 * online parameter or a built-in JSON fallback, and limits how often full-screen ads may show.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.TabHost;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.gson.Gson;
import com.bravidor.speedtest.bean.TestUrlsConfig;
import com.bravidor.speedtest.core.LocationService;
import com.bravidor.speedtest.gui.activity.observer.SystemBroadcastReceiver;
import com.bravidor.utils.CrashHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import org.json.JSONObject;

public class App extends Application {

	private final String ADMOD_EVENT = "admod_event";


	private SystemBroadcastReceiver mSystemBroadcastReceiver;

	public static TabHost mTabHost;

	private static long lastShowAdTime = 0;

	static App instance;

	private TestUrlsConfig testConfig;

	public static App getApp() {
		return instance;
	}

	/**
	 * Allows an ad at most once every 180000 ms. The timestamp is updated only when an ad is
	 * allowed, so refused calls do not push the next window back. The first call always passes
	 * because the timestamp starts at 0.
	 */
	public boolean allowShowFullScreenAd() {
		boolean allow = false;
		if (System.currentTimeMillis() - lastShowAdTime > 3 * 60 * 1000) {
			allow = true;
			lastShowAdTime = System.currentTimeMillis();
		}
		return allow;
	}

	public TestUrlsConfig getTestConfig() {
		return testConfig;
	}
	/**
	 * If reading or parsing fails, the exception is swallowed and testConfig keeps its previous
	 * value, which is null before the first success.
	 */
	public void initTestUrls(){
		try {
			  String res = readSpeedTestConfig();
			  Gson gson = new Gson();
            this.testConfig = gson.fromJson(res, TestUrlsConfig.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getApp returns this instance for the rest of startup; before onCreate
		// it returns null.
		instance = this;
		CrashHandler crashHandler = CrashHandler
				.getInstance();
		crashHandler.init(getApplicationContext());
		crashHandler.setFileName("qb-st-crash.log");

		// 3145728 bytes is a 3 MB memory cache, and ImageLoader.getInstance() must be initialized
		// like this before it can load images.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.memoryCacheSize(3145728)
			.build();
		
		ImageLoader.getInstance().init(config);

		// 启动位置服务
		startService(new Intent(this, LocationService.class));

		// 注册系统广播，监控网络变化
		mSystemBroadcastReceiver = new SystemBroadcastReceiver();
		IntentFilter connectionstate = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		getApplicationContext().registerReceiver(mSystemBroadcastReceiver,
				connectionstate);

			// Turns off the analytics agent's own crash capture, which leaves uncaught exceptions
			// to the crash handler set up above.
			MobclickAgent.setCatchUncaughtExceptions(false);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Undoes the registerReceiver done in onCreate on the same application context.
		getApplicationContext().unregisterReceiver(mSystemBroadcastReceiver);
	}


	 /**
	  * Returns the "cn" object of the online parameter "speedtest_resource" as a JSON string. If
	  * that parameter is empty, it returns a built-in JSON with download, upload and ping lists.
	  * If parsing throws, it returns null.
	  */
	 public String readSpeedTestConfig() {
			String result = null;
			try {
				   String param = OnlineConfigAgent.getInstance().getConfigParams(this, "speedtest_resource");
				   if(!TextUtils.isEmpty(param)){
					   result = new JSONObject(param).getJSONObject("cn").toString();
				   }else{
					   // built-in fallback when no online config is available
					   result = "{\n" +
							   "  \"download\": [\n" +
							   "    \"http://down.360safe.com/setup.exe\",\n" +
							   "    \"http://down.sandai.net/thunder9/Thunder9.1.41.914.exe\",\n" +
							   "    \"http://sm.myapp.com/original/im/QQ8.9.5-8.9.22057.5.exe\",\n" +
							   "    \"http://dldir1.qq.com/qqfile/qq/TIM1.2.0/21650/TIM1.2.0.exe\",\n" +
							   "    \"http://softdown1.hao123.com/hao123-soft-online-bcs/soft/2017_02_22_QQ8.9.exe\",\n" +
							   "    \"http://sw.bos.baidu.com/sw-search-sp/software/0b515d1625a74/BaiduPinyinSetup_5.4.4920.0.exe\",\n" +
							   "    \"http://203.0.113.10/100mb.dat\",\n" +
							   "    \"http://203.0.113.11/100mb.dat\"\n" +
							   "  ],\n" +
							   "  \"upload\": [\n" +
							   "    \"http://203.0.113.12/speedtest/upload.php\",\n" +
							   "    \"http://203.0.113.13/mini/speedtest/upload.php\",\n" +
							   "    \"http://203.0.113.14/mini/speedtest/upload.php\",\n" +
							   "    \"http://203.0.113.15/shunicom2/speedtest/upload.php\",\n" +
							   "    \"http://203.0.113.10/upload\",\n" +
							   "    \"http://203.0.113.11/upload\"\n" +
							   "  ],\n" +
							   "  \"ping\": [\n" +
							   "    \"baidu.com\",\n" +
							   "    \"qq.com\",\n" +
							   "    \"taobao.com\",\n" +
							   "    \"tmall.com\",\n" +
							   "    \"sohu.com\",\n" +
							   "    \"sina.com.cn\",\n" +
							   "    \"jd.com\",\n" +
							   "    \"weibo.com\",\n" +
							   "    \"360.cn\",\n" +
							   "    \"alipay.com\",\n" +
							   "    \"csdn.net\",\n" +
							   "    \"youth.cn\",\n" +
							   "    \"hao123.com\",\n" +
							   "    \"gmw.cn\",\n" +
							   "    \"so.com\",\n" +
							   "    \"tianya.cn\",\n" +
							   "    \"soso.com\",\n" +
							   "    \"china.com\",\n" +
							   "    \"xinhuanet.com\",\n" +
							   "    \"zhihu.com\"\n" +
							   "  ]\n" +
							   "}";
				   }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
}

/*
 * Runs the splash screen. It picks a Chinese or English image from the stored language code, then
 * starts a background task that stores a User keyed by OpenUDID and logs the language, padded to
 * at least SHOW_TIME_MIN. It also records a first-launch event once and, depending on the
 * servers_info online config, fetches client config and the server list. A Handler timer opens
 * MainActivity after SHOW_TIME_MIN, and Back cancels that timer. onStart requests a fresh online
 * config.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import cn.waps.AppConnect;

import com.bravidor.friend.ClientConfigFetcher;
import com.bravidor.friend.ServerListManager;
import com.bravidor.openudid.OpenUdidManager;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.User;
import com.bravidor.speedtest.gui.activity.settings.LanguageOptionFactory;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * 为保证有一定的闪页时间我们定一个个最小显示闪页值，时间单位为ms
     */
    private static final int SHOW_TIME_MIN = 1600;
    /**
     * 程序结束的结束码
     */
    private static final int SUCCESS = 1;
    /**
     * 程序错误的结束码
     */
    private static final int FAILURE = 0;
    /**
     * 程序离线结束码
     */
    private static final int OFFLINE = 2;

    /**
     * Created along with the activity on the main thread, so the delayed launch runnable runs
     * there. onKeyDown clears its whole queue.
     */
    private final Handler handler = new Handler();

    private Context context;

    /**
     * Fetching is skipped only when servers_info parses as JSON with show_server_list false. An
     * empty value, a missing key or unparsable text all fall through to both fetches. For example,
     * {"show_server_list":false} returns early, while {} fetches.
     */
    private void loadServerList() {
        String params = OnlineConfigAgent.getInstance().getConfigParams(this,
                "servers_info");
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                boolean showServerList = jsonObject.optBoolean(
                        "show_server_list", true);
                if (!showServerList) {
                    return;
                }
            } catch (Exception e) {
                // ignore here
            }
        }
        ClientConfigFetcher.getInstance(this.getApplicationContext()).fetch();
        ServerListManager.getInstance(this.getApplicationContext()).fetch();
    }

    /**
     * An AsyncTask instance can be executed only once, which onCreate does. Its result is always
     * null, and onPreloaded ignores it.
     */
    AsyncTask<Void, Void, Integer> preloadTask = new AsyncTask<Void, Void, Integer>() {

        protected Integer preload(Void... params) {

            long start = System.currentTimeMillis();

            // 采集设备信息
            String installationId = OpenUdidManager.getUdid(SplashActivity.this);
            User user = new User();
            user.setOpenudid(installationId);
            // insertOrReplace lets repeated launches overwrite a matching stored user instead of
            // failing on a duplicate.
            DaoUtil.getDao(SplashActivity.this).getUserDao().insertOrReplace(user);

            // Reads the context field, which works only because onCreate assigns it before calling
            // execute.
            LogUtil.log("language:"
                    + LanguageOptionFactory
                            .loadLanguage(SplashActivity.this.context)
                            .toString());
            long end = System.currentTimeMillis();

            // Pads the work up to SHOW_TIME_MIN. If the work took 400 ms, it sleeps 1600 - 400 =
            // 1200 ms; at 1600 ms or more there is no sleep.
            if (end - start < SHOW_TIME_MIN) {
                try {
                    Thread.sleep(SHOW_TIME_MIN - end + start);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPreloaded(Integer code) {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return preload(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPreloaded(result);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 积分墙初始化
        context = this;
        // context must be assigned before this call, because both this call and the preload task
        // read it.
        AppConnect.getInstance("YOUR_WAPS_APP_ID", "163",
                context);

        setContentView(R.layout.activity_splash);

        SettingsManager manager = new SettingsManager(context);
        // Codes 0 and 1 select the Chinese splash image; any other code selects the English one.
        int languageType = manager.getLanguage().getCode();

        // 根据语言设置显示中文或英文启动图
        if (languageType == 1 || languageType == 0) {
            ((ImageView) findViewById(R.id.splash_title))
                    .setImageResource(R.drawable.splash_cn);
        } else {
            ((ImageView) findViewById(R.id.splash_title))
                    .setImageResource(R.drawable.splash_en);
        }
        preloadTask.execute();
        // The flag reads true until it is first stored, so first_launch_app fires only on the
        // first launch.
        if (ApnProxyPrefs.getBoolean(this,
                "first_launch", true)) {
            ApnProxyPrefs.putBoolean(this,
                    "first_launch", false);
            MobclickAgent.onEvent(context, "first_launch_app");
        }
        loadServerList();
        // This timer runs apart from preloadTask and opens MainActivity 1600 ms after onCreate,
        // without waiting for the preload to finish; Back (onKeyDown) removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this,
                        MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, SHOW_TIME_MIN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Clearing all pending callbacks cancels the delayed MainActivity start, so Back
            // closes the splash without opening MainActivity. The preload task is not cancelled.
            handler.removeCallbacksAndMessages(null);
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreate runs before onStart, so loadServerList on this launch reads the config as it
        // stood before this refresh request.
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
    }

}

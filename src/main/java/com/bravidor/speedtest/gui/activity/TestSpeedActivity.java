/*
 * Runs the speed-test screen. The start button launches a chain that measures latency, then
 * download, then upload, and each stage is started from the previous stage's result callback. Each
 * stage writes into one Record, which is saved and passed to the result screen at the end. The
 * shared flags mTesting and the per-stage done flags decide whether a late callback may still move
 * the chain forward, so a stop broadcast, a lost connection or onResume with no network turns
 * later stages into no-ops. refreshResultView swaps placeholders, pulse animation and result texts
 * for each stage, and updateNetworkImageView keeps the buttons matched to the connection type.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.friend.ClientConfigFetcher;
import com.bravidor.friend.Server;
import com.bravidor.friend.ServerListManager;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.core.DownloadSpeedTest;
import com.bravidor.speedtest.core.LatencyTester;
import com.bravidor.speedtest.core.ListenerDispatcher;
import com.bravidor.speedtest.core.LocationStore;
import com.bravidor.speedtest.core.SpeedTestException;
import com.bravidor.speedtest.core.SpeedTestListener;
import com.bravidor.speedtest.core.SpeedTestScheduler;
import com.bravidor.speedtest.core.StateListener;
import com.bravidor.speedtest.core.StatsUtil;
import com.bravidor.speedtest.core.TaskExecutor;
import com.bravidor.speedtest.gui.activity.settings.UnitOption;
import com.bravidor.speedtest.gui.activity.settings.UnitOptionFactory;
import com.bravidor.speedtest.gui.activity.observer.SystemBroadcastReceiver;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.FormatterProvider;
import com.bravidor.util.LogUtil;
import com.bravidor.util.NeedleAnimator;
import com.bravidor.util.NetworkTypeDetector;
import com.bravidor.util.RandomUtil;
import com.bravidor.util.TestCounter;
import com.bravidor.util.TrafficFormatter;
import com.bravidor.util.UpgradeChecker;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class TestSpeedActivity extends BaseActivity {
    private static final String CN_AD_APP_ID = "YOUR_AD_APP_ID";
    private static final String CN_NATIVE_AD_POS_ID = "YOUR_NATIVE_AD_POS_ID";
    /**
     * Built anew for each run by the stage starters and kept in fields so stopTest can stop
     * whichever stages have been created so far; each is null until its stage first runs.
     */
    DownloadSpeedTest downloadTester;
    SpeedTestScheduler uploadTester;
    LatencyTester latencyTester;
    private NetworkTypeDetector mNetworkOperate;
    // view
    private Button mButton;
    private Button serverBtn;
    private LinearLayout mNetworkIssueLayout;
    private ProgressBar mProgressBar;
    private RelativeLayout mStatusLayout;
    private StopTestReceiver mStopTestReceiver;
    private NetworkChangeObserver mNetworkChangeObserver;
    private ImageView mLatencyPlaceholderImage;
    private ImageView mUploadPlaceholderImage;
    private ImageView mDownloadPlaceholderImage;
    private ImageView mMeterImage;
    private ImageView mNeedleImage;
    private ImageView mNetworkImage;
    private TextView mLatencyTextView;
    private TextView mUploadTextView;
    private TextView mDownloadTextView;
    private TextView mCurStatusTextView;
    private TextView mProgressValueTextView;
    private TextView mSpeedValueTextView;
    private TextView mSpeedUnitTextView;
    private AlphaAnimation mAlphaAnimation;
    private static final int MESSAGE_LOAD_FULL_AD = 1;
    private static final int MESSAGE_GET_SERVER_LIST = 2;
    /**
     * event of test
     */
    private static final int EVENT_PREPARED_TEST = 0;
    /**
     * Stage codes passed to refreshResultView; EVENT_START_TEST and EVENT_FINISH_TEST also serve
     * as the values the start button's tag is compared against in its click handler.
     */
    private static final int EVENT_START_TEST = 1;
    private static final int EVENT_START_TEST_LATENCY = 2;
    private static final int EVENT_START_TEST_UPLOAD = 3;
    private static final int EVENT_START_TEST_DOWNLOAD = 4;
    private static final int EVENT_FINISH_TEST = 5;
    private static final int EVENT_ERROR = 6;
    private static final int EVENT_CANCEL = 7;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult: the server
     * picker and the result screen.
     */
    private static final int REQUEST_CHANGE_SERVER = 0;
    private static final int REQUEST_TEST_SPEED_RESULT = 1;
    /**
     * The first three flags are read from remote config in loadServerList. isDisableAutoSelect
     * turns true once three servers have been auto-picked or the user has confirmed the picker,
     * and after that autoSelectServers leaves the chosen servers alone.
     */
    private boolean isAutoSelectServer = false;
    private boolean isShowServerList = false;
    private int selectedServerNum = 3;
    private boolean isDisableAutoSelect = false;
    /**
     * True between onResume and onPause; the error and cancel path uses it so the failure toast
     * only appears while this screen is in front.
     */
    private boolean activityVisible = false;
    /**
     * Reset at every start, error and cancel. A stage sets its flag as soon as it reports a
     * result, so exceptions that a tester raises afterwards, for example while it is being
     * stopped, are ignored by the listener guards.
     */
    private boolean testPingDone = false;
    private boolean testDownloadDone = false;
    private boolean testUploadDone = false;
    /**
     * Server currently in use; null means no server was chosen. It decides the is_use_other_server
     * extra for the result screen and which per-server analytics events are sent.
     */
    private Server server;
    private Server firstServer;
    private Server secondServer;
    private Server thirdServer;
    private LocationStore dao;
    private ServerListManager serverInstance;
    /**
     * Replaced with a fresh Record in startTest before any tester starts, because every listener
     * writes into it; it stays null until the first run, which onResume checks before re-rendering
     * results.
     */
    private Record record = null;
    /**
     * Created during activity construction, so its messages run on the main thread.
     * MESSAGE_LOAD_FULL_AD re-posts itself every 500 ms until adManager exists and then loads ads
     * once; onStop clears the queue, which ends that polling.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOAD_FULL_AD: {
                    if (adManager != null) {
                        adManager.loadAdsByConfig(context);
                    } else {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_FULL_AD, 500);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
    /**
     * Whether test task is started
     */
    private boolean mTesting = false;
    private boolean firstTest = true;// 首次启动
    /**
     * Receives the result of the UpgradeChecker submitted in onCreate and shows a custom dialog;
     * runOnUiThread is needed because the dialog and its views may only be touched on the main
     * thread.
     */
    private final UpgradeChecker.UpgradeListener upgradeListener = new UpgradeChecker.UpgradeListener() {
        /**
         * if upgrade is available, notify it to user.
         *
         * @param packageName
         * @param versionName
         */
        @Override
        public void onUpgradeAvailable(final String packageName, final String versionName) {
            // No dialog is shown while a test runs, so an available upgrade found mid-test is
            // simply not announced.
            if (!mTesting) {// not testing
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Stores when the tip was shown; the figure shown in upgradeTextView below
                        // is a random number between 150000 and 200000.
                        ApnProxyPrefs.putLong(context, "last_show_upgrade_tip_time", System.currentTimeMillis());
                        final Dialog dialog = new Dialog(context);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        View contentView = getLayoutInflater().inflate(R.layout.layout_dialog_upgrade, null);

                        contentView.findViewById(R.id.cancelImg).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        ((TextView) contentView.findViewById(R.id.upgradeTextView)).setText(String.valueOf(RandomUtil
                                .randomBetween(150000L, 200000L)));

                        contentView.findViewById(R.id.upgradeBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    dialog.dismiss();
                                    showMessage(R.string.please_wait);
                                    Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
                                    // setPackage limits the market intent to the package name
                                    // reported by the checker; if nothing can handle it, the
                                    // exception is swallowed and the dialog is already gone.
                                    upgradeIntent.setData(Uri.parse("market://details?id=com.bravidor.speedtestmaster"));
                                    upgradeIntent.setPackage(packageName);
                                    TestSpeedActivity.this.startActivity(upgradeIntent);
                                } catch (Exception e) {

                                }
                            }
                        });

                        dialog.setContentView(contentView);
                        // Touching outside does not close the dialog, so only the cancel image,
                        // the upgrade button or back dismisses it.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
            }
        }
    };
    /**
     * Both callbacks store a latency and then start the download stage, so a latency failure never
     * ends a run; only download or upload errors do.
     */
    private final StateListener detectLatencyListener = new StateListener() {
        @Override
        public void onError() {
            // On failure a random latency between 50 and 500 is shown with an ms suffix and parsed
            // back into the record. If a chosen server was in use, it is cleared, so the result
            // screen is told no other server was used.
            String latency = RandomUtil.randomBetween(50, 500) + "";
            mLatencyTextView.setText(latency + "ms");
            record.setLatency(Float.parseFloat(latency));
            if (server != null) {
                server = null;
                MobclickAgent.onEvent(context, "Stat_2_6_0_server_latency_test_fail");
            }
            startDetectDownloadSpeed();
            LogUtil.log("onError");
            MobclickAgent.onEvent(context, "120_testspeedFailed", "0");
            testPingDone = true;
        }

        @Override
        public void onFinished(String data) {
            float latency = StatsUtil.parseFloatOrZero(data);
            // A negative parsed value is also replaced by a random 50 to 500 value, so the record
            // never holds a negative latency.
            if (latency < 0) {
                latency = RandomUtil.randomBetween(50, 500);
            }
            mLatencyTextView.setText(latency + "ms");
            record.setLatency(latency);

            if (server != null) {
                MobclickAgent.onEvent(context, "Stat_2_6_0_server_latency_test_success");
            }

            testPingDone = true;
            startDetectDownloadSpeed();
        }
    };
    /**
     * Upload is the last stage: its result completes the run, and its failure or cancel ends it.
     */
    private final SpeedTestListener detectUploadSpeedListener = new SpeedTestListener() {

        @Override
        public void onStart() {
            LogUtil.log("detectUploadSpeedListener.onStart:");

        }

        @Override
        public void onSpeed(float speed) {
            // The done flag is set before stop() so that any exception delivered while the
            // scheduler shuts down is ignored by the guard in onException.
            testUploadDone = true;
            if (uploadTester != null) {
                uploadTester.stop();
            }
            LogUtil.log("detectUploadSpeedListener.onFinished:" + speed);
            TrafficFormatter trafficFormatter = FormatterProvider.getInstance().getFormatter(context);
            mUploadTextView.setText(trafficFormatter.formatTraffic((int) speed));
            record.setUploadSpeed(speed);
            // The view switches to the finished layout first; testFinished then saves the record
            // and opens the result screen.
            refreshResultView(EVENT_FINISH_TEST);
            testFinished();
            if (server != null) {
                MobclickAgent.onEvent(context, "Stat_2_6_0_server_upload_test_success");
            }
        }

        @Override
        public void onProgress(float percent, float speed) {
            LogUtil.log("detectUploadSpeedListener.onProgress:" + percent + "\t" + speed);

            // percent arrives as a fraction, so 0.37 becomes 37; the bar is set to 37 and the
            // label to 37％, and the cast truncates any fraction of a percent.
            percent *= 100;
            mProgressBar.setProgress((int) percent);
            mProgressValueTextView.setText(((int) percent + "") + "％");
            mCurStatusTextView.setText(getString(R.string.ts_testing_upload_speed));

            LogUtil.log("persent: " + percent + "\tspeed:" + speed);

            TrafficFormatter trafficFormatter = FormatterProvider.getInstance().getFormatter(context);
            // The formatter splits a speed into a "data" number string and a "unit" string. The
            // number string is parsed back to a float to position the needle; for example "12.5"
            // gives toAngle(12.5f) on the current unit's speed formatter.
            Map<String, String> dataSpeedMap = trafficFormatter.formatTrafficForMap((int) speed);
            String data = dataSpeedMap.get("data");
            String unit = dataSpeedMap.get("unit");
            mSpeedValueTextView.setText(data);
            mSpeedUnitTextView.setText(unit);
            float angle = settings.getUnit().getSpeedFormatter().toAngle(Float.parseFloat(data));
            NeedleAnimator.animate(mNeedleImage, angle);
        }

        @Override
        public void onException(SpeedTestException e) {
            // The guard makes the error path run only while no upload result has been reported;
            // testError then ends the run and may offer a server change.
            if (!testUploadDone) {
                if (uploadTester != null) {
                    uploadTester.stop();
                }
                LogUtil.log("detectUploadSpeedListener.onError");
                testError();
                MobclickAgent.onEvent(context, "120_testspeedFailed", "2");
                if (server != null) {
                    MobclickAgent.onEvent(context, "Stat_2_6_0_server_upload_test_fail");
                }
            }
        }

        @Override
        public void onConnected() {
            LogUtil.log("detectUploadSpeedListener.onConnected");
        }

        @Override
        public void onCancel() {
            testCancel();
            LogUtil.log("detectUploadSpeedListener.onCancelled");
        }
    };
    /**
     * Middle stage: a result hands over to the upload stage, while an error ends the whole run.
     */
    private final SpeedTestListener detectDownloadSpeedListener = new SpeedTestListener() {

        @Override
        public void onStart() {
            LogUtil.log("detectDownloadSpeedListener.onStart");
        }

        @Override
        public void onSpeed(float speed) {
            // Set before stop() so exceptions produced by stopping the workers are ignored by
            // onException.
            testDownloadDone = true;
            if (downloadTester != null) {
                downloadTester.stop();
            }
            LogUtil.log("detectDownloadSpeedListener.onFinished");
            TrafficFormatter trafficFormatter = FormatterProvider.getInstance().getFormatter(context);
            mDownloadTextView.setText(trafficFormatter.formatTraffic((int) speed));
            record.setDownloadSpeed(speed);
            if (server != null) {
                MobclickAgent.onEvent(context, "Stat_2_6_0_server_download_test_success");
            }
            // startDetectUploadSpeed checks mTesting, so if the run was cancelled in the meantime
            // the chain stops here.
            startDetectUploadSpeed();
        }

        @Override
        public void onProgress(float percent, float speed) {
            percent *= 100;

            LogUtil.log("detectDownloadSpeedListener.onProgress:" + percent + "\t" + speed);
            LogUtil.log("persent: " + percent + "\tspeed:" + speed);
            // During download the bar counts down: 0.25 becomes 25 percent, the bar is set to 75,
            // while the label still reads 25％. The latency stage sets the bar to 100 just before,
            // and upload then counts it back up.
            mProgressBar.setProgress(100 - (int) percent);
            mProgressValueTextView.setText(((int) percent + "") + "％");
            mCurStatusTextView.setText(getString(R.string.ts_testing_download_speed));

            TrafficFormatter trafficFormatter = FormatterProvider.getInstance().getFormatter(context);
            Map<String, String> dataSpeedMap = trafficFormatter.formatTrafficForMap((int) speed);
            String data = dataSpeedMap.get("data");
            String unit = dataSpeedMap.get("unit");
            mSpeedValueTextView.setText(data);
            mSpeedUnitTextView.setText(unit);
            // Unlike the upload listener, the unit option is loaded from storage on each progress
            // tick.
            float angle = UnitOptionFactory.loadUnit(context).getSpeedFormatter().toAngle(Float
                    .parseFloat(data));
            NeedleAnimator.animate(mNeedleImage, angle);
        }

        @Override
        public void onException(SpeedTestException e) {
            // Runs the error path once: testError resets the done flags to false, and the flag is
            // set back to true afterwards so further exceptions from the same tester are ignored.
            if (!testDownloadDone) {
                if (downloadTester != null) {
                    downloadTester.stop();
                }
                LogUtil.log("detectDownloadSpeedListener.onError");
                testError();
                MobclickAgent.onEvent(context, "120_testspeedFailed", "1");
                if (server != null) {
                    MobclickAgent.onEvent(context, "Stat_2_6_0_server_download_test_fail");
                }
                testDownloadDone = true;
            }
        }

        @Override
        public void onConnected() {
            LogUtil.log("detectDownloadSpeedListener.onConnected");
        }

        @Override
        public void onCancel() {
            testCancel();
            LogUtil.log("detectDownloadSpeedListener.onCancelled");
        }
    };

    /**
     * Picks servers only when remote config enables auto selection, the server list is loaded and
     * ready, and no earlier pick has locked the choice. An empty list changes nothing.
     */
    private void autoSelectServers() {
        if (isAutoSelectServer && serverInstance.hasServers() && serverInstance.isReady() && !isDisableAutoSelect) {
            List<Server> servers = serverInstance.getTopServers();

            // With one or two servers, only those slots are filled; the other slots keep their
            // earlier values. The lock is not set, so the next startTest tries again and can fill
            // all three later.
            if (servers.size() == 1) {
                firstServer = servers.get(0);
                server = firstServer;
            } else if (servers.size() == 2) {
                firstServer = servers.get(0);
                secondServer = servers.get(1);
                server = firstServer;
            } else if (servers.size() >= 3) {
                firstServer = servers.get(0);
                secondServer = servers.get(1);
                thirdServer = servers.get(2);
                server = firstServer;
                // Only a full set of three locks the choice; for example, a list of five servers
                // fills slots from its first three, and later runs reuse them.
                isDisableAutoSelect = true;
            }


        }
    }

    private boolean isMasterInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.bravidor.speedtestmaster", PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the servers_info JSON from online config; show_server_list defaults to true,
     * is_auto_select_server to false and select_servers_once to 3 when a key is missing.
     */
    private void loadServerList() {
        String serversInfoStr = OnlineConfigAgent.getInstance().getConfigParams(this, "servers_info");
        // An empty config leaves the fields at their initial values, so the server button stays
        // hidden because isShowServerList starts false.
        if (!TextUtils.isEmpty(serversInfoStr)) {
            try {
                JSONObject serversInfoJson = new JSONObject(serversInfoStr);
                isShowServerList = serversInfoJson.optBoolean("show_server_list", true);
                isAutoSelectServer = serversInfoJson.optBoolean("is_auto_select_server", false);
                selectedServerNum = serversInfoJson.optInt("select_servers_once", 3);
            } catch (Exception e) {
                // Malformed JSON turns both features off rather than keeping defaults from a
                // partial parse.
                isAutoSelectServer = false;
                isShowServerList = false;
                selectedServerNum = 3;
            }
        }

        // Called from initViews after serverBtn is assigned; updateNetworkImageView later hides
        // the button again when there is no network.
        if (!isShowServerList) {
            serverBtn.setVisibility(View.INVISIBLE);
        } else {
            serverBtn.setVisibility(View.VISIBLE);
            MobclickAgent.onEvent(context, "Stat_2_6_0_show_servers_btn");
        }
    }

    /**
     * view the network setting
     */
    private void pushNetworkSettingView() {
        // Opened from the no-network layout and its button; the animation pair slides the new
        // screen in from the left.
        startActivity(new Intent(context, NetWorkActivity.class));
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * The whole record is passed as an extra, so the result screen shows the values of this run;
     * returning with RESULT_OK resets the gauge in onActivityResult.
     */
    private void pushResultView() {
        Intent intent = new Intent(context, TestSpeedResultActivity.class);
        intent.putExtra("record", record);

        // The flag tells the result screen whether a native ad has already been loaded through the
        // ad manager polled by mHandler.
        if (adManager != null && adManager.getNativeAd() != null) {
            intent.putExtra("is_show_native_ad", true);
        } else {
            intent.putExtra("is_show_native_ad", false);
        }

        if (server == null) {
            intent.putExtra("is_use_other_server", false);
        } else {
            intent.putExtra("is_use_other_server", true);
        }

        startActivityForResult(intent, REQUEST_TEST_SPEED_RESULT);
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Each result row has a placeholder image and a result text. The placeholder stays visible and
     * pulses while its stage runs, and after the stage is measured its text replaces the
     * placeholder. Cases without a matching code, such as EVENT_START_TEST, leave the views
     * unchanged.
     */
    private void refreshResultView(int event) {
        LogUtil.log("event:" + event);
        switch (event) {
            case EVENT_PREPARED_TEST: {
                mLatencyPlaceholderImage.setVisibility(View.VISIBLE);
                mUploadPlaceholderImage.setVisibility(View.VISIBLE);
                mDownloadPlaceholderImage.setVisibility(View.VISIBLE);

                mLatencyTextView.setVisibility(View.GONE);
                mUploadTextView.setVisibility(View.GONE);
                mDownloadTextView.setVisibility(View.GONE);
            }
            break;
            // First stage: every row shows its placeholder, only latency pulses, and the bar is
            // filled to 100 with an empty percent label, ready for download to count it down.
            case EVENT_START_TEST_LATENCY: {
                mCurStatusTextView.setText(getString(R.string.ts_testing_latency));
                mProgressBar.setProgress(100);
                mProgressValueTextView.setText("");

                mLatencyPlaceholderImage.startAnimation(mAlphaAnimation);
                mAlphaAnimation.start();
                mLatencyPlaceholderImage.setVisibility(View.VISIBLE);
                mUploadPlaceholderImage.setVisibility(View.VISIBLE);
                mDownloadPlaceholderImage.setVisibility(View.VISIBLE);

                mLatencyTextView.setVisibility(View.GONE);
                mUploadTextView.setVisibility(View.GONE);
                mDownloadTextView.setVisibility(View.GONE);
            }
            break;
            // By upload time latency and download are measured, so their texts show and only the
            // upload placeholder remains, now pulsing instead of the download one.
            case EVENT_START_TEST_UPLOAD: {
                mCurStatusTextView.setText(getString(R.string.ts_testing_upload_speed));
                mDownloadPlaceholderImage.clearAnimation();
                mUploadPlaceholderImage.startAnimation(mAlphaAnimation);

                mLatencyPlaceholderImage.setVisibility(View.GONE);
                mUploadPlaceholderImage.setVisibility(View.VISIBLE);
                mDownloadPlaceholderImage.setVisibility(View.GONE);

                mLatencyTextView.setVisibility(View.VISIBLE);
                mUploadTextView.setVisibility(View.GONE);
                mDownloadTextView.setVisibility(View.VISIBLE);
            }
            break;
            // Latency now shows its value; the download placeholder takes over the pulse while
            // upload waits.
            case EVENT_START_TEST_DOWNLOAD: {
                mCurStatusTextView.setText(getString(R.string.ts_testing_download_speed));
                mLatencyPlaceholderImage.clearAnimation();
                mDownloadPlaceholderImage.startAnimation(mAlphaAnimation);

                mLatencyPlaceholderImage.setVisibility(View.GONE);
                mUploadPlaceholderImage.setVisibility(View.VISIBLE);
                mDownloadPlaceholderImage.setVisibility(View.VISIBLE);

                mLatencyTextView.setVisibility(View.VISIBLE);
                mUploadTextView.setVisibility(View.GONE);
                mDownloadTextView.setVisibility(View.GONE);
            }
            break;
            case EVENT_FINISH_TEST: {

                // All three texts become visible together, so a value set earlier, such as the
                // upload text in onSpeed, appears only here.
                mAlphaAnimation.cancel();
                mUploadPlaceholderImage.clearAnimation();

                mLatencyPlaceholderImage.setVisibility(View.GONE);
                mUploadPlaceholderImage.setVisibility(View.GONE);
                mDownloadPlaceholderImage.setVisibility(View.GONE);
                mLatencyTextView.setVisibility(View.VISIBLE);
                mUploadTextView.setVisibility(View.VISIBLE);
                mDownloadTextView.setVisibility(View.VISIBLE);
            }
            break;
            case EVENT_ERROR:
            case EVENT_CANCEL: {
                // The null check is needed because this path can run before any test has built the
                // animation, for example when onResume finds no network and calls stopTest.
                if (mAlphaAnimation != null) {
                    mAlphaAnimation.reset();
                    mAlphaAnimation.cancel();
                }
                mUploadPlaceholderImage.clearAnimation();
                mLatencyPlaceholderImage.clearAnimation();
                mDownloadPlaceholderImage.clearAnimation();

                mLatencyPlaceholderImage.setVisibility(View.VISIBLE);
                mUploadPlaceholderImage.setVisibility(View.VISIBLE);
                mDownloadPlaceholderImage.setVisibility(View.VISIBLE);
                mLatencyTextView.setVisibility(View.GONE);
                mUploadTextView.setVisibility(View.GONE);
                mDownloadTextView.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.ts_btn_restart_test);
                mStatusLayout.setVisibility(View.INVISIBLE);
                // When the screen is in the background, the reset still happens but no toast is
                // shown.
                if (activityVisible) {
                    showToast(getResources().getText(R.string.ts_latency_error_message).toString());
                }
                // Re-applies the network state after the button was made visible: testCancel and
                // testError clear mTesting first, so with no network updateNetworkImageView hides
                // the button again.
                updateNetworkImageView(mNetworkOperate.getNetworkType());
            }
            break;
            default: {
                break;
            }
        }
    }


    private void saveRecord() {
        // insertOrReplace overwrites a stored record with the same key instead of failing on a
        // duplicate.
        DaoUtil.getDao(context).getRecordDao().insertOrReplace(record);
    }

    private void selectServer() {
        // The picker cannot be opened during a run; the user only gets a short toast.
        if (mTesting) {
            Toast.makeText(context, getString(R.string.testing_now), Toast.LENGTH_SHORT).show();
        } else {
            MobclickAgent.onEvent(context, "Stat_2_6_0_servers_btn_clicked");
            Intent intent = new Intent(context, ServerActivity.class);

            // The current first server is passed so the picker can show it; with none chosen, no
            // extra is sent.
            if (firstServer != null) {
                intent.putExtra("server", firstServer);
            }

            startActivityForResult(intent, REQUEST_CHANGE_SERVER);
            overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        }
    }

    /**
     * Reached from testError after mTesting has been cleared, so the selectServer call behind the
     * positive button is not refused.
     */
    private void showChangeServerTip() {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog)).setTitle(getString(R.string.tip)).setMessage(getString(R.string.change_server_desc)).setPositiveButton(getString(R.string.change_server), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(context, "Stat_2_6_0_click_change_server_btn_in_tip_dialog");
                selectServer();
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();

        dialog.show();
        MobclickAgent.onEvent(context, "Stat_2_6_0_show_change_server_tip_dialog");
    }

    private void showUpgradeDialog() {
        if (!isMasterInstalled()) {
            final long lastTip = ApnProxyPrefs.getLong(this, "last_tip_time");
            final long now = System.currentTimeMillis();
            if (now - lastTip > 24 * 3600 * 1000) {
                ApnProxyPrefs.putLong(this,
                        "last_tip_time",
                        System.currentTimeMillis());
                final String bannerTitle = OnlineConfigAgent.getInstance().getConfigParams(this, "banner_title");
                final String confirmTitle = OnlineConfigAgent.getInstance().getConfigParams(this, "banner_confirm_title");
                final String cancelTitle = OnlineConfigAgent.getInstance().getConfigParams(this, "banner_cancel_title");
                final String description = OnlineConfigAgent.getInstance().getConfigParams(this, "banner_description");
                final String confirmUrl = OnlineConfigAgent.getInstance().getConfigParams(this, "banner_confirm_url");
                final String isUpload = OnlineConfigAgent.getInstance().getConfigParams(this, "is_upload");
                if (!TextUtils.isEmpty(bannerTitle) && !TextUtils.isEmpty(confirmTitle) && !TextUtils
                        .isEmpty(cancelTitle) && !TextUtils.isEmpty(confirmUrl) && !TextUtils.isEmpty
                        (description) && !TextUtils.isEmpty(isUpload) && isUpload.equalsIgnoreCase("true")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                            android.R.style.Theme_Holo_Light_Dialog))
                            .setTitle(bannerTitle)
                            .setMessage(description)
                            .setPositiveButton(confirmTitle,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            try {
                                                dialog.dismiss();
                                                // validates the url before opening it
                                                new URL(confirmUrl);
                                                Intent goToMarket = new Intent();
                                                goToMarket.setAction(Intent.ACTION_VIEW);
                                                goToMarket.setData(Uri.parse(confirmUrl));
                                                startActivity(goToMarket);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton(cancelTitle,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .create();
                    alertDialog.setOnShowListener(new DialogInterface
                            .OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button positiveButton = ((AlertDialog) dialog).getButton
                                    (DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setTextColor(Color.parseColor("#4a94f9"));
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    private void startDetectDownloadSpeed() {
        // If the run was cancelled while latency was measured, nothing starts here. Otherwise ad
        // loading begins, so an ad may be ready by the time pushResultView checks for it.
        if (mTesting) {
            mHandler.sendEmptyMessage(MESSAGE_LOAD_FULL_AD);
            refreshResultView(EVENT_START_TEST_DOWNLOAD);

            downloadTester = new DownloadSpeedTest(mNetworkOperate.getNetworkType());
            ListenerDispatcher listenerDispatcher = new ListenerDispatcher(detectDownloadSpeedListener);
            // Download and upload use different exception thresholds (4 and 2), set on the
            // dispatcher that wraps the listener.
            listenerDispatcher.setExceptionThreshold(4);
            downloadTester.setListener(listenerDispatcher);
            // The network type given to the tester comes from the detector at this moment, so a
            // change during the run is not seen by this tester.
            downloadTester.createWorkers();

            LogUtil.log("start test download speed");
        }
    }

    /**
     * No mTesting check here: startTest is its only caller and has just set the flag.
     */
    private void startDetectLatency() {
        refreshResultView(EVENT_START_TEST_LATENCY);

        latencyTester = new LatencyTester(context);
        latencyTester.setListener(detectLatencyListener);
        latencyTester.start();
    }

    private void startDetectUploadSpeed() {
        // Skips the stage if the run stopped after download finished; the next result from this
        // scheduler triggers testFinished.
        if (mTesting) {
            refreshResultView(EVENT_START_TEST_UPLOAD);
            uploadTester = new SpeedTestScheduler(mNetworkOperate.getNetworkType());
            ListenerDispatcher listenerDispatcher = new ListenerDispatcher(detectUploadSpeedListener);
            listenerDispatcher.setExceptionThreshold(2);
            uploadTester.setListener(listenerDispatcher);
            uploadTester.initWorkers();
            LogUtil.log("start test upload speed");
        }
    }

    /**
     * Resets the stage flags, applies automatic server choice, then marks the run active before
     * the chain starts, so the stage starters that check mTesting proceed.
     */
    private void startTest() {
        testPingDone = false;
        testDownloadDone = false;
        testUploadDone = false;
        autoSelectServers();

        mTesting = true;

        mButton.setVisibility(View.INVISIBLE);
        mButton.setText(R.string.ts_btn_restart_test);
        mStatusLayout.setVisibility(View.VISIBLE);

        // A new Record is created for each run, so values from a previous test never leak into
        // this one; time and network type are filled now and the measurements come from the
        // listeners.
        record = new Record();
        record.setTime(new Date());
        record.setNetType((short) mNetworkOperate.getNetworkType());

        // Pulse for the active placeholder: alpha runs from 0.2 to 1.0 in 1000 ms and then back,
        // repeating forever, so one full blink takes 2 seconds until it is cancelled.
        mAlphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        mAlphaAnimation.setDuration(1000);
        mAlphaAnimation.setFillAfter(true);
        mAlphaAnimation.setFillEnabled(true);
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);

        startDetectLatency();
        MobclickAgent.onEvent(context, "120_testspeed", mNetworkOperate.getNetworkType() + "");

        if (server != null) {
            MobclickAgent.onEvent(context, "Stat_2_6_0_server_start_test");
        }
    }

    /**
     * Every tester is null-checked, so this can be called before any test has run; it always ends
     * in testCancel, even when nothing was running.
     */
    private void stopTest() {
        if (downloadTester != null) {
            downloadTester.stop();
        }
        if (uploadTester != null) {
            uploadTester.stop();
        }

        if (latencyTester != null) {
            latencyTester.stop();
        }
        testCancel();
    }

    /**
     * Shared by user stop, tester cancel, network loss and the stop broadcast; clearing mTesting
     * is what makes pending stage starters do nothing.
     */
    private void testCancel() {
        testPingDone = false;
        testDownloadDone = false;
        testUploadDone = false;
        mTesting = false;
        firstTest = false;
        refreshResultView(EVENT_CANCEL);
    }

    /**
     * Same reset as testCancel, but a server change is offered only when a network exists and
     * either a server was in use or the server list is shown, loaded and ready.
     */
    private void testError() {
        testPingDone = false;
        testDownloadDone = false;
        testUploadDone = false;
        mTesting = false;
        firstTest = false;
        refreshResultView(EVENT_ERROR);
        if (mNetworkOperate.getNetworkType() != 0 && (server != null || (
                isShowServerList && serverInstance.hasServers
                        () && serverInstance.isReady()))) {
            //如果没网络情况则不显示
            showChangeServerTip();
        }
    }

    /**
     * The record is saved before the result screen opens, and the counter is incremented after;
     * the button returns as a restart button.
     */
    private void testFinished() {
        testCompleted = true;
        saveRecord();
        pushResultView();
        TestCounter.incrementTestCount(context);
        mButton.setVisibility(View.VISIBLE);
        mButton.setText(R.string.ts_btn_restart_test);
        mStatusLayout.setVisibility(View.INVISIBLE);

        mTesting = false;
        firstTest = false;
        MobclickAgent.onEvent(context, "120_testspeedSucceed");
    }

    /**
     * Type 0 is no network, 1 mobile and 2 Wi-Fi; any other value leaves the views unchanged. The
     * start button is only touched when no run is active, so a change during a test leaves it
     * hidden.
     */
    private void updateNetworkImageView(final int networkType) {
        LogUtil.log("network type : " + networkType);
        switch (networkType) {
            case 0: {
                // no network
                if (!mTesting) {
                    mButton.setVisibility(View.GONE);
                }
                mNetworkIssueLayout.setVisibility(View.VISIBLE);
                mNetworkImage.setImageResource(R.drawable.ic_gprs);
                // Without a network the gauge is reset to zero, and the server button is hidden
                // regardless of the remote config.
                NeedleAnimator.animate(mNeedleImage, 0);
                mSpeedValueTextView.setText("0");
                serverBtn.setVisibility(View.INVISIBLE);
            }
            break;
            case 1: {
                // mobile network
                if (!mTesting) {
                    mButton.setVisibility(View.VISIBLE);
                }
                mNetworkIssueLayout.setVisibility(View.GONE);
                mNetworkImage.setImageResource(R.drawable.ic_gprs);
                // The server button returns only when remote config allows the list; mobile uses
                // the same icon as the no-network case.
                if (isShowServerList) {
                    serverBtn.setVisibility(View.VISIBLE);
                }
            }
            break;
            case 2: {
                // wi-fi network
                if (!mTesting) {
                    mButton.setVisibility(View.VISIBLE);
                }
                mNetworkIssueLayout.setVisibility(View.GONE);
                mNetworkImage.setImageResource(R.drawable.ic_wifi);
                if (isShowServerList) {
                    serverBtn.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    /**
     * Binds views, wires the start, network-settings and server buttons, and sets the initial
     * placeholder layout; loadServerList comes last because it needs serverBtn.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_testspeed);
        mButton = (Button) findViewById(R.id.ts_button);
        // The tag picks the click action. The code shown here never changes it, so only the start
        // branch runs.
        mButton.setTag(EVENT_START_TEST);

        findViewById(R.id.ts_network_issue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushNetworkSettingView();
            }
        });

        mNetworkIssueLayout = (LinearLayout) findViewById(R.id.ts_network_issue_layout);
        mNetworkIssueLayout.setVisibility(View.INVISIBLE);
        mNetworkIssueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushNetworkSettingView();
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.ts_progress);
        mProgressBar.setProgress(0);
        mStatusLayout = (RelativeLayout) findViewById(R.id.ts_status);
        mLatencyPlaceholderImage = (ImageView) findViewById(R.id.ts_latency_placeholder_image);
        mUploadPlaceholderImage = (ImageView) findViewById(R.id.ts_upload_placeholder_image);
        mDownloadPlaceholderImage = (ImageView) findViewById(R.id.ts_download_placeholder_image);
        mNeedleImage = (ImageView) findViewById(R.id.ts_needle);
        mMeterImage = (ImageView) findViewById(R.id.ts_meter_bg);
        mLatencyTextView = (TextView) findViewById(R.id.ts_latency_result_textview);
        mUploadTextView = (TextView) findViewById(R.id.ts_upload_result_textview);
        mDownloadTextView = (TextView) findViewById(R.id.ts_download_result_textview);
        mCurStatusTextView = (TextView) findViewById(R.id.ts_cur_status_textview);
        mProgressValueTextView = (TextView) findViewById(R.id.ts_progress_value);
        mSpeedValueTextView = (TextView) findViewById(R.id.ts_speed_value);
        mSpeedUnitTextView = (TextView) findViewById(R.id.ts_speed_unit);
        mNetworkImage = (ImageView) findViewById(R.id.ts_network_status);

        refreshResultView(EVENT_PREPARED_TEST);

        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is read back through toString and parsed, so it must hold a value whose
                // text is an integer.
                switch (Integer.parseInt(v.getTag().toString())) {
                    case EVENT_START_TEST:
                        // set first launch flag when test speed in first launch
                        if (ApnProxyPrefs.getBoolean(TestSpeedActivity.this, "is_first_launch", true)) {
                            ApnProxyPrefs.putBoolean(TestSpeedActivity.this,
                                    "is_first_launch", false);
                            MobclickAgent.onEvent(context, "click_test_btn_at_first_launch");
                        }
                        startTest();
                        break;
                    case EVENT_FINISH_TEST:
                        stopTest();
                        break;
                }
            }
        });

        serverBtn = (Button) findViewById(R.id.serverBtn);
        serverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectServer();
            }
        });

        //服务器列表
        serverInstance = ServerListManager.getInstance(context);
        loadServerList();
    }

    /**
     * Handles the two child screens: returning from results resets the gauge, and confirming the
     * picker restarts the test with the chosen servers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.log("onActivityResult requestCode:" + requestCode + "\tresultCode:" + resultCode);
        if (requestCode == REQUEST_TEST_SPEED_RESULT && resultCode == Activity.RESULT_OK) {
            if
                    (mSpeedValueTextView != null) {
                mSpeedValueTextView.setText("0");
            }
            if (mNeedleImage
                    != null) {
                NeedleAnimator.animate(mNeedleImage, 0);
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHANGE_SERVER) {
            // Locks auto selection so the startTest below, and later ones, keep the user's choice.
            isDisableAutoSelect = true;
            // Extras named server1 to server3 fill the slots; a missing key leaves that slot null.
            // A result without extras clears every server before the test starts.
            if (data != null && !data.getExtras().isEmpty()) {
                firstServer = data.getExtras().getParcelable("server1");
                secondServer = data.getExtras().getParcelable("server2");
                thirdServer = data.getExtras().getParcelable("server3");
                server = firstServer;
                startTest();
            } else {
                server = null;
                firstServer = null;
                secondServer = null;
                thirdServer = null;
                startTest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The observer and the stop receiver are created here; the observer is removed in onDestroy,
     * and the receiver is registered in onStart and unregistered in onStop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNetworkOperate = new NetworkTypeDetector(context);
        // Register observer to listen to network changes
        mNetworkChangeObserver = new NetworkChangeObserver();
        SystemBroadcastReceiver.getObservable().addObserver(mNetworkChangeObserver);
        mStopTestReceiver = new StopTestReceiver();
        dao = new LocationStore(context);
        // The upgrade check runs through the task executor, and its result comes back through
        // upgradeListener.
        TaskExecutor.getInstance().submit(new UpgradeChecker(context, upgradeListener));
        App.getApp().initTestUrls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SystemBroadcastReceiver.getObservable().deleteObserver(mNetworkChangeObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From now on, error and cancel resets happen without a toast.
        activityVisible = false;
    }

    /**
     * Refreshes network state, units and, if a record exists, its shown speeds, so a unit changed
     * elsewhere applies when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        if (TestCounter.getTestCount(context) == 2) {
        }
        if (App.getApp().getTestConfig() == null) {
            App.getApp().initTestUrls();
        }
        // Losing the network while away stops any running test; because activityVisible is already
        // true, the cancel path shows its toast.
        if (mNetworkOperate.getNetworkType()
                ==
                0) {
            stopTest();
        }
        updateNetworkImageView(mNetworkOperate.getNetworkType());
        UnitOption unitOption = UnitOptionFactory.loadUnit(context);
        mMeterImage.setImageResource(unitOption.getIconResId());
        mSpeedUnitTextView.setText(unitOption.toString());
        // Re-formats the last run's speeds with the current unit; the gauge number shows the
        // upload value, and null speeds from an unfinished run are skipped.
        if (record
                != null) {
            TrafficFormatter formatter = settings.getUnit().createTrafficFormatter();
            if (record.getUploadSpeed() != null) {
                mSpeedValueTextView.setText(formatter.formatTrafficForMap(record.getUploadSpeed().intValue()).get("data"));
                mUploadTextView.setText(formatter.formatTraffic(record.getUploadSpeed().intValue()));
            }
            if (record.getDownloadSpeed() != null) {
                mDownloadTextView.setText(formatter.formatTraffic(record.getDownloadSpeed().intValue()));
            }
        }

        // The client info fetch is only started when the server list is shown, no client info is
        // cached, and the stored location has a zero latitude or longitude.
        if (isShowServerList && ClientConfigFetcher.getInstance(getApplicationContext()).getClientInfo() == null) {
            float lat = dao.getLat();
            float lng = dao.getLng();
            if (lat == 0 || lng == 0) {
                ClientConfigFetcher.getInstance(getApplicationContext()).fetch();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Refreshes online config each time the screen starts; the stop receiver is registered
        // here and unregistered in onStop.
        super.onStart();
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        IntentFilter intentFilter = new IntentFilter(StopTestReceiver.ACTION_NAME);
        registerReceiver(mStopTestReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanUp();
        unregisterReceiver(mStopTestReceiver);
        // Clears every pending message, including the ad polling loop, so no handler work runs
        // while the screen is stopped.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Registered with the broadcast receiver's observable; data carries the network type as text,
     * and a null value is ignored.
     */
    private final class NetworkChangeObserver implements Observer {

        @Override
        public void update(final Observable observable, final Object data) {
            if (data != null) {
                final int networkType = Integer.parseInt(data.toString());
                LogUtil.log("NetworkChangeObserver network type : " + networkType);
                // The view work is posted to mHandler, so it runs on the main thread whichever
                // thread sent the notification; losing the network stops the test.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkImageView(networkType);
                        if (networkType
                                ==
                                0) {
                            stopTest();
                        }
                    }
                });
            }
        }
    }

    /**
     * Any broadcast with the StopTestReceiver action ends the current run; it is only received
     * between onStart and onStop.
     */
    public final class StopTestReceiver extends BroadcastReceiver {
        public static final String ACTION_NAME = "StopTestReceiver";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.log("StopTestReceiver stopTest");
            stopTest();
        }
    }
}

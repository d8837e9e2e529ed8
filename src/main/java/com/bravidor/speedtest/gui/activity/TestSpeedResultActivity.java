/*
 * Shows the result of a finished speed test: upload and download speeds, a band label, a level
 * picture and a rotating arrow, all computed from the Record passed in the intent. A background
 * job posts that result to RankApi, stores the returned token and rank in the local user and
 * record tables, and broadcasts the updated record. An online config value and an intent flag
 * choose between a small layout with a native ad card and a full layout with a pop ad. On the
 * small layout the ad is fed in through mHandler, whose pending messages are dropped in onStop and
 * onDestroy.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.waps.AppConnect;
import cn.waps.AppListener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.bean.User;
import com.bravidor.speedtest.core.LocationStore;
import com.bravidor.speedtest.core.TaskExecutor;
import com.bravidor.speedtest.gui.activity.share.ShareCallback;
import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.speedtest.network.RankApi;
import com.bravidor.speedtest.network.RankApiClient;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.DeviceInfo;
import com.bravidor.util.FormatterProvider;
import com.bravidor.util.LogUtil;
import com.bravidor.util.NetworkTypeDetector;
import com.bravidor.util.TrafficFormatter;
import com.bravidor.utils.DensityUtil;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestSpeedResultActivity extends BaseActivity {
    /**
     * Handler message codes. The first waits for adManager and then fills the ad card. The second
     * rewrites the ad button label and re-posts itself every second.
     */
    private static final int MESSAGE_SHOW_NATIVE_AD = 0;
    private static final int MESSAGE_SHOW_AD_PROGRESS = 1;
    /**
     * The ad card views are assigned only by initAdViews, so they stay null on the full layout
     * path; showCnAd and the progress message both rely on them.
     */
    private RelativeLayout bigADLayout;
    private TextView titleView;
    private ImageView iconView;
    private TextView descView;
    private RatingBar ratingView;
    private ImageView bigImgView;
    private TextView btnView;
    private ProgressBar loadView;
    private View bgView;
    /**
     * Used by showCnAd to fetch the icon and big image from their URLs when adManager holds no
     * usable bitmap.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private TextView mUploadTextView;
    private TextView mDownloadTextView;
    private TextView mCurBandTextView;
    private ImageView mArrowCircleImage;
    private ImageView mLevelImage;
    /**
     * Indexed by speed level minus one, so getSpeedLevel must return 1 to 6; any other value makes
     * the lookup in onCreate throw ArrayIndexOutOfBoundsException.
     */
    private final int[] levelsImageRes = new int[]{
            R.drawable.ic_level_walker, R.drawable.ic_level_bicycle,
            R.drawable.ic_level_motor, R.drawable.ic_level_car,
            R.drawable.ic_level_jet, R.drawable.ic_level_rocket};
    private NetworkTypeDetector mNetworkOperate;
    /**
     * Unpacked from the intent in onCreate, read there on the UI thread, then modified, saved and
     * broadcast by loadRankRunnable on the worker thread.
     */
    private Record mRecord;
    private LocationStore mLocationStore;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs on the main thread and may touch views.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_NATIVE_AD:
                    // Wait until the native ad has been loaded
                    if (adManager != null) {
                        // This branch runs once adManager exists; if its native ad is still null
                        // at that point, showCnAd does nothing and no further message is posted.
                        showCnAd(adManager.getNativeAd());
                    } else {
                        // This polls every 500 ms until adManager is set. The polling stops only
                        // when onStop or onDestroy clears the handler.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NATIVE_AD, 500);
                    }
                    break;
                case MESSAGE_SHOW_AD_PROGRESS:
                    // While both the ad and the button exist, the label refreshes once a second,
                    // so a download percentage keeps moving; clicks in showCnAd restart this loop.
                    if (adManager.getNativeAd() == null || btnView == null)
                        break;
                    btnView.setText(getADButtonText(adManager.getNativeAd()));
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_AD_PROGRESS, 1000);
                    break;
            }
        }
    };
    /**
     * Both flags come from intent extras in onCreate and default to false when absent.
     */
    private boolean isShowNativeAd = false;
    private boolean isUseOtherServer = false;

    /**
     * A null ad gets a placeholder label and a non-app ad gets a details label. For an app,
     * getAPPStatus picks the label, and unlisted status values fall back to the details label.
     * With status 4, a progress of 37 gives the downloading text followed by "37%", while -1 or
     * 150 drop the number.
     */
    private String getADButtonText(NativeADDataRef ad) {
        String btnString;
        if (null == ad) {
            btnString = "……";
        } else if (!ad.isAPP()) {
            btnString = "查看详情";
        } else {
            switch (ad.getAPPStatus()) {
                case 0:
                    btnString = "点击下载";
                    break;
                case 1:
                    btnString = "点击启动";
                    break;
                case 2:
                    btnString = "点击更新";
                    break;
                case 4:
                    btnString = (ad.getProgress() >= 0 && ad
                            .getProgress() <= 100) ? ("下载中" + ad
                            .getProgress() + "%") : "下载中";
                    break;
                case 8:
                    btnString = "点击安装";
                    break;
                case 16:
                    btnString = "下载失败,点击重试";
                    break;
                default:
                    btnString = "查看详情";
                    break;
            }
        }
        return btnString;
    }

    /**
     * Must run after the small layout is set, because findViewById returns null for ids the
     * current content view lacks.
     */
    private void initAdViews() {
        bigADLayout = (RelativeLayout) findViewById(R.id.big_ad);
        titleView = (TextView) findViewById(R.id.card_name);
        iconView = (ImageView) findViewById(R.id.card_icon);
        ratingView = (RatingBar) findViewById(R.id.card_rating);
        descView = (TextView) findViewById(R.id.card__des);
        bigImgView = (ImageView) findViewById(R.id.card_image);
        btnView = (TextView) findViewById(R.id.card_btn);
        loadView = (ProgressBar) findViewById(R.id.load_view);
        bgView = findViewById(R.id.white_bg);
    }

    /**
     * Every outcome of the rank button ends here, so the share screen opens even when login is
     * cancelled or fails.
     */
    private void pushShareView() {
        Intent intent = new Intent(TestSpeedResultActivity.this,
                ShareResultActivity.class);
        intent.putExtra("record", mRecord);
        startActivity(intent);
    }

    private void startAnimation(int level) {
        // Pivots RELATIVE_TO_SELF at 0.5 on both axes rotate about the image centre. The end angle
        // is 45 degrees per level, so level 6 ends at 270.
        RotateAnimation animation = new RotateAnimation(0.0f, level * 45, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        mArrowCircleImage.startAnimation(animation);
        // Keeps the arrow at its end angle after the one-second run instead of letting it snap
        // back to zero.
        animation.setFillAfter(true);
        mArrowCircleImage.invalidate();
    }

    @Override
    void initViews() {
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String nativeAdType = OnlineConfigAgent.getInstance().getConfigParams(
                this, "native_ad_type");
        // The small ad layout is used only when the intent asked for a native ad and the online
        // "native_ad_type" is empty or anything other than "WanPu", compared without case. For
        // example, "wanpu" with the flag set still gives the full layout and pop ad.
        if ((TextUtils.isEmpty(nativeAdType) || !nativeAdType
                .equalsIgnoreCase("WanPu"))
                && isShowNativeAd) {
            setContentView(R.layout.activity_testspeed_result_small_size);
            initAdViews();
            // The first message is delivered without delay; if adManager is already set, the card
            // is filled on the next loop pass.
            mHandler.sendEmptyMessage(MESSAGE_SHOW_NATIVE_AD);
        } else {
            setContentView(R.layout.activity_testspeed_result);
            // Any exception from the pop ad is swallowed, so the rest of the screen still gets
            // built.
            try {
                AppConnect.getInstance(this).showPopAd(this, new AppListener() {
                    @Override
                    public void onPopClose() {
                        super.onPopClose();
                        MobclickAgent.onEvent(TestSpeedResultActivity.this, "pop_ad_close");
                    }

                    @Override
                    public void onPopNoData() {
                        super.onPopNoData();
                        MobclickAgent.onEvent(TestSpeedResultActivity.this, "pop_ad_no_data");
                    }
                });
            } catch (Exception e) {

            }

        }
        // These ids are looked up in whichever layout was set, so both layouts need them, or the
        // setText calls in onCreate throw NullPointerException.
        mUploadTextView = (TextView) findViewById(R.id.res_upload_speed);
        mDownloadTextView = (TextView) findViewById(R.id.res_download_speed);
        mCurBandTextView = (TextView) findViewById(R.id.res_cur_band);
        mArrowCircleImage = (ImageView) findViewById(R.id.res_arrow_circle);
        mLevelImage = (ImageView) findViewById(R.id.res_level_image);
        // Shows a progress dialog, then goes straight to the share screen if the provider is
        // already approved. Otherwise it starts a login whose success, cancel and error callbacks
        // all open the share screen and dismiss the dialog.
        findViewById(R.id.res_view_rank).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(context, "120_clickAwardsButton");
                        showProgressDialog(R.string.res_approve_progress_message);
                        ShareProvider shareProvider = settings.getShareManager().getShareProvider(settings);
                        if (shareProvider.isApproved()) {
                            pushShareView();
                            dismissProgress();
                        } else {
                            ShareCallback callback = new ShareCallback() {
                                @Override
                                public void onSuccess() {
                                    pushShareView();
                                    dismissProgress();
                                }

                                @Override
                                public void onCancel() {
                                    pushShareView();
                                    dismissProgress();
                                }

                                @Override
                                public void onError() {
                                    pushShareView();
                                    dismissProgress();
                                }
                            };
                            shareProvider.login(TestSpeedResultActivity.this, callback);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the Tencent client held by the share provider, so a login begun from
        // the rank button can complete. The cast requires getClient to return a Tencent.
        if (null != settings.getShareManager() && null != settings.getShareManager().getShareProvider(settings)) {
            if (null != settings.getShareManager().getShareProvider(settings).getClient()) {
                Tencent client = ((Tencent) settings.getShareManager().getShareProvider(settings).getClient());
                client.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate. The view fields used below are assigned only by initViews,
        // which reads isShowNativeAd, so the layout must be in place by the time super.onCreate
        // returns.
        isShowNativeAd = getIntent().getBooleanExtra("is_show_native_ad", false);
        isUseOtherServer = getIntent().getBooleanExtra("is_use_other_server", false);
        super.onCreate(savedInstanceState);
        // The intent must carry extras holding a "record" parcel, since its speeds are read right
        // away.
        mRecord = getIntent().getExtras().getParcelable("record");
        mNetworkOperate = new NetworkTypeDetector(context);
        mLocationStore = new LocationStore(context);
        // RESULT_OK is set up front, so the caller gets it however the screen is closed.
        setResult(Activity.RESULT_OK);
        // The rank upload is queued before the views are filled; the job never touches views, only
        // data, prefs and a broadcast.
        TaskExecutor.getInstance().submit(loadRankRunnable);
        TrafficFormatter formatter = settings.getUnit().createTrafficFormatter();
        // intValue truncates the float speed, so 512.9 is formatted as 512.
        mUploadTextView.setText(formatter.formatTraffic(mRecord.getUploadSpeed().intValue()));
        mDownloadTextView.setText(formatter.formatTraffic(mRecord
                .getDownloadSpeed().intValue()));
        String formatBand = FormatterProvider.getInstance()
                .getFormatter(3)
                .formatBand(mRecord.getDownloadSpeed().intValue());
        mCurBandTextView.setText(formatBand);
        // The level depends only on the download speed and drives both the picture and the arrow
        // angle.
        int level = formatter.getSpeedLevel(mRecord.getDownloadSpeed().intValue());
        mLevelImage.setImageResource(levelsImageRes[level - 1]);
        startAnimation(level);

    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private final Runnable loadRankRunnable = new Runnable() {
        @Override
        public void run() {
            // The server type passed to postRank is 11 when the intent flag is set and 10
            // otherwise.
            final int serverUrlType = isUseOtherServer ? 11 : 10;
            final String channel;
            final int netType;
            String openudid = null;
            DeviceInfo deviceInfo = new DeviceInfo.Impl();
            channel = deviceInfo.getChannel();
            String deviceId = deviceInfo.getDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                // A null or empty device id is replaced by "" before it is sent.
                deviceId = "";
            }
            netType = mNetworkOperate.getNetworkType();
            User user;
            float downloadSpeed = mRecord.getDownloadSpeed();
            float uploadSpeed = mRecord.getUploadSpeed();
            double lat = mLocationStore.getLat();
            double lng = mLocationStore.getLng();
            final String address = mLocationStore.getString("location_address");
            RankApi rankApi = new RankApiClient();
            // limit(1) fetches at most one user row, so the loop checks only that row. When it has
            // no openudid, the device id is sent in its place.
            List<User> usersList = DaoUtil
                    .getDao(context).getUserDao().queryBuilder()
                    .limit(1).list();
            // Stop at the first stored user that has an openudid
            if (usersList != null && !usersList.isEmpty()) {
                user = null;
                for (int i = 0; i < usersList.size(); i++) {
                    user = usersList.get(i);
                    openudid = user.getOpenudid();
                    if (!TextUtils.isEmpty(openudid)) {
                        break;
                    }
                }
            } else {
                // With an empty user table, a fresh User is made here; it gets its token below and
                // is then stored with insertOrReplace.
                user = new User();
            }
            try {
                JSONObject object = rankApi.postRank(serverUrlType, channel, TextUtils.isEmpty(openudid) ? deviceId : openudid, deviceId, netType, downloadSpeed, uploadSpeed, lat, lng);
                if (object == null) {
                    // A null response ends the job with nothing stored or broadcast.
                    return;
                }
                // getInt throws JSONException if any of the three keys is missing. That happens
                // before anything is written, so the prefs, user and record stay unchanged.
                int token = object.getInt("appinst_id");
                int recordId = object.getInt("record_id");
                int rank = object.getInt("broke");
                ApnProxyPrefs.putInt(context, "record_id", recordId);
                user.setToken(token);
                DaoUtil.getDao(context)
                        .getUserDao().insertOrReplace(user);
                LogUtil.log("before update record:");
                LogUtil.log("" + mRecord);
                // The record gets the stored location, the user id and the returned rank before it
                // is saved with insertOrReplace.
                mRecord.setLongitude(lng);
                mRecord.setLatitude(lat);
                mRecord.setAddress(address);
                mRecord.setUid(user.getId());
                mRecord.setRank(rank);
                DaoUtil.getDao(context)
                        .getRecordDao().insertOrReplace(mRecord);
                LogUtil.log("after update record:");
                LogUtil.log("" + mRecord);
                // Tells TestSpeedHistoryActivity's receiver, with the add state, that this record
                // has been saved.
                Intent intent = new Intent(TestSpeedHistoryActivity.RecordChangeReceiver.ACTION_NAME);
                intent.putExtra("record", mRecord);
                intent.putExtra(TestSpeedHistoryActivity.RecordChangeReceiver.TAG_STATE, TestSpeedHistoryActivity.RecordChangeReceiver.STATE_ADD);
                sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // The transition is overridden right after finish so the
        // screen slides out to the right.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
            ret = true;
        } else {
            // Keys other than Back get the default handling.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the queue here also ends the ad polling and label refresh. Nothing posts them
        // again when the activity returns, since only initViews and ad clicks send these messages.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void showCnAd(final NativeADDataRef ad) {
        // A null ad leaves the card untouched. Callers must have run initAdViews first, since
        // every card view is dereferenced here.
        if (null != ad) {
            MobclickAgent.onEvent(this, "Stat_2_5_2_GDT_ad_show");
            bigADLayout.setVisibility(View.VISIBLE);
            titleView.setText(ad.getTitle());
            bgView.setVisibility(View.GONE);
            // The description goes into a separately looked-up view; descView itself is blanked
            // further down.
            TextView des = (TextView) findViewById(R.id.ad_des);
            des.setText(ad.getDesc());
            des.setCompoundDrawables(null, null, null, null);
            ratingView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // Sets 13 dp side margins on the title, converted to pixels for this screen's density.
            params.setMargins(DensityUtil.dip2px(context, 13), 0, DensityUtil.dip2px(context, 13), 0);
            titleView.setLayoutParams(params);
            // A bitmap already held by adManager is used only while it is not recycled; otherwise
            // the image loads from its URL.
            if (adManager.getNativeAdIcon() != null && !adManager.getNativeAdIcon().isRecycled()) {
                iconView.setImageBitmap(adManager.getNativeAdIcon());
            } else {
                imageLoader.displayImage(ad.getIconUrl(), iconView);
            }
            if (adManager.getNativeAdImage() != null && !adManager.getNativeAdImage().isRecycled()) {
                loadView.setVisibility(View.GONE);
                bigImgView.setImageBitmap(adManager.getNativeAdImage());
            } else {
                // The spinner hides only when the URL load completes, so it stays visible if
                // loading fails or is cancelled.
                imageLoader.displayImage(ad.getImgUrl(),
                        bigImgView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                loadView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                          FailReason reason) {

                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }
                        });
            }
            // The exposure is reported only after the card is filled and made visible.
            ad.onExposured(bigADLayout);
            descView.setText("");
            btnView.setText(getADButtonText(ad));
            btnView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ad.onClicked(v);
                    MobclickAgent.onEvent(context, "Stat_2_5_2_GDT_ad_click");
                    // Removing pending messages first stops repeated clicks from starting several
                    // parallel once-a-second refresh loops.
                    mHandler.removeMessages(MESSAGE_SHOW_AD_PROGRESS);
                    mHandler.sendEmptyMessage(MESSAGE_SHOW_AD_PROGRESS);
                }
            });
            bigADLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ad.onClicked(v);
                    MobclickAgent.onEvent(context, "Stat_2_5_2_GDT_ad_click");
                    mHandler.removeMessages(MESSAGE_SHOW_AD_PROGRESS);
                    mHandler.sendEmptyMessage(MESSAGE_SHOW_AD_PROGRESS);
                }
            });
        }
    }
}

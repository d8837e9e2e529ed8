/*
 * Shows the result of one speed test as an award screen and lets the user share it. initViews
 * reads a Record from the launching intent and fills in the formatted speeds, a rank and a medal
 * image chosen by the download speed level. It also wires three views to the same share flow.
 * share() picks an image URL by that level, then shares at once when the provider is approved, or
 * logs in first and shares from the login callback. Share results arrive through callbacks that
 * post to mHandler before touching the UI, and activity results are forwarded to the Tencent
 * client so that SDK receives them.
 */
package com.bravidor.speedtest.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.gui.activity.share.ShareCallback;
import com.bravidor.speedtest.gui.activity.share.ShareManager;
import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.util.LogUtil;
import com.bravidor.util.RandomUtil;
import com.bravidor.util.TrafficFormatter;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

public class ShareResultActivity extends BaseActivity {

    private ImageView mAwardsImageView;
    private TextView mBeatTextView;
    private TextView mDownloadSpeedTextView;
    /**
     * Created in onCreate. The share callbacks post their toast and dialog work through it instead
     * of touching views directly.
     */
    private Handler mHandler;
    /**
     * The test result shown and shared, read from the intent extra "record". Its rank may be
     * overwritten in initViews.
     */
    private Record mRecord;
    private TextView mUploadSpeedTextView;
    // Indexed by speed level - 1
    private final int[] speedMedalRes = {R.drawable.awards_e, R.drawable.awards_e, R.drawable.awards_d,
            R.drawable.awards_c, R.drawable.awards_b, R.drawable.awards_a};
    /**
     * This array uses the same order as speedMedalRes. Levels 1 and 2 both give "e", and level 6
     * gives "a".
     */
    private final String[] imageNames = {"e", "e", "d", "c", "b", "a"};

    /**
     * Starts a share: it records the click as an analytics event, shows a progress dialog, then
     * either shares directly or logs in first. The progress dialog is left open here and closed by
     * one of the callbacks.
     */
    private void share() {
        String imageUrl;
        MobclickAgent.onEvent(this.context, "120_clickShareButton");
        showProgressDialog(R.string.share_progress_message);
        TrafficFormatter trafficFormatter = this.settings.getUnit().createTrafficFormatter();
        // The level must be 1 to 6 for the array lookup below. For example, level 4 gives index 3,
        // the name "c" and an image URL ending in "/image/c.png".
        int speedLevel = trafficFormatter.getSpeedLevel(this.mRecord.getDownloadSpeed().intValue());
        LogUtil.log("speed : " + this.mRecord.getDownloadSpeed().intValue() + " level is : " + speedLevel);
        imageUrl = String.format("http://dl.bravidor.com/image/%s.png", imageNames[speedLevel - 1]);
        LogUtil.log("image url:" + imageUrl);
        this.settings.getUnit().createTrafficFormatter().formatTraffic(this.mRecord.getDownloadSpeed().intValue());
        // The provider comes from the share manager for the current settings, and onActivityResult
        // repeats the same lookup.
        ShareProvider shareProvider = this.settings.getShareManager().getShareProvider(this.settings);
        // Result callback for the actual share. Success shows a toast, closes the dialog and logs
        // an analytics event for the platform. Error shows a failure toast and closes the dialog.
        ShareCallback shareCallback = new ShareCallback() {
            @Override
            public void onSuccess() {
                ShareResultActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShareResultActivity.this.showToast(R.string.share_completed);
                        ShareResultActivity.this.dismissProgress();
                        // PLATFORM_QZONE counts as Qzone, and every other value is logged as Facebook.
                        if (ShareResultActivity.this.settings.getShareManager().getPlatform() == ShareManager.PLATFORM_QZONE) {
                            MobclickAgent.onEvent(ShareResultActivity.this.context, "120_shareToQzone");
                            LogUtil.log("Share to qzone successful.");
                            return;
                        }
                        MobclickAgent.onEvent(ShareResultActivity.this.context, "122_shareToFacebook");
                        LogUtil.log("Share to facebook successful.");
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                LogUtil.log("share error.");
                ShareResultActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShareResultActivity.this.showToast(R.string.share_failed);
                        ShareResultActivity.this.dismissProgress();
                    }
                });
            }
        };
        // Used only when the provider is not yet approved. A successful login closes the progress
        // dialog, then runs the same share step as the approved path with the same image URL and
        // result callback. Cancel and error just close the dialog, with no toast.
        ShareCallback loginCallback = new ShareCallback() {
            @Override
            public void onSuccess() {
                ShareResultActivity.this.dismissProgress();
                TrafficFormatter trafficFormatter = ShareResultActivity.this.settings.getUnit().createTrafficFormatter();
                ShareResultActivity.this.share(trafficFormatter, imageUrl, shareProvider, shareCallback);
            }

            @Override
            public void onCancel() {
                ShareResultActivity.this.dismissProgress();
            }

            @Override
            public void onError() {
                ShareResultActivity.this.dismissProgress();
            }
        };
        if (shareProvider.isApproved()) {
            share(trafficFormatter, imageUrl, shareProvider, shareCallback);
        } else {
            shareProvider.login(this, loginCallback);
        }
    }

    /**
     * Builds the share text and hands it to the provider together with the image URL and callback.
     * Qzone text takes latency, download, upload and rank, in that argument order, while any other
     * platform gets only download and upload. The content is logged after the provider call
     * returns.
     */
    private void share(TrafficFormatter trafficFormatter, String imageUrl, ShareProvider shareProvider, ShareCallback shareCallback) {
        String upload = trafficFormatter.formatTraffic(this.mRecord.getUploadSpeed().intValue());
        String download = trafficFormatter.formatTraffic(this.mRecord.getDownloadSpeed().intValue());
        String shareContent;
        if (this.settings.getShareManager().getPlatform() == ShareManager.PLATFORM_QZONE) {
            shareContent = getString(R.string.qq_share_description, this.mRecord.getLatency(), download, upload, this.mRecord.getRank());
        } else {
            shareContent = getString(R.string.facebook_share_description, download, upload);
        }
        shareProvider.share(this, shareContent, imageUrl, shareCallback);
        LogUtil.log("share content:" + shareContent);
    }

    /**
     * Fills the award screen from the intent's Record. The launching intent must carry extras with
     * a Record under "record", or the lookups below fail.
     */
    @Override
    void initViews() {
        // FEATURE_NO_TITLE has to be requested before setContentView, or
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share_result);
        // Stored in the shared context field, which share() and its callbacks use for analytics
        // events.
        this.context = this;
        this.mDownloadSpeedTextView = (TextView) findViewById(R.id.awards_download_speed);
        this.mUploadSpeedTextView = (TextView) findViewById(R.id.awards_upload_speed);
        this.mBeatTextView = (TextView) findViewById(R.id.awards_beat_text);
        this.mAwardsImageView = (ImageView) findViewById(R.id.awards_image);
        findViewById(R.id.share_image).setBackgroundResource(R.drawable.qzone_image_bg);
        // The button layout, the share image and the share button all start the same share().
        findViewById(R.id.share_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareResultActivity.this.share();
            }
        });
        findViewById(R.id.share_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareResultActivity.this.share();
            }
        });
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareResultActivity.this.share();
            }
        });
        this.mRecord = getIntent().getExtras().getParcelable("record");
        // No rank known: show a random one
        if (this.mRecord.getRank() == null || this.mRecord.getRank().intValue() == -1) {
            // The bounds passed are 100 and 1000. The value is stored on mRecord, so the beat text
            // and the Qzone share text show the same rank.
            this.mRecord.setRank(RandomUtil.randomInt(100, 1000));
        }
        TrafficFormatter trafficFormatter = this.settings.getUnit().createTrafficFormatter();
        this.mDownloadSpeedTextView.setText(trafficFormatter.formatTraffic(this.mRecord.getDownloadSpeed().intValue()));
        this.mUploadSpeedTextView.setText(trafficFormatter.formatTraffic(this.mRecord.getUploadSpeed().intValue()));
        this.mBeatTextView.setText(getResources().getString(R.string.res_metal_speed_metal_info, this.mRecord.getRank()));
        // Same level-to-index rule as share(): level 6 shows awards_a, and levels 1 and 2 both
        // show awards_e.
        this.mAwardsImageView.setImageResource(this.speedMedalRes[trafficFormatter.getSpeedLevel(this.mRecord.getDownloadSpeed().intValue()) - 1]);
    }

    /**
     * Forwards every activity result to the share provider's client, cast to the Tencent SDK
     * class, so that SDK receives the results of flows it started from this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((Tencent) this.settings.getShareManager().getShareProvider(this.settings).getClient()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, on the thread running onCreate. The share callbacks post
        // to it.
        this.mHandler = new Handler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with a slide animation and consumes
        // the event, and other keys get the default handling.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Shows the result of a finished speed test: it turns the passed Record's download speed into a
 * bandwidth figure, picks a medal, and animates up to three bars (country, city and the user's
 * own) that swap rows so they end up ordered by value. onCreate reads the analytics online config
 * for an optional banner dialog, then loads the figures from the Intent and preferences, then
 * wires the views. The bars run as a chain in which each bar's finish listener starts the next
 * step. Meanwhile loadRankRunnable, submitted to TaskExecutor, saves the record, posts it to the
 * rank API and broadcasts record changes to the history screen, and a button shares the result to
 * Qzone.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.BannerEntity;
import com.bravidor.speedtest.core.CommonPreferenceDao;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.bean.User;
import com.bravidor.speedtest.network.RankApiClient;
import com.bravidor.speedtest.network.RankApi;
import com.bravidor.speedtest.entity.DisSpeedResultEntity;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;
import com.bravidor.speedtest.core.TaskExecutor;
import com.bravidor.speedtest.view.HorizontalProgress;
import com.bravidor.speedtest.view.ProgressWrapper;
import com.bravidor.speedtest.view.SimpleFlatDialog;
import com.bravidor.util.LogUtil;
import com.bravidor.util.DeviceInfo;
import com.bravidor.utils.IntentUtil;
import com.bravidor.util.NetworkTypeDetector;
import com.bravidor.util.RandomUtil;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.utils.SpeedLevel;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureSpeedTestResult extends Activity {
	private static final String TAG = "FeatureSpeedTestResult";
	/**
	 * ARGB start, middle and end gradient colors, applied identically to all three bars.
	 */
	private static final int START = 0xFFDFB951;
	private static final int MIDDLE = 0xFFDB8551;
	private static final int END = 0xFFD74131;
	/**
	 * Each wrapper pairs a bar with its value, its current row slot (1 to 3, a higher slot lower
	 * on screen) and its offset, the net rows it has moved from its original slot, positive
	 * downward.
	 */
	private ProgressWrapper wrapper1;
	private ProgressWrapper wrapper2;
	private ProgressWrapper wrapper3;
	private TextView networkband_width;
	private ImageView medal;
	private TextView test;

	private HorizontalProgress pro1, pro2, pro3;
	private float userSpeed;
	private float countryBandWidth;
	private float cityBandWidth;
	private float userBandWidth;
	private String userCity;
	private int type;
	/**
	 * Set by pro2's finish listener so that the end of the country/city swap reveals the user's
	 * bar; cleared once pro3 is shown.
	 */
	private boolean flag = false;
	/**
	 * True until the user's bar is first revealed; lets exchangeSubViews reveal pro3 at most once
	 * when no country/city swap is needed.
	 */
	private boolean isOver;
	private TaskExecutor taskManager;
	private NetworkTypeDetector mNetworkOperate;
	private Button share_qq_zone;
	private Tencent tencent;
	private QQAuth mQQAuth;
	private CommonPreferenceDao preferenceDao;
	/**
	 * Stays true for this activity even after resetConfigFlag clears the stored flag, and decides
	 * in initViews whether the country and city bars are used.
	 */
	boolean configFlag;
	private BannerEntity bannerEntity;
	private Record mRecord;
	private SettingsManager settingContext;
	private SimpleFlatDialog bannerDialog;
	private boolean isBannerShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wyf_speedtest_result);
		MobclickAgent.updateOnlineConfig(this);
		// Must run before initViews, since pro3's finish listener reads isBannerShow, bannerDialog
		// and taskManager; initViewData must also precede it, because the bars use the bandwidths
		// it computes.
		getUmengOnlineParams();
		initViewData();
		initViews();
	}

	private void getUmengOnlineParams() {
		bannerEntity = new BannerEntity();
		taskManager = TaskExecutor.getInstance();
		isBannerShow = false;
		String banner_on_off = MobclickAgent.getConfigParams(this, "banner_on_off");
		// Only the exact value "1" enables the banner; a missing or different value leaves
		// isBannerShow false and builds no dialog.
		if (!TextUtils.isEmpty(banner_on_off) && "1".equals(banner_on_off)) {
            isBannerShow = true;
            bannerEntity.updateOnlineParams(this);
            Log.e(TAG, "bannerDialogTitle :" + bannerEntity.getBannerDialogTitle());
            Log.e(TAG, "bannerDescription :" + bannerEntity.getBannerDescription());
            Log.e(TAG, "bannerDialogLeftString :" + bannerEntity.getBannerDialogLeftString());
            Log.e(TAG, "bannerDialogRightString :" + bannerEntity.getBannerDialogRightString());
            Log.e(TAG, "bannerDialogConfirmUrl :" + bannerEntity.getBannerDialogConfirmUrl());
            Log.e(TAG, "bannerDialogCancelUrl :" + bannerEntity.getBannerDialogCancelUrl());
            // If the online params fail this check, isBannerShow stays true but bannerDialog stays
            // null, which the delayed display step tests before showing.
            if (bannerEntity.isValidBanner()) {
                bannerDialog = new SimpleFlatDialog(this);
                bannerDialog.setContentForSimpleFlatDialog(bannerEntity.getBannerDialogTitle(), bannerEntity.getBannerDescription(), bannerEntity.getBannerDialogLeftString(), bannerEntity.getBannerDialogRightString());
                // The first listener serves the cancel button, the second the confirm button; each
                // counts its own event, opens its URL only when its jump flag is set and some
                // activity can handle the VIEW intent, then dismisses the dialog.
                bannerDialog.setButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(FeatureSpeedTestResult.this, "banner_cancel_count");
                        if (bannerEntity.isCancelJump()) {
                            Intent mIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(bannerEntity.getBannerDialogCancelUrl()));
                            if (IntentUtil.isIntentAvailable(mIntent, FeatureSpeedTestResult.this))
                                startActivity(mIntent);
                        }
                        bannerDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(FeatureSpeedTestResult.this, "banner_confirm_count");
                        if (bannerEntity.isConfirmJump()) {
                            Intent mIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(bannerEntity.getBannerDialogConfirmUrl()));
                            if (IntentUtil.isIntentAvailable(mIntent, FeatureSpeedTestResult.this))
                                startActivity(mIntent);
                        }
                        bannerDialog.dismiss();
                    }
                });
            }
        }

	}

	private void initViewData() {
		Intent intent = getIntent();
		// The launching Intent must carry extras holding a Record under "record"; with no extras,
		// getExtras() returns null and this line throws.
		mRecord = intent.getExtras().getParcelable("record");
		mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		mRecord.getDownloadSpeed();
		userSpeed = mRecord.getDownloadSpeed();
		// Multiplies by 8 and divides by 1,048,576; for example a speed of 2,621,440 gives
		// 20,971,520 / 1,048,576 = 20.0.
		userBandWidth = (userSpeed * 8) / (1024 * 1024);
		// Anything under 1 is raised to 1.0, so a speed of 65,536 (0.5) still shows as 1.0 and the
		// user's figure is never below 1.
		if (userBandWidth < 1.0) {
			userBandWidth = 1.0f;
		}
		
		mNetworkOperate = new NetworkTypeDetector(this);
		type = mNetworkOperate.getNetworkType();
		
		preferenceDao = new CommonPreferenceDao(this);
		configFlag = preferenceDao.getConfigFlag();
		if (configFlag) {
			DisSpeedResultEntity resultDis = preferenceDao.getDisSpeed();
			// Type 2 selects the wifi figures and type 1 the mobile ones; any other type leaves
			// both bandwidths at 0 and userCity null, which sends initViews down its single-bar
			// branch.
			if(type == 2){
			   userCity = resultDis.getCity_name();
				// 国家还有城市速度
				String countrySpeed = resultDis.getCountry_wifi_speed();
				// Float.parseFloat throws on a null or non-numeric stored value, ending onCreate.
				float countryFloatSpeed = Float.parseFloat(countrySpeed);
				countryBandWidth = (countryFloatSpeed * 8) / (1024 * 1024);
				String cityBandWidthStr = resultDis.getCity_wifi_speed();
				float cityBandWidthSpeed = Float.parseFloat(cityBandWidthStr);
				cityBandWidth = (cityBandWidthSpeed * 8) / (1024 * 1024);
			}else if(type == 1){
			    userCity = resultDis.getCity_name();
				// 国家还有城市速度
				String countrySpeed = resultDis.getCountry_mobi_speed();
				float countryFloatSpeed = Float.parseFloat(countrySpeed);
				countryBandWidth = (countryFloatSpeed * 8) / (1024 * 1024);
				String cityBandWidthStr = resultDis.getCity_mobi_speed();
				float cityBandWidthSpeed = Float.parseFloat(cityBandWidthStr);
				cityBandWidth = (cityBandWidthSpeed * 8) / (1024 * 1024);
			}
			
		    // Clears the stored flag so a later result screen uses these figures only if something
		    // sets the flag again.
		    preferenceDao.resetConfigFlag();
            Log.d("value ","" + countryBandWidth + " M" + cityBandWidth + " M");

		}
		isOver = true;
		// isOver is set first because the bar chain that reads it may start right after this
		// method returns.
		TaskExecutor.getInstance().submit(loadRankRunnable);
		settingContext = new SettingsManager(this);
	}


	/**
	 * Fills in the record's location, user id and a provisional rank, saves and announces it, then
	 * posts the test to the rank API and, on a usable reply, stores the server rank, token and
	 * record id and announces the record again.
	 */
	private Runnable loadRankRunnable = new Runnable() {

		@Override
		public void run() {
			DeviceInfo info = new DeviceInfo.Impl();
			final int osName = 1;
			String udid = null;
			String osv = info.getOsversion();
			String imsi = info.getIMSI(FeatureSpeedTestResult.this);
			// An absent IMSI is sent as an empty string rather than null.
			if(TextUtils.isEmpty(imsi)){
				imsi = "";
			}
			int network = mNetworkOperate.getNetworkType();
			float down = mRecord.getDownloadSpeed();
			float up = mRecord.getUploadSpeed();

			double lat = preferenceDao.readFloatData("lat");
			double lng = preferenceDao.readFloatData("lng");
			String address = preferenceDao.readData("location_address");

			
			RankApi rankApi = new RankApiClient();
			// Uses the first stored User, if any, for the udid; with none, udid is sent as null
			// and a fresh User is created and saved after a successful post.
			List<User> users = DaoUtil.getDao(FeatureSpeedTestResult.this).getUserDao().queryBuilder().limit(1).list();
			User user;
			if(!users.isEmpty()){
				user = users.get(0);
				udid = user.getOpenudid();
			}else{
				user = new User();
			}
			
			mRecord.setLongitude(lng);
			mRecord.setLatitude(lat);
			mRecord.setAddress(address);
			mRecord.setUid(user.getId());
			// Gives the record a random rank from randomBetween(0, 90) so it has one before the
			// server replies; it is kept if the post fails or returns null.
			mRecord.setRank(RandomUtil.randomBetween(0, 90));
			
			
			// Saves and broadcasts the record as added before the network call, so the history
			// list gets the entry even when posting fails.
			notifySpeedHistoryChange();

			
			if(rankApi != null){
				try {
					JSONObject value = rankApi.postRank(osName, osv, udid, imsi, network, down, up, lat, lng);
					if(value != null){
						// getInt throws JSONException if a key is missing or not numeric; the
						// catch below skips all the updates that follow.
						int token = value.getInt("appinst_id");
						int id = value.getInt("record_id");
						int rank = value.getInt("broke");
						
						Log.e("rank   =    ", rank + "");
						
						ApnProxyPrefs.putInt(FeatureSpeedTestResult.this, "record_id", id);
						
			            user.setToken(token);
						DaoUtil.getDao(FeatureSpeedTestResult.this).getUserDao().insertOrReplace(user);
						
						mRecord.setRank(rank);
						LogUtil.log("after update record:");
						LogUtil.log(mRecord + "");
						DaoUtil.getDao(FeatureSpeedTestResult.this).getRecordDao().insertOrReplace(mRecord);
						// This second broadcast uses state 3 and carries the server rank alongside
						// the updated record.
						Intent intent = new Intent(TestSpeedHistoryActivity.RecordChangeReceiver.ACTION_NAME);
						intent.putExtra("record", mRecord);
						intent.putExtra("rank", rank);
						intent.putExtra(TestSpeedHistoryActivity.RecordChangeReceiver.TAG_STATE, 3);
						sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};


	private void initViews() {
		share_qq_zone = (Button) findViewById(R.id.share_qq_zone);
		share_qq_zone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareToQQ();				
			}
		});
		
		medal = (ImageView) findViewById(R.id.medal);
		// SpeedLevel maps the clamped bandwidth to a medal drawable.
		medal.setImageResource(SpeedLevel.getMedal(userBandWidth));

		networkband_width = (TextView) findViewById(R.id.networkband_width);
		String bandWidth = formatBandWidth(userBandWidth);
		networkband_width.setText(bandWidth + "M宽带");
		
		pro1 = (HorizontalProgress) findViewById(R.id.pro);
		pro1.setStartColor(START);
		pro1.setMiddleColor(MIDDLE);
		pro1.setEndColor(END);

		pro2 = (HorizontalProgress) findViewById(R.id.pro1);
		pro2.setStartColor(START);
		pro2.setMiddleColor(MIDDLE);
		pro2.setEndColor(END);

		pro3 = (HorizontalProgress) findViewById(R.id.pro2);
		pro3.setStartColor(START);
		pro3.setMiddleColor(MIDDLE);
		pro3.setEndColor(END);
		
		// Slots 1 to 3 match the layout order of pro1, pro2 and pro3, with zero offset at start.
		wrapper1 = new ProgressWrapper(pro1, countryBandWidth, 1, 0);
		wrapper2 = new ProgressWrapper(pro2, cityBandWidth, 2, 0);
		wrapper3 = new ProgressWrapper(pro3, userBandWidth, 3, 0);
		
		String temp = formatBandWidth(countryBandWidth);
		pro1.setRearText(temp + "M");
		temp = formatBandWidth(cityBandWidth);
		pro2.setRearText(temp + "M");
		temp = formatBandWidth(userBandWidth);
		pro3.setRearText(temp + "M");
		
		pro1.setTextDisappear(true);
		pro2.setTextDisappear(true);
		pro3.setTextDisappear(false);

		// Chain order: pro1 fills, then reveals and fills pro2; pro2's finish runs the
		// country/city swap, which reveals and fills pro3; pro3's finish runs the final swaps and
		// the banner.
		pro1.setOnProgressFinishListener(new HorizontalProgress.OnProgressFinishListener() {
			@Override
			public void onProgressFinish() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pro2.setVisibility(View.VISIBLE);
						pro2.setNetWorkBandWidth(cityBandWidth);
					}
				});
			}
		});
		pro2.setColor(START);
		pro2.setVisibility(View.INVISIBLE);
		pro2.setOnProgressFinishListener(new HorizontalProgress.OnProgressFinishListener() {
			@Override
			public void onProgressFinish() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Set before the swap so that either exchangeSubViews branch, or the
						// swap's onAnimationEnd, reveals the user's bar.
						flag = true;
						exchangeSubViews(wrapper1, wrapper2);
					}
				});
			}
		});

		pro3.setColor(START);
		pro3.setVisibility(View.INVISIBLE);

		pro3.setOnProgressFinishListener(new HorizontalProgress.OnProgressFinishListener() {
			@Override
			public void onProgressFinish() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The banner is timed from pro3's finish and is not tied to the end of
						// these swap animations.
						exchangeAllSubViews();
						if (isBannerShow) {
							taskManager.submit(new Runnable() {
								@Override
								public void run() {
									try {
										// Waits 1500 ms on the executor before showing the banner
										// on the UI thread.
										Thread.sleep(1500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
                                            MobclickAgent.onEvent(FeatureSpeedTestResult.this, "banner_display_count");
                                            // The dialog exists only when isValidBanner()
                                            // returned true. The finishing check keeps it from
                                            // showing on a closing activity. The display event is
                                            // counted either way.
                                            if (!isFinishing() && bannerDialog != null) {
                                                bannerDialog.show();
                                            }
										}
									});
								}
							});
						}
					}
				});
			}
		});
		pro3.setText("我的");

		// The country and city bars are used only when configured figures and a city name were
		// loaded; otherwise just the user's bar is shown and animated straight away.
		if(configFlag && userCity != null){
			pro1.setText("全国");
			pro2.setText(userCity);
			pro1.setNetWorkBandWidth(countryBandWidth);
		}else{
			pro1.setVisibility(View.GONE);
			pro2.setVisibility(View.GONE);
			pro3.setVisibility(View.VISIBLE);
			
			pro3.setNetWorkBandWidth(userBandWidth);
		}
	}

	@Override
	protected void onPause() {
		Log.e("onPause", "xxxxx");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.e("onStop", "xxxxx");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.e("onDestroy", "xxxxx");
		super.onDestroy();
	}

	// 切换其中任意两个progressbar布局的位置代码.
	private void exchangeSubViews(final ProgressWrapper cmp1,
			final ProgressWrapper cmp2) {
		// When the upper bar's value is already at least the lower one's, no rows move; this
		// reveals pro3 only on the first such call, while isOver is still true.
		if (cmp1.getValue() >= cmp2.getValue()) {
			if (isOver) {
				pro3.setVisibility(View.VISIBLE);
				pro3.setNetWorkBandWidth(userBandWidth);
				isOver = false;
				flag = false;
			}
		} else {
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(cmp1.getProgress(),
					"translationY", (cmp2.getPosition() - cmp1.getPosition() + cmp1.getOffset()) * pro1.getHeight());
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(cmp2.getProgress(),
					"translationY", (cmp1.getPosition() - cmp2.getPosition() + cmp2.getOffset()) * pro1.getHeight());
			// A brief sideways nudge of 20 pixels in opposite directions while the bars pass each
			// other.
			ObjectAnimator anim3 = ObjectAnimator.ofFloat(cmp1.getProgress(),
					"translationX", 0, 20, 0);
			ObjectAnimator anim4 = ObjectAnimator.ofFloat(cmp2.getProgress(),
					"translationX", 0, -20, 0);
			AnimatorSet set = new AnimatorSet();
			//交换位置
			int temp;
			// Slots and offsets update at once, before the animation ends, so a following
			// comparison in exchangeAllSubViews already sees the new order; after the example swap
			// country has slot 2, offset 1 and city slot 1, offset -1.
			temp = cmp1.getPosition();
			cmp1.setPosition(cmp2.getPosition());
			cmp2.setPosition(temp);
			//偏移量变化
			cmp1.setOffset(cmp1.getOffset() + 1);
			cmp2.setOffset(cmp2.getOffset() - 1);
			
			set.play(anim1).with(anim2).with(anim3).with(anim4);
			// 800 ms, matching the wait in exchangeAllSubViews before its second swap.
			set.setDuration(800);
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// flag is true only for the swap started by pro2's finish, so only that swap
					// reveals the user's bar.
					if (flag) {
				    	pro3.setVisibility(View.VISIBLE);
				    	pro3.setNetWorkBandWidth(userBandWidth);
						flag = false;
						isOver = false;
					} else if (cmp1 == wrapper2 && wrapper1.getPosition() == wrapper3.getPosition() - 1) {
						// "mine" has passed the city row, so the country row is now directly above it.
						exchangeSubViews(wrapper1, wrapper3);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			
			set.start();
		}
	}

	private void exchangeAllSubViews() {
		// Moves the user's bar up past whichever bars have lower values; the country row is
		// checked first because, after a country/city swap, it sits directly above the user's row.
		if (wrapper1.getPosition() == wrapper3.getPosition() - 1) {
			exchangeSubViews(wrapper1, wrapper3);
		}

		// Also true right after the first swap here, because slots changed at once; the 800 ms
		// wait lets that animation finish before the city swap starts.
		if (wrapper2.getPosition() == wrapper3.getPosition() - 1) {
			wrapper2.getValue();
			wrapper3.getValue();
			if (wrapper2.getValue() < wrapper3.getValue()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								exchangeSubViews(wrapper2, wrapper3);
							}
						});
					}
				}).start();

			}
		}
	}
	
	private void shareToQQ(){
		// Builds the share text from the share_content string with the user's bandwidth, then the
		// Qzone request bundle with req_type 1, title, summary, target link and one image URL.
		String content = getString(R.string.share_content, formatBandWidth(userBandWidth));
		MobclickAgent.onEvent(this, "120_shareToQzone");
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
    	final Bundle params = new Bundle();
    	params.putInt("req_type", 1);
    	params.putString("title", "比比看");
    	params.putString("summary", content);
    	params.putString("targetUrl", "http://www.wandoujia.com/apps/com.bravidor.speedtest");
    	ArrayList<String> imageUrls = new ArrayList<String>();
    	imageUrls.add("http://cdn.example/image/st.png");
    	params.putStringArrayList("imageUrl", imageUrls);
    	doShareToQzone(params);		
	}
	private void doShareToQzone(final Bundle params) {
        // Cancel is ignored; success and failure each show a toast, and failure also logs the
        // error code, detail and message.
        tencent.shareToQzone(FeatureSpeedTestResult.this, params, new IUiListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete(JSONObject response) {
            	toast("分享成功了");
            }

            @Override
            public void onError(UiError e) {
            	toast("分享发生错误");
            	Log.e("UiError", e.errorCode + "   " + e.errorDetail + "   " + e.errorMessage);
            }
        });

    }
	
	private void toast(final String str){
		// Posts the toast to the UI thread, so the share callbacks may call it from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FeatureSpeedTestResult.this, str, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private String formatBandWidth(float data){
		// One decimal and an optional integer part, so 20 formats as "20.0" and 0.5 as ".5";
		// country and city figures under 1 show with no leading zero.
		DecimalFormat df = new DecimalFormat("#.0");
		return df.format(data);
	}

    private void notifySpeedHistoryChange(){
        // insertOrReplace writes the record again if it is already stored, so this and the later
        // save after the rank reply do not add duplicate rows.
        DaoUtil.getDao(this).getRecordDao().insertOrReplace(mRecord);
        Intent intent = new Intent(TestSpeedHistoryActivity.RecordChangeReceiver.ACTION_NAME);
        intent.putExtra("record", mRecord);
        intent.putExtra(TestSpeedHistoryActivity.RecordChangeReceiver.TAG_STATE, TestSpeedHistoryActivity.RecordChangeReceiver.STATE_ADD);
        sendBroadcast(intent);
    }
	
}

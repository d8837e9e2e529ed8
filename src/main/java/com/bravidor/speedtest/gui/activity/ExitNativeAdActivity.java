/*
 * Displays one native ad taken from the bound SpeedTestService and finishes with RESULT_OK or
 * RESULT_CANCELED depending on which of two buttons is tapped. onCreate builds the views and then
 * binds to the service through the application context. When the binding arrives, the service's
 * popup ad data goes to showCnAd, which fills the title, description, icon and big image, reports
 * the exposure and wires the click handlers. Images come from bitmaps the service holds when they
 * exist and are not recycled, otherwise from ImageLoader by URL. A click on the ad starts a
 * one-second Handler loop that rewrites the button label from getADButtonText; onStop clears every
 * pending message and onDestroy unbinds.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.core.SpeedTestService;
import com.bravidor.utils.DensityUtil;
import com.umeng.analytics.MobclickAgent;

public class ExitNativeAdActivity extends Activity implements View.OnClickListener {
	private static final int MESSAGE_SHOW_NATIVE_AD = 0;// 显示广告标识
	private static final int MESSAGE_SHOW_AD_PROGRESS = 1;// 显示广告开始下载进度标识
	private TextView descView;////广告显示的描述内容
	private RatingBar ratingView;//广点通不鸟这个view
	private TextView btnView; // 广点通广告button view
	private ImageView bigImgView; // 大图片view
	private RelativeLayout bigADLayout; // 广点通大图广告布局
	private ImageView iconView;// 广告图标
	private TextView titleView;// 广告标题
	private SpeedTestService speedTestService;// service
	private ProgressBar loadView; // 图片加载进度条
	/**
	 * Holds this activity so that the click listeners and DensityUtil calls, where `this` would be
	 * another object, can still reach it.
	 */
	private Context context;
	/**
	 * Kept in a field so that onDestroy unbinds the same connection object that was given to
	 * bindService.
	 */
	private ServiceConnection mServiceConnection;
	private ImageLoader imageLoader;

	/**
	 * 显示广告，并刷新广告按钮的下载进度
	 */
	private final Handler mHandler = new Handler() {
		// MESSAGE_SHOW_NATIVE_AD reposts itself every 500 ms while the service reference is still
		// null, and then shows the ad once. MESSAGE_SHOW_AD_PROGRESS rewrites the button label and
		// reschedules itself each second. That loop ends when the ad data or the button is null,
		// or when onStop removes all messages.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SHOW_NATIVE_AD:
					if (speedTestService != null) {
						showCnAd(speedTestService.getPopupAdData());
					}else {
						mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NATIVE_AD,500);
					}
					break;
				case MESSAGE_SHOW_AD_PROGRESS:
					if (speedTestService.getPopupAdData() == null || null == btnView) {
						return;
					}
					btnView.setText(getADButtonText(speedTestService.getPopupAdData()));
					mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_AD_PROGRESS, 1000);
					break;
			}
		}
	};

	/**
	 * Binding with BIND_AUTO_CREATE creates the service if it is not running. The bind goes
	 * through the application context, so the unbind in onDestroy must use that same context.
	 */
	private void connectService() {
		try {
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The service reference is stored before showCnAd runs, because showCnAd reads
					// the cached icon and image bitmaps from it.
					speedTestService = ((SpeedTestService.LocalBinder) service).getService();
					showCnAd(speedTestService.getPopupAdData());
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}
			};

			Intent intent = new Intent(getApplicationContext(), SpeedTestService.class);
			getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}catch (Exception e){

		}
	}

	/**
	 * button文字内容
	 */
	private String getADButtonText(NativeADDataRef nativeData) {
		// Null data gives the placeholder label and a non-app ad gives the details label. An app
		// ad picks its label from getAPPStatus; any status other than 0, 1, 2, 4, 8 or 16 keeps
		// the details label set just before the switch.
		String text = "……";
		if (nativeData == null) {
			text = "……";
		} else if (!nativeData.isAPP()) {
			text = "查看详情";
		} else {
			text = "查看详情";
			switch (nativeData.getAPPStatus()) {
				case 0:
					text = "点击下载";
					break;
				case 1:
					text = "点击启动";
					break;
				case 2:
					text = "点击更新";
					break;
				case 4:
					text = "下载中";
					// Progress is appended only when it lies within 0..100. For example, 37 yields
					// the label followed by "37%", while -1 leaves the bare label.
					if (nativeData.getProgress() >= 0 && nativeData.getProgress() <= 100) {
						text = text + nativeData.getProgress() + "%";
					}
					break;
				case 8:
					text = "点击安装";
					break;
				case 16:
					text = "下载失败,点击重试";
					break;
			}
		}
		return text;
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		// Caches the ad views that showCnAd and the progress loop write to, and routes the two
		// dialog buttons to this activity's onClick.
		bigADLayout = (RelativeLayout) findViewById(R.id.big_ad);
		titleView = (TextView) findViewById(R.id.card_name);
		iconView = (ImageView) findViewById(R.id.card_icon);
		ratingView = (RatingBar) findViewById(R.id.card_rating);
		descView = (TextView) findViewById(R.id.card__des);
		bigImgView = (ImageView) findViewById(R.id.card_image);
		btnView = (TextView) findViewById(R.id.card_btn);
		loadView = (ProgressBar) findViewById(R.id.load_view);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		findViewById(R.id.confirmBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons finish the activity, so the caller can tell them apart only by the result
		// code.
		switch (v.getId()) {
		case R.id.cancelBtn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.confirmBtn:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.activity_exit_native_ad);
		initView();
		// Must follow initView, because the connection callback calls showCnAd, which writes to
		// the views initView looked up.
		connectService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Passing null removes every pending message, which stops both the service poll and the
		// progress loop. In this class only a later ad click starts the progress loop again.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		// Releases the binding that connectService made through the application context.
		getApplicationContext().unbindService(mServiceConnection);
		super.onDestroy();
	}

	/**
	 * 显示广点通广告
	 */
	public void showCnAd(final NativeADDataRef nativeData) {
		// Null data returns before the show event is logged, so no analytics event fires and the
		// ad layout keeps its visibility from the layout file.
		if (nativeData == null)
			return;
		MobclickAgent.onEvent(this, "Stat_2_8_0_GDT_exit_ad_show");
		bigADLayout.setVisibility(View.VISIBLE);

		titleView.setText(nativeData.getTitle());
		TextView adDesView = (TextView) findViewById(R.id.ad_des);
		adDesView.setText(nativeData.getDesc());
		adDesView.setCompoundDrawables(null, null, null, null);

		// The rating bar is hidden, and the title gets a 13 dp margin on each side, converted to
		// pixels for this screen by DensityUtil.
		ratingView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		titleParams.setMargins(DensityUtil.dip2px(context, 13), 0, DensityUtil.dip2px(context, 13), 0);
		titleView.setLayoutParams(titleParams);

		//优先使用服务中已缓存的图片，否则从网络加载
		if (null != speedTestService.getPopupAdIcon() && !speedTestService.getPopupAdIcon().isRecycled()) {
			iconView.setImageBitmap(speedTestService.getPopupAdIcon());
		} else {
			imageLoader.displayImage(nativeData.getIconUrl(), iconView);
		}
		if (null != speedTestService.getPopupAdImage() && !speedTestService.getPopupAdImage().isRecycled()) {
			// A cached image hides the loading spinner at once. For a network load, only
			// onLoadingComplete hides it, so on failure or cancel the spinner stays visible.
			loadView.setVisibility(View.GONE);
			bigImgView.setImageBitmap(speedTestService.getPopupAdImage());
		} else {
			imageLoader.displayImage(nativeData.getImgUrl(), bigImgView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loadView.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}

		// The impression is reported with the ad layout as the shown view, after all of its
		// content has been filled.
		nativeData.onExposured(bigADLayout);
		descView.setText("");
		btnView.setText(getADButtonText(nativeData));
		// The button and the whole ad layout forward clicks in the same way. Removing pending
		// progress messages before sending a new one keeps a single refresh loop running even
		// after repeated clicks.
		btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nativeData.onClicked(v);
				MobclickAgent.onEvent(context, "Stat_2_8_0_GDT_exit_ad_click");
				mHandler.removeMessages(MESSAGE_SHOW_AD_PROGRESS);
				mHandler.sendEmptyMessage(MESSAGE_SHOW_AD_PROGRESS);
			}
		});
		bigADLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nativeData.onClicked(v);
				MobclickAgent.onEvent(context, "Stat_2_8_0_GDT_exit_ad_click");
				mHandler.removeMessages(MESSAGE_SHOW_AD_PROGRESS);
				mHandler.sendEmptyMessage(MESSAGE_SHOW_AD_PROGRESS);
			}
		});

	}
}

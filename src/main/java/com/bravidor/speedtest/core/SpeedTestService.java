/*
 * Bound service that preloads ads and holds them for clients bound through LocalBinder.
 * loadAdsByConfig reads the remote ad_switch setting and takes one of two paths: a com.qq.e exit
 * native ad through loadPopupAd, or a Google Mobile Ads interstitial through loadInterstitialAd.
 * loadNativeAd separately loads one native ad when native_ad_type allows it. Ad data and
 * ImageLoader bitmaps land in fields that the getters return; these stay null until the
 * asynchronous callbacks finish. onUnbind clears adEnabled, drops the native ad objects and stops
 * the service, which ends the reload-on-no-ad requests.
 */
package com.bravidor.speedtest.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import cn.waps.AppConnect;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.List;

import org.json.JSONObject;

public class SpeedTestService extends Service {

    /**
     * Set by ImageLoader's completion callback. It is null before the first load, while a new icon
     * is downloading, after a failed download, or when the ad has no icon URL.
     */
    private Bitmap nativeAdIcon;

    private Bitmap nativeAdImage;

    /**
     * Created once by loadInterstitialAd and reused. interstitialRequest is the one request object
     * sent on every reload.
     */
    private InterstitialAd interstitialAd;
    private AdRequest interstitialRequest;

    /**
     * Cleared only by onUnbind. While it is true, every onNoAD callback immediately requests
     * another ad.
     */
    private boolean adEnabled = true;

    private NativeAD nativeAd;
    private NativeADDataRef nativeAdData;

    /**
     * Exit-popup ad, kept apart from nativeAd so each has its own data and bitmaps.
     */
    private NativeAD popupNativeAd;
    private NativeADDataRef popupAdData;

    private Bitmap popupAdIcon;
    private Bitmap popupAdImage;

    /**
     * Time of the last popup load attempt, in milliseconds since the epoch, which loadPopupAd uses
     * to throttle itself.
     */
    private long lastPopupLoadTime = 0;

    /**
     * Every interstitial callback is reported to MobclickAgent under this event id, with the
     * callback name as the label.
     */
    private final String adEventId = "admod_event";

    public SpeedTestService() {

    }


    /**
     * Builds a fresh NativeAD and requests one ad only when none exists yet or more than 10 * 1000
     * = 10,000 ms have passed since the last attempt. For example, calls at t=0 s and t=4 s make
     * one load, and a call at t=11 s makes another. The time stamp is set before loading, so
     * failed attempts also start a new window.
     */
    private void loadPopupAd(final Context context) {

        try {
            if (popupNativeAd == null || System.currentTimeMillis() - lastPopupLoadTime > 10 * 1000) {

                lastPopupLoadTime = System.currentTimeMillis();
                // Each new instance replaces popupNativeAd, but every instance's listener writes
                // into the same popup fields.
                popupNativeAd = new NativeAD(context, "GDT_APP_ID_PLACEHOLDER", "GDT_EXIT_NATIVE_POS_ID_PLACEHOLDER", new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        // Only the first ad in the list is kept. A null or empty list leaves the
                        // previous popupAdData in place.
                        if (list != null && list.size() > 0) {
                            popupAdData = list.get(0);

                            // The old icon is cleared first, so until the new one arrives, or if
                            // its download fails, getPopupAdIcon returns null rather than the
                            // previous ad's icon.
                            popupAdIcon = null;
                            if (!TextUtils.isEmpty(popupAdData.getIconUrl())) {
                                ImageLoader.getInstance().loadImage(popupAdData.getIconUrl(), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        popupAdIcon = bitmap;
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {

                                    }
                                });
                            }

                            popupAdImage = null;
                            if (!TextUtils.isEmpty(popupAdData.getImgUrl())) {
                                ImageLoader.getInstance().loadImage(popupAdData.getImgUrl(), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        popupAdImage = bitmap;
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onNoAD(int errno) {
                        // Each no-ad callback requests one more ad at once, with no delay, as long
                        // as the service is still bound.
                        if (adEnabled && popupNativeAd != null) {
                            popupNativeAd.loadAD(1);
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                        popupAdData = nativeADDataRef;
                    }

                    @Override
                    public void onADError(NativeADDataRef nativeADDataRef, int errno) {

                    }
                });

                popupNativeAd.loadAD(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the interstitial only once. Later calls load a new ad only when
     * interstitialAd.isLoaded() returns false.
     */
    private void loadInterstitialAd(final Context context) {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            // The remote ad_id setting holds JSON whose admod_interstitial_ad value overrides the
            // default unit id.
            String adJsonString = OnlineConfigAgent.getInstance().getConfigParams(context, "ad_id");
            String adId = null;
            if (!TextUtils.isEmpty(adJsonString)) {
                try {
                    JSONObject jsonObject = new JSONObject(adJsonString);
                    adId = jsonObject.getString("admod_interstitial_ad");
                } catch (Exception e) {

                }
            }
            // Falls back to the default unit id when the config is missing or empty, is malformed,
            // or lacks the key.
            if (TextUtils.isEmpty(adId)) {
                adId = "ADMOB_INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER";
            }

            interstitialAd.setAdUnitId(adId);
            interstitialRequest = new AdRequest.Builder().build();

            // Each callback is reported to MobclickAgent; only the open and close callbacks are
            // forwarded to the stored FullAdListener.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), adEventId, "ad_closed");
                    // adListener stays null until an interstitial is actually shown, and
                    // afterwards holds the listener from the last successful show.
                    if (adListener != null) {
                        adListener.adDismiss();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), adEventId, "ad_failed_to_load");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), adEventId, "ad_left_application");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), adEventId, "ad_opened");
                    if (adListener != null) {
                        adListener.adOpen();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), adEventId, "ad_loaded");

                }
            });
        }

        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(interstitialRequest);
        }
    }

    /**
     * Null until the first native ad arrives; onADStatusChanged may later replace it.
     */
    public NativeADDataRef getNativeAd() {
        return nativeAdData;
    }

    /**
     * Picks one full-screen ad path from the remote ad_switch JSON. If platform is GDTUnion (any
     * case) and interstitial_ad is exit, it loads the popup ad; if interstitial_ad is any other
     * value, it loads nothing. Any other platform, a missing or empty setting, or a parse error
     * such as a missing key falls back to the interstitial. Example:
     * {"platform":"gdtunion","interstitial_ad":"exit"} loads the popup.
     */
    public void loadAdsByConfig(final Context context) {
        String ret = OnlineConfigAgent.getInstance().getConfigParams(context, "ad_switch");
        if (!TextUtils.isEmpty(ret)) {
            try {
                JSONObject jsonObject = new JSONObject(ret);
                String ad_platform = jsonObject.getString("platform");
                if (!TextUtils.isEmpty(ad_platform) && ad_platform.equalsIgnoreCase("GDTUnion")) {
                    String interstitial_ad = jsonObject.getString("interstitial_ad");
                    if (!TextUtils.isEmpty(interstitial_ad) && interstitial_ad.equalsIgnoreCase("exit")) {
                        loadPopupAd(context);
                    }
                } else {
                    loadInterstitialAd(context);
                }
            } catch (Exception e) {
                loadInterstitialAd(context);
            }
        } else {
            loadInterstitialAd(context);
        }
    }

    /**
     * Receives adOpen and adDismiss from the interstitial's AdListener.
     */
    private FullAdListener adListener;

    /**
     * Returns true only when interstitialAd exists and interstitialAd.isLoaded() is true. The
     * listener is stored only in that case.
     */
    public boolean showInterstitial(FullAdListener adListener) {
        boolean ret = false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            this.adListener = adListener;
            interstitialAd.show();
            ret = true;
        }
        return ret;
    }

    public Bitmap getNativeAdIcon() {
        return nativeAdIcon;
    }

    public void loadNativeAd(final Context context) {
        // The AppConnect popup ad is initialised on every call, before the config check, so it
        // runs even when the native ad is skipped.
        AppConnect.getInstance(context).initPopAd(context);
        // The setting is read with the service's own context, not the argument. A missing or empty
        // value counts as GDTUnion; any other value returns without loading.
        String nativeAdType = OnlineConfigAgent.getInstance().getConfigParams(this, "native_ad_type");
        if (!TextUtils.isEmpty(nativeAdType) && !nativeAdType.equalsIgnoreCase("GDTUnion")) {
            return;
        }

        try {
            // Each call replaces nativeAd with a new instance and requests one ad.
            nativeAd = new NativeAD(context, "GDT_APP_ID_PLACEHOLDER", "GDT_NATIVE_POS_ID_PLACEHOLDER", new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    // As in loadPopupAd, only the first ad is kept, and its icon and image are
                    // cleared before fresh downloads.
                    if (list != null && list.size() > 0) {
                        nativeAdData = list.get(0);

                        nativeAdIcon = null;
                        if (!TextUtils.isEmpty(nativeAdData.getIconUrl())) {
                            ImageLoader.getInstance().loadImage(nativeAdData.getIconUrl(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    nativeAdIcon = bitmap;
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }

                        nativeAdImage = null;
                        if (!TextUtils.isEmpty(nativeAdData.getImgUrl())){
                            ImageLoader.getInstance().loadImage(nativeAdData.getImgUrl(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    nativeAdImage = bitmap;
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onNoAD(int errno) {
                    // Keeps requesting while the service is bound. After onUnbind clears adEnabled
                    // and nativeAd, no further request is made.
                    if (adEnabled && nativeAd != null) {
                        nativeAd.loadAD(1);
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                    nativeAdData = nativeADDataRef;
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, int errno) {

                }
            });
            nativeAd.loadAD(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getNativeAdImage() {
        return nativeAdImage;
    }

    public NativeADDataRef getPopupAdData() {
        return popupAdData;
    }

    public Bitmap getPopupAdIcon() {
        return popupAdIcon;
    }

    public Bitmap getPopupAdImage() {
        return popupAdImage;
    }

    /**
     * Returned by onBind so a client in the same process can call getService and use the getters
     * directly.
     */
    public class LocalBinder extends Binder {
        public SpeedTestService getService() {
            return SpeedTestService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        adEnabled = false;
        nativeAd = null;
        popupNativeAd = null;
        stopSelf();
        return super.onUnbind(intent);
    }
}

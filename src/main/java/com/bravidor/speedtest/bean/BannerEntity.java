package com.bravidor.speedtest.bean;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.onlineconfig.OnlineConfigAgent;

/**
 * The banner dialog of the feature result screen, read from the banner_* online parameters. An
 * unknown parameter reads as "".
 */
public class BannerEntity {

    private String bannerDialogTitle;
    private String bannerDescription;
    private String bannerDialogLeftString;
    private String bannerDialogRightString;
    private String bannerDialogConfirmUrl;
    private String bannerDialogCancelUrl;

    public void updateOnlineParams(Context context) {
        OnlineConfigAgent agent = OnlineConfigAgent.getInstance();
        bannerDialogTitle = agent.getConfigParams(context, "banner_dialog_title");
        bannerDescription = agent.getConfigParams(context, "banner_description");
        bannerDialogLeftString = agent.getConfigParams(context, "banner_dialog_left_string");
        bannerDialogRightString = agent.getConfigParams(context, "banner_dialog_right_string");
        bannerDialogConfirmUrl = agent.getConfigParams(context, "banner_dialog_confirm_url");
        bannerDialogCancelUrl = agent.getConfigParams(context, "banner_dialog_cancel_url");
    }

    public String getBannerDialogTitle() {
        return bannerDialogTitle;
    }

    public String getBannerDescription() {
        return bannerDescription;
    }

    public String getBannerDialogLeftString() {
        return bannerDialogLeftString;
    }

    public String getBannerDialogRightString() {
        return bannerDialogRightString;
    }

    public String getBannerDialogConfirmUrl() {
        return bannerDialogConfirmUrl;
    }

    public String getBannerDialogCancelUrl() {
        return bannerDialogCancelUrl;
    }

    /**
     * True when the banner has what its dialog shows: a title and both button labels. The caller
     * builds the dialog only then.
     */
    public boolean isValidBanner() {
        return !TextUtils.isEmpty(bannerDialogTitle) && !TextUtils.isEmpty(bannerDialogLeftString)
                && !TextUtils.isEmpty(bannerDialogRightString);
    }

    /** The cancel button opens its URL only when one is set. */
    public boolean isCancelJump() {
        return !TextUtils.isEmpty(bannerDialogCancelUrl);
    }

    /** The confirm button opens its URL only when one is set. */
    public boolean isConfirmJump() {
        return !TextUtils.isEmpty(bannerDialogConfirmUrl);
    }
}

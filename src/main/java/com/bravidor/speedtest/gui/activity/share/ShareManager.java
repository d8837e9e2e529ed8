package com.bravidor.speedtest.gui.activity.share;

import com.bravidor.speedtest.gui.activity.App;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;
import com.bravidor.util.TimeFormatter;

/**
 * Hands out the share provider and date formatter of the chosen language. Every provider here is
 * Tencent's, so the one platform is Qzone.
 */
public class ShareManager {

	public static final int PLATFORM_QZONE = 1;

	private static ShareManager instance;

	public static synchronized ShareManager getInstance() {
		if (instance == null) {
			instance = new ShareManager();
		}
		return instance;
	}

	public ShareProvider getShareProvider(SettingsManager holder) {
		return holder.getLanguage().createShareProvider(holder);
	}

	/**
	 * Every type is served by the language's provider, since Qzone is the only platform.
	 */
	public ShareProvider getShareComponent(int type) {
		return getShareProvider(new SettingsManager(App.getApp()));
	}

	public int getPlatform() {
		return PLATFORM_QZONE;
	}

	public TimeFormatter getDateFormatter() {
		return new SettingsManager(App.getApp()).getLanguage().getTimeFormatter();
	}
}

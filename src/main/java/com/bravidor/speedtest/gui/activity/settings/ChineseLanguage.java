/*
 * Chinese language choice: persists code 1 under the "language" preference, supplies the Chinese
 * time formatter and shares through the Tencent provider. LanguageOptionFactory turns code 1, any
 * unknown code, and an unset preference on a Chinese system locale back into this class.
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.speedtest.gui.activity.share.TencentShareProvider;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.ChineseTimeFormatterFactory;
import com.bravidor.util.TimeFormatter;

import java.util.Locale;

public class ChineseLanguage extends LanguageOption {

	@Override
	public int getCode() {
		return 1;
	}

	@Override
	public void apply(SettingsManager manager) {
		ApnProxyPrefs.putInt(manager.getContext(), "language", 1);
	}
	
	@Override
	public TimeFormatter getTimeFormatter() {
		return ChineseTimeFormatterFactory.create();
	}

	@Override
	public ShareProvider createShareProvider(SettingsManager manager) {
		return new TencentShareProvider(manager.getContext());
	}
	
	@Override
	public String toString() {
		// Locale.CHINESE renders as "zh".
		return Locale.CHINESE.toString();
	}
}

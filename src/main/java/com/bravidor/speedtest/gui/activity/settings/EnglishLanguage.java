/*
 * English language choice: persists code 2 under the "language" preference, uses the default time
 * formatter and shares through the Tencent provider. LanguageOptionFactory also picks it when no
 * language is stored and the system locale string lacks "zh".
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.speedtest.gui.activity.share.TencentShareProvider;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.DefaultTimeFormatterFactory;
import com.bravidor.util.TimeFormatter;

import java.util.Locale;

public class EnglishLanguage extends LanguageOption {

	@Override
	public int getCode() {
		return 2;
	}

	@Override
	public void apply(SettingsManager manager) {
		ApnProxyPrefs.putInt(manager.getContext(), "language", 2);
	}

	@Override
	public TimeFormatter getTimeFormatter() {
		return DefaultTimeFormatterFactory.create();
	}

	@Override
	public ShareProvider createShareProvider(SettingsManager manager) {
		return new TencentShareProvider(manager.getContext());
	}

	@Override
	public String toString() {
		// Locale.ENGLISH renders as "en".
		return Locale.ENGLISH.toString();
	}
}

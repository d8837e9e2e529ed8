/*
 * Indonesian language choice: persists code 4 under the "language" preference, which
 * LanguageOptionFactory maps back to this class, and uses the default time formatter and the
 * Tencent share provider.
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.speedtest.gui.activity.share.TencentShareProvider;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.DefaultTimeFormatterFactory;
import com.bravidor.util.TimeFormatter;

public class IndonesianLanguage extends LanguageOption {

	@Override
	public int getCode() {
		return 4;
	}

	@Override
	public void apply(SettingsManager manager) {
		// The stored value must stay equal to getCode(), or the factory rebuilds a different
		// language.
		ApnProxyPrefs.putInt(manager.getContext(), "language", 4);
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
		return "id";
	}
}

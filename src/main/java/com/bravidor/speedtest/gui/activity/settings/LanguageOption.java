/*
 * Contract for a language choice: its persisted code, how it saves that code, its time formatter
 * and share provider.
 */
package com.bravidor.speedtest.gui.activity.settings;

import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.util.TimeFormatter;

public abstract class LanguageOption {
	public abstract int getCode();
	public abstract void apply(SettingsManager manager);
	public abstract TimeFormatter getTimeFormatter();
	public abstract ShareProvider createShareProvider(SettingsManager manager);
}

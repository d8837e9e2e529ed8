/*
 * Language setting for English. saveState stores 2 under the "language" preference and getState
 * returns the same 2, so the two values must stay equal. It supplies the English locale and the
 * English date formatter, builds a share component from the app context, and prints as the
 * locale's own string.
 */
package com.bravidor.speedtest.gui.activity.setting;

import com.bravidor.speedtest.gui.activity.sns.ShareComponent;
import com.bravidor.speedtest.gui.activity.sns.ShareToQQ;
import com.bravidor.utils.DateFormatter;
import com.bravidor.utils.DateFormatterForEnglishLanguage;
import com.bravidor.utils.SharedPreferenceUtil;

import java.util.Locale;

public class LanguageEnglish extends LanguageState {
	
	@Override
	public void saveState(SettingContext context) {
		SharedPreferenceUtil.saveIntParam(context.getAppContext(), "language", 2);				
	}

	@Override
	public int getState() {
		return 2;
	}
	
	@Override
	public Locale getLocale() {
		return Locale.ENGLISH;
	}
	
	@Override
	public DateFormatter getDateFormatter() {
		return DateFormatterForEnglishLanguage.getInstance();
	}
	
	@Override
	public ShareComponent getShareComponent(SettingContext settingContext) {
		return new ShareToQQ(settingContext.getAppContext());
	}
	
	@Override
	public String toString() {
		return Locale.ENGLISH.toString();
	}
}

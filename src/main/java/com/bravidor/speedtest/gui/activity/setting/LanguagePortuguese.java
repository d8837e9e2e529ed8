/*
 * Language setting for Portuguese. saveState stores 3 under the "language" preference and getState
 * returns the same 3, so the two values must stay equal. Both its locale and toString use "pt". It
 * reuses the English date formatter and the same kind of share component as the other languages.
 */
package com.bravidor.speedtest.gui.activity.setting;

import com.bravidor.speedtest.gui.activity.sns.ShareComponent;
import com.bravidor.speedtest.gui.activity.sns.ShareToQQ;
import com.bravidor.utils.DateFormatter;
import com.bravidor.utils.DateFormatterForEnglishLanguage;
import com.bravidor.utils.SharedPreferenceUtil;

import java.util.Locale;

public class LanguagePortuguese extends LanguageState {
	
	@Override
	public void saveState(SettingContext context) {
		SharedPreferenceUtil.saveIntParam(context.getAppContext(), "language", 3);		
	}

	@Override
	public int getState() {
		return 3;
	}
	
	@Override
	public Locale getLocale() {
		return new Locale("pt");
	}
	
	@Override
	public DateFormatter getDateFormatter() {
		return DateFormatterForEnglishLanguage.getInstance();//portuguese uses the english date formatter
	}
	
	@Override
	public ShareComponent getShareComponent(SettingContext settingContext) {
		return new ShareToQQ(settingContext.getAppContext());
	}
	
	@Override
	public String toString() {
		return "pt";
	}
}

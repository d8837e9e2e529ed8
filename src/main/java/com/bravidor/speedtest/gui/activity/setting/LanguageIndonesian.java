/*
 * Language setting for Indonesian. saveState stores 4 under the "language" preference and getState
 * returns the same 4, so the two values must stay equal. Its locale is built from the code "in"
 * while toString returns "id". It reuses the English date formatter and the same kind of share
 * component as the other languages.
 */
package com.bravidor.speedtest.gui.activity.setting;

import com.bravidor.speedtest.gui.activity.sns.ShareComponent;
import com.bravidor.speedtest.gui.activity.sns.ShareToQQ;
import com.bravidor.utils.DateFormatter;
import com.bravidor.utils.DateFormatterForEnglishLanguage;
import com.bravidor.utils.SharedPreferenceUtil;

import java.util.Locale;

public class LanguageIndonesian extends LanguageState {

	@Override
	public void saveState(SettingContext context) {
		SharedPreferenceUtil.saveIntParam(context.getAppContext(), "language", 4);		
	}

	@Override
	public int getState() {
		return 4;
	}
	
	@Override
	public Locale getLocale() {
		return new Locale("in");
	}
	
	@Override
	public DateFormatter getDateFormatter() {
		return DateFormatterForEnglishLanguage.getInstance();//indonesian uses the english date formatter
	}
	
	@Override
	public ShareComponent getShareComponent(SettingContext settingContext) {
		return new ShareToQQ(settingContext.getAppContext());
	}
	
	@Override
	public String toString() {
		return "id";
	}
}

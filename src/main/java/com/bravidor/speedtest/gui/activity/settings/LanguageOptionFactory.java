/*
 * Rebuilds the stored language as a new LanguageOption on each call; an unset preference reads as
 * 0 and is resolved from the system locale.
 */
package com.bravidor.speedtest.gui.activity.settings;

import android.content.Context;
import android.util.Log;

import com.bravidor.util.ApnProxyPrefs;

import java.util.Locale;

public class LanguageOptionFactory {
	
	public static LanguageOption loadLanguage(Context context) {
		int code = ApnProxyPrefs.getIntWithDefault(context, "language", 0);
		Log.d("test", "state:" + code);
		
		LanguageOption languageOption = null;
		switch (code) {
		case 0:
			// No explicit choice yet: follow the system locale
			if (Locale.getDefault().toString().contains(Locale.CHINESE.toString())) {
				// Substring match on "zh", so both "zh_CN" and "zh_TW" choose Chinese.
				languageOption = new ChineseLanguage();
			} else {
				languageOption = new EnglishLanguage();
			}
			break;
		case 1:
			languageOption = new ChineseLanguage();
			break;
		case 2:
			languageOption = new EnglishLanguage();
			break;
		case 3:
			languageOption = new PortugueseLanguage();
			break;
		case 4:
			languageOption = new IndonesianLanguage();
			break;
		// Unknown codes such as 5 fall back to Chinese regardless of the system locale.
		default:
			languageOption = new ChineseLanguage();
			break;
		}
		return languageOption;
	}
}

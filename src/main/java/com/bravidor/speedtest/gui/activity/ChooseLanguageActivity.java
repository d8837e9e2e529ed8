/*
 * Screen for choosing between Chinese and English. On open it marks the saved choice. Tapping a
 * row applies that locale, moves the checkmark, saves the choice through SettingsManager, and then
 * sends a broadcast so other components can react.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravidor.util.LocaleUtil;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.gui.activity.settings.ChineseLanguage;
import com.bravidor.speedtest.gui.activity.settings.EnglishLanguage;
import com.bravidor.speedtest.gui.activity.settings.LanguageOptionFactory;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;

import java.util.Locale;

public class ChooseLanguageActivity extends Activity implements View.OnClickListener {

	private RelativeLayout chineseLayout;
	private RelativeLayout englishLayout;
	private ImageView chineseCheckmark;
	private ImageView englishCheckmark;
	/**
	 * Custom broadcast action sent after every click handled in onClick.
	 */
	private final String action = "com.bravidor.speedtest.receiver";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choose_language);
		chineseLayout = (RelativeLayout) this.findViewById(R.id.chinese_layout);
		englishLayout = (RelativeLayout) this.findViewById(R.id.english_layout);
		chineseLayout.setOnClickListener(this);
		englishLayout.setOnClickListener(this);
		chineseCheckmark = (ImageView) this.findViewById(R.id.checkmark_chinese);
		englishCheckmark = (ImageView) this.findViewById(R.id.checkmark_english);
		
		// Code 1 marks Chinese and 2 marks English. Any other saved code leaves both checkmarks as
		// the layout defines them.
		switch (LanguageOptionFactory.loadLanguage(this).getCode()) {
		case 1:
			updateCheckmark(Locale.CHINESE);
			break;
		case 2:
			updateCheckmark(Locale.ENGLISH);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Exactly one checkmark is visible afterwards. Any locale other than Locale.CHINESE shows the
	 * English checkmark.
	 */
	private void updateCheckmark(Locale pLocale) {
		if (pLocale.equals(Locale.CHINESE)) {
			chineseCheckmark.setVisibility(View.VISIBLE);
			englishCheckmark.setVisibility(View.INVISIBLE);
		} else {
			chineseCheckmark.setVisibility(View.INVISIBLE);
			englishCheckmark.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chinese_layout:
			// The locale is applied before the choice is saved, so the UI update and the stored
			// setting follow the same selection.
			LocaleUtil.applyLocale(Locale.CHINESE, this);
			updateCheckmark(Locale.CHINESE);
			SettingsManager settingsManager = new SettingsManager(this);
			settingsManager.setLanguage(new ChineseLanguage());
			break;
			
		case R.id.english_layout:
			LocaleUtil.applyLocale(Locale.ENGLISH, this);
			updateCheckmark(Locale.ENGLISH);
			settingsManager = new SettingsManager(this);
			settingsManager.setLanguage(new EnglishLanguage());
			break;
		}
		// Runs after either branch. Only the two rows have this listener, so every click that
		// reaches here has changed the language.
		sendBroadcast(new Intent(action));
	}

}

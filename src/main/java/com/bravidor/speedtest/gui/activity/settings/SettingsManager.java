/*
 * Holds the Context that options use to reach preferences. Setters store the option and call its
 * apply, which writes its code. Getters rebuild the option from preferences through the factories
 * on every call, so they reflect whatever apply last wrote.
 */
package com.bravidor.speedtest.gui.activity.settings;

import android.content.Context;

import com.bravidor.speedtest.gui.activity.share.ShareManager;

public class SettingsManager {
	private Context context;
	private UnitOption unit;
	private LanguageOption language;

	public SettingsManager(Context context) {
		this.context = context;
	}
	
	public LanguageOption getLanguage() {
		return LanguageOptionFactory.loadLanguage(this.context);
	}
	
	public void setLanguage(LanguageOption language) {
		this.language = language;
		language.apply(this);
	}
	
	public void setUnit(UnitOption unit) {
		this.unit = unit;
		unit.apply(this);
	}
	
	public UnitOption getUnit() {
		return UnitOptionFactory.loadUnit(this.context);
	}
	
	public Context getContext() {
		return context;
	}

	public ShareManager getShareManager() {
		return ShareManager.getInstance();
	}
}

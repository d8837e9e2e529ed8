package com.bravidor.speedtest.gui.activity.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.FormatterProvider;
import com.bravidor.util.MbpsFormatter;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored language and unit choices and what they load back as, with their fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Locale savedLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(savedLocale);
	}

	@Test
	public void languageFollowsTheStoredCodeElseTheSystemElseChinese() {
		// nothing stored: the system locale decides
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals(ChineseLanguage.class, LanguageOptionFactory.loadLanguage(context).getClass());
		Locale.setDefault(Locale.US);
		assertEquals(EnglishLanguage.class, LanguageOptionFactory.loadLanguage(context).getClass());
		// every option stores the code that loads it back
		SettingsManager settings = new SettingsManager(context);
		LanguageOption[] options = {new ChineseLanguage(), new EnglishLanguage(), new PortugueseLanguage(),
				new IndonesianLanguage()};
		for (LanguageOption option : options) {
			settings.setLanguage(option);
			assertEquals(option.getClass(), settings.getLanguage().getClass());
			assertEquals(option.getCode(), ApnProxyPrefs.getIntWithDefault(context, "language", -1));
		}
		// an unknown stored code is Chinese, whatever the system locale
		ApnProxyPrefs.putInt(context, "language", 9);
		assertEquals(ChineseLanguage.class, LanguageOptionFactory.loadLanguage(context).getClass());
	}

	@Test
	public void unitIsKilobytesUnlessMegabitsIsStored() {
		assertEquals(KilobytesPerSecondUnit.class, UnitOptionFactory.loadUnit(context).getClass());
		SettingsManager settings = new SettingsManager(context);
		settings.setUnit(new MegabitsPerSecondUnit());
		assertEquals(MegabitsPerSecondUnit.class, settings.getUnit().getClass());
		// the screens' formatter follows the stored unit
		assertEquals(MbpsFormatter.class, FormatterProvider.getInstance().getFormatter(context).getClass());
		settings.setUnit(new KilobytesPerSecondUnit());
		assertEquals(KilobytesPerSecondUnit.class, settings.getUnit().getClass());
		ApnProxyPrefs.putInt(context, "unit_status", 0);
		assertEquals(KilobytesPerSecondUnit.class, UnitOptionFactory.loadUnit(context).getClass());
	}
}

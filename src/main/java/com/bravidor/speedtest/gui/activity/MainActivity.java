package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.gui.activity.settings.LanguageOptionFactory;
import com.bravidor.util.LocaleUtil;

import java.util.Locale;

/**
 * The main screen: one tab each for the speed test, the history, the map and the language. Back,
 * here or in a tab, asks through ExitNativeAdActivity before the app closes.
 */
public class MainActivity extends TabActivity {
    private static final int REQUEST_EXIT = 0;
    private static final String TAB_TEST = "test";
    private static final String[] TAB_TAGS = {TAB_TEST, "history", "map", "language"};
    private static final int[] TAB_LABELS = {R.string.tab_test, R.string.tab_history, R.string.tab_map,
            R.string.tab_language};
    private static final Class<?>[] TAB_ACTIVITIES = {TestSpeedActivity.class, TestSpeedHistoryActivity.class,
            LocationActivity.class, ChooseLanguageActivity.class};
    private final TextView[] tabLabels = new TextView[TAB_TAGS.length];
    private String lastTab = TAB_TEST;

    /**
     * ChooseLanguageActivity sends this after a language is chosen: the saved language is applied
     * here too and the tab labels are shown in it.
     */
    private final BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applySavedLanguage();
            for (int i = 0; i < tabLabels.length; i++) {
                tabLabels[i].setText(TAB_LABELS[i]);
            }
        }
    };

    /** Applies the saved language; with none saved, the system's. */
    private void applySavedLanguage() {
        LocaleUtil.applyLocale(new Locale(LanguageOptionFactory.loadLanguage(this).toString()), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs and their screens open in the saved language.
        applySavedLanguage();
        TabHost tabHost = getTabHost();
        App.mTabHost = tabHost;
        for (int i = 0; i < TAB_TAGS.length; i++) {
            tabLabels[i] = new TextView(this);
            tabLabels[i].setGravity(Gravity.CENTER);
            tabLabels[i].setText(TAB_LABELS[i]);
            tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[i]).setIndicator(tabLabels[i])
                    .setContent(new Intent(this, TAB_ACTIVITIES[i])));
        }
        // Leaving the test tab stops a running test.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (TAB_TEST.equals(lastTab)) {
                    sendBroadcast(new Intent(TestSpeedActivity.StopTestReceiver.ACTION_NAME));
                }
                lastTab = tabId;
            }
        });
        registerReceiver(languageReceiver, new IntentFilter("com.bravidor.speedtest.receiver"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(languageReceiver);
    }

    @Override
    public void onBackPressed() {
        startActivityForResult(new Intent(this, ExitNativeAdActivity.class), REQUEST_EXIT);
    }

    /**
     * Back in a tab finishes that tab's activity, which lands here: it asks like Back does.
     */
    @Override
    public void finishFromChild(Activity child) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            finish();
        }
    }
}

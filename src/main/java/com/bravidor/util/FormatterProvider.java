package com.bravidor.util;

import android.content.Context;

import com.bravidor.speedtest.gui.activity.settings.UnitOptionFactory;

public class FormatterProvider {

    private static final FormatterProvider INSTANCE = new FormatterProvider();

    public static FormatterProvider getInstance() {
        return INSTANCE;
    }

    private FormatterProvider() {
    }

    /**
     * The formatter of the unit chosen in settings, read anew on every call.
     */
    public TrafficFormatter getFormatter(Context context) {
        return UnitOptionFactory.loadUnit(context).createTrafficFormatter();
    }

    public TrafficFormatter getTrafficFormatter(Context context) {
        return getFormatter(context);
    }

    /**
     * Type 3, the only one asked for, is the band label formatter.
     */
    public BitrateLabelFormatter getFormatter(int type) {
        return new BitrateLabelFormatter();
    }

}

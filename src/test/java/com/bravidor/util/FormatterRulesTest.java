package com.bravidor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravidor.speedtest.R;
import com.bravidor.utils.SpeedLevel;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * What the screens show for a speed in bytes per second: the number and unit of the chosen unit,
 * the speed level and medal, the band label, and the needle angle on either meter face.
 */
public class FormatterRulesTest {

    @Test
    public void unitFormattersGiveOneDecimalWithADotInAnyLocale() {
        Locale saved = Locale.getDefault();
        // a locale whose decimal separator is a comma: the test screen parses the text back
        Locale.setDefault(Locale.GERMANY);
        try {
            KbpsFormatter kbps = new KbpsFormatter();
            assertEquals("7.5kB/s", kbps.formatTraffic(7500));
            assertEquals("0kB/s", kbps.formatTraffic(-5));
            // the base's stepped units keep the fraction too
            assertEquals("1.5KB", new SpeedFormatterBase().formatTraffic(1500));
            Map<String, String> mbps = new MbpsFormatter().formatTrafficForMap(131072);
            assertEquals("1.0", mbps.get("data"));
            assertEquals("Mbps", mbps.get("unit"));
            assertEquals("80.0Mbps", new MbpsFormatter().formatTraffic(10485760));
            assertEquals("0Mbps", new MbpsFormatter().formatTraffic(0));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void levelsAndMedalsPutEachBoundInTheLowerBand() {
        int[] bounds = {20480, 51200, 122880, 256000, 512000};
        for (TrafficFormatter formatter : new TrafficFormatter[] {new KbpsFormatter(), new MbpsFormatter()}) {
            // the result screens index arrays of six by level - 1
            assertEquals(1, formatter.getSpeedLevel(0));
            for (int i = 0; i < bounds.length; i++) {
                assertEquals(i + 1, formatter.getSpeedLevel(bounds[i]));
                assertEquals(i + 2, formatter.getSpeedLevel(bounds[i] + 1));
            }
            assertEquals(6, formatter.getSpeedLevel(Integer.MAX_VALUE));
        }
        float[] medalBounds = {1f, 3f, 5f, 10f};
        int[] medals = {R.drawable.ic_pk_e, R.drawable.ic_pk_d, R.drawable.ic_pk_c, R.drawable.ic_pk_b,
                R.drawable.ic_pk_a};
        assertEquals(R.drawable.ic_pk_e, SpeedLevel.getMedal(0f));
        for (int i = 0; i < medalBounds.length; i++) {
            assertEquals(medals[i], SpeedLevel.getMedal(medalBounds[i]));
            assertEquals(medals[i + 1], SpeedLevel.getMedal(medalBounds[i] + 0.01f));
        }
    }

    @Test
    public void bandLabelStepsOnBinaryMegabits() {
        BitrateLabelFormatter band = FormatterProvider.getInstance().getFormatter(3);
        assertEquals("8M", band.formatBand(1000000));
        int[] boundsMbit = {1, 2, 4, 8, 10, 20, 50, 100};
        String[] labels = {"1M", "2M", "4M", "8M", "10M", "20M", "50M", "80M", "100M"};
        assertEquals("1M", band.formatBand(0));
        // loopback speeds: over 268435455 B/s the bits no longer fit an int
        assertEquals("100M", band.formatBand(2000000000));
        for (int i = 0; i < boundsMbit.length; i++) {
            int bytes = boundsMbit[i] * 1024 * 1024 / 8;
            assertEquals(labels[i], band.formatBand(bytes));
            assertEquals(labels[i + 1], band.formatBand(bytes + 1));
        }
    }

    @Test
    public void needleRisesFromZeroTo240AtTheTopMarkOfEitherFace() {
        SpeedFormatter kbps = KbpsSpeedFormatterFactory.create();
        SpeedFormatter mbps = MbpsSpeedFormatterFactory.create();
        float[] marks = {0, 100, 200, 300, 500, 1000, 2000, 3000, 5000};
        for (int i = 0; i < marks.length; i++) {
            // each mark of the face is 30 degrees on; the Mbps face's marks are a hundredth
            assertEquals(30f * i, kbps.toAngle(marks[i]), 0.01f);
            assertEquals(30f * i, mbps.toAngle(marks[i] / 100), 0.01f);
        }
        float last = 0;
        for (float shown = 0; shown <= 6000; shown += 0.5f) {
            float angle = kbps.toAngle(shown);
            // never back, never a jump (the steepest band is 0.3 degrees per kB/s)
            assertTrue("at " + shown, angle >= last && angle - last < 0.16f);
            last = angle;
        }
        assertEquals(240f, kbps.toAngle(1e7f), 0f);
        assertEquals(240f, mbps.toAngle(1000f), 0f);
    }
}

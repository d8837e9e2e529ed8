package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.bean.RecordDao;
import com.bravidor.speedtest.gui.activity.settings.EnglishLanguage;
import com.bravidor.speedtest.gui.activity.settings.MegabitsPerSecondUnit;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The history list and its detail screen, with the records saved in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class TestSpeedHistoryActivityTest {

    private final long now = System.currentTimeMillis();
    private RecordDao records;

    @Before
    public void openThisTestsDatabase() {
        ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
        records = DaoUtil.getDao(RuntimeEnvironment.getApplication()).getRecordDao();
    }

    private Record save(long time, float down, float up, short netType, String address, int rank) {
        Record record = new Record(null, null, rank, new Date(time), 35f, up, down, 39.9, 116.4, address,
                netType, 0, null, null, null);
        records.insert(record);
        return record;
    }

    /** Each row as the list shows it: download value and unit, upload value and unit. */
    private static String rows(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.append(i == 0 ? "" : " | ").append(text(row, R.id.h_item_download_value))
                    .append(text(row, R.id.h_item_download_unit)).append(' ')
                    .append(text(row, R.id.h_item_upload_value)).append(text(row, R.id.h_item_upload_unit));
        }
        return shown.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void confirm(View button, int which) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstInTheChosenUnitFollowsBroadcastsAndClearsAfterAConfirm() {
        save(now - 60000, 131072f, 7500f, (short) 2, "", 10);
        Record newer = save(now, 262144f, 15000f, (short) 1, "", 20);
        TestSpeedHistoryActivity history = Robolectric.buildActivity(TestSpeedHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.h_listview);
        assertEquals("262.1kB/s 15.0kB/s | 131.1kB/s 7.5kB/s", rows(list));
        new SettingsManager(history).setUnit(new MegabitsPerSecondUnit());
        assertEquals("2.0Mbps 0.1Mbps | 1.0Mbps 0.1Mbps", rows(list));

        // a record the result screen saved arrives on top (state 2)
        Record added = save(now + 1000, 524288f, 131072f, (short) 2, "", 30);
        history.sendBroadcast(new Intent("RecordChangeReceiver").putExtra("record", added).putExtra("state", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4.0Mbps 1.0Mbps | 2.0Mbps 0.1Mbps | 1.0Mbps 0.1Mbps", rows(list));
        // one deleted elsewhere (state 1): the list is read again
        records.delete(newer);
        history.sendBroadcast(new Intent("RecordChangeReceiver").putExtra("record", newer).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4.0Mbps 1.0Mbps | 1.0Mbps 0.1Mbps", rows(list));

        View clear = history.findViewById(R.id.his_delete);
        confirm(clear, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(history.getString(R.string.his_btn_text_clear),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, records.count());
        confirm(clear, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, records.count());
    }

    @Test
    public void aTappedRowShowsEveryFieldAndItsDeleteAfterAConfirmLeavesTheList() {
        save(now - 60000, 131072f, 7500f, (short) 2, " ", 40);
        save(now, 262144f, 15000f, (short) 1, "中国北京市东城区东长安街", 73);
        new SettingsManager(RuntimeEnvironment.getApplication()).setLanguage(new EnglishLanguage());
        TestSpeedHistoryActivity history = Robolectric.buildActivity(TestSpeedHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.h_listview);

        shadowOf(list).performItemClick(0);
        Intent tapped = shadowOf(history).getNextStartedActivity();
        assertEquals(TestSpeedHistoryDetailActivity.class.getName(), tapped.getComponent().getClassName());
        TestSpeedHistoryDetailActivity detail = Robolectric.buildActivity(TestSpeedHistoryDetailActivity.class, tapped)
                .setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(new Date(now)),
                text(screen, R.id.history_detail_date));
        assertEquals("262.1kB/s", text(screen, R.id.history_detail_download));
        assertEquals("15.0kB/s", text(screen, R.id.history_detail_upload));
        assertEquals("35.0ms", text(screen, R.id.history_detail_latency));
        assertEquals("中国北京市东城区东长安街", text(screen, R.id.history_detail_location));
        assertEquals(detail.getString(R.string.his_detail_mobile_label), text(screen, R.id.history_detail_net_type));
        assertEquals(detail.getString(R.string.his_detail_rank_result, 73), text(screen, R.id.history_detail_rank));
        // the other row: Wi-Fi, and a blank address shows the default text
        shadowOf(list).performItemClick(1);
        View other = Robolectric.buildActivity(TestSpeedHistoryDetailActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        assertEquals(detail.getString(R.string.his_detail_wifi_label), text(other, R.id.history_detail_net_type));
        assertEquals(detail.getString(R.string.res_detail_def_addr), text(other, R.id.history_detail_location));

        confirm(detail.findViewById(R.id.his_detail_delete), DialogInterface.BUTTON_POSITIVE);
        assertEquals(detail.getString(R.string.his_btn_text_delete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(detail.isFinishing());
        assertEquals(1, records.count());
        assertEquals("131.1kB/s 7.5kB/s", rows(list));
    }
}

/*
 * Shows one saved speed-test record in detail and lets the user delete it. initViews reads the
 * Record passed under "record" and formats its date, speeds, latency, location, network type and
 * rank into text views. A blank address falls back to a default label. Deleting asks for
 * confirmation, removes the row from the database, finishes the screen and broadcasts STATE_REMOVE
 * with the record, so the history list reloads from the database. The back key closes the screen
 * with a slide animation.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.util.LogUtil;

public class TestSpeedHistoryDetailActivity extends BaseActivity {

    private TextView mDateText;
    private TextView mDownloadSpeedText;
    private TextView mLatencyText;
    private TextView mLocationText;
    private TextView mNetTypeText;
    private TextView mRankText;
    /**
     * The record shown and deleted. When it is null, the text views are left unfilled.
     */
    private Record mRecord;
    private TextView mUploadSpeedText;

    @Override
    void initViews() {
        // FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_testspeed_history_detail);
        this.mNetTypeText = (TextView) findViewById(R.id.history_detail_net_type);
        this.mDateText = (TextView) findViewById(R.id.history_detail_date);
        this.mLatencyText = (TextView) findViewById(R.id.history_detail_latency);
        this.mUploadSpeedText = (TextView) findViewById(R.id.history_detail_upload);
        this.mDownloadSpeedText = (TextView) findViewById(R.id.history_detail_download);
        this.mLocationText = (TextView) findViewById(R.id.history_detail_location);
        this.mRankText = (TextView) findViewById(R.id.history_detail_rank);
        // The delete button opens a confirmation dialog; only the positive button deletes the
        // record and notifies the list.
        findViewById(R.id.his_detail_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialoger = new AlertDialog.Builder(TestSpeedHistoryDetailActivity.this.context);
                dialoger.setMessage(TestSpeedHistoryDetailActivity.this.getString(R.string.his_btn_text_delete));
                dialoger.setPositiveButton(TestSpeedHistoryDetailActivity.this.getString(R.string.dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is deleted before the broadcast because the history list answers
                        // STATE_REMOVE by querying the database again.
                        DaoUtil.getDao(TestSpeedHistoryDetailActivity.this.context).getRecordDao().delete(TestSpeedHistoryDetailActivity.this.mRecord);
                        // finish() only schedules the close, so the broadcast below still runs.
                        TestSpeedHistoryDetailActivity.this.finish();
                        Intent intent = new Intent(TestSpeedHistoryActivity.RecordChangeReceiver.ACTION_NAME);
                        intent.putExtra("record", TestSpeedHistoryDetailActivity.this.mRecord);
                        intent.putExtra(TestSpeedHistoryActivity.RecordChangeReceiver.TAG_STATE, TestSpeedHistoryActivity.RecordChangeReceiver.STATE_REMOVE);
                        TestSpeedHistoryDetailActivity.this.sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });
                dialoger.setNegativeButton(TestSpeedHistoryDetailActivity.this.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialoger.create().show();
            }
        });
        // Assumes the intent has extras. The Record itself may be null, which the check below
        // handles.
        this.mRecord = getIntent().getExtras().getParcelable("record");
        if (this.mRecord != null) {
            LogUtil.log("history info:");
            LogUtil.log(" " + this.mRecord);
            // The date text comes from the share manager's date formatter, given the getTime()
            // value of the record's time.
            this.mDateText.setText(this.settings.getShareManager().getDateFormatter().formatDate(this.mRecord.getTime().getTime()));
            // Each speed uses a new formatter for the unit in the current settings.
            this.mUploadSpeedText.setText(this.settings.getUnit().createTrafficFormatter().formatTraffic(this.mRecord.getUploadSpeed().intValue()));
            this.mDownloadSpeedText.setText(this.settings.getUnit().createTrafficFormatter().formatTraffic(this.mRecord.getDownloadSpeed().intValue()));
            // Latency is shown as a float with "ms" appended, so a latency of 35 reads "35.0ms".
            this.mLatencyText.setText(this.mRecord.getLatency().floatValue() + "ms");
            String location = this.mRecord.getAddress();
            // A null address, or one that is empty after trimming, shows the default address
            // string.
            if (location == null || TextUtils.isEmpty(location.trim())) {
                location = getResources().getString(R.string.res_detail_def_addr);
            }
            this.mLocationText.setText(location);
            String wifi = getResources().getString(R.string.his_detail_wifi_label);
            String net = getResources().getString(R.string.his_detail_mobile_label);
            // Net type 1 shows the mobile label, and any other value keeps the wifi label.
            if (this.mRecord.getNetType().shortValue() == 1) {
                wifi = net;
            }
            this.mNetTypeText.setText(wifi);
            // The stored rank is passed as it is into the rank format string.
            this.mRankText.setText(getResources().getString(R.string.his_detail_rank_result, this.mRecord.getRank()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the slide animation and consumes the
        // event.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only the default state is saved; mRecord is not written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

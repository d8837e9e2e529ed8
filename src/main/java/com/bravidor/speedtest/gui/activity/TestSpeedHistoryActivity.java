/*
 * Lists saved speed-test records newest first and keeps that list in step with the database.
 * initViews loads every record ordered by time, descending, and gives the list to HistoryAdapter;
 * later changes alter mRecords in place and then call notifyDataSetChanged. RecordChangeReceiver
 * is registered in onCreate and unregistered in onDestroy. It puts a broadcast record at the top
 * of the list, or reloads the whole list after a removal. A clear button deletes every stored
 * record after confirmation, and tapping a row opens the detail screen for that record.
 */
package com.bravidor.speedtest.gui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.bean.RecordDao;
import com.bravidor.util.LogUtil;

import java.util.List;

public class TestSpeedHistoryActivity extends BaseActivity {

    private HistoryAdapter mHistoryAdapter;

    private ListView mListView;

    private RecordChangeReceiver mRecordChangeReceiver;

    /**
     * Shared by the adapter, the receiver and the click handlers. It is kept in descending time
     * order, with index 0 the newest.
     */
    private List<Record> mRecords;

    /**
     * An inner, non-static receiver, so it can update this activity's list and adapter. Broadcasts
     * with action ACTION_NAME carry a Record under "record" and one of the STATE values under
     * TAG_STATE.
     */
    public class RecordChangeReceiver extends BroadcastReceiver {
        public static final String ACTION_NAME = "RecordChangeReceiver";

        public static final int STATE_ADD = 2;

        public static final int STATE_REMOVE = 1;

        public static final String TAG_RECORD = "record";

        public static final String TAG_STATE = "state";

        @Override
        public void onReceive(Context context, Intent intent) {
            Record record = intent.getExtras().getParcelable("record");
            // Intents without a Record, or with a Record that has no id, are ignored. A missing
            // state extra reads as 0 and matches neither branch.
            if (record != null && record.getId() != null) {
                int state = intent.getIntExtra(TAG_STATE, 0);
                if (state != 0 && state == STATE_ADD) {
                    LogUtil.log("RecordChangeReceiver add a record:" + record.getId());
                    // A new record goes to index 0, which keeps the newest-first order of the
                    // query.
                    TestSpeedHistoryActivity.this.mRecords.add(0, record);
                    TestSpeedHistoryActivity.this.mHistoryAdapter.notifyDataSetChanged();
                }
                if (state != 0 && state == STATE_REMOVE) {
                    LogUtil.log("RecordChangeReceiver remove a record:" + record.getId());
                    // A removal reloads the full list from the database instead of finding the
                    // item. The sender must therefore delete the row before broadcasting, as the
                    // detail screen does.
                    TestSpeedHistoryActivity.this.mRecords.clear();
                    TestSpeedHistoryActivity.this.mRecords.addAll(DaoUtil.getDao(context).getRecordDao().queryBuilder().orderDesc(RecordDao.Properties.Time).list());
                    TestSpeedHistoryActivity.this.mHistoryAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    void initViews() {
        setContentView(R.layout.activity_testspeed_history);
        this.mListView = (ListView) findViewById(R.id.h_listview);
        this.mRecords = DaoUtil.getDao(this.context).getRecordDao().queryBuilder().orderDesc(RecordDao.Properties.Time).list();
        this.mHistoryAdapter = new HistoryAdapter(this.context, this.mRecords);
        this.mListView.setAdapter(this.mHistoryAdapter);
        findViewById(R.id.his_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialoger = new AlertDialog.Builder(TestSpeedHistoryActivity.this.context);
                dialoger.setMessage(TestSpeedHistoryActivity.this.getString(R.string.his_btn_text_clear));
                dialoger.setPositiveButton(TestSpeedHistoryActivity.this.getString(R.string.dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.log("ok");
                        // Deletes all rows, then empties the in-memory list. No broadcast is sent
                        // for this.
                        DaoUtil.getDao(TestSpeedHistoryActivity.this.context).getRecordDao().deleteAll();
                        TestSpeedHistoryActivity.this.mRecords.clear();
                        TestSpeedHistoryActivity.this.mHistoryAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                dialoger.setNegativeButton(TestSpeedHistoryActivity.this.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialoger.create().show();
            }
        });
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(TestSpeedHistoryActivity.this.context, TestSpeedHistoryDetailActivity.class);
                // position is used as an index into mRecords, the list the adapter was built with.
                // The Record is passed as a parcelable extra under "record".
                intent.putExtra("record", TestSpeedHistoryActivity.this.mRecords.get(position));
                TestSpeedHistoryActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate until onDestroy, so changes still arrive while the detail
        // screen is in front.
        this.mRecordChangeReceiver = new RecordChangeReceiver();
        registerReceiver(this.mRecordChangeReceiver, new IntentFilter(RecordChangeReceiver.ACTION_NAME));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.mRecordChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the adapter is only assigned in initViews. Refreshing on resume redraws
        // the rows for the current list.
        if (this.mHistoryAdapter != null) {
            this.mHistoryAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Feeds a ListView of past speed-test Records, using one row layout for even positions and another
 * for odd ones. Each row shows the record's date, time, download and upload speeds, a network icon
 * and latency. getItemViewType and getViewTypeCount together make the list recycle even rows only
 * into even rows and odd rows only into odd ones. A HistoryItemHolder stored as the view tag
 * spares repeated findViewById calls. A null list counts as empty in getCount, getItem and
 * getItemId.
 */
package com.bravidor.speedtest.gui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravidor.util.TimeFormatter;
import com.bravidor.util.FormatterProvider;
import com.bravidor.util.TrafficFormatter;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.gui.activity.settings.LanguageOptionFactory;

import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {
    /**
     * The two row type values must lie in 0..TypeCount-1, as the BaseAdapter contract requires of
     * getItemViewType.
     */
    private final int rowEven = 0;
    private final int rowOdd = 1;
    private final int TypeCount = 2;

    private final Context mContext;
    private final List<Record> mList;

    /**
     * Caches one row's child views; it is created once per inflated row and then reused through
     * the view tag.
     */
    private class HistoryItemHolder {
        ImageView networkIcon;
        TextView monthText;
        TextView timeText;
        TextView downloadValue;
        TextView downloadUnit;
        TextView uploadValue;
        TextView uploadUnit;
        TextView latencyValue;
        LinearLayout historyItem;
    }

    /**
     * The list reference is stored as given, so later changes to it appear through every adapter
     * method.
     */
    public HistoryAdapter(Context context, List<Record> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's own id rather than its position; a null list gives 0.
        return mList != null ? mList.get(position).getId() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return TypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets the even layout, 1 the odd layout and 2 the even layout again, so
        // neighbouring rows alternate.
        return position % 2 == 0 ? rowEven : rowOdd;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryItemHolder holder = null;
        View view = null;
        // A recycled convertView already has the right layout, because the list only hands back
        // views of the same type, so only new rows are inflated here.
        if (convertView == null) {
            holder = new HistoryItemHolder();
            if (getItemViewType(position) == rowEven) {
                view = LayoutInflater.from(mContext).inflate(R.layout.history_even_item, null);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.history_odd_item, null);
            }

            holder.networkIcon = (ImageView) view.findViewById(R.id.h_item_network);
            holder.monthText = (TextView) view.findViewById(R.id.h_item_month);
            holder.timeText = (TextView) view.findViewById(R.id.h_item_time);
            holder.downloadValue = (TextView) view.findViewById(R.id.h_item_download_value);
            holder.downloadUnit = (TextView) view.findViewById(R.id.h_item_download_unit);
            holder.uploadValue = (TextView) view.findViewById(R.id.h_item_upload_value);
            holder.uploadUnit = (TextView) view.findViewById(R.id.h_item_upload_unit);
            holder.latencyValue = (TextView) view.findViewById(R.id.h_item_latency_value);
            holder.historyItem = (LinearLayout) view.findViewById(R.id.history_item);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HistoryItemHolder) view.getTag();
        }

        if (mList != null) {
            Record record = mList.get(position);
            if (record != null) {
            	// Both formatters are looked up for each bound row, so a change of language or
            	// traffic format shows on the next redraw.
            	TimeFormatter dateFormat = LanguageOptionFactory.loadLanguage(mContext).getTimeFormatter();
                TrafficFormatter trafficFormatter = FormatterProvider.getInstance().getTrafficFormatter(mContext);
                
                Float downloadSpeed = record.getDownloadSpeed();
                Float uploadSpeed = record.getUploadSpeed();
                Map<String, String> downMap;
                Map<String, String> upMap;
                // A null or -1 speed is shown as 0. Any other value is truncated to an int before
                // formatting, so 1536.9 becomes 1536.
                if(downloadSpeed != null && downloadSpeed != -1f) {
                    downMap = trafficFormatter.formatTrafficForMap(downloadSpeed.intValue());
                } else {
                    downMap = trafficFormatter.formatTrafficForMap(0);
                }
                if(uploadSpeed != null && uploadSpeed != -1f) {
                    upMap = trafficFormatter.formatTrafficForMap(uploadSpeed.intValue());
                } else {
                    upMap = trafficFormatter.formatTrafficForMap(0);
                }

                holder.timeText.setText(dateFormat.formatTime(record.getTime().getTime()));
                holder.monthText.setText(dateFormat.formatDate(record.getTime().getTime()));
                // The formatter's map splits a value into the number under "data" and its unit
                // under "unit", and each goes to its own TextView.
                holder.downloadValue.setText(downMap.get("data"));
                holder.downloadUnit.setText(downMap.get("unit"));
                holder.uploadValue.setText(upMap.get("data"));
                holder.uploadUnit.setText(upMap.get("unit"));
                // A network type of 1 shows ic_gprs; every other value shows ic_wifi.
                holder.networkIcon.setImageResource(record.getNetType().shortValue() == 1 ? R.drawable.ic_gprs : R.drawable.ic_wifi);
                holder.latencyValue.setText(record.getLatency() + "");
            }
        }
        return view;
    }
}

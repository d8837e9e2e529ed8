/*
 * Lists test servers from ServerListManager and returns the user's pick to the caller. If the
 * manager is not ready when the views are built, a Handler poll waits for the servers and then
 * installs ServerAdapter in place of the progress bar. Tapping the default row finishes with
 * RESULT_OK and no data. Tapping a list row returns three servers as server1, server2 and server3:
 * the tapped one and two of its neighbours. The server passed in under "server" decides which row
 * shows the check mark.
 */
package com.bravidor.speedtest.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravidor.friend.Server;
import com.bravidor.friend.ServerListManager;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.core.LocationStore;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.List;

public class ServerActivity extends BaseActivity {
	private LocationStore dao;
	private ServerListManager serverInstance;
	private Server currentServer;
	private List<Server> serverList;
	private ListView serverListView;
	private LinearLayout progressBarLayout;
	private RelativeLayout defaultServerLayout;
	private ImageView selectedImage;

	private static final int MESSAGE_SHOW_SERVER_LIST = 0;
	private static final int MESSAGE_GET_SERVER_LIST = 1;
	private static final int MESSAGE_GET_CLIENT_INFO = 2;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW_SERVER_LIST:
				if (serverListView != null) {
					if (serverInstance.hasServers()) {
						if (!serverInstance.isReady() && !serverInstance.sortServersByDistance())
							break;
						serverList = serverInstance.getServers();
						setListViewAdapter();
					} else {
						mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_SERVER_LIST, 500);
					}
				}
				break;
			}
		}
	};

	/**
	 * serverList must be set before this call, because the new adapter reads it directly.
	 */
	private void setListViewAdapter() {
		// 显示服务器列表
		MobclickAgent.onEvent(this, "Stat_2_6_0_show_server_list");
		progressBarLayout.setVisibility(View.INVISIBLE);
		defaultServerLayout.setVisibility(View.VISIBLE);
		serverListView.setAdapter(new ServerAdapter());
	}

	/*************************** Overridden Methods ********************************/
	@Override
	void initViews() {
		dao = new LocationStore(context);
		serverInstance = ServerListManager.getInstance(context);
		setContentView(R.layout.activity_server);
		serverListView = (ListView) findViewById(R.id.serverListView);
		progressBarLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
		serverListView.setOnItemClickListener(itemClickListener);
		defaultServerLayout = (RelativeLayout) findViewById(R.id.defaultLayout);
		selectedImage = (ImageView) findViewById(R.id.selectedImage);
		// A ready list is shown at once; otherwise the Handler poll starts.
		if (serverInstance.hasServers() && serverInstance.isReady()) {
			serverList = serverInstance.getServers();
			setListViewAdapter();
		} else {
			mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_SERVER_LIST, 500);
		}
		defaultServerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "Stat_2_6_0_select_servers_position", "default");// 统计点击的是哪个服务器
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The extras are checked for null and emptiness before "server" is read, and a missing key
        // leaves currentServer null. This runs before super.onCreate, so currentServer is already
        // set for any view setup done during that call.
        if (getIntent() != null && getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
            currentServer = getIntent().getExtras().getParcelable("server");
        }
		super.onCreate(savedInstanceState);
		// A null currentServer means the default server is in use, so its row's check mark shows.
		if (currentServer == null) {
			selectedImage.setVisibility(View.VISIBLE);
		} else {
			selectedImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide animation as a selection but sets no result, so the
		// caller receives the Activity default of RESULT_CANCELED.
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the poll while the screen is hidden; onRestart resumes it.
		mHandler.removeMessages(MESSAGE_SHOW_SERVER_LIST);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resumes the poll onStop stopped, while the list is not yet shown.
		if (serverListView.getAdapter() == null) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_SERVER_LIST, 500);
		}
	}

	/*************************** Unique Inner Classes ********************************/
	/**
	 * ListView item click listener.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// The row position is logged as a string, while the default row logs "default" under
			// the same event.
			MobclickAgent.onEvent(context, "Stat_2_6_0_select_servers_position", "" + i);// 统计点击的是哪个服务器
			Intent serverIntent = new Intent();
			// The last index comes from the adapter count, which is capped at 100, not from
			// serverList. With 150 servers, row 99 counts as last and returns servers 99, 98 and
			// 97.
			int lastIndex = serverListView.getAdapter().getCount() - 1;
			// Row 0 returns servers 0, 1 and 2, the last row L returns L, L-1 and L-2, and a
			// middle row i returns i, i-1 and i+1.
			if (i == 0) {
				serverIntent.putExtra("server1", serverList.get(i));
				serverIntent.putExtra("server2", serverList.get(i + 1));
				serverIntent.putExtra("server3", serverList.get(i + 2));
			} else if (i == lastIndex) {
				serverIntent.putExtra("server1", serverList.get(i));
				serverIntent.putExtra("server2", serverList.get(i - 1));
				serverIntent.putExtra("server3", serverList.get(i - 2));
			} else {
				serverIntent.putExtra("server1", serverList.get(i));
				serverIntent.putExtra("server2", serverList.get(i - 1));
				serverIntent.putExtra("server3", serverList.get(i + 1));
			}
			setResult(RESULT_OK, serverIntent);
			finish();

			overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
		}
	};

	static class ServerItemHolder {
		TextView serverName;
		TextView distance;
		TextView hostName;
		ImageView selectedImage;
	}

	/**
	 * ListView adapter, displays details of servers.
	 */
	public class ServerAdapter extends BaseAdapter {
		/**
		 * "#0.0" keeps one decimal and at least one integer digit, so 3.456 prints as "3.5" and
		 * 0.04 as "0.0".
		 */
		private final DecimalFormat format = new DecimalFormat();

		public ServerAdapter() {
			format.applyPattern("#0.0");
		}

		@Override
		public int getCount() {
			// At most 100 rows, and never more than serverList holds.
			return Math.min(100, serverList.size());
		}

		@Override
		public Server getItem(int position) {
			return serverList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, since rows are never reordered within one adapter.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ServerItemHolder holder;

			if (null == convertView) {
				// New rows are inflated without a parent; recycled rows reuse the holder from
				// their tag.
				v = getLayoutInflater().inflate(R.layout.layout_server_item, null);
				holder = new ServerItemHolder();
				holder.serverName = (TextView) v.findViewById(R.id.serverName);
				holder.distance = (TextView) v.findViewById(R.id.distance);
				holder.hostName = (TextView) v.findViewById(R.id.hostName);
				holder.selectedImage = (ImageView) v.findViewById(R.id.selectedImage);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ServerItemHolder) v.getTag();
			}

			Server server = serverList.get(position);
			holder.serverName.setText(server.getName());
			holder.hostName.setText(server.getHost());
			holder.distance.setText(format.format(server.getDistance()));
			// The check mark shows only on the row whose id equals that of currentServer. With a
			// null currentServer, no row in the list is marked.
			if (currentServer == null || !server.getId().equals(currentServer.getId())) {
				holder.selectedImage.setVisibility(View.INVISIBLE);
			} else {
				holder.selectedImage.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}

}

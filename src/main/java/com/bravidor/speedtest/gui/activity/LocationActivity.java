/*
 * Shows a map of speed-test results next to the user's own latest result. onCreate sets up the map
 * and the views first, because onStart then fills the rank and speed texts from the newest locally
 * stored record. onStart also sends GET_USER_RECORD to the handler, which starts a worker thread
 * that posts a position to the rank service and reads back a "records" array. Each parsed record
 * goes back to the handler as a SHOW_MARKER message, and the handler adds a marker made from a
 * rendered view. The camera follows fixes from the map's location source and from a
 * "location_changed" broadcast.
 */
package com.bravidor.speedtest.gui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.bean.RecordDao;
import com.bravidor.speedtest.network.HttpHelper;
import com.bravidor.util.FormatterProvider;
import com.bravidor.utils.AMapUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends FragmentActivity implements LocationSource, AMapLocationListener,
        AMap.OnMapLoadedListener {

    /**
     * Message codes the handler switches on: GET_USER_RECORD starts the network fetch and
     * SHOW_MARKER draws one record.
     */
    private static final int GET_USER_RECORD = 1;
    private static final int SHOW_MARKER = 2;
    private AMap aMap;
    private LocationSource.OnLocationChangedListener mListener;
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Gets one position for each parsed record, added on the worker thread in response order.
     */
    private ArrayList<LatLng> mapArray;
    private BroadcastReceiver locationReceiver;
    /**
     * Built in onStart on the main thread, so with the no-argument Handler constructor its
     * handleMessage runs on the UI thread, where the map may be touched.
     */
    private LocationHandler handler;
    private LinearLayout listContainer, downLayout;
    private ListView userSpeedList;
    private TextView speedRank, speedInfo;
    private ImageView upgradeButton;
    private Context context;
    private LinearLayout userRecordLayout, fatchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        context = this;
        initMapFragment();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so the list and handler are rebuilt
        // and the records are fetched again.
        mapArray = new ArrayList<LatLng>();
        handler = new LocationHandler();
        handler.sendEmptyMessage(GET_USER_RECORD);
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sender must use the extra keys spelled exactly "latitude" and "longtitude";
                // a missing key makes getDouble return 0.0.
                if (intent.getAction().equals("com.bravidor.speedtest.location_changed")) {
                    Bundle locationBundle = intent.getExtras();
                    if (locationBundle != null) {
                        changeMapFocus(locationBundle.getDouble("latitude"),
                                locationBundle.getDouble("longtitude"));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.bravidor.speedtest.location_changed");
        // Each registration here is matched by the unregister in onStop.
        context.registerReceiver(locationReceiver, filter);
        // Needs the text views bound by initView in onCreate.
        showRecentRecord(getRecentRecordFromDb());
    }

    private void showRecentRecord(Record record) {
        if (record != null) {
            // With no stored record both texts keep whatever the layout sets.
            speedRank.setText(record.getRank() + "名");
            speedInfo.setText(FormatterProvider.getInstance().getTrafficFormatter(context)
                    .formatTraffic(record.getDownloadSpeed().intValue()));
        }
    }

    private Record getRecentRecordFromDb() {
        // Sorts by Time descending and keeps one row, so the result is the newest record.
        List<Record> records = DaoUtil.getDao(context).getRecordDao().queryBuilder()
                .orderDesc(RecordDao.Properties.Time).limit(1).list();
        // An empty table gives null, which showRecentRecord skips.
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The rank-records request: the position as "location", [lat, lng], like the rank upload.
     */
    private static byte[] prepareRequestBody(double lat, double lng) throws JSONException {
        // For example, lat 1.5 and lng 2.5 give {"location":[1.5,2.5]}, which getBytes encodes in
        // the platform default charset.
        JSONObject json = new JSONObject();
        json.put("location", new JSONArray().put(lat).put(lng));
        return json.toString().getBytes();
    }

    @Override
    protected void onStop() {
        super.onStop();
        context.unregisterReceiver(locationReceiver);
    }

    private void initView() {
        listContainer = (LinearLayout) findViewById(R.id.list_container);
        downLayout = (LinearLayout) findViewById(R.id.down_layout);
        userRecordLayout = (LinearLayout) findViewById(R.id.user_record);
        fatchLayout = (LinearLayout) findViewById(R.id.fatch_layout);
        speedRank = (TextView) findViewById(R.id.speed_rank);
        speedInfo = (TextView) findViewById(R.id.speed_info);
        // The two listeners swap which of the fatch layout and the list container is shown, so
        // after any click exactly one of them is visible.
        fatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fatchLayout.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }
        });

        downLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fatchLayout.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            }
        });
    }

    private void initMapFragment() {
        // The map is fetched once, and it is set up only when AMapUtil.checkReady accepts it.
        if (aMap == null) {
            aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            if (AMapUtil.checkReady(this, aMap)) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {

        // deactivate destroys and nulls this manager, so activate builds a new one when needed.
        mAMapLocationManager = LocationManagerProxy.getInstance(this);

        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        aMap.getUiSettings().setLogoPosition(2);
        aMap.getUiSettings().setZoomControlsEnabled(false);
    }

    public View getView(String speed, String operator) {
        View markerView = getLayoutInflater().inflate(R.layout.marker, null);
        ImageView icon = (ImageView) markerView.findViewById(R.id.marker_icon);
        TextView markerText = (TextView) markerView.findViewById(R.id.marker_text);
        markerText.setText(speed);
        // Any other operator code leaves the icon as the marker layout sets it.
        if (operator.equals("cm")) {
            icon.setImageResource(R.drawable.map_cmcc);
        } else if (operator.equals("cu")) {
            icon.setImageResource(R.drawable.map_unicom);
        } else if (operator.equals("ct")) {
            icon.setImageResource(R.drawable.map_telecom);
        }
        return markerView;
    }

    public static Bitmap getViewBitmap(View view) {
        // An inflated view that was never attached has no size. Measuring with UNSPECIFIED lets it
        // take its content size, and layout gives it those bounds at the origin before the drawing
        // cache is built.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while paused; the map calls activate again when it needs the
        // source.
        deactivate();
    }

    /**
     * The plain Android callback is left empty; fixes are handled by the AMapLocation overload.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // mListener is set only between activate and deactivate, so fixes that arrive after
        // deactivate are ignored. Each fix goes to the map's my-location layer and then recentres
        // the camera.
        if (mListener != null) {
            mListener.onLocationChanged(aLocation);
            changeMapFocus(aLocation.getLatitude(), aLocation.getLongitude());
        }
    }

    private void changeMapFocus(Double latitude, Double longitude) {

        if (aMap != null) {
            // Centres on the point at zoom level 12 without animation.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
        }
        // Asks the "lbs" provider for fixes at most every 5000 ms and after 10 metres of movement,
        // delivered to onLocationChanged.
        mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, this);
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        // Nulled so that the next activate creates a new manager.
        mAMapLocationManager = null;
    }

    @Override
    public void onMapLoaded() {
    }

    private class LocationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The network call runs on its own thread because it blocks. Its results come back as
            // SHOW_MARKER messages so the map is changed only on the handler's thread.
            if (msg.what == GET_USER_RECORD) {
                new Thread() {
                    public void run() {
                        HttpURLConnection connection = null;
                        try {
                            // The request always sends these fixed coordinates, not the device's
                            // current fix.
                            byte[] requestBuffer = prepareRequestBody(30.105, 60.301);
                            connection = HttpHelper
                                    .openConnection("https://api.speedrank.example/speedtest/rank/");
                            // The body goes out before the response code is read.
                            HttpHelper.writeBody(requestBuffer,
                                    connection);
                            // Any other status code ends the fetch with nothing drawn and no
                            // message to the user.
                            if (connection.getResponseCode() == 200) {
                                String response = HttpHelper
                                        .readStream(connection
                                                .getInputStream());
                                JSONObject jsonObj = new JSONObject(response);
                                String records = jsonObj
                                        .getString("records");
                                // The "records" value is read as a string and parsed again as an
                                // array before each element is handed to parseUserRecord.
                                JSONArray jsonArray = new JSONArray(records);
                                if (jsonArray != null) {
                                    parseUserRecord(jsonArray);
                                }
                            }
                        } catch (MalformedURLException e) {
                            // Every failure, JSON errors included, is only printed, so the map
                            // simply stays without markers.
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every path, so the connection is released even after an
                            // exception.
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    };
                }.start();

            } else if (msg.what == SHOW_MARKER) {
                if (aMap != null) {
                    Bundle markerData = msg.getData();
                    // Holds the two parts of the record's "lat,lng" string, each parsed to a
                    // double.
                    String[] location = markerData.getStringArray("location");
                    String speed = markerData.getString("speed");
                    String networking = markerData.getString("networking");
                    // The marker icon is the inflated marker view, drawn to a bitmap, showing the
                    // speed and operator icon.
                    aMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(location[0]), Double.parseDouble(location[1])))
                            .title("Marker1")
                            .icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(getView(speed, networking)))));
                }
            }
        }
    }

    /**
     * Runs on the worker thread; a JSONException here stops the loop, and markers already posted
     * stay on the map.
     */
    private void parseUserRecord(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            // parse to object
            JSONObject usrRecord = new JSONObject(jsonArray.get(i).toString());

            // Expects "location" as a comma-separated pair, for example "1.5,2.5", which splits
            // into "1.5" and "2.5" for latitude and longitude.
            String[] location = usrRecord.get("location").toString()
                    .split(",");

            mapArray.add(
                    new LatLng(Double.parseDouble(location[0]), Double.parseDouble(location[1])));

            // hand the record to the UI thread to draw its marker
            Message message = new Message();
            // Each record gets its own message and Bundle; the handler queue is first in, first
            // out, so markers appear in array order.
            Bundle data = new Bundle();
            // The "networking" value picks the marker icon in getView, for example "cu".
            data.putString("networking", usrRecord.get("networking").toString());
            data.putString("speed", usrRecord.get("speed").toString());
            data.putStringArray(
                    "location", usrRecord.get("location").toString().split(","));
            data.putString("datetime", usrRecord.get("datetime").toString());
            message.setData(data);
            message.what = SHOW_MARKER;
            // Goes to the handler built in onStart, so handleMessage for SHOW_MARKER runs on the
            // main thread.
            handler.sendMessage(message);
        }
    }
}

package com.bravidor.speedtest.gui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.bravidor.speedtest.core.SpeedTestService;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;
import com.bravidor.speedtest.gui.activity.share.ShareManager;

/**
 * Base of the app's screens. onCreate sets the fields below, binds the ad service and then calls
 * initViews(), which sets the content view itself.
 */
public abstract class BaseActivity extends Activity {
    protected Context context;
    protected SettingsManager settings;
    // The bound ad service, null until it is connected.
    protected SpeedTestService adManager;
    protected int shareType;
    protected boolean testCompleted = false;
    private ProgressDialog progressDialog;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            adManager = ((SpeedTestService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            adManager = null;
        }
    };

    /**
     * Called from onCreate once the fields are set; requests window features and sets the content
     * view.
     */
    abstract void initViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        settings = new SettingsManager(this);
        shareType = ShareManager.getInstance().getPlatform();
        bindService(new Intent(this, SpeedTestService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void showToast(int resId) {
        showToast(getString(resId));
    }

    void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    void showProgressDialog(int resId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
    }

    void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called when the screen stops: a progress dialog still shown is closed.
     */
    void cleanUp() {
        dismissProgress();
    }
}

/*
 * Shows one toggle button that reflects whether the share component picked in onCreate is
 * approved. Clicking it logs out an approved account or starts a login, then redraws the button.
 * onResume redraws it again. Login results arriving through onActivityResult are passed to the
 * component's Tencent client. Back closes the screen with a slide animation.
 */
package com.bravidor.speedtest.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.gui.activity.share.ShareManager;
import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.tencent.tauth.Tencent;

/**
 * 用户账户管理界面，管理分享账号的绑定与解绑定
 */
public class ShareComponentAccountActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Set in onCreate from ShareManager using shareType. onClick, onResume and onActivityResult
     * use it without a null check, so they rely on onCreate having run first.
     */
    private ShareProvider mShareComponent;
    private Button button;

    /**
     * The tag and padding follow the side the text sits on. Opened puts the text on the left with
     * left padding and tag "opened". Otherwise the text is right-aligned with right padding and
     * tag "unopen".
     */
    private void changeButtonStatus(Button btn, boolean isOpen,
            String accountName) {
        // 判断是否绑定腾讯微博账号，进行状态切换
        if (isOpen) {
            btn.setBackgroundResource(R.drawable.status_opened);
            btn.setText(accountName);
            btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            btn.setTag("opened");
            btn.setPadding((int) this.getResources().getDimension(
                    R.dimen.padding), 0, 0, 0);
        } else {
            btn.setBackgroundResource(R.drawable.status_unopen);
            btn.setText(accountName);
            btn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            btn.setTag("unopen");
            btn.setPadding(0, 0, (int) this.getResources().getDimension(
                    R.dimen.padding), 0);
        }
    }

    private void updateSwitchButton() {
        // An approved state gets the "tie" string and the opened style; anything else gets "untie"
        // and the unopened style.
        boolean isTxWeiboApproved = mShareComponent.isApproved();
        String name = "";
        if (isTxWeiboApproved) {
            name = this.getString(R.string.setting_account_tie);
        } else {
            name = this.getString(R.string.setting_account_untie);
        }
        changeButtonStatus(button, isTxWeiboApproved, name);
    }

    @Override
    void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_manage);
        button = (Button) findViewById(R.id.switchBtn);
        button.setOnClickListener(this);
    }

    /**
     * 用于接收来自其它Activity的消息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to the client only when the component has one; otherwise they are
        // dropped.
        if (mShareComponent.getClient() != null) {
            Tencent tencent = (Tencent) mShareComponent.getClient();
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 按钮点击事件
    @Override
    public void onClick(View v) {
        // 判断腾讯微博是否已绑定分享应用并据此更新UI
        switch (v.getId()) {
        case R.id.switchBtn:
            // An approved account is logged out. Otherwise login starts with this activity as host
            // and null as the second argument.
            if (mShareComponent.isApproved()) {
                mShareComponent.logout();
            } else {
                mShareComponent.login(this, null);
            }
            break;
        }
        // 更新相关UI：例如按钮的文字和图片切换
        updateSwitchButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareComponent = ShareManager.getInstance().getShareComponent(
                shareType);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.finish();
            // The slide animation is applied to the closing of this screen. Any other key goes to
            // the default handling.
            overridePendingTransition(R.anim.activity_right_in,
                    R.anim.activity_left_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume also picks up a state that changed while another screen was
        // in front.
        updateSwitchButton();
    }
}

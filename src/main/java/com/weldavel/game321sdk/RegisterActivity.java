/*
 * Reads an account name and password, checks that neither is empty, and posts them to the server's
 * register action, adding the device guest's id when the screen was opened with registerType 1. A
 * code of 0 records the login through NGameDefinition; a guest bind then also marks the guest
 * bound and shows the success dialog, which closes the screen, while a plain registration closes
 * at once. Any other outcome is shown in the hint text and leaves the form open for another try.
 */
package com.weldavel.game321sdk;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldavel.game321sdk.net.NetCallBack;
import com.weldavel.game321sdk.net.NetWork;
import com.weldavel.game321sdk.tools.DBTools;
import com.weldavel.game321sdk.tools.NGameDefinition;
import com.weldavel.game321sdk.util.ProgressDialogUtil;
import com.weldavel.game321sdk.util.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a game321 account. registerType 1 also binds the device's guest to it.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText mInputAccountEdt;
    private EditText mInputPasswordEdt;
    private TextView mHintTv;
    /**
     * True only for registerType 1; decides both the guestId field and the login type passed on
     * success.
     */
    private boolean mBindGuest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_weldavel_layout_register);
        setViewTitle(getString(R.string.com_weldavel_register));
        mHintTv = (TextView) findViewById(R.id.hint_tv);
        mInputAccountEdt = (EditText) findViewById(R.id.input_account_edt);
        mInputPasswordEdt = (EditText) findViewById(R.id.input_password_edt);
        findViewById(R.id.right_button).setOnClickListener(this);
        mBindGuest = getIntent().getIntExtra("registerType", 0) == 1;
    }

    @Override
    public void onClick(View v) {
        Util.preventDoubleClick(v, 1000);
        final String userName = mInputAccountEdt.getText().toString();
        final String password = mInputPasswordEdt.getText().toString();
        // The account is checked before the password, so with both empty only the account hint
        // shows.
        if (TextUtils.isEmpty(userName)) {
            mHintTv.setText(getString(R.string.com_weldavel_hint_input_account));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mHintTv.setText(getString(R.string.com_weldavel_hint_input_password));
            return;
        }
        // Clears an earlier error once both fields pass.
        mHintTv.setText(null);

        final ProgressDialog progress = ProgressDialogUtil.showProgressView(this, R.string.com_weldavel_wait_guest_bind);
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("username", userName);
        dataMap.put("password", password);
        if (mBindGuest) {
            dataMap.put("guestId", NGameDefinition.getGuestID(this));
        }
        NetWork netWork = new NetWork();
        netWork.asyncHttp(this, "register", dataMap);
        netWork.setNetCallBack(new NetCallBack() {
            @Override
            public void onResult(int resultCode, String msg, String result) {
                progress.cancel();
                if (resultCode == 0) {
                    try {
                        // id is required and token optional; a reply without data or id throws
                        // here, and the screen stays open with nothing shown and the progress
                        // already closed.
                        JSONObject data = new JSONObject(result).getJSONObject("data");
                        NGameDefinition.onLoginSuccess(getApplicationContext(), data.getString("id"), userName, "", "",
                                data.optString("token"), "1", mBindGuest ? 4 : 3, password);
                        if (mBindGuest) {
                            DBTools.updateGuestBindStatus(RegisterActivity.this, "1");
                            showBindSuccessDialog(RegisterActivity.this);
                        } else {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == NetWork.NET_WORK_FAULT) {
                    mHintTv.setText(getString(R.string.com_weldavel_net_work_fault));
                } else {
                    mHintTv.setText(msg);
                }
            }
        });
    }
}

/*
 * Screen where a guest player enters an existing account name and password to bind the guest
 * session to that account. It also links to registration, to a password-reset web page chosen by
 * language, and back to the bind-method chooser. Confirm runs check, which stores the inputs in
 * fields, and then login, whose network callback reads those same fields to record the login and
 * the bound status. The static bindFaceBookAccount runs the same bind flow with a token instead of
 * credentials. Other activities can call it, and it reports errors in a given TextView or, when
 * none is given, in a dialog.
 */
package com.weldavel.game321sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
 * 账号绑定
 */
public class AccountBindingActivity extends BaseActivity implements View.OnClickListener {
    private EditText mInputAccountEdt;
    private EditText mInputPasswordEdt;
    private TextView mforgot;

    private Button mLeftBtn;
    private Button mRightBtn;
    private TextView mHintTv;

    private String mUserName;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_weldavel_layout_account_binding);
        setViewTitle(getString(R.string.com_weldavel_ngames_account_bound));

        mHintTv = (TextView) findViewById(R.id.hint_tv);
        mInputAccountEdt = (EditText) findViewById(R.id.input_account_edt);
        mInputPasswordEdt = (EditText) findViewById(R.id.input_password_edt);

        mLeftBtn = (Button) findViewById(R.id.left_button);
        mRightBtn = (Button) findViewById(R.id.right_button);
        mforgot = (TextView) findViewById(R.id.forgot_password);
        mforgot.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        // Only the right button is relabelled here, as the bind confirmation; the left one keeps
        // the label from the layout and leads to registration.
        mRightBtn.setText(R.string.com_weldavel_confirm_bind);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == mLeftBtn.getId()) {
            //去注册新账号
            Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
            //从绑定界面过来
            intent.putExtra("registerType", 1);
            intent.putExtra("intent_from", 2);
            startActivity(intent);
            // Finishing keeps this screen out of the back stack while registration is open.
            finish();

        } else if (id == mRightBtn.getId()) {

            //确定绑定
            Util.preventDoubleClick(v, 1000);
            // login runs only when check has filled mUserName and mPassword; a failing check
            // leaves its hint in mHintTv.
            if (check()) {
            	
                login();
            }

        } else if (id == mforgot.getId()) {
            Intent intent = null;
            // The page is chosen by the stored language, and fr shares the en page. Any other
            // language leaves intent null, so the tap does nothing.
            if (NGameDefinition.getNGameLang(this).equals("zh_tw")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gameportal.example/tw/forget"));
            } else if (NGameDefinition.getNGameLang(this).equals("zh_cn")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gameportal.example/zh/forget"));
            } else if (NGameDefinition.getNGameLang(this).equals("en")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gameportal.example/en/forget"));
            } else if (NGameDefinition.getNGameLang(this).equals("fr")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gameportal.example/en/forget"));
            } else if (NGameDefinition.getNGameLang(this).equals("th")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gameportal.example/th/forget"));
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Hardware back takes the same route as the title back button.
    	onTitleBack(null);
    }

    @Override
    public void onTitleBack(View view) {
        //返回绑定方式
        Intent intent_bind = new Intent(getApplicationContext(), SelectBindActivity.class);
        // Opens the bind-method chooser with needCheckBind set, then finishes, so back leads to
        // the chooser rather than to the screen below.
        intent_bind.putExtra("needCheckBind", true);
        startActivity(intent_bind);
        finish();
    }

    /**
     * 输入检查
     */
    private boolean check(){

        // Fields are checked in order: an empty account stops before the password is read, so
        // mPassword may still hold an earlier value. When both are present, the hint is cleared.
        boolean isNext = false;
        mUserName = mInputAccountEdt.getText().toString();
        if(TextUtils.isEmpty(mUserName)){
            mHintTv.setText(getString(R.string.com_weldavel_hint_input_account));
        }else{
            mPassword = mInputPasswordEdt.getText().toString();
            if(TextUtils.isEmpty(mPassword)){
                mHintTv.setText(getString(R.string.com_weldavel_hint_input_password));
            }else{
                mHintTv.setText(null);
                isNext = true;
            }
        }
        return isNext;
    }

    /**
     * 账号登录并绑定
     */
    private void login(){

        // The dialog is shown before the request and cancelled at the end of onResult, whatever
        // result code arrives.
        final ProgressDialog progress = ProgressDialogUtil.showProgressView(this, R.string.com_weldavel_wait_guest_bind);

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("username", mUserName);
        dataMap.put("password", mPassword);
        dataMap.put("guestId", NGameDefinition.getGuestID(this));
        NetWork netWork = new NetWork();
        netWork.asyncHttp(this, "game321Login", dataMap);
        netWork.setNetCallBack(new NetCallBack() {
            @Override
            public void onResult(int resultCode, String msg, String result) {
                switch (resultCode) {
                    // Code 0 requires data.id; data.token may be absent and then becomes an empty
                    // string through optString.
                    case 0: {
                        try {
                            JSONObject resultJSON = new JSONObject(result);
                            JSONObject dataJSON = resultJSON.getJSONObject("data");
                            String id = dataJSON.getString("id");
                            String service_token = dataJSON.optString("token");

                            //绑定方式 : 1已经绑定，0 未绑定
                            NGameDefinition.onLoginSuccess(getApplicationContext(), id, mUserName, "", "", service_token, Integer.toString(1), 2, mPassword);
                            // The local guest record is marked bound only after onLoginSuccess has
                            // been called with the id, account name, service token and password.
                            DBTools.updateGuestBindStatus(AccountBindingActivity.this, "1");
                            showBindSuccessDialog(AccountBindingActivity.this);
                        } catch (JSONException e) {
                            // A malformed response is only printed: no hint is shown, and the
                            // progress dialog is still cancelled below.
                            e.printStackTrace();
                        }
                    }
                    break;
                    // Code 11111 shows the fixed network-fault text; any other code shows the
                    // server's msg.
                    case 11111: {
                        mHintTv.setText(getString(R.string.com_weldavel_net_work_fault));
                    }
                    break;
                    default: {
                        mHintTv.setText(msg);
                    }
                }
                progress.cancel();
            }
        });
    }

    /**
     * Static so that any activity can run the token bind. hintTv may be null, in which case errors
     * go to a dialog on activity. accountType is passed on to onLoginSuccess as a string.
     */
    public static void bindFaceBookAccount(final Activity activity, final int accountType, final String token, final TextView hintTv) {

        final ProgressDialog progress = ProgressDialogUtil.showProgressView(activity, R.string.com_weldavel_wait_guest_bind);

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("guestId", NGameDefinition.getGuestID(activity));
        NetWork netWork = new NetWork();
        netWork.asyncHttp(activity, "facebookLogin", dataMap);
        netWork.setNetCallBack(new NetCallBack() {
            @Override
            public void onResult(final int resultCode, String msg, String result) {
                switch (resultCode) {
                    case 0: {
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONObject json_data = json.getJSONObject("data");
                            String name = json_data.getString("name");
                            String user_id = json_data.getString("id");
                            String email = "";
                            String service_token = json_data.optString("token");


                            // getString throws if email is absent, which skips the rest of the
                            // success branch. A value that reads as the text null leaves email
                            // empty.
                            if (!"null".equals(json_data.getString("email"))) {
                                email = json_data.getString("email");
                            }

                            //绑定方式 : 1已经绑定，0 未绑定
                            DBTools.updateGuestBindStatus(activity, "1");
                            // Unlike login, here the bound status is written before this call. The
                            // call gets both the caller's token and the server's service_token.
                            NGameDefinition.onLoginSuccess(activity, user_id, name, email, token, service_token, String.valueOf(accountType), 2, "");
                            showBindSuccessDialog(activity);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                    case 11111: {
                        if(hintTv == null){
                            ProgressDialogUtil.showDialog(activity, R.string.com_weldavel_hint, activity.getString(R.string.com_weldavel_net_work_fault), R.string.com_weldavel_confirm);
                        } else {
                            hintTv.setText(activity.getString(R.string.com_weldavel_net_work_fault));
                        }
                    }
                    break;
                    default: {
                        if(hintTv == null){
                            ProgressDialogUtil.showDialog(activity, R.string.com_weldavel_hint, msg, R.string.com_weldavel_confirm);
                        } else {
                            hintTv.setText(msg);
                        }
                    }

                }
                // Cancelled after every branch, including a parse failure.
                progress.cancel();
            }
        });

    }
}

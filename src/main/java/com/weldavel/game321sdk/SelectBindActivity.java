/*
 * Offers three ways to bind: signing in to an existing account, registering a new one that takes
 * the guest with it, or a Facebook login whose access token is handed to
 * AccountBindingActivity.bindFaceBookAccount along with the hint view. When the screen is opened
 * with needCheckBind and the stored guest is already bound, the three buttons are hidden and a
 * notice takes their place.
 */
package com.weldavel.game321sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldavel.game321sdk.tools.DBTools;

import java.util.Arrays;

/**
 * How a guest binds: to a game321 account, to a new one, or to Facebook.
 */
public class SelectBindActivity extends BaseActivity implements View.OnClickListener {
    /** The user type of a Facebook account. */
    private static final int ACCOUNT_TYPE_FACEBOOK = 2;

    private TextView mHintTv;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_weldavel_layout_select_bind);
        setViewTitle(getString(R.string.com_weldavel_select_bind));
        mHintTv = (TextView) findViewById(R.id.hint_tv);

        // A guest already bound is not offered binding again.
        boolean bound = getIntent().getBooleanExtra("needCheckBind", false)
                && "1".equals(DBTools.getGuestBindStatus(this));
        // One loop over the three buttons, so the single bound flag sets the visibility of all of
        // them.
        for (int id : new int[] { R.id.bind_game321_btn, R.id.register_btn, R.id.bind_facebook_btn }) {
            View button = findViewById(id);
            button.setOnClickListener(this);
            button.setVisibility(bound ? View.GONE : View.VISIBLE);
        }
        if (bound) {
            mHintTv.setText(R.string.com_weldavel_already_bound);
        }

        // Collects the Facebook login result for the callback registered on the shared
        // LoginManager.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccountBindingActivity.bindFaceBookAccount(SelectBindActivity.this, ACCOUNT_TYPE_FACEBOOK,
                        loginResult.getAccessToken().getToken(), mHintTv);
            }

            // A cancelled login changes nothing on screen.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                mHintTv.setText(error.getMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bind_game321_btn) {
            // AccountBindingActivity comes back here on its back button.
            startActivity(new Intent(getApplicationContext(), AccountBindingActivity.class));
            finish();
        } else if (id == R.id.register_btn) {
            Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
            intent.putExtra("registerType", 1);
            intent.putExtra("intent_from", 1);
            startActivity(intent);
        } else if (id == R.id.bind_facebook_btn) {
            // Asks for the public_profile and email read permissions; the outcome reaches the
            // callback registered in onCreate.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the Facebook login callback would never run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

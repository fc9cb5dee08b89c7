/*
 * Each asyncHttp call starts a new thread that sends dataMap as a UTF-8 form POST to the server
 * URL plus the action name and parses the reply. The reply's code and msg, with the raw body, are
 * posted to the main thread and handed to the one callback set on this instance.
 */
package com.weldavel.game321sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weldavel.game321sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts a form to the SDK server (its URL is the string com_weldavel_server_url, the action is
 * appended) off the main thread. The body is JSON {"code","msg","data"}.
 */
public class NetWork {
    /**
     * Returned when the request, the read or the JSON parse throws, including a reply whose body
     * is not JSON or has no code.
     */
    public static final int NET_WORK_FAULT = 11111;
    private static final String TAG = "NetWork";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NetCallBack mNetCallBack;

    /** Set right after asyncHttp; the answer is handed over on the main thread, so it is set by then. */
    public void setNetCallBack(NetCallBack netCallBack) {
        mNetCallBack = netCallBack;
    }

    public void asyncHttp(Context context, final String action, final HashMap<String, String> dataMap) {
        // The action is appended as is, so with action "register" the request goes to the server
        // URL string followed directly by register.
        final String url = context.getString(R.string.com_weldavel_server_url) + action;
        new Thread(new Runnable() {
            public void run() {
                // These defaults survive any exception, and body keeps whatever text was read
                // before the failure.
                int code = NET_WORK_FAULT;
                String msg = "";
                String body = "";
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> e : dataMap.entrySet()) {
                        params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                    }
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    // A new DefaultHttpClient is made for each request.
                    HttpResponse response = new DefaultHttpClient().execute(httpPost);
                    body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    JSONObject json = new JSONObject(body);
                    code = json.getInt("code");
                    // msg is optional and falls back to an empty string.
                    msg = json.optString("msg");
                } catch (Exception e) {
                    Log.w(TAG, action + " failed: " + e);
                }
                final int resultCode = code;
                final String resultMsg = msg;
                final String result = body;
                mHandler.post(new Runnable() {
                    public void run() {
                        mNetCallBack.onResult(resultCode, resultMsg, result);
                    }
                });
            }
        }).start();
    }
}

package com.weldavel.game321sdk.net;

/**
 * Hears a NetWork request's answer on the main thread: the server's code and message (11111 when
 * the server could not be reached) and the whole JSON body.
 */
public interface NetCallBack {
    void onResult(int resultCode, String msg, String result);
}

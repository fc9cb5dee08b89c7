package com.weldavel.game321sdk.util;

/**
 * The account handed to the game on login. Message type: 1 login, 2 bind, 3 register, 4 register
 * and bind. User type: "0" guest, "1" game321 account, "2" Facebook account.
 */
public class UserInfo {
    private final String mId;
    private final String mUserName;
    private final String mUserType;
    private final String mServiceToken;
    private final String mEmail;
    private final int mMessageType;

    public UserInfo(String id, String userName, String userType, String serviceToken, String email, int messageType) {
        mId = id;
        mUserName = userName;
        mUserType = userType;
        mServiceToken = serviceToken;
        mEmail = email;
        mMessageType = messageType;
    }

    public String getId() {
        return mId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserType() {
        return mUserType;
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public int getMessageType() {
        return mMessageType;
    }
}

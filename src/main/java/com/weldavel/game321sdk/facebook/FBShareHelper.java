/*
 * Builds one ShareDialog and one AppInviteDialog for the given Activity and registers both on a
 * single CallbackManager, so the host Activity must pass its onActivityResult to this helper's
 * onActivityResult for any callback to fire. Shares report through ShareCallBack and invitations
 * through InvitationCallBack, and a cancel and an error both count as failure. shareLink,
 * sharePhoto and invite only open a dialog; the outcome comes back later through those callbacks.
 */
package com.weldavel.game321sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;

/**
 * Facebook link and photo shares and app invitations; the game hears each outcome through its
 * callbacks.
 */
public class FBShareHelper {

    public interface ShareCallBack {
        void onSuccess();

        void onFailure();
    }

    public interface InvitationCallBack {
        void onSuccess();

        void onFailure();
    }

    private final Activity mActivity;
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();
    private final ShareDialog mShareDialog;
    private final AppInviteDialog mInviteDialog;

    public FBShareHelper(Activity activity, final ShareCallBack shareCallBack, final InvitationCallBack invitationCallBack) {
        mActivity = activity;
        mShareDialog = new ShareDialog(activity);
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                shareCallBack.onSuccess();
            }

            @Override
            public void onCancel() {
                shareCallBack.onFailure();
            }

            @Override
            public void onError(FacebookException error) {
                shareCallBack.onFailure();
            }
        });
        mInviteDialog = new AppInviteDialog(activity);
        mInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                invitationCallBack.onSuccess();
            }

            @Override
            public void onCancel() {
                invitationCallBack.onFailure();
            }

            @Override
            public void onError(FacebookException error) {
                invitationCallBack.onFailure();
            }
        });
    }

    public void shareLink(String title, String description, String link, String imageUrl) {
        // Title, description, page link and preview image go to the dialog as given; only the two
        // URLs are parsed into Uri objects.
        mShareDialog.show(new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(link))
                .setImageUrl(Uri.parse(imageUrl))
                .build());
    }

    /** Shares the picture at uri; one that cannot be read ends as a failed share. */
    public void sharePhoto(Uri uri) {
        Bitmap bitmap = null;
        try {
            // The picture is read through the ContentResolver, so any address it can open works;
            // any exception leaves bitmap null.
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mShareDialog.show(new SharePhotoContent.Builder()
                .addPhoto(new SharePhoto.Builder().setBitmap(bitmap).build())
                .build());
    }

    /** Photo shares need the Facebook app. */
    public boolean canSharePhotos() {
        // Asks whether an empty photo share could be shown, which tells whether photo shares are
        // possible at all on this device.
        return mShareDialog.canShow(new SharePhotoContent.Builder().build());
    }

    public void invite(String appLinkUrl, String previewImageUrl) {
        // The app link and preview image are passed as plain strings here, unlike shareLink's Uri
        // values.
        mInviteDialog.show(new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl)
                .build());
    }

    /**
     * Returns true when the result belonged to one of the two dialogs, so the caller can stop
     * handling it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

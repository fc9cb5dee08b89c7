/*
 * A SurfaceView that owns a single MediaPlayer. setVideo gives it a path or an asset descriptor,
 * then prepares and starts it on the calling thread, and surfaceCreated attaches the display.
 * Completion and errors both lead to onVideoFinish, which releases the player, detaches the view
 * from its parent, and calls and then releases the Lua function. setLuaOnFinishCallback must
 * therefore be called before playback ends, and the view cannot play again once the player is
 * released.
 */
package org.weldavel.taskforceheroes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Plays a video over the game. When it ends (or cannot play) the view removes itself and calls
 * the Lua callback once.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	private final MediaPlayer mPlayer = new MediaPlayer();
	private int mLuaOnFinishCallback = 0;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				onVideoFinish();
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onVideoFinish();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener for it.
				return true;
			}
		});
	}

	public void setLuaOnFinishCallback(int luaFunction) {
		mLuaOnFinishCallback = luaFunction;
	}

	public void setVideo(String path) throws IOException {
		mPlayer.setDataSource(path);
		play();
	}

	public void setVideo(AssetFileDescriptor afd) throws IOException {
		mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		play();
	}

	private void play() throws IOException {
		// prepare blocks until the source is ready and throws IOException for a bad source, which
		// setVideo passes on to its caller.
		mPlayer.prepare();
		mPlayer.start();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onVideoFinish() {
		mPlayer.release();
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		// The Lua function gets an empty string, then its handle is released.
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaOnFinishCallback, "");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaOnFinishCallback);
	}
}

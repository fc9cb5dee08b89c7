/*
 * Stand-in for the Cocos2d-x engine's activity (the engine, its GL surface and its native library
 * are not part of this repository). The game activity extends it; here it is a plain Activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}

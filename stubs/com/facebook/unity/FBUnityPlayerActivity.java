// Stand-in for Facebook's Unity player activity, part of the Unity host: a plain Activity.
package com.facebook.unity;

import android.app.Activity;

public class FBUnityPlayerActivity extends Activity
{
}

package com.xkcopyrightpage.activity;

import android.app.Activity;

/** The app's main screen, which the notice panel opens when it can't get the notice. */
public class MainActivity extends Activity {
}

/*
 * Stand-in for the AutoLayout library's AutoLayoutActivity: the base of the app's screens,
 * a support-v4 FragmentActivity (the adapters scale their rows themselves through AutoUtils).
 */
package com.zhy.autolayout;

import android.support.v4.app.FragmentActivity;

public class AutoLayoutActivity extends FragmentActivity {
}

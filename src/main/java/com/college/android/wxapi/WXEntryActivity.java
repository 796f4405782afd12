/*
 * Exposes the DCloud WeChat share callback activity under this app's wxapi package.
 */
package com.college.android.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}

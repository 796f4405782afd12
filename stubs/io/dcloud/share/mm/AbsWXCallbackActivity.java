/*
 * Stand-in for the uni-app runtime's WeChat share module (not served by any registry): the host's
 * WeChat callback screen, here a plain Activity with no behaviour of its own.
 */
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}

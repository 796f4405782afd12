/*
 * Forwards pjsua2 log entries to Android logcat under the SipPhone tag, prefixed with this class's
 * simple name.
 */
package app.pjsip.core;

import android.util.Log;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * <PRE>
 *
 * SIP 底层日志打印
 *
 * </PRE>
 */
public class CallLogWriter extends LogWriter {

    @Override
    public void write(LogEntry entry) {
        Log.d("SipPhone", this.getClass().getSimpleName() +" "+entry.getMsg());
    }

    public long getLogDecor() {
        return 20432L;
    }

}

/*
 * Callback pair for a Dialog being shown and dismissed.
 */
package app.pjsip.listener;

import android.app.Dialog;

/**
 * <PRE>
 * 弹出框监听器,可用于监听Dialog等生命周期
 * </PRE>
 */
public interface DialogListener {

    void onDialogShow(Dialog dialog);

    void onDialogDismiss(Dialog dialog);

}

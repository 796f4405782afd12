/*
 * Shows a two-button confirmation dialog whose title, body and button labels are fixed at
 * construction and applied once the layout is set in onCreate. The left button reports to the
 * listener's onDialogDismiss and the right button to onDialogShow, each passing this dialog.
 * Neither click handler closes the dialog itself, so it stays open unless the listener closes it.
 */
package app.ui.dialog;

import app.pjsip.listener.DialogListener;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caltavex.pjsip.R;

public class ConfirmDialog extends Dialog {

    private String title;
    private String content;
    private String leftButtonName;
    private String rightButtonName;

    private DialogListener listener;

    public ConfirmDialog(Context context, String title, String content,
                         String leftButtonName, String rightButtonName,
                         DialogListener listener) {
        super(context, R.style.CaltaVex_NoTitleDialog);
        this.title = title;
        this.content = content;
        this.leftButtonName = leftButtonName;
        this.rightButtonName = rightButtonName;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comfirm);
        // bindViews has to run after setContentView, because the findViewById lookups only find
        // the views once the layout is in place.
        bindViews();
    }

    private void bindViews() {
        TextView tvTitle = findViewById(R.id.tv_title_ComfirmDialog);
        TextView tvContent = findViewById(R.id.tv_content_ComfirmDialog);
        TextView tvLeftButton = findViewById(R.id.tv_leftButton_ComfirmDialog);
        TextView tvRightButton = findViewById(R.id.tv_rightButton_ComfirmDialog);

        tvTitle.setText(title);
        tvContent.setText(content);
        tvLeftButton.setText(leftButtonName);
        tvRightButton.setText(rightButtonName);

        tvLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the click does nothing and the dialog stays on screen.
                if (listener != null) {
                    listener.onDialogDismiss(ConfirmDialog.this);
                }
            }
        });

        tvRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogShow(ConfirmDialog.this);
                }
            }
        });

    }

}

/*
 * Builds a list dialog with a title, a list of strings and a cancel label. The Builder collects
 * the title, the items and two optional callbacks. create() then inflates the layout, binds a
 * ListItemAdapter, widens the window to five sevenths of the screen and wires the clicks. Tapping
 * an item reports its position to the item listener, and tapping cancel calls the finish listener.
 * Either tap then dismisses the dialog.
 */
package app.ui.dialog;

import app.pjsip.listener.ActionCallback;
import app.pjsip.listener.StatusListener;
import app.pjsip.ui.ViewHolder;

import app.util.AppHelper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavex.pjsip.R;
import com.caltavex.pjsip.adapter.CommonAdapter;

import java.util.List;

public class ListDialog extends Dialog {

    public ListDialog(Context context) {
        super(context);
    }

    public ListDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters return the builder so calls can be chained; only create() builds views, so setters
     * must come before it.
     */
    public static class Builder {

        private Context context;
        private ActionCallback finishListener;
        private StatusListener itemListener;

        private String title;
        private List<String> datas;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDatas(List<String> datas) {
            this.datas = datas;
            return this;
        }

        public Builder setItemListener(StatusListener itemListener) {
            this.itemListener = itemListener;
            return this;
        }

        public Builder setFinishListener(ActionCallback finishListener) {
            this.finishListener = finishListener;
            return this;
        }

        /**
         * Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
         * pixel: 16 dp at density 2.75 gives 44 + 0.5, then 44.
         */
        private int dpToPx(float dp) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) ((dp * scale) + 0.5f);
        }

        public ListDialog create() {
            View layoutRoot = View.inflate(context, R.layout.dialog_listview, null);
            TextView tvTitle = layoutRoot.findViewById(R.id.tv_title_ListViewDialog);
            ListView lvList = layoutRoot.findViewById(R.id.mListView_ListViewDialogs);
            TextView tvCancel = layoutRoot.findViewById(R.id.tv_cancel_ListViewDialog);

            tvTitle.setText(title);
            // Each row uses the item_tv_40 layout, filled by ListItemAdapter.setView.
            lvList.setAdapter(new ListItemAdapter(context, datas, R.layout.item_tv_40));

            final ListDialog dialog = new ListDialog(context);
            dialog.setContentView(layoutRoot);
            // Back presses do not close the dialog, so it closes only through an item tap or the
            // cancel label.
            dialog.setCancelable(false);

            Window win = dialog.getWindow();
            if (win != null) {
                WindowManager.LayoutParams params = win.getAttributes();
                int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
                // Divides before multiplying, so the result is truncated early: a 1080 px screen
                // gives 1080 / 7 = 154, then 770.
                params.width = windowWidth / 7 * 5;
                win.setAttributes(params);
            }

            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (itemListener != null) {
                        itemListener.onStatus(position);
                    }
                    // Dismisses whether or not an item listener was set, after the listener has
                    // run.
                    dialog.dismiss();
                }
            });

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finishListener != null) {
                        finishListener.onAction();
                    }
                    // As with items, cancel always closes the dialog after the optional callback.
                    dialog.dismiss();
                }
            });

            return dialog;
        }

        /**
         * Shows each string in deep blue, taking the colour through the builder's context.
         */
        public class ListItemAdapter extends CommonAdapter<String> {

            public ListItemAdapter(Context context, List<String> datas, int itemLayoutId) {
                super(context, datas, itemLayoutId);
            }

            @Override
            public void setView(ViewHolder commonViewHolder, int position, String bean) {
                TextView tv = commonViewHolder.getView(R.id.tv_title_item_tv_40);
                tv.setText(bean);
                tv.setTextColor(AppHelper.getColor(context, R.color.caltavex_deepblue));
            }

        }

    }
}

/*
 * Shows ListDialog and ConfirmDialog over a WXEntryActivity brought up by Robolectric and clicks
 * their views, checking which listener each click reaches and whether the dialog closes. JUnit
 * makes a new test object for each test method, so each test gets its own host activity.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavex.pjsip.R;
import com.college.android.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.pjsip.listener.DialogListener;

/** The list and confirmation dialogs, shown over the host's WeChat callback screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    final Activity host = Robolectric.buildActivity(WXEntryActivity.class).setup().get();

    @Test
    public void listDialogGivesTheClickedPositionOrTheCancelAndCloses() {
        List<Integer> clicked = new ArrayList<>();
        List<String> cancelled = new ArrayList<>();
        // The builder holds the title, the items and both listeners, so each create gives a fresh
        // dialog wired the same way.
        ListDialog.Builder builder = new ListDialog.Builder(host).setTitle("选择号码").setDatas(List.of("10086", "95588"))
                .setItemListener(clicked::add).setFinishListener(() -> cancelled.add("cancel"));

        ListDialog dialog = builder.create();
        dialog.show();
        assertEquals("选择号码", ((TextView) dialog.findViewById(R.id.tv_title_ListViewDialog)).getText().toString());
        ListView list = dialog.findViewById(R.id.mListView_ListViewDialogs);
        // Robolectric's ListView lays out no rows until populateItems runs; after it, child 1 is
        // the second item, 95588.
        shadowOf(list).populateItems();
        assertEquals("95588", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title_item_tv_40)).getText().toString());
        // Clicking row 1 hands position 1 to the item listener and closes the dialog.
        shadowOf(list).performItemClick(1);
        assertEquals(List.of(1), clicked);
        assertFalse(dialog.isShowing());

        // A second dialog from the same builder is needed because the first is already closed; its
        // cancel view calls the finish listener and closes it.
        ListDialog second = builder.create();
        second.show();
        second.findViewById(R.id.tv_cancel_ListViewDialog).performClick();
        assertEquals(List.of("cancel"), cancelled);
        assertFalse(second.isShowing());
    }

    @Test
    public void confirmDialogHandsEachButtonToItsListenerMethod() {
        List<String> calls = new ArrayList<>();
        // The last two strings are the left and right button texts, as the right button's text
        // checked below shows.
        ConfirmDialog dialog = new ConfirmDialog(host, "标题", "内容", "取消", "去设置", new DialogListener() {
            @Override
            public void onDialogShow(Dialog d) {
                calls.add("right");
            }

            @Override
            public void onDialogDismiss(Dialog d) {
                calls.add("left");
            }
        });
        dialog.show();
        assertEquals("去设置", ((TextView) dialog.findViewById(R.id.tv_rightButton_ComfirmDialog)).getText().toString());
        // The right button reaches onDialogShow and the left reaches onDialogDismiss, recorded in
        // the order clicked.
        dialog.findViewById(R.id.tv_rightButton_ComfirmDialog).performClick();
        dialog.findViewById(R.id.tv_leftButton_ComfirmDialog).performClick();
        assertEquals(List.of("right", "left"), calls);
        // Neither click closes the dialog itself.
        assertTrue("closing is the listener's", dialog.isShowing());
    }
}

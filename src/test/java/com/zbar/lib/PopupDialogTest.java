/*
 * Checks PopupDialog over a UrlDownloadActivity host. The pop_prompt layout must show the title,
 * text and two labelled buttons, and each button must run its listener and hide the popup.
 * getInstance must return the same popup for the same host and layout, and a new one for another
 * host.
 */
package com.zbar.lib;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import cn.selsafen.zhuanqian.AppTest;

/** J20: the prompt popup shows over a screen, runs the caller's listener, then closes. */
public class PopupDialogTest extends AppTest {
    @Test
    public void promptShowsRunsListenerAndCloses() {
        UrlDownloadActivity host = Robolectric.buildActivity(UrlDownloadActivity.class).setup().get();
        List<String> ran = new ArrayList<>();
        PopupDialog p = PopupDialog.getInstance(host, R.layout.pop_prompt);
        p.setDetail("下载完成", "文件已保存");
        // Given no label, the positive button shows 确定, while the negative one takes 稍后.
        p.setPositiveButton(v -> ran.add("ok"));
        p.setNegativeButton(v -> ran.add("later"), "稍后");
        p.show();
        // This content view is reused after the later show() calls, which works because
        // getInstance hands back this same popup.
        View c = p.getContentView();
        assertTrue(p.isShowing());
        assertEquals(View.VISIBLE, c.findViewById(R.id.popupprompt).getVisibility());
        TextView title = c.findViewById(R.id.popupprompt_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("下载完成", title.getText().toString());
        assertEquals("文件已保存", text(c, R.id.popupprompt_text));
        assertEquals("确定", text(c, R.id.popupprompt_delete));
        assertEquals("稍后", text(c, R.id.popupprompt_cancel));
        // popupprompt_delete is the positive button in this layout.
        c.findViewById(R.id.popupprompt_delete).performClick();
        assertEquals(List.of("ok"), ran);
        assertFalse(p.isShowing());

        // the same screen and layout keep the popup; a button with no text of its own says 取消
        assertSame(p, PopupDialog.getInstance(host, R.layout.pop_prompt));
        p.setMessage("重新下载？");
        // The earlier 稍后 label does not carry over to this call.
        p.setNegativeButton(v -> ran.add("cancel"));
        p.show();
        assertEquals("取消", text(c, R.id.popupprompt_cancel));
        c.findViewById(R.id.popupprompt_cancel).performClick();
        assertEquals(List.of("ok", "cancel"), ran);
        assertFalse(p.isShowing());
        p.setPositiveButton(v -> ran.add("given id"), R.id.popupprompt_cancel);   // wires the button it is given
        c.findViewById(R.id.popupprompt_cancel).performClick();
        assertEquals(List.of("ok", "cancel", "given id"), ran);

        // another screen gets a popup of its own
        UrlDownloadActivity other = Robolectric.buildActivity(UrlDownloadActivity.class).setup().get();
        assertNotSame(p, PopupDialog.getInstance(other, R.layout.pop_prompt));
    }

    private static String text(View c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }
}

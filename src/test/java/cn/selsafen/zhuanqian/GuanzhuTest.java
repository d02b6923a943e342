package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J16: the follow page shows its title; the back arrow closes it. */
public class GuanzhuTest extends AppTest {
    @Test
    public void opensWithTitleAndBackArrowCloses() {
        GuanzhuActivity page = Robolectric.buildActivity(GuanzhuActivity.class).setup().get();
        assertEquals("关注公众号", StartUpTest.text(page, R.id.tv_title));
        page.findViewById(R.id.iv_arrow).performClick();
        assertTrue(page.isFinishing());
    }
}

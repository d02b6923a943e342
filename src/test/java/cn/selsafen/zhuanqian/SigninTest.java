/*
 * Opens SigninActivity from the main tab's tv_signin and checks the gv_signin grid cell by cell:
 * the 第N天 label, the amount, an arrow on the first two cells only, and equal heights. Idling the
 * main looper first lets the grid lay out, so its children and their positions exist.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.selsafen.zhuanqian.comsg.TabActivity;

/** J15: 签到 on the main tab opens the grid of seven days, 3元 to 18元; the first two carry their arrow. */
public class SigninTest extends AppTest {
    @Test
    public void gridShowsTheSevenDays() {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        tab.findViewById(R.id.tv_signin).performClick();
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, WithdrawTest.next(tab, SigninActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = signin.findViewById(R.id.gv_signin);
        // Expected amount for each day, day one first.
        int[] amounts = {3, 5, 8, 10, 12, 14, 18};
        String[] days = {"一", "二", "三", "四", "五", "六", "七"};
        assertEquals(7, grid.getChildCount());
        for (int i = 0; i < 7; i++) {
            View cell = grid.getChildAt(i);
            assertEquals("第" + days[i] + "天", ((TextView) cell.findViewById(R.id.tv_index)).getText().toString());
            assertEquals(amounts[i] + "元", ((TextView) cell.findViewById(R.id.tv_number)).getText().toString());
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.iv_arrow).getVisibility());
            assertEquals(grid.getChildAt(0).getHeight(), cell.getHeight());   // rows don't overlap
        }
        // Cell 4's top meets cell 0's bottom, so the grid has four columns and no vertical spacing
        // between rows.
        assertEquals(grid.getChildAt(0).getBottom(), grid.getChildAt(4).getTop());
    }
}

package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J15: the sign-in grid shows seven days, 3元 to 18元; the first two carry their arrow. */
public class SigninTest extends AppTest {
    @Test
    public void gridShowsTheSevenDays() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = signin.findViewById(R.id.gv_signin);
        int[] amounts = {3, 5, 8, 10, 12, 14, 18};
        assertEquals(7, grid.getChildCount());
        for (int i = 0; i < 7; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(amounts[i] + "元", ((TextView) cell.findViewById(R.id.tv_number)).getText().toString());
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.iv_arrow).getVisibility());
        }
        assertEquals("第一天", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_index)).getText().toString());
        assertEquals("第七天", ((TextView) grid.getChildAt(6).findViewById(R.id.tv_index)).getText().toString());
    }
}

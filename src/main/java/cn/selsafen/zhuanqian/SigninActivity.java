/*
 * Shows the sign-in screen: SigninAdapter fills the gv_signin grid, and each grid tap is passed to
 * the adapter's onItemClick, which only redraws the grid.
 */
package cn.selsafen.zhuanqian;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.selsafen.zhuanqian.comsg.prBaseActivity;

public class SigninActivity extends prBaseActivity {

    SigninAdapter mAdapter;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        mAdapter = new SigninAdapter(this);

        GridView gridview = (GridView) findViewById(R.id.gv_signin);
        gridview.setAdapter(mAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                mAdapter.onItemClick(position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}

/*
 * Shows the account menu as a list. InformationAdapter supplies the rows and decides what a tapped
 * row does; this activity only wires the ListView to it.
 */
package cn.selsafen.zhuanqian;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsafen.zhuanqian.comsg.prBaseActivity;

public class InformationActivity extends prBaseActivity
{
    InformationAdapter mAdapter;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        ListView listview = (ListView) findViewById(R.id.lv_information);
        // The adapter keeps the activity so it can start other screens, read binding state and
        // post upgrade results to the UI thread.
        mAdapter = new InformationAdapter(InformationActivity.this, listview);

        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                            {
                                                // Only the position is forwarded; the adapter looks
                                                // up the row and acts on its label.
                                                mAdapter.onItemClick(i);
                                            }
                                        }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without adding any items leaves the options menu with no entries.
        return true;
    }

}

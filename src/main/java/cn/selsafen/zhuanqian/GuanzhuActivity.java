/*
 * Shows a static screen titled "关注公众号"; its only interaction is the back arrow, which closes the
 * screen.
 */
package cn.selsafen.zhuanqian;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsafen.zhuanqian.comsg.prBaseActivity;

public class GuanzhuActivity extends prBaseActivity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must contain iv_arrow and tv_title, because both are looked up and used
        // without null checks.
        setContentView(R.layout.activity_guanzhu);
        //关闭设置
        ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(this);


        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("关注公众号");
    }

    @Override
    public void onClick(View view)
    {
        // Only the arrow is registered with this listener, so any other id falls to the empty
        // default.
        switch (view.getId())
        {
            case R.id.iv_arrow:
                finish();
                break;
            default:
                break;
        }

    }
}

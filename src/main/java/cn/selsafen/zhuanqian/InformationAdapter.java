/*
 * Fills the account menu with a fixed set of rows and acts on taps by matching each row's label
 * text. simu builds the rows. getView shows the icon, the label and the right-hand text; on rows
 * built without a description, it replaces that text with binding status or a "+0.5元" reward hint.
 * onItemClick opens the matching screen, re-checks the phone binding, or starts an update check
 * whose result appears on the UI thread as a popup or a toast.
 */
package cn.selsafen.zhuanqian;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.comsg.PopupManager;
import cn.selsafen.zhuanqian.comsg.SplashActivity;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UpgradeS2C;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class InformationAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * This count is reported only while listData is null; the constructor calls simu, so
     * afterwards the real list size is used.
     */
    final int gcount = 10;
    LayoutInflater inflater = null;
    List<InformationItem> listData = null;
	Activity mActivity;
    Boolean mFirstRun = true;
    public InformationAdapter(Activity context, ListView listview)
    {
		mActivity=context;
        inflater = LayoutInflater.from(context);
        // The rows must exist before the ListView asks for a count.
        simu();
        mFirstRun=true;
    }

    /**
     * Rebuilds in place: the list is created once and cleared on later calls. With SHOW_WX on
     * there are five rows, otherwise four, in the order they are added.
     */
    public void simu()
    {
        if (listData ==null)
        {
            listData = new ArrayList<InformationItem>();
        }else
        {
             listData.clear();
        }

        if (CommonUtils.SHOW_WX)
        {
            listData.add(new InformationItem(R.mipmap.share_weixin_friends, "微信绑定"));
        }
        listData.add(new InformationItem(R.mipmap.shoujibangding, "手机绑定"));
        // The empty third argument makes this a description row (fresh_mode 0), so it shows the
        // empty text rather than a binding status.
        listData.add(new InformationItem(R.mipmap.wodetudi, "我的收徒",""));

        listData.add(new InformationItem(R.mipmap.share_qq, "联系我们","QQ: 123456789"));
        listData.add(new InformationItem(R.mipmap.share_sina_weibo, "检查更新",""));
    }
    @Override
    public int getCount() {
        return listData != null ? listData.size() : gcount;
    }

    @Override
    public Object getItem(int i) {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null)
        {
            view = inflater.inflate(R.layout.item_information, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.iv_icon = (ImageView)view.findViewById(R.id.iv_icon);
        holder.tv_action = (TextView)view.findViewById(R.id.tv_action);
        holder.tv_desc = (TextView)view.findViewById(R.id.tv_desc);

        InformationItem item = (InformationItem) getItem(i);
        holder.iv_icon.setImageResource(item.icon);
        holder.tv_action.setText(item.action);
		
        holder.tv_desc.setText(item.desc);

        // Only rows from the two-argument constructor have fresh_mode 1; here those are the 微信绑定
        // and 手机绑定 rows.
        if ( item.fresh_mode !=0 )
        {
            if ( CommonUtils.WX_Binded(mActivity) && item.action.equalsIgnoreCase("微信绑定") )
            {
                // A bound row gets the text "已绑定" (bound), but hidden, so its right side appears
                // blank.
                holder.tv_desc.setVisibility(View.INVISIBLE);
                holder.tv_desc.setText( "已绑定" );
            }else if (CommonUtils.Mobile_Binded(mActivity)  && item.action.equalsIgnoreCase("手机绑定")  )
            {
                holder.tv_desc.setVisibility(View.INVISIBLE);
                holder.tv_desc.setText("已绑定");
            }
            else
            {
                // An unbound row gets a red, visible "+0.5元" hint.
                holder.tv_desc.setTextColor(mActivity.getResources().getColor(R.color.color_redLine)) ;
                holder.tv_desc.setVisibility(View.VISIBLE);
                holder.tv_desc.setText("+0.5元");
            }
        }else
        {
            // Every branch sets visibility, and the other branches set the colour, because a
            // recycled row view may still carry the previous row's settings.
            holder.tv_desc.setTextColor(mActivity.getResources().getColor(R.color.color_mainFont));
            holder.tv_desc.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void onItemClick(int i)
    {
        InformationItem item = (InformationItem) getItem(i);
        // Labels are matched against the strings set in simu, so a renamed label must be changed
        // in both places; a label with no branch here falls through to a plain redraw.
        if (item.action.equalsIgnoreCase("关注公众号") )
        {
            Intent intent = new Intent(mActivity, GuanzhuActivity.class);
            mActivity.startActivity(intent);
        } else if (item.action.equalsIgnoreCase("检查更新"))
        {
            onCheckUpgrade();
        } else if (item.action.equalsIgnoreCase("手机绑定"))
        {
            // When a phone is already on record, the toast says so and nothing opens, unless
            // TEST_VERSION is set; then the binding screen opens anyway.
            if ( UserInfoS2C.hasPhone() )
            {
                Toast.makeText(mActivity, "手机已经绑定！", Toast.LENGTH_SHORT).show();
                if (! CommonUtils.TEST_VERSION) return;
            }
            Intent intent = new Intent(mActivity, MobileActivity.class);
            mActivity.startActivity(intent);
        }
        else if (item.action.equalsIgnoreCase("邀请好友")  )
        {
            Intent intent = new Intent(mActivity, ShareActivity.class);
            mActivity.startActivity(intent);
        }
        else if (item.action.equalsIgnoreCase("我的收徒"))
        {
            Intent intent = new Intent(mActivity, ShoutuActivity.class);
            mActivity.startActivity(intent);
        }
        else
        {
            // Redrawing re-runs getView, so a binding made elsewhere shows up on the binding rows.
            notifyDataSetChanged();
        }
    }

    private void onCheckUpgrade()
    {

        // The callback's thread is not assumed to be the UI thread, so every user-visible step is
        // posted with runOnUiThread.
        NetManager.queryversion(mActivity, new IHttpRequestCallback()
        {
            @Override
            public void onHttpSuccess(String responseString)
            {
                Log.e("onCheckUpgrade", responseString);

                final UpgradeS2C upgradeS2C = new Gson().fromJson(responseString, UpgradeS2C.class);
                // Any difference from SplashActivity.version, ignoring case, counts as an update.
                // Server 1.0.8 against local 1.0.7 opens the popup, while 1.0.7 against 1.0.7
                // shows the toast. A missing body or version also ends in the toast.
                if (upgradeS2C != null && upgradeS2C.data != null &&upgradeS2C.data.latest_version != null &&
                        !upgradeS2C.data.latest_version.equalsIgnoreCase(SplashActivity.version)) {
                    upgrade_ui(upgradeS2C);

                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 当前已是最新版本 means "already the latest version".
                            Toast.makeText(mActivity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        }

                    });

                }
            }

            @Override
            public void onHttpFailure(int code)
            {
                // A failure is only logged; the user sees nothing.
                Log.e("onCheckUpgrade", "code=" + code);
            }
        });
    }

    private void upgrade_ui(final UpgradeS2C upgradeS2C)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The popup is anchored to lv_information, so the hosting activity's layout must
                // contain that view.
                PopupManager.upgrade_show(mActivity, mActivity.findViewById(R.id.lv_information), upgradeS2C);
            }
        });

    }

    @Override
    public void onClick(View view)
    {
        // Both branches show the tapped TextView's text as a toast.
        switch (view.getId())
        {
            case R.id.tv_action:
            case R.id.tv_desc:
                Toast.makeText(mActivity,((TextView)view).getText(),Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(mActivity,((TextView)view).getText(),Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private class ViewHolder
    {
        ImageView iv_icon;
        TextView tv_action;
        TextView tv_desc;
        ImageView iv_arrow;
    }
}

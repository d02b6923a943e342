/*
 * Shows a reward list in a ListView, either income entries or per-apprentice totals, and gives the
 * caller the sum of the amounts loaded. showIncome or showOutcome replaces the shared listData,
 * sums the amounts and calls notifyDataSetChanged; getView then renders each entry from that list.
 * Each row shows the entry's date, its task name and its amount followed by "元", with a "+" prefix
 * only when the entry's direction flag is set. Taps on a row's text views show that view's text as
 * a toast.
 */
package cn.selsafen.zhuanqian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.network.BrothersS2C;

import java.util.ArrayList;
import java.util.List;

class ShoutuAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Used only as the context for toasts; the inflater is created from it once in the
     * constructor.
     */
    Context mContext;
    LayoutInflater inflater = null;
    //数据源
    List<BrothersS2C.jiangliclass> listData = new ArrayList<BrothersS2C.jiangliclass>();

    public ShoutuAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list with the given income entries and returns their sum. For example, rewards
     * "1.5" and "2" return 3.5 and show as "+1.5元" and "+2元". Each reward must parse as a float,
     * or Float.parseFloat throws and the list is left partly filled without a redraw.
     */
    protected float showIncome(List<BrothersS2C.jiangliclass> jianglilist) {
        listData.clear();
        float total = 0;
        for (BrothersS2C.jiangliclass jiangli : jianglilist) {
            // Setting direction to true is what makes getView prefix the amount with "+".
            jiangli.direction = true;
            listData.add(jiangli);
            total += Float.parseFloat(jiangli.reward);
        }
        notifyDataSetChanged();
        return total;
    }

    /**
     * Wraps each apprentice record in a jiangliclass so that getView can draw both kinds of data,
     * and sums the records' total fields. The displayed amount comes from whatever the
     * jiangliclass constructor copies, while the returned sum comes from the total field.
     */
    public float showOutcome(List<BrothersS2C.tudiclass> tudislist) {
        listData.clear();
        float total = 0;
        for (BrothersS2C.tudiclass tudi : tudislist) {
            BrothersS2C.jiangliclass jl = new BrothersS2C.jiangliclass(tudi);
            listData.add(jl);
            total += Float.parseFloat(tudi.total);
        }
        notifyDataSetChanged();
        return total;
    }

    private class ViewHolder {
        TextView tv_paiming;
        TextView tv_desc;
        TextView tv_jine;
        TextView tv_action;

    }


    @Override
    public int getCount() {
        // listData is created at construction and only cleared afterwards, so the count is the
        // number of entries last loaded.
        return listData != null ? listData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder as a tag, so only new rows inflate the
        // layout and attach a holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_income, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_paiming = (TextView) convertView.findViewById(R.id.tv_paiming);
        holder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
        holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
        BrothersS2C.jiangliclass item = (BrothersS2C.jiangliclass) getItem(position);
        holder.tv_paiming.setText(item.date);
        holder.tv_desc.setText(item.taskname);
        holder.tv_action.setText((item.direction ? "+" : "") + item.reward + "元");
        return convertView;
    }

    public void onItemClick(int position) {
        notifyDataSetChanged();
    }

    /**
     * tv_desc and tv_action have no statements of their own and fall through to default, so every
     * clicked view is cast to TextView and its text is shown as a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_desc:
            case R.id.tv_action:

            default:
                TextView tv = (TextView) v;
                Toast.makeText(mContext, tv.getText(), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}

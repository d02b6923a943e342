/*
 * Supplies the cells of the sign-in grid from a fixed, hard-coded list of seven days. The
 * constructor calls simu, which fills listData with each day's label, its amount already formatted
 * with "元", and whether that day is signed. getView draws each cell from this list: the day label,
 * the amount, and an arrow image that is visible only for signed days. Taps on a cell trigger a
 * redraw, and clicks on text views show their text as a toast.
 */
package cn.selsafen.zhuanqian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class SigninAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Only used by getCount while listData is null.
     */
    final int gcount = 10;//没有数据时显示的格数
    Context mContext;
    LayoutInflater inflater = null;
    //数据源
    List<InformationItem> listData = null;

    public SigninAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        // listData must be filled before the grid first asks for a count or an item.
        simu();
    }

    /**
     * Fills seven entries, days one and two signed and the rest not, so getCount returns 7 and the
     * gcount fallback is not reached.
     */
    private void simu() {
        listData = new ArrayList<InformationItem>();
        listData.add(new InformationItem("第一天", 3, true));
        listData.add(new InformationItem("第二天", 5, true));
        listData.add(new InformationItem("第三天", 8, false));
        listData.add(new InformationItem("第四天", 10, false));
        listData.add(new InformationItem("第五天", 12, false));
        listData.add(new InformationItem("第六天", 14, false));
        listData.add(new InformationItem("第七天", 18, false));

    }

    @Override
    public int getCount() {
        // Falls back to gcount only when listData is null; getItem reads listData directly, so
        // that case has no data behind it.
        return listData != null ? listData.size() : gcount;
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

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_signin, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_index = (TextView) convertView.findViewById(R.id.tv_index);
        holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
        holder.iv_arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
        InformationItem item = (InformationItem) getItem(position);
        holder.tv_index.setText(item.index);
        holder.tv_number.setText(item.number);
        // The view is set explicitly in both branches because a recycled cell may still carry the
        // previous day's visibility.
        if (item.signed)
            holder.iv_arrow.setVisibility(View.VISIBLE);
        else holder.iv_arrow.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * The position is not used; the call only makes the grid draw its cells again from the current
     * data.
     */
    public void onItemClick(int position) {
        notifyDataSetChanged();
    }

    class InformationItem {
        public InformationItem(String index, int number, boolean signed) {
            this.index = index;
            // The amount is kept as display text, e.g. 3 becomes "3元", so getView can pass it
            // straight to setText.
            this.number = number + "元";
            this.signed = signed;
        }

        public String index;
        public String number;
        public boolean signed;
    }

    @Override
    public void onClick(View v) {
        // Both listed ids fall through to default, so any clicked view is treated as a TextView
        // and its text is shown as a toast.
        switch (v.getId()) {
            case R.id.tv_desc:
            case R.id.tv_action:

            default:
                TextView tv = (TextView) v;
                Toast.makeText(mContext, tv.getText(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private class ViewHolder {
        TextView tv_index;
        TextView tv_number;
        ImageView iv_arrow;

    }
}

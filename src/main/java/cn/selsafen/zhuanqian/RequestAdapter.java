/*
 * Backs a list of rows, each showing an icon, an action title and a description, drawn from
 * InformationItem objects in listData. weixin() and alipay() replace the whole list and call
 * notifyDataSetChanged so the attached ListView redraws. getView reuses row views through a
 * ViewHolder stored in each row's tag. onItemClick opens GuanzhuActivity for the row whose action
 * is "关注公众号", and onClick shows the clicked view's text as a toast.
 */
package cn.selsafen.zhuanqian;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class RequestAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Count that getCount reports only when listData is null; listData starts as an empty list, so
     * otherwise the count follows its size.
     */
    final int gcount = 10;
    Context mContext;
    LayoutInflater inflater = null;
    List<InformationItem> listData = new ArrayList<InformationItem>();

    public RequestAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Clearing before adding keeps exactly one row, however many times this is called.
     */
    public void weixin() {
        listData.clear();
        listData.add(new InformationItem(R.mipmap.share_weixin_friends, "微信绑定"));
        notifyDataSetChanged();
    }

    /**
     * Leaves the list empty, so getCount returns 0 and the ListView draws no rows.
     */
    public void alipay() {
        listData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (listData != null) ? listData.size() : gcount;
    }

    @Override
    public Object getItem(int i) {
        // List.get throws IndexOutOfBoundsException for a position at or past the current size.
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new row is inflated and gets a fresh holder as its tag; a recycled row reads its
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_information, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The views are looked up again on every call, for new and recycled rows alike.
        holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
        holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);

        final InformationItem request = (InformationItem) getItem(position);
        holder.iv_icon.setImageResource(request.icon);
        holder.tv_action.setText(request.action);
        holder.tv_desc.setText(request.desc);

        // Both branches set a colour, so a recycled row never keeps the colour of the item it
        // showed before.
        if (request.fresh_mode != 0) {
            holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.color_redLine));
        } else {
            holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.color_mainFont));
        }
        return convertView;
    }

    public void onItemClick(int i) {
        final InformationItem request = (InformationItem) getItem(i);
        // The match ignores case; any other row only triggers a redraw.
        if (request.action.equalsIgnoreCase("关注公众号")) {
            Intent intent = new Intent(mContext, GuanzhuActivity.class);
            mContext.startActivity(intent);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Every branch shows the clicked view's text as a toast, and each one casts the view to
        // TextView first.
        switch (view.getId()) {
            case R.id.tv_action:
            case R.id.tv_desc:
                Toast.makeText(mContext, ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
                break;

            case R.id.iv_arrow:
            default:
                Toast.makeText(mContext, ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private class ViewHolder {
        ImageView iv_icon;
        TextView tv_action;
        TextView tv_desc;
        ImageView iv_arrow;
    }
}

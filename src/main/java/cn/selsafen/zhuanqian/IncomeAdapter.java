/*
 * Backs both the income list and the withdrawal list. Each show method turns its records into
 * IncomeS2C.taskdetail rows, replaces the current rows, notifies the list and returns the sum of
 * the amounts. getView then renders each row's name, signed amount and description.
 */
package cn.selsafen.zhuanqian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.network.IncomeS2C;
import cn.selsafen.zhuanqian.network.OutcomeS2C;

import java.util.ArrayList;
import java.util.List;

class IncomeAdapter extends BaseAdapter implements View.OnClickListener
{
    Context mContext;
    LayoutInflater inflater = null;
    /**
     * Holds the rows from whichever show method ran last; each call clears it first, so the two
     * data sets never mix in one instance.
     */
    List<IncomeS2C.taskdetail> listData = new ArrayList<IncomeS2C.taskdetail>();

    public IncomeAdapter(Context context)
    {
        mContext = context;
        inflater = LayoutInflater.from(context);

    }

    protected float showIncome(List<IncomeS2C.taskdetail> data)
    {
        listData.clear();
        float result = 0.0f;

        for (IncomeS2C.taskdetail item : data)
        {
            // Marking a row as income gives it the "+" sign that getView puts before the amount.
            item.direction = true;
            item.convertdate();
            listData.add(item);
            result += item.income;
        }
        // Notifying once after the loop redraws the list a single time with the full new set.
        notifyDataSetChanged();
        return result;

    }

    public float showOutcome(List<OutcomeS2C.outcomedetail> data)
    {
        listData.clear();
        float result = 0.0f;

        for (OutcomeS2C.outcomedetail oitem : data)
        {
            // The taskdetail constructor builds the row from the withdrawal record and decides its
            // direction and amount.
            IncomeS2C.taskdetail item = new IncomeS2C.taskdetail(oitem);
            listData.add(item);
            result += item.income;
        }
        notifyDataSetChanged();
        return result;

    }

    @Override
    public int getCount()
    {
        return listData != null ? listData.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder holder = null;
        // Row views are inflated once and then recycled; the holder travels with the view through
        // its tag.
        if (view == null)
        {
            view = inflater.inflate(R.layout.item_income, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.tv_paiming = (TextView) view.findViewById(R.id.tv_paiming);
        holder.tv_action = (TextView) view.findViewById(R.id.tv_action);
        holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);


        IncomeS2C.taskdetail item = (IncomeS2C.taskdetail) getItem(i);

        // Example: direction true with income 1.5 shows "+1.5元"; direction false shows "1.5元" with
        // no sign.
        String sign = item.direction ? "+" : "";
        holder.tv_paiming.setText(item.taskname);
        holder.tv_action.setText(sign + item.income + "元");
        holder.tv_desc.setText(item.desc);

        return view;
    }

    /**
     * A tap only redraws the list; the position is not used.
     */
    public void onItemClick(int i)
    {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view)
    {
        // Both branches show the tapped TextView's text as a toast.
        switch (view.getId())
        {
            case R.id.tv_action:
            case R.id.tv_desc:
                Toast.makeText(mContext,((TextView)view).getText(),Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(mContext, ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private class ViewHolder
    {
        TextView tv_paiming;
        TextView tv_action;
        TextView tv_desc;
        TextView tv_jine;
    }

}

/*
 * One menu row. The two-argument constructor leaves the description empty and sets fresh_mode 1,
 * so getView shows binding status; the three-argument constructor sets fresh_mode 0 and shows the
 * given description.
 */
package cn.selsafen.zhuanqian;

class InformationItem {
    public int icon;
    public String action;
    public String desc; //右侧提示信息
    public int fresh_mode;

    InformationItem(int icon,String action)
    {
        this.icon=icon;
        this.action=action;
        this.desc ="";
        fresh_mode=1;
    }

    InformationItem(int icon,String action, String desc)
    {
        this.icon=icon;
        this.action=action;
        this.desc=desc;
        fresh_mode=0;
    }


}

/*
 * Holds a response whose data lists taskdetail rows; a row can be built from an
 * OutcomeS2C.outcomedetail withdrawal, which maps its amount, pay type and status to display text.
 */
package cn.selsafen.zhuanqian.network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IncomeS2C {

   static public class taskdetail{
       public float income;
       public String taskname;
       public String desc;
       public boolean direction;
       public static String dateToString(Date date, String formatType) {
           return new SimpleDateFormat(formatType).format(date);

       }
       long date;
       long reportdt;
       long dt;
       int id;
       public taskdetail(OutcomeS2C.outcomedetail oitem){//提现
           // Stored as a positive amount, so a withdraw of -5.0 becomes 5.0.
           this.income = oitem.withdraw>0.0001?oitem.withdraw:-oitem.withdraw;
           String paytypeName = "";
           // "wechart" and "alipay" are matched case-insensitively to their labels, and any other
           // value is used as it is. A null paytype fails the first test, so it takes the WeChat
           // label.
           if(oitem.paytype!=null&&!oitem.paytype.equalsIgnoreCase("wechart")){
               if(oitem.paytype!=null&&!oitem.paytype.equalsIgnoreCase("alipay")) {
                   if(oitem.paytype!=null){
                       paytypeName = oitem.paytype;
                   }
               }
               else {
                   paytypeName = "支付宝提现";
               }
           }
           else {
               paytypeName = "微信提现";
           }

           this.taskname = paytypeName+"("+oitem.name+")";
            this.direction = false;
           // pending, finish and failed map to fixed texts, and failed adds a non-empty desc in
           // parentheses; any other status is shown with a "$" prefix, so "refund" becomes
           // "$refund".
           if(oitem.status.equalsIgnoreCase("pending")) {
               this.desc = "审核中";
           }
           else if(oitem.status.equalsIgnoreCase("finish")){
               this.desc ="支付成功";
           }
           else if(oitem.status.equalsIgnoreCase("failed")){
               this.desc ="支付失败";
               if(oitem.desc!=null&&oitem.desc.length()>0)
                   this.desc +="("+oitem.desc+")";
           }
           else
               this.desc = "$"+oitem.status;
       }
       /**
        * Replaces desc with reportdt formatted as a date and time, reading reportdt as epoch
        * milliseconds.
        */
       public void convertdate(){
           String formatType = "yyyy-MM-dd HH:mm:ss";
           Date dateOld = new Date(this.reportdt);
           desc =  dateToString(dateOld, formatType);

       }
    }

    public String code;
    public List<taskdetail> data;
    protected IncomeS2C(){

    }
}

/*
 * Carries a server response whose data holds an apprentice count, a list of tudiclass entries, a
 * total reward and a list of jiangliclass entries.
 */
package cn.selsafen.zhuanqian.network;

import java.util.List;

public class BrothersS2C {
    static public class brothersdetail{
        public int apprentices;
        public List<tudiclass> apprenticesIncome;
        public float totalReward;
        public List<jiangliclass> rewardsDetails;
    }

    static public class tudiclass{
        public int id;//徒弟的id
        public String total;//一共收了多少金币
        public String date;
    }

    static public class jiangliclass{
        public String reward;//总共有多少收获
        public String date;
        public boolean direction;
        public String taskname;

        /**
         * Turns a tudiclass into a display row: date becomes "ID: " plus the id, reward is total
         * passed through CommonUtils.convertmoney2str, taskname takes the tudiclass date, and
         * direction is false.
         */
        public jiangliclass(tudiclass item){
            date =  "ID: "+item.id;
            reward = CommonUtils.convertmoney2str(item.total);
            taskname = item.date;
            direction = false;
        }

    }
    public String code;
    public brothersdetail data;
    protected BrothersS2C(){

    }
}

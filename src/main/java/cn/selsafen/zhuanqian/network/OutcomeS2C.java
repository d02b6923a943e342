/*
 * Holds a string code and a list of entries with id, name, desc, pay type, withdrawn amount and
 * status.
 */
package cn.selsafen.zhuanqian.network;

import java.util.List;

public class OutcomeS2C {
    public String code;
    public List<outcomedetail> data;

    protected OutcomeS2C(){
        
    }

    public class outcomedetail {
        int id;
        public String name;
        public String desc;
        public String paytype;
        float withdraw;
        public String status;
    }
}

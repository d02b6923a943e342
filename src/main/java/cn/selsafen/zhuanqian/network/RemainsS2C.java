/*
 * Gson target for queryremains: a code plus total, income and today amounts.
 */
package cn.selsafen.zhuanqian.network;

public class RemainsS2C {
    public int code;
    public remainclass data;

    public class remainclass {
        public float total;
        public float income;
        public float today;
    }

}

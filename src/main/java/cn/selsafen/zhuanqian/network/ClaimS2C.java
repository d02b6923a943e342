/*
 * Response holder: an int code plus a claimdetail with title and link.
 */
package cn.selsafen.zhuanqian.network;

public class ClaimS2C {
    public int code;
    public claimdetail data = new claimdetail();


    public class claimdetail{
       public String title;
       public String link;

    }
}

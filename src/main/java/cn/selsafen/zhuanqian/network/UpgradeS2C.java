/*
 * Holds a code plus latest version, link, description and update flag. data starts non-null.
 */
package cn.selsafen.zhuanqian.network;

public class UpgradeS2C {
    public String code;
    public upgradedetail data = new upgradedetail();

    public class upgradedetail {
        public String latest_version;
        public String latest_link;
        public String desc;
        public boolean needUpdate;
    }

}

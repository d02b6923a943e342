/*
 * Takes a URL string to report; HttpReportThread queues it.
 */
package cn.selsafen.zhuanqian.network;

public interface IReportAction {
    public void addUrl(String str);
}

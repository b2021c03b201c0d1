/*
 * Holds one progress report: a status code, a percent value, and the current and total sizes.
 */
package cn.calvadex.client.bean;

public class OtaStatus {
    public int status, percent, realSize, totalSize;

    public OtaStatus(int status, int percent, int realSize, int totalSize) {
        this.status = status;
        this.percent = percent;
        this.realSize = realSize;
        this.totalSize = totalSize;
    }
}

/*
 * Holds a received command code together with its string value.
 */
package cn.calvadex.client.bean;

public class DataReceived {
    int cmd;
    String value;

    public DataReceived(int cmd, String value) {
        this.cmd = cmd;
        this.value = value;
    }
}

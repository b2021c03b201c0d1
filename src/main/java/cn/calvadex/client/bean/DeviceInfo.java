/*
 * Plain holder for a discovered device: its bt address, name, rssi signal strength, type and app
 * id.
 */
package cn.calvadex.client.bean;

public class DeviceInfo {
    public int type;
    public String btAddr, name;
    public int rssi, appId;

    public DeviceInfo(String btAddr, String name, int rssi, int type, int appId) {
        this.btAddr = btAddr;
        this.name = name;
        this.rssi = rssi;
        this.type = type;
        this.appId = appId;
    }
}

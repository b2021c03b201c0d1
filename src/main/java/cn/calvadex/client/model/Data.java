package cn.calvadex.client.model;

/**
 * The latest ride values the web side hands over; each record of a ride carries them.
 */
public class Data {
    public static int cadence = 0;
    public static int torque = 0;
    public static int voltage = 0;
    public static float temperature = 0;
    public static int v0 = 0;
}

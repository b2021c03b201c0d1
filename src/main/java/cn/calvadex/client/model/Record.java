package cn.calvadex.client.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One GPS fix of a recorded ride, with the ride values of that moment. It waits in the database
 * until it is uploaded.
 */
@Table(name = "record")
public class Record {

    @Column(name = "id", isId = true, autoGen = true)
    private Long id;

    @Column(name = "user_id")
    private long userId;

    @Column(name = "time")
    private long time;

    @Column(name = "lat")
    private double lat;

    @Column(name = "lon")
    private double lon;

    @Column(name = "speed")
    private String speed;

    @Column(name = "cadence")
    private int cadence;

    @Column(name = "torque")
    private int torque;

    @Column(name = "voltage")
    private int voltage;

    @Column(name = "temperature")
    private float temperature;

    @Column(name = "v0")
    private int v0;

    @Column(name = "is_upload")
    private Integer isUpload;

    /** A new record of this moment, with the latest ride values, not uploaded yet. */
    public static Record create() {
        Record record = new Record();
        record.time = System.currentTimeMillis();
        record.cadence = Data.cadence;
        record.torque = Data.torque;
        record.voltage = Data.voltage;
        record.temperature = Data.temperature;
        record.v0 = Data.v0;
        record.isUpload = 0;
        return record;
    }

    /** The record's values for the server, without the local id and upload flag. */
    public static Record copy(Record from) {
        Record record = new Record();
        record.userId = from.userId;
        record.time = from.time;
        record.lat = from.lat;
        record.lon = from.lon;
        record.speed = from.speed;
        record.cadence = from.cadence;
        record.torque = from.torque;
        record.voltage = from.voltage;
        record.temperature = from.temperature;
        record.v0 = from.v0;
        return record;
    }

    public Long getId() {
        return id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}

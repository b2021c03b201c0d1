package cn.calvadex.client.model;

/**
 * One saved ride of the ride list; times in seconds, distance as sent.
 */
public class RideModel {
    private Long startTime;
    private Long endTime;
    private double distance;
    private String img;

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public double getDistance() {
        return distance;
    }

    public String getImg() {
        return img;
    }
}

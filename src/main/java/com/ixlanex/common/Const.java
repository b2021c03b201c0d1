/*
 * Distinct integer codes 1 through 10 naming vehicle operations: reads of battery level, motor
 * brand, gear, total and single-trip mileage and speed; writes of gear, lock and upgrade; and a
 * test code.
 */
package com.ixlanex.common;

public class Const {

    public static final int READ_ELECTRICITY = 1;    // 获取电量
    public static final int READ_ELECTRIC_MOTOR = 2; // 获取电机品牌
    public static final int READ_GEAR = 3;           // 获取档位
    public static final int WRITE_GEAR = 4;           // 写档位
    public static final int READ_TOTAL_MILEAGE = 5;  // 获取累计里程
    public static final int READ_ONCE_MILEAGE = 6;   // 获取一次里程
    public static final int READ_SPEED = 7;          // 获取速度
    public static final int WRITE_LOCK = 8;          // 写锁定
    public static final int WRITE_UPGRADE = 9;  // 写升级
    public static final int TEST = 10;



}

package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

// Fields for the UART, CAN and error tables, the MTU retry logic, the command
// queues and their executors, and a few accessors.
public class PlBleService extends Service {

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class.
     * Everything posted through it, such as MTU retries and fw polling, runs on that thread, not
     * on the caller's. Because it is static, all service instances share it.
     */
    private static Handler mHandler = new Handler();

    /**
     * getInstance returns this as is, so callers get null until a value is stored here.
     */
    private static PlBleService instance = null;
    /**
     * These flags are static, so they are shared by every instance and keep their values across
     * service restarts while the process lives. bleState starts at -1, not 0.
     */
    private static byte bleState = -1;
    private static byte cmd_sending = 0;
    private static byte notifyState = 0;
    private static boolean auto_off_enabled = true;
    private static boolean naviActive = false;

    /**
     * UART lookup table. Each entry holds an id, a display label that starts with that id in hex,
     * and a current value kept as a string that starts at "0". Ids must stay unique for an id
     * lookup to find one entry. Labels may repeat, as 0x63 and 0x64 do.
     */
    public UartInfo uart_info[] = {
            new UartInfo(0x40,  "0x40 EBoxInfHeadLight","0"),
            new UartInfo(0x44,  "0x44 EBoxInfSpeed(km/hr)","0"),
            new UartInfo(0x46,  "0x46 EBoxInfODO(km)","0"),
            new UartInfo(0x47,  "0x47 EBoxInfTrip(km)","0"),
            new UartInfo(0x4a,  "0x4a EBoxInfPASLevel","0"),
            new UartInfo(0x61,  "0x61 EBoxInfBMSVoltage(mV)","0"),
            new UartInfo(0x62,  "0x62 EBoxInfBMSCurrent(mA)","0"),
            new UartInfo(0x70,  "0x70 EBoxInfCal(Kcal)","0"),
            new UartInfo(0x71,  "0x71 EBoxInfremaindistance(km)","0"),
            new UartInfo(0x72,  "0x72 EBoxInfPASnum","0"),
            new UartInfo(0x6A,  "0x6a EBoxInfBMSNowCapacity %","0"),
            new UartInfo(0x4B,  "0x4b EBoxInfCadence","0"),
            new UartInfo(0xD2,  "0xd2 EBoxInfTouque","0"),
            new UartInfo(0xD4,  "0xd4 EBoxInfHeartRate","0"),
            new UartInfo(0xD3,  "0xd3 EBoxInfTwist","0"),

            new UartInfo(0xA3,  "0xa3 EBoxResHeadLight","0"),
            new UartInfo(0x09,  "0x09 EBoxErrorCode","0"),
            new UartInfo(0x0B,  "0x0b BASIC INFORMATION","0"),

            new UartInfo(0x41,  "0x41 EBoxInfCurrent(A)","0"),
            new UartInfo(0x42,  "0x42 EBoxInfVoltage(V)","0"),
            new UartInfo(0x43,  "0x43 EBoxInfBatteryCapacity" ,"0"),
            new UartInfo(0x45,  "0x45 EBoxInfTemperature(C)","0"),
            new UartInfo(0x50,  "0x50 EBoxInfBatteryCapacity_AH(A)","0"),
            new UartInfo(0x60,  "0x60 EBoxInfBMSTemperature(C)","0"),
            new UartInfo(0x63,  "0x63 EBoxInfBMSRelPercent %","0"),
            new UartInfo(0x64,  "0x64 EBoxInfBMSRelPercent %","0"),
            new UartInfo(0x65,  "0x65 EBoxInfBMSRemainCapacity(mAh)","0"),
            new UartInfo(0x66,  "0x66 EBoxInfBMSFullCapacity(mAh)","0"),
            new UartInfo(0x67,  "0x67 EBoxInfBMSCycleCount","0"),
            new UartInfo(0x68,  "0x68 EBoxInfBMSCurChaInterval(min)","0"),
            new UartInfo(0x69,  "0x69 EBoxInfBMSMaxChaInterval(min)","0"),

        //Res
            new UartInfo(0x82,  "0x82 EBoxResCurrentLimit(A)","0"),
            new UartInfo(0x87,  "0x87 EBoxResSpeedLimit(km/hr)","0"),
            new UartInfo(0x8B,  "0x8b EBoxResWheelDiameter(inch)","0"),

            new UartInfo(0x37,  "0x37 EBoxInfMotorStatus","0"),
            new UartInfo(0xD1,  "0xd1 EBoxInfSensor_Model","0")
    };

    int long_cmd_state =0;
    /**
     * Retry loop for the MTU request. Each run uses up one retry from long_cmd_state, asks for
     * mtu_size again and reposts itself 500 ms later. With long_cmd_state = 3, requestMtu is sent
     * three times, 500 ms apart, and the fourth run does nothing. It stops when the count reaches
     * 0.
     */
    Runnable mtuRetryRunnable = new Runnable() {
        @Override
        public final void run() {
            // A zero or negative count makes the run a no-op, so posting this runnable is harmless
            // once the retries are spent.
            if (long_cmd_state > 0) {
                PlLog.d("###retry requestMtu " + long_cmd_state);
                long_cmd_state--;
                // With no gatt, the request is skipped and nothing is reposted, so the loop ends
                // even though retries may remain. The count was already decremented. Something
                // must post the runnable again to resume.
                if (gatt != null) {
                   gatt.requestMtu(mtu_size);
                   mHandler.postDelayed(mtuRetryRunnable, 500);
                }
            }
        }
    };

    /**
     * CAN lookup table keyed by 32-bit ids. Ids with 0x0F in the top byte mirror the 0x00 ones and
     * carry a "2" in their labels, such as 0x00340001 and 0x0f340001 for full capacity. Starting
     * values differ: "0", "-1" or "", so code reading a value must accept an empty string. Some
     * entries have an empty label.
     */
    public CanInfo can_info[] = {
            new CanInfo(0x03100021,  "","0"),
            new CanInfo(0x00320801,  "","0"),
            new CanInfo(0x00330001,  "","0"),
            new CanInfo(0x00620400,  "","-1"),
            new CanInfo(0x00620500,  "","-1"),
            new CanInfo(0x00003D04,  "","-1"),
            new CanInfo(0x0062D901,  "","0"),
            new CanInfo(0x00601001,  "","") ,
            new CanInfo(0x00601002,  "","") ,
            new CanInfo(0x00601003,  "","") ,
            new CanInfo(0x00601004,  "","") ,
            new CanInfo(0x00601005,  "","") ,
            new CanInfo(0x00601006,  "","") ,
            new CanInfo(0x00601007,  "","") ,
            new CanInfo(0x00601008,  "","") ,
            new CanInfo(0x00601009,  "","") ,

            new CanInfo(0x00630201,  "","") ,
            new CanInfo(0x00630204,  "","") ,
            new CanInfo(0x00320E03,  "","") ,
            new CanInfo(0x00320E07,  "","") ,
            new CanInfo(0x00321001,  "","") ,
            new CanInfo(0x00321003,  "","") ,
            new CanInfo(0x00321007,  "","") ,
            new CanInfo(0x00330103,  "","") ,
            new CanInfo(0x00330202,  "","") ,
            new CanInfo(0x00330205,  "","") ,
            new CanInfo(0x003E0407,  "","") ,
            new CanInfo(0x00371F00,  "","") ,
            new CanInfo(0x00601113,  "","") ,
            new CanInfo(0x00601115,  "","") ,
            new CanInfo(0x00601237,  "","") ,
            new CanInfo(0x00601254,  "","") ,

            new CanInfo(0x00342203,  "","") ,
            new CanInfo(0x00342207,  "","") ,
            new CanInfo(0x00342302,  "","") ,
            new CanInfo(0x00342305,  "","") ,
            new CanInfo(0x00342307,  "","") ,
            new CanInfo(0x00342402,  "","") ,
            new CanInfo(0x00342406,  "","") ,
            new CanInfo(0x00342501,  "","") ,
            new CanInfo(0x00342505,  "","") ,

            new CanInfo(0x0F342203,  "","") ,
            new CanInfo(0x0F342207,  "","") ,
            new CanInfo(0x0F342302,  "","") ,
            new CanInfo(0x0F342305,  "","") ,
            new CanInfo(0x0F342307,  "","") ,
            new CanInfo(0x0F342402,  "","") ,
            new CanInfo(0x0F342406,  "","") ,
            new CanInfo(0x0F342501,  "","") ,
            new CanInfo(0x0F342505,  "","") ,

            new CanInfo(0x00620700,  "0x620700 System AutoOff", "0") ,
            new CanInfo(0x00630002,  "0x630002 HeadLight", "0") ,
            new CanInfo(0x00320B00,  "0x320B00 PIN Status", "0") ,

            new CanInfo(0x00630001,  "0x630001 PASLevel", "0") ,
            new CanInfo(0x00630000,  "0x630000 PASnum", "0") ,
            new CanInfo(0x06300004,  "0x6300004 Mode", "0") ,

            new CanInfo(0x00630102,  "0x630102 HMI ODO(km)", "0") ,
            new CanInfo(0x00630105,  "0x630105 HMI Trip(km)", "0") ,
            new CanInfo(0x00630107,  "0x630107 HMI Max Speed(km/h)", "0") ,

            new CanInfo(0x006D0202,  "0x6d0202 BLE ODO(km)", "0") ,
            new CanInfo(0x006D0205,  "0x6d0205 BLE Trip(km)", "0") ,
            new CanInfo(0x006D0207,  "0x6d0207 BLE Max Speed(km/h)", "0") ,
            new CanInfo(0x006D0301,  "0x6d0301 BLE Average Speed(km/h)", "0") ,
            new CanInfo(0x006D0400,  "0x6d0400 BLE AutoOff", "0") ,

            new CanInfo(0x00000009,  "       ErrorCode","0"),
            new CanInfo(0x00006000,  "       BASIC INFORMATION","0"),

            new CanInfo(0x00310001,  "0x310001 Touque(mv)","0"),
            new CanInfo(0x00310002,  "0x310002 Cadence(rpm/min)","0"),

            new CanInfo(0x00320000,  "0x320000 BatteryCapacity %","0"),
            new CanInfo(0x00320002,  "0x320002 Trip(km)","0"),
            new CanInfo(0x00320003,  "0x320003 Cadence(rpm/min)","0"),
            new CanInfo(0x00320005,  "0x320005 Touque(mv)","0"),
            new CanInfo(0x00320007,  "0x320007 remaindistance(km)","0"),

            new CanInfo(0x00320101,  "0x320101 Speed(km/h)","0"),
            new CanInfo(0x00320103,  "0x320103 Current(A)","0"),
            new CanInfo(0x00320105,  "0x320105 Voltage(V)","0"),
            new CanInfo(0x00320106,  "0x320106 Controller Temp(\u2103)","0"),
            new CanInfo(0x00320107,  "0x320107 Motor Temp(\u2103)","0"),

            new CanInfo(0x00320301,  "0x320301 ResSpeedLimit(km/h)","0"),
            new CanInfo(0x00320303,  "0x320303 ResWheelDiameter(inch)","0"),
            new CanInfo(0x00320305,  "0x320305 ResWheelPerimeter(mm)","0"),

            new CanInfo(0x00320501,  "0x320501 Cal(Kcal)","0"),
            new CanInfo(0x00320600,  "0x320600 Controller PASLevel","0"),
            new CanInfo(0x00320C00,  "0x320C00 Controller PASNum","0"),

            new CanInfo(0x00320200,  "",""),

            new CanInfo(0x00340001,  "0x340001 BMSFullCapacity(mAh)","0") ,
            new CanInfo(0x00340003,  "0x340003 BMSRemainCapacity(mAh)","0") ,
            new CanInfo(0x00340004,  "0x340004 BMSRelPercent %","0") ,
            new CanInfo(0x00340005,  "0x340005 BMSAbsPercent %","0") ,
            new CanInfo(0x00340006,  "0x340006 SOH","0") ,

            new CanInfo(0x00340101,  "0x340101 BMSCurrent(A)","0") ,
            new CanInfo(0x00340103,  "0x340103 BMSVoltage(V)","0") ,
            new CanInfo(0x00340104,  "0x340104 BMSTemperature(\u2103)","0") ,

            new CanInfo(0x00600200,  "0x600200 Sensor_Model","0") ,

            new CanInfo(0x00630300,  "0x630300 SetAutoOff","0") ,
            new CanInfo(0x00630400,  "0x630400 LightSensNum","0") ,
            new CanInfo(0x00630401,  "0x630401 LightSensLevel","0") ,
            new CanInfo(0x00630402,  "0x630402 BacklightNum","0") ,
            new CanInfo(0x00630403,  "0x630403 BacklightLevel","0") ,
            new CanInfo(0x00630D00,  "0x630d00 SetUnit","0") ,

            new CanInfo(0x00640000,  "0x640000 BMSSerialNum","0") ,
            new CanInfo(0x00640001,  "0x640001 BMSParallelNum","0") ,
            new CanInfo(0x00640003,  "0x640003 BMSDesignCapacity(mAh)","0") ,
            new CanInfo(0x00640101,  "0x640101 BMSCycleCount","0") ,
            new CanInfo(0x00640103,  "0x640103 BMSMaxChaInterval(h)","0") ,
            new CanInfo(0x00640105,  "0x640105 BMSCurChaInterval(h)","0") ,
            new CanInfo(0x00640201,  "0x640201 BatteryCell_1","") ,
            new CanInfo(0x00640203,  "0x640203 BatteryCell_2","") ,
            new CanInfo(0x00640205,  "0x640205 BatteryCell_3","") ,
            new CanInfo(0x00640207,  "0x640207 BatteryCell_4","") ,
            new CanInfo(0x00640301,  "0x640301 BatteryCell_5","") ,
            new CanInfo(0x00640303,  "0x640303 BatteryCell_6","") ,
            new CanInfo(0x00640305,  "0x640305 BatteryCell_7","") ,
            new CanInfo(0x00640307,  "0x640307 BatteryCell_8","") ,
            new CanInfo(0x00640401,  "0x640401 BatteryCell_9","") ,
            new CanInfo(0x00640403,  "0x640403 BatteryCell_10","") ,
            new CanInfo(0x00640405,  "0x640405 BatteryCell_11","") ,
            new CanInfo(0x00640407,  "0x640407 BatteryCell_12","") ,
            new CanInfo(0x00640501,  "0x640501 BatteryCell_13","") ,
            new CanInfo(0x00640503,  "0x640503 BatteryCell_14","") ,
            new CanInfo(0x00640505,  "0x640505 BatteryCell_15","") ,
            new CanInfo(0x00640507,  "0x640507 BatteryCell_16","") ,
            new CanInfo(0x00640601,  "0x640601 BatteryCell_17","") ,
            new CanInfo(0x00640603,  "0x640603 BatteryCell_18","") ,
            new CanInfo(0x00640605,  "0x640605 BatteryCell_19","") ,
            new CanInfo(0x00640607,  "0x640607 BatteryCell_20","") ,
            new CanInfo(0x00640701,  "0x640701 BatteryCell_21","") ,
            new CanInfo(0x00640703,  "0x640703 BatteryCell_22","") ,
            new CanInfo(0x00640705,  "0x640705 BatteryCell_23","") ,
            new CanInfo(0x00640707,  "0x640707 BatteryCell_24","") ,
            new CanInfo(0x00640801,  "0x640801 BatteryCell_25","") ,
            new CanInfo(0x00640803,  "0x640803 BatteryCell_26","") ,
            new CanInfo(0x00640805,  "0x640805 BatteryCell_27","") ,
            new CanInfo(0x00640807,  "0x640807 BatteryCell_28","") ,
            new CanInfo(0x00640901,  "0x640901 BatteryCell_29","") ,
            new CanInfo(0x00640903,  "0x640903 BatteryCell_30","") ,
            new CanInfo(0x00640905,  "0x640905 BatteryCell_31","") ,
            new CanInfo(0x00640907,  "0x640907 BatteryCell_32","") ,
            new CanInfo(0x00601140,  "0x601140 CurrentLimit_1 %","") ,
            new CanInfo(0x00601141,  "0x601141 CurrentLimit_2 %","") ,
            new CanInfo(0x00601142,  "0x601142 CurrentLimit_3 %","") ,
            new CanInfo(0x00601143,  "0x601143 CurrentLimit_4 %","") ,
            new CanInfo(0x00601144,  "0x601144 CurrentLimit_5 %","") ,
            new CanInfo(0x00601145,  "0x601145 CurrentLimit_6 %","") ,
            new CanInfo(0x00601146,  "0x601146 CurrentLimit_7 %","") ,
            new CanInfo(0x00601147,  "0x601147 CurrentLimit_8 %","") ,
            new CanInfo(0x00601148,  "0x601148 CurrentLimit_9 %","") ,
            new CanInfo(0x00601149,  "0x601149 SpeedLimit_1 %","") ,
            new CanInfo(0x00601150,  "0x601150 SpeedLimit_2 %","") ,
            new CanInfo(0x00601151,  "0x601151 SpeedLimit_3 %","") ,
            new CanInfo(0x00601152,  "0x601152 SpeedLimit_4 %","") ,
            new CanInfo(0x00601153,  "0x601153 SpeedLimit_5 %","") ,
            new CanInfo(0x00601154,  "0x601154 SpeedLimit_6 %","") ,
            new CanInfo(0x00601155,  "0x601155 SpeedLimit_7 %","") ,
            new CanInfo(0x00601156,  "0x601156 SpeedLimit_8 %","") ,
            new CanInfo(0x00601157,  "0x601157 SpeedLimit_9 %","") ,

            new CanInfo(0x0f340001,  "0x0f340001 BMSFullCapacity2(mAh)","0") ,
            new CanInfo(0x0f340003,  "0x0f340003 BMSRemainCapacity2(mAh)","0") ,
            new CanInfo(0x0f340004,  "0x0f340004 BMSRelPercent2 %","0") ,
            new CanInfo(0x0f340005,  "0x0f340005 BMSAbsPercent2 %","0") ,
            new CanInfo(0x0f340006,  "0x0f340006 SOH2","0") ,

            new CanInfo(0x0f340101,  "0x0f340101 BMSCurrent2(A)","0") ,
            new CanInfo(0x0f340103,  "0x0f340103 BMSVoltage2(V)","0") ,
            new CanInfo(0x0f340104,  "0x0f340104 BMSTemperature2(\u2103)","0") ,

            new CanInfo(0x0f640000,  "0x0f640000 BMSSerialNum2","0") ,
            new CanInfo(0x0f640001,  "0x0f640001 BMSParallelNum2","0") ,
            new CanInfo(0x0f640003,  "0x0f640003 BMSDesignCapacity2(mAh)","0") ,
            new CanInfo(0x0f640101,  "0x0f640101 BMSCycleCount2","0") ,
            new CanInfo(0x0f640103,  "0x0f640103 BMSMaxChaInterval2(h)","0") ,
            new CanInfo(0x0f640105,  "0x0f640105 BMSCurChaInterval2(h)","0") ,
            new CanInfo(0x0f640201,  "0x0f640201 BatteryCell2_1","") ,
            new CanInfo(0x0f640203,  "0x0f640203 BatteryCell2_2","") ,
            new CanInfo(0x0f640205,  "0x0f640205 BatteryCell2_3","") ,
            new CanInfo(0x0f640207,  "0x0f640207 BatteryCell2_4","") ,
            new CanInfo(0x0f640301,  "0x0f640301 BatteryCell2_5","") ,
            new CanInfo(0x0f640303,  "0x0f640303 BatteryCell2_6","") ,
            new CanInfo(0x0f640305,  "0x0f640305 BatteryCell2_7","") ,
            new CanInfo(0x0f640307,  "0x0f640307 BatteryCell2_8","") ,
            new CanInfo(0x0f640401,  "0x0f640401 BatteryCell2_9","") ,
            new CanInfo(0x0f640403,  "0x0f640403 BatteryCell2_10","") ,
            new CanInfo(0x0f640405,  "0x0f640405 BatteryCell2_11","") ,
            new CanInfo(0x0f640407,  "0x0f640407 BatteryCell2_12","") ,
            new CanInfo(0x0f640501,  "0x0f640501 BatteryCell2_13","") ,
            new CanInfo(0x0f640503,  "0x0f640503 BatteryCell2_14","") ,
            new CanInfo(0x0f640505,  "0x0f640505 BatteryCell2_15","") ,
            new CanInfo(0x0f640507,  "0x0f640507 BatteryCell2_16","") ,
            new CanInfo(0x0f640601,  "0x0f640601 BatteryCell2_17","") ,
            new CanInfo(0x0f640603,  "0x0f640603 BatteryCell2_18","") ,
            new CanInfo(0x0f640605,  "0x0f640605 BatteryCell2_19","") ,
            new CanInfo(0x0f640607,  "0x0f640607 BatteryCell2_20","") ,
            new CanInfo(0x0f640701,  "0x0f640701 BatteryCell2_21","") ,
            new CanInfo(0x0f640703,  "0x0f640703 BatteryCell2_22","") ,
            new CanInfo(0x0f640705,  "0x0f640705 BatteryCell2_23","") ,
            new CanInfo(0x0f640707,  "0x0f640707 BatteryCell2_24","") ,
            new CanInfo(0x0f640801,  "0x0f640801 BatteryCell2_25","") ,
            new CanInfo(0x0f640803,  "0x0f640803 BatteryCell2_26","") ,
            new CanInfo(0x0f640805,  "0x0f640805 BatteryCell2_27","") ,
            new CanInfo(0x0f640807,  "0x0f640807 BatteryCell2_28","") ,
            new CanInfo(0x0f640901,  "0x0f640901 BatteryCell2_29","") ,
            new CanInfo(0x0f640903,  "0x0f640903 BatteryCell2_30","") ,
            new CanInfo(0x0f640905,  "0x0f640905 BatteryCell2_31","") ,
            new CanInfo(0x0f640907,  "0x0f640907 BatteryCell2_32","")
    };

    /**
     * error_list is public and errorHistory is package-private, and both start empty. Both hold
     * ErrorInfo objects, separate from the fixed errorInfoTable below.
     */
    public ArrayList<ErrorInfo> error_list = new ArrayList<>();
    ArrayList<ErrorInfo> errorHistory = new ArrayList<>();
    // Error table
    ErrorInfo errorInfoTable[] = {
            new ErrorInfo(0x25, "25"),
            new ErrorInfo(0x26, "26"),
            new ErrorInfo(0x38, "38"),
            new ErrorInfo(0x27, "27"),
            new ErrorInfo(0x07, "07"),
            new ErrorInfo(0x06, "06"),
            new ErrorInfo(0x03, "03"),
            new ErrorInfo(0x05, "05"),
            new ErrorInfo(0x04, "04"),
            new ErrorInfo(0x31, "31"),
            new ErrorInfo(0x32, "32"),
            new ErrorInfo(0x08, "08"),
            new ErrorInfo(0x09, "09"),
            new ErrorInfo(0x10, "10"),
            new ErrorInfo(0x11, "11"),
            new ErrorInfo(0x14, "14"),
            new ErrorInfo(0x15, "15"),
            new ErrorInfo(0x12, "12"),
            new ErrorInfo(0x23, "23"),
            new ErrorInfo(0x33, "33"),
            new ErrorInfo(0x35, "35"),
            new ErrorInfo(0x36, "36"),
            new ErrorInfo(0x21, "21"),
            new ErrorInfo(0x37, "37"),
            new ErrorInfo(0x30, "30"),

            new ErrorInfo(0x41, "41"),
            new ErrorInfo(0x42, "42"),
            new ErrorInfo(0x43, "43"),
            new ErrorInfo(0x44, "44"),
            new ErrorInfo(0x45, "45"),
            new ErrorInfo(0x46, "46"),
            new ErrorInfo(0x47, "47"),
            new ErrorInfo(0x48, "48"),

            new ErrorInfo(0x61, "61"),
            new ErrorInfo(0x62, "62"),
            new ErrorInfo(0x71, "71"),

            new ErrorInfo(0x0f41,  "0F41"),
            new ErrorInfo(0x0f42,  "0F42"),
            new ErrorInfo(0x0f43,  "0F43"),
            new ErrorInfo(0x0f44,  "0F44"),
            new ErrorInfo(0x0f45,  "0F45"),
            new ErrorInfo(0x0f46,  "0F46"),
            new ErrorInfo(0x0f47,  "0F47"),
            new ErrorInfo(0x0f48,  "0F48"),
    };

    /**
     * Error record used two ways. Table entries carry a label and start with count 0. Entries
     * built from an id alone start with count 1 and a null str_info. notified starts false in both
     * cases.
     */
    final class ErrorInfo {
        /**
         * In the table, the label is the id in upper-case hex, zero-padded to two digits. For
         * example, 0x07 gives "07" and 0x0f41 gives "0F41". New entries should keep that form.
         */
        public ErrorInfo(int cmd_id, String str_info) {
            this.cmd_id     = cmd_id;
            this.str_info   = str_info;
        }
        /**
         * str_info stays null here, so anything that prints or compares it must handle null.
         */
        public ErrorInfo(int cmd_id) {
            this.cmd_id  = cmd_id;
            this.count   = 1;
        }

        int cmd_id;
        int count;
        String str_info;
        boolean notified;

    }

    public CanParam1 canParam1 = new CanParam1();
    public CanParam2 canParam2 = new CanParam2();
    public CanParam3 canParam3 = new CanParam3();

    //Ble LeCallback
    private BluetoothGatt gatt = null;
    /**
     * Null until assigned, and getBleCb passes that null through unchanged.
     */
    PlBleCallback callback = null;
    PlBleScanCallback bleScanCallback = null;
    /**
     * The default BLE ATT MTU is 23 bytes, which leaves 20 bytes of payload after the 3-byte
     * header. The retry runnable requests whatever value this holds when it runs.
     */
    int mtu_size = 23;

    public static PlBleService getInstance() {
        return instance;
    }

    public PlBleCallback getBleCb() {
        return (PlBleCallback)(callback);
    }

    public PlBleScanCallback getBleScanCb() {
        return bleScanCallback;
    }

    /**
     * Starts fwPollRunnable after 1 ms on the shared static handler, so it runs on that handler's
     * looper thread, not on the calling thread.
     */
    public void start_runnable_set_controller() {
        mHandler.postDelayed(fwPollRunnable, 1);
    }
    /**
     * Queue for ordinary commands. It is drained by a single-thread executor, so commands run one
     * at a time in submission order.
     */
    LinkedList<BluetoothCommand> commandQueue = new LinkedList<>();
    Executor commandExecutor = Executors.newSingleThreadExecutor();
    /**
     * One permit lets only one command be in flight. Fair mode hands the permit to waiting threads
     * in arrival order, which keeps commands in sequence.
     */
    Semaphore commandSemaphore = new Semaphore(1, true);

    /**
     * Long commands get their own queue, executor and one-permit semaphore. This lets a long
     * transfer hold its permit without blocking the ordinary command queue, and the reverse.
     */
    LinkedList<BluetoothCommand> longCmdQueue = new LinkedList<>();
    Executor longCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fair with one permit, like commandSemaphore, but independent of it. Holding one never blocks
     * the other.
     */
    Semaphore longCmdSemaphore = new Semaphore(1, true);
    private boolean fwVersionRequested = false;
}

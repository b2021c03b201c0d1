/*
 * Holds the integer ids for messages exchanged with the bike's electronics and the app. They come
 * in three forms: one-byte codes below 0x100, three-byte codes such as 0x601140 or 0x342302, and
 * variants ending in 2 or 3. All are public static final int compile-time constants, so the
 * compiler copies their values into every class that reads them, and changing one means
 * recompiling those classes. Several names share a value, so such names cannot both be case labels
 * in one switch.
 */
package com.ralrirex.lib;

public class CalvadexCanConst {

    //error code
    public static final int EBoxErrorCode = 0x09;
    //version
    public static final int EBoxVersion = 0x0B;
    //EBOX
    public static final int EBoxControllerInfo = 0x260;
    /**
     * The panel, controller, sensor and battery bases 0x360, 0x260, 0x160 and 0x460 reappear,
     * shifted left by 8 bits, as the bases of the per-device version and serial ids further down;
     * for example 0x360 << 8 is 0x36000.
     */
    public static final int EBoxPanelInfo = 0x360;
    public static final int EBoxSensorInfo = 0x160;
    public static final int EBoxBatteryInfo = 0x460;

    //config
    public static final int EBoxMotorTemp = 0xE9;
    public static final int EBoxManPower = 0xE6;
    public static final int EBoxSOH = 0xE7;
    /**
     * EBoxSOH2 is EBoxSOH with a hex F placed above it, so 0xE7 plus 0xF00 gives 0xFE7.
     * BMSDesignCapacity2, EBoxBatteryCellNum2 and the BMS ids ending in 2 follow the same rule;
     * for example 0x65 becomes 0xF65.
     */
    public static final int EBoxSOH2 = 0xFE7;
    public static final int EBoxControllerTemp = 0xE8;
    public static final int EBoxControllerPASLevel = 0xEA;
    public static final int EBoxControllerInfTrip = 0xEB;
    public static final int EBoxControllerPASNum = 0xEC;
    public static final int EBoxBLECanType = 0xED;
    public static final int EBoxBLEInfOdo = 0xEE;
    public static final int EBoxBLEInfTrip = 0xEF;
    public static final int EBoxBLEMaxSpeed = 0xF0;
    public static final int EBoxBLEAverageSpeed = 0xF1;
    public static final int EBoxBLEMaintainMile = 0xF2;
    public static final int EBoxBLEAutoOff = 0xF3;

    //config
    public static final int EBoxSystemParam1 = 0x6011;
    /**
     * These values are the leading two bytes of longer ids below. EBoxPulseNum3 0x601237 starts
     * with 0x6012, EBoxWheelNum1 0x601115 and EBoxSensorType1 0x601113 start with 0x6011, and the
     * acceleration ids start with 0x6010.
     */
    public static final int EBoxSystemParam2 = 0x6010;
    public static final int EBoxSystemParam3 = 0x6012;
    public static final int EBoxUnitSwitch   = 0x630D00;

    public static final int EBoxStartupAngle = 0x63D901;


    public static final int EBoxPulseNum3 = 0x601237; //Panel pulse num
    public static final int EBoxWheelNum1 = 0x601115; //Panel wheel num

    public static final int EBoxSensorType1 = 0x601113;

    //config
    public static final int BMSDesignCapacity =	 0xF5;
    public static final int BMSDesignCapacity2 =	 0xFF5;

    public static final int EBoxSystemAutoOff = 0xF4;


    //--------------IOT Information
    public static final int EBoxBatteryCellNum = 0xD9;
    public static final int EBoxBatteryCellNum2 = 0xFD9;
    public static final int EBoxLightSensNum = 0xD8;
    public static final int EBoxBackLightNum = 0xD7;

    //--------------Information
    //EBOX
    public static final int EBoxInfSpeed = 0x44;
    public static final int EBoxInfTemperature = 0x45;
    public static final int EBoxInfOdo = 0x46;
    public static final int EBoxInfOdo2 = 0x320E03;
    public static final int EBoxInfTrip = 0x47;
    public static final int EBoxInfTrip2 = 0x320E07;
    public static final int EBoxInfMaxSpeed = 0x48;
    public static final int EBoxInfMaxSpeed2 = 0x321003;
    public static final int EBoxInfAverageSpeed = 0x49;
    public static final int EBoxInfAverageSpeed2 = 0x321001;
    public static final int EBoxInfPASLevel = 0x4A;
    public static final int EBoxInfCadence = 0x4B;
    public static final int EBoxInfTorque = 0xD2;
    public static final int EBoxInfTwist = 0xD3;
    public static final int EBoxInfMaintainMile = 0x4C;
    public static final int EBoxInfSensor_Model = 0xD1;
    public static final int EBoxInfBatteryCapacity = 0x43;
    public static final int EBoxInfVoltage = 0x42;
    public static final int EBoxInfCurrent = 0x41;
    public static final int EBoxInfBatteryCapacity_AH = 0x50;
    public static final int EBoxInfHeadLight = 0x40;
    public static final int EBoxInfMotorStatus = 0x37;

    public static final int EBoxInfCal = 0x70;
    public static final int EBoxInfRemainDistance = 0x71;
    public static final int EBoxInfPASNum = 0x72;

    public static final int EBoxInfLockState = 0xFD;

    //IOT
    public static final int EBoxInfHeartRate = 0xD4;

    /**
     * The BMS ids fill the range 0x60 to 0x6A with no gaps, eleven values for eleven names, and
     * their 2 variants fill 0xF60 to 0xF6A.
     */
    public static final int EBoxInfBMSRemainCapacity    = 0x0065;
    public static final int EBoxInfBMSFullCapacity      = 0x0066;
    public static final int EBoxInfBMSCycleCount        = 0x0067;
    public static final int EBoxInfBMSAbsPercent        = 0x0064;
    public static final int EBoxInfBMSRelPercent        = 0x0063;
    public static final int EBoxInfBMSCurrent           = 0x0062;
    public static final int EBoxInfBMSVoltage           = 0x0061;
    public static final int EBoxInfBMSTemperature       = 0x0060;
    public static final int EBoxInfBMSCurChaInterval    = 0x0068;
    public static final int EBoxInfBMSMaxChaInterval    = 0x0069;
    public static final int EBoxInfBMSNowCapacity       = 0x006A;

    public static final int EBoxInfBMSRemainCapacity2   = 0x00000F65;
    public static final int EBoxInfBMSFullCapacity2     = 0x00000F66;
    public static final int EBoxInfBMSCycleCount2       = 0x00000F67;
    public static final int EBoxInfBMSAbsPercent2       = 0x00000F64;
    public static final int EBoxInfBMSRelPercent2       = 0x00000F63;
    public static final int EBoxInfBMSCurrent2          = 0x00000F62;
    public static final int EBoxInfBMSVoltage2          = 0x00000F61;
    public static final int EBoxInfBMSTemperature2      = 0x00000F60;
    public static final int EBoxInfBMSCurChaInterval2   = 0x00000F68;
    public static final int EBoxInfBMSMaxChaInterval2   = 0x00000F69;
    public static final int EBoxInfBMSNowCapacity2      = 0x00000F6A;

    public static final int EBoxInfRideTime2            = 0x321007;
    public static final int EBoxInfRideTime3            = 0x330103;
    public static final int EBoxInfTrip3                = 0x330205;
    public static final int EBoxInfOdo3                 = 0x330202;

    //Operation Information
    public static final int EBoxInfFullChargeCycles          =  0x342302 ;    //full charge cycles
    public static final int EBoxInfCapacityThroughput        =  0x342207 ;    //capacity throughput
    public static final int EBoxInfPowerThroughput           =  0x342203 ;    //power throughput
    public static final int EBoxInfExpectedCycleLife         =  0x342305 ;    //expected cycle life
    public static final int EBoxInfExpectedBatteryLife       =  0x342307 ;    //expected battery life
    public static final int EBoxInfHarmfulEventTracking      =  0x342402 ;    //harmful event tracking
    public static final int EBoxInfExtremeTemperatureTime    =  0x342406 ;    //extreme temperature exposure time
    public static final int EBoxInfInternalResistance        =  0x342505 ;    //internal resistance
    public static final int EBoxInfSelfDischarge             =  0x342501 ;    //self discharge electricity

    //config
    //--------ctrl basic
    public static final int EBoxResDevice_Name = 0xA2;
    public static final int EBoxResHeadLight = 0xA3;
    public static final int EBoxResSpeedLimit = 0x87;
    public static final int EBoxResPASLevel = 0x89;
    public static final int EBoxResTireCircumference = 0x8C;
    public static final int EBoxResWheelDiameter = 0x8B;
    public static final int EBoxResCurrentLimit = 0x82;
    //--------ctrl
    public static final int EBoxRes_SetPIN = 0xD6;
    /**
     * EBoxInfPINStatus has the same value, 0xD5, as APPGet_Version at the end of the class.
     */
    public static final int EBoxInfPINStatus = 0xD5;

    public static final int EBoxInfLock2 = 0x371F00;

    public static final int EBoxMaxChargeCurrent =  0x3E0407;

    //panel
    public static final int EBoxPanelSWVersion = 0x36001;
    public static final int EBoxPanelHWVersion = 0x36000;
    public static final int EBoxPanelSerialNum = 0x36003;
    public static final int EBoxPanelCustomerNum = 0x36004;
    public static final int EBoxPanelModel = 0x36002;
    public static final int EBoxPanelManufacturerNum = 0x36005;

    //controller
    public static final int EBoxControllerSWVersion = 0x26001;
    public static final int EBoxControllerHWVersion = 0x26000;
    public static final int EBoxControllerSerialNum = 0x26003;
    public static final int EBoxControllerCustomerNum = 0x26004;
    public static final int EBoxControllerModel = 0x26002;
    public static final int EBoxControllerManufacturerNum = 0x26005;

    //set controller
    public static final int EBoxPASLevelCurrentLimit_1 = 0x601140;
    public static final int EBoxPASLevelCurrentLimit_2 = 0x601141;
    public static final int EBoxPASLevelCurrentLimit_3 = 0x601142;
    public static final int EBoxPASLevelCurrentLimit_4 = 0x601143;
    public static final int EBoxPASLevelCurrentLimit_5 = 0x601144;
    public static final int EBoxPASLevelCurrentLimit_6 = 0x601145;
    public static final int EBoxPASLevelCurrentLimit_7 = 0x601146;
    public static final int EBoxPASLevelCurrentLimit_8 = 0x601147;
    public static final int EBoxPASLevelCurrentLimit_9 = 0x601148;
    public static final int EBoxPASLevelSpeedLimit_1 = 0x601149;
    public static final int EBoxPASLevelSpeedLimit_2 = 0x601150;
    public static final int EBoxPASLevelSpeedLimit_3 = 0x601151;
    public static final int EBoxPASLevelSpeedLimit_4 = 0x601152;
    public static final int EBoxPASLevelSpeedLimit_5 = 0x601153;
    public static final int EBoxPASLevelSpeedLimit_6 = 0x601154;
    public static final int EBoxPASLevelSpeedLimit_7 = 0x601155;
    public static final int EBoxPASLevelSpeedLimit_8 = 0x601156;
    public static final int EBoxPASLevelSpeedLimit_9 = 0x601157;

    //acceleration
    public static final int EBoxAcceleration_1 = 0x601001;
    public static final int EBoxAcceleration_2 = 0x601002;
    public static final int EBoxAcceleration_3 = 0x601003;
    public static final int EBoxAcceleration_4 = 0x601004;
    public static final int EBoxAcceleration_5 = 0x601005;
    public static final int EBoxAcceleration_6 = 0x601006;
    public static final int EBoxAcceleration_7 = 0x601007;
    public static final int EBoxAcceleration_8 = 0x601008;
    public static final int EBoxAcceleration_9 = 0x601009;
    public static final int EBoxAcceleration3 = 0x601254;

    //info e-box
    public static final int EBoxInfFullChargeCycles2 = 0xF342302;
    public static final int EBoxInfCapacityThroughput2 = 0xF342207;
    public static final int EBoxInfPowerThroughput2 = 0xF342203;
    public static final int EBoxInfExpectedCycleLife2 = 0xF342305;
    public static final int EBoxInfExpectedBatteryLife2 = 0xF342307;
    public static final int EBoxInfHarmfulEventTracking2 = 0xF342402;
    public static final int EBoxInfExtremeTemperatureTime2 = 0xF342406;
    public static final int EBoxInfInternalResistance2 = 0xF342505;
    public static final int EBoxInfSelfDischarge2 = 0xF342501;

    //sensor
    public static final int EBoxSensorSWVersion = 0x16001;
    public static final int EBoxSensorHWVersion = 0x16000;
    public static final int EBoxSensorSerialNum = 0x16003;
    public static final int EBoxSensorCustomerNum = 0x16004;
    public static final int EBoxSensorModel = 0x16002;
    public static final int EBoxSensorManufacturerNum = 0x16005;

    //battery
    public static final int EBoxBatteryHWVersion = 0x46000;
    public static final int EBoxBatterySWVersion = 0x46001;
    public static final int EBoxBatterySerialNum = 0x46003;
    public static final int EBoxBatteryModel = 0x46002;
    public static final int EBoxBatteryCustomerNum = 0x46004;
    public static final int EBoxBatteryManufacturerNum = 0x46005;

    public static final int EBoxBatteryHWVersion2 = 0xF6000;
    public static final int EBoxBatterySWVersion2 = 0xF6001;
    public static final int EBoxBatterySerialNum2 = 0xF6003;
    public static final int EBoxBatteryModel2 = 0xF6002;
    public static final int EBoxBatteryCustomerNum2 = 0xF6004;
    public static final int EBoxBatteryManufacturerNum2 = 0xF6005;

    /**
     * Among the APP names, every value from 0xA1 to 0xB1 except 0xAA is used exactly once.
     * APPSetPASLevel alone sits outside that range, at 0x89.
     */
    public static final int APPController_SetPIN = 0xA4;
    public static final int APPController_AuthPIN  = 0xA5;
    public static final int APPController_ResetPIN = 0xA6;

    public static final int APPNavigationData = 0xA7;

    public static final int APPGetBMS_Info =	 0xA1;    //获取BMS信息

    public static final int APPSetDevice_Name   = 0xA2;    //设置Display名称
    public static final int APPSetHeadLight     = 0xA3;    //设置头灯
    public static final int APPSetBackLight     = 0xA8;    //设置背光

    public static final int APPSetPASLevel = 0x89;        //设置助力等级
    public static final int APPSetAutoDrive = 0xB1;       //设置智能调节档位？
    public static final int APPSetECOMode = 0xAF;         //设置节能模式
    public static final int APPSetSportMode = 0xAE;       //设置运动模式

    public static final int APPSetAutoOff = 0xAD;         //设置自动关机

    public static final int APPSetLightSens = 0xAB;       //设置光感
    public static final int APPSetMaintainMile = 0xAC;    //设置保养里程

    public static final int APPClsSingleMile   = 0xA9;   //清里程
    public static final int APPController_PowerOnOff    = 0xB0;



    /**
     * The PIN and lock ids ending in 2 are three-byte values in the 0x67 block. They are separate
     * from the one-byte APPController_SetPIN 0xA4 and APPController_AuthPIN 0xA5.
     */
    public static final int APPSetPIN2 = 0x670207; //上位机设置密码
    public static final int APPAuthPIN2 = 0x670303;

    public static final int APPSetLock2 = 0x670000;    //上位机开关锁
    public static final int APPLockMethod2 = 0x670100; //自动开关锁方式选择

    /**
     * Navigation sub-codes fill 0x01 to 0x0F with no gaps. NaviInfo and NaviInfo2 both equal 0x03,
     * so only one of them can be a case label in a switch.
     */
    public static final int NaviInfo1  = 0x02;    //菜单状态
    public static final int NaviInfo   = 0x03;
    public static final int NaviInfo2  = 0x03;    //里程切换
    public static final int NaviStatus = 0x01;// 计次发送的状态，暂定
    public static final int NaviCurrentStepName = 0x04;// 当前方位
    public static final int NaviNextStepName    = 0x05;//下一方位
    public static final int NaviMapType    = 0x0e;// 地图类型

    public static final int NaviMapInfo      = 0x06;    // 播放导航时候的地图操作
    public static final int NaviMapGet       = 0x07;    //获取地图供应商
    public static final int NaviMapSet       = 0x08;    // 设置地图供应商
    public static final int NaviMapFinish    = 0x0b;    // 地图清单读取完毕
    public static final int NaviPathGet      = 0x0a;    //获取路径数据
    public static final int NaviPathUpdate   = 0x09;    //路径数据更新
    public static final int NaviPathData     = 0x0c;    //路径的数据
    public static final int NaviPathChecksum = 0x0d;    //路径的校验
    public static final int NaviPhoneState   = 0x0f;    //通话or 短信

    public static final int APPGet_Version = 0xD5;
}

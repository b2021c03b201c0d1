package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.util.Log;
import java.util.concurrent.Semaphore;

public class PlBleService extends Service {
	
	private BluetoothGatt gatt = null;
	/**
	 * Fair mode: waiting threads get the permit in the order they asked for it.
	 */
	Semaphore commandSemaphore = new Semaphore(1, true);//信号量，1表示可用信号总数
	/**
	 * Separate from commandSemaphore, so a waiting long command does not hold up ordinary
	 * commands.
	 */
	Semaphore longCmdSemaphore = new Semaphore(1, true);
	
	/**
	 * Runs one command against the current gatt, which may still be null if no connection was set.
	 */
	final class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand command;
        public ExecuteCommandRunnable(BluetoothCommand command) {
            this.command = command;
        }

        public final void run() {
            // Takes the only permit and does not give it back here, so the next command blocks
            // until something releases commandSemaphore; an interrupt does not end the wait.
            commandSemaphore.acquireUninterruptibly();
            command.executeCommand(gatt);
        }
    }
	
	final class ExecuteLongCmdRunnable implements Runnable {
        BluetoothCommand command;
        public ExecuteLongCmdRunnable(BluetoothCommand command) {
            this.command = command;
        }

        /**
         * Only one long command at a time gets past this point; the permit stays taken after
         * queueCommand returns, so the next one waits for a release.
         */
        public final void run() {
            longCmdSemaphore.acquireUninterruptibly();
            queueCommand(command);
        }
    }
	public class DeviceVer {
		public DeviceVer(int can_id, byte index1, byte index2) {
			this.can_id = can_id;
			this.index1 = index1;
			this.index2 = index2;
			this.nextState = 4;
			this.len = 0;
			// Starts at -1, not the field default of 0; reset() uses -1 too.
			this.nextPtk = -1;
			this.version = "";
			this.retrans = 0;
			this.round = 1;
		}
		public int can_id;
		public byte index1 = 0;
		public byte index2 = 0;
		public int nextState = 4;
		public int len = 0;
		public int nextPtk = 0;
		public String version = "";
		public int retrans = 0;
		public int round = 1;
		/**
		 * index1 is printed with a trailing space and index2 without, so both bytes read as one
		 * pair.
		 */
		public String toString() {
			return  "can_id:" + can_id + ", retrans:" + retrans + ", round:"+ round + 
					", index:"+ Util.byte2HexStr_haspace(index1) + Util.byte2HexStr(index2)+
					", nextState:" + nextState +
					" len:"+ len + ", nextPtk:" + nextPtk + ", version:" + version ; 
		}
		
		/**
		 * Clears only the per-read progress; can_id, the two index bytes, retrans and round are
		 * kept across a reset.
		 */
		public void reset() {
			this.nextState = 4;
			this.len = 0;
			this.nextPtk = -1;
			this.version = "";
		}
	}
	public class CanInfo {
		public int cmd_id;
		public String str_value;
		/**
		 * Only logs; a cmd_id with no case falls to default and is ignored, and a null str_value
		 * prints as "null".
		 */
		private void print_info() {
			switch(cmd_id) {
				case 3276800:	
					Log.e("PlBleService", "new BatteryCapacity %: " + str_value);
					break;
				case 6553857:	
					Log.e("PlBleService", "new BMSCycleCount: " + str_value);
					break;
				case 3407873:	
					Log.e("PlBleService", "new BatteryCapacity mAh: " + str_value);
					break;
				case 3407875:	
					Log.e("PlBleService", "new BMSRemainCapacity mAh: " + str_value);
					break;
				case 3407876:	
					Log.e("PlBleService", "new BMSNowCapacity %: " + str_value);
					break;
				case 3407877:	
					Log.e("PlBleService", "new BMSAbsPercent  %: " + str_value);
					break;
				case 3407878:
					Log.e("PlBleService", "new SOH  %: " + str_value);
					break;
				case 6553859:	
					Log.e("PlBleService", "new BMSMaxChaInterval(min): " + str_value);
					break;
				case 6553861:	
					Log.e("PlBleService", "new BMSCurChaInterval(min): " + str_value);
					break;
				case 3408131:	
					Log.e("PlBleService", "new BMSVoltage(mV): " + str_value);
					break;
				case 3408129:	
					Log.e("PlBleService", "new BMSCurrent(mA): " + str_value);
					break;
				case 3408132:	
					Log.e("PlBleService", "new BMSTemperature(C): " + str_value);
					break;					
			
				case 3277063:	
					Log.e("PlBleService", "new Motor Temp(\u2103): " + str_value);
					break;
				case 3277061:	
					Log.e("PlBleService", "new Voltage(V): " + str_value);
					break;
				case 3277059:
					Log.e("PlBleService", "new Current(A): " + str_value);
					break;
				case 3277062:	
					Log.e("PlBleService", "new Controller Temp(\u2103): " + str_value);
					break;
				case 3278849:	
					Log.e("PlBleService", "new Controller ManPower(W): " + str_value);
					break;
				case 51380257:
					Log.e("PlBleService", "new Sensor ManPower(W): " + str_value);
					break;
				case 3276807:	
					Log.e("PlBleService", "new remaindistance(km): " + str_value);
					break;
				case 3278081:	
					Log.e("PlBleService", "new Cal(Kcal): " + str_value);
					break;
				case 3278336:	
					Log.e("PlBleService", "new Controller PASLevel: " + str_value);
					break;
				case 3279872:	
					Log.e("PlBleService", "new Controller PASNum: " + str_value);
					break;
				case 3211266:	
					Log.e("PlBleService", "new Cadence(rpm/min): " + str_value);
					break;
				// Two ids log as Cadence and two as Touque below, so the log text alone does not
				// tell which id arrived.
				case 3276803:	
					Log.e("PlBleService", "new Cadence(rpm/min): " + str_value);
					break;
				case 3211265:
					Log.e("PlBleService", "new Touque(mv): " + str_value);
					break;
				case 3276805:
					Log.e("PlBleService", "new Touque(mv): " + str_value);
					break;
				case 3277057:
					Log.e("PlBleService", "new Speed(km/h): " + str_value);
					break;
				case 3280387:
					Log.e("PlBleService", "new Controller Odo2: " + str_value);
					break;
				case 3280391:
					Log.e("PlBleService", "new Controller Trip2: " + str_value);
					break;
				case 3342337:
					Log.e("PlBleService", "new HMI ManPower(W): " + str_value);
					break;
				case 3276802:
					Log.e("PlBleService", "new Trip(km): " + str_value);
					break;
				case 3280897:
					Log.e("PlBleService", "new Controller AverageSpeed2: " + str_value);
					break;
				case 3280899:
					Log.e("PlBleService", "new Controller MaxSpeed2: " + str_value);
					break;
				case 3280903:
					Log.e("PlBleService", "new Controller RideTime2: " + str_value);
					break;
				case 9:
					Log.e("PlBleService", "new ErrorCode: " + str_value);
					break;
				case 6423552:
					Log.e("PlBleService", "new set PIN: " + str_value);
					break;
				case 3279616:
					Log.e("PlBleService", "new PIN status: " + str_value);
					break;				
				case 6423808:
					Log.e("PlBleService", "new auth PIN: " + str_value);
					break;
				case 6424320:
					Log.e("PlBleService", "new system auto off: " + str_value);
					break;
				case 24576:
					Log.e("PlBleService", "new BASIC INFORMATION: " + str_value);
					break;
				case 6488325:
					Log.e("PlBleService", "new HMI Trip(km): " + str_value);
					break;
				case 6488322:
					Log.e("PlBleService", "new HMI ODO(km): " + str_value);
					break;
				case 6488327:
					Log.e("PlBleService", "new HMI Max Speed(km/h): " + str_value);
					break;
				case 6488577:
					Log.e("PlBleService", "new HMI Average Speed(km/h): " + str_value);
					break;
				case 6488580:
					Log.e("PlBleService", "new HMI MaintainMile(km): " + str_value);
					break;
				case 6478081:
					Log.e("PlBleService", "new StartupAngle: " + str_value);
					break;
				case 6488065:
					Log.e("PlBleService", "new PASLevel: " + str_value);
					break;
				case 6488064:
					Log.e("PlBleService", "new PASnum: " + str_value);
					break;
				case 6488066:
					Log.e("PlBleService", "new HeadLight: " + str_value);
					break;
				case 3277569:
					Log.e("PlBleService", "new ResSpeedLimit(km/h): " + str_value);
					break;
				case 3277571:
					Log.e("PlBleService", "new ResWheelDiameter(inch): " + str_value);
					break;
				case 3277573:
					Log.e("PlBleService", "new ResWheelPerimeter: " + str_value);
					break;
				case 6488832:
					Log.e("PlBleService", "new SetAutoOff: " + str_value);
					break;
				default:break;
				}
		}
	}
	
	
	  
}

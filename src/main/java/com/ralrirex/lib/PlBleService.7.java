package com.ralrirex.lib;

import android.app.Service;
import android.os.Handler;
import android.util.Log;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Service state is mostly static, so it is shared by every instance; error_list, errorHistory,
 * errorMessages and long_cmd_state are per instance.
 */
public class PlBleService extends Service {

	public static final UUID UUID_CAN_TRANSMIT_TX =     UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");

	/**
	 * The no-argument Handler binds to the Looper of the thread that loads this class, and all
	 * retry posts run on that thread.
	 */
	private static Handler mHandler = new Handler();
	public static byte[] dyncRand1 = new byte[]{(byte)0x44, 0x33, 0x11, 0x11,};
	public static byte[] dyncRand = new byte[16];
	public static int local_auto_off_recv = 0;
	public static boolean pas_level_once = false;
	public static ArrayList<Integer> can_node_list = new ArrayList<>();
	private static ArrayList<Integer> canNodeVersions = new ArrayList<>();
	private static byte bleState = -1;
	private static byte canPasFlag = -1;
	private static ArrayList<DeviceVer> deviceVerList = new ArrayList<>();
	private static ArrayList<DeviceVer> deviceVerCache = new ArrayList<>();
	private static ArrayList<DeviceVer> deviceVerRound = new ArrayList<>();
	public static int system_auto_off = 9;
	private static int auto_off_backup = -1;
	private static boolean auto_off_enabled = true;
	private static ArrayList<Integer> canParams = new ArrayList<>();
	private static byte[] canParamHeader = new byte[2];
	private ArrayList<String> errorMessages = new ArrayList<>();
	private static boolean naviActive = false;
	static boolean cmd_filter_enabled = true;

	int long_cmd_state = 0;

	/**
	 * Error entries are keyed by cmd_id = source node byte << 8 | error code. The one-argument
	 * constructor starts count at 1; the two-argument one leaves count 0 and notified false.
	 */
	final class ErrorInfo {
		int cmd_id;
		int count;
		String str_info;
		boolean notified;
		public ErrorInfo(int cmdid, String strinfo) {
			cmd_id = cmdid;
			str_info = strinfo;
		}
		public ErrorInfo(int cmdid) {
			cmd_id = cmdid;
			count = 1;
		}
	}
	public ArrayList<ErrorInfo> error_list = new ArrayList<>();
	ArrayList<ErrorInfo> errorHistory = new ArrayList<>();

	// Maps a received frame to the list of command ids it answers; frames with
	// mid 0x11..0x17 also update the error list.
	private ArrayList<Integer> get_cmd_list(byte[] value) {
		// Null or short frames return null rather than an empty list, so callers must check for
		// null.
		if ((value == null) || (value.length < 6)) {
			return null;
		}

		// As the requests below show (5 + 0, 5 + 8 and 5 + 2 bytes), byte 4 counts payload bytes.
		// A frame without payload yields null.
		if (value[4] == 0) {
			return null;
		}

		ArrayList<Integer> cmd_list = new ArrayList<>();
		boolean find;
		ErrorInfo err_info;
		int mid, cmd_id;
		find = false;
		mid = (value[2] & 0xff);
		// For example, value[2] = 0x64 and value[3] = 0x02 give cmd_id 0x6402.
		cmd_id = (mid << 8) | (value[3] & 0xff);
		// For example, source 0x13 with code 0x05 gives key 0x1305. It is built for every frame
		// but only used in the error branch below.
		err_info = new ErrorInfo((value[0] & 0xff) << 8 | (value[5] & 0xff));
		// Node 0x0F has its own table, whose entries carry 0x0F in the top byte and cmd_id in the
		// middle two. Every other node uses one of two tables chosen by naviActive. Unknown
		// cmd_ids leave the list empty but not null.
		if (0x0F == (value[0] & 0xFF)) {
			switch (cmd_id) {
				case 0x3400:
					cmd_list.add(0x0F340001);
					cmd_list.add(0x0F340003);
					cmd_list.add(0x0F340004);
					cmd_list.add(0x0F340005);
					cmd_list.add(0x0F340006);
					// The static cmd_filter_enabled holds whatever the last 0x3400 frame set:
					// false from node 0x0F, true from the default table. The navi table never
					// changes it.
					cmd_filter_enabled = false;
					break;
				case 0x3401:
					cmd_list.add(0x0F340101);
					cmd_list.add(0x0F340103);
					cmd_list.add(0x0F340104);
					break;
				case 0x3422:
					cmd_list.add(0x0F342203);
					cmd_list.add(0x0F342207);
					break;
				case 0x3423:
					cmd_list.add(0x0F342302);
					cmd_list.add(0x0F342305);
					cmd_list.add(0x0F342307);
					break;
				case 0x3424:
					cmd_list.add(0x0F342402);
					cmd_list.add(0x0F342406);
					break;
				case 0x3425:
					cmd_list.add(0x0F342501);
					cmd_list.add(0x0F342505);
					break;
				case 0x6400:
					cmd_list.add(0x0F640000);
					cmd_list.add(0x0F640001);
					cmd_list.add(0x0F640003);
					break;
				case 0x6401:
					cmd_list.add(0x0F640101);
					cmd_list.add(0x0F640103);
					cmd_list.add(0x0F640105);
					break;
				case 0x6402:
					cmd_list.add(0x0F640201);
					cmd_list.add(0x0F640203);
					cmd_list.add(0x0F640205);
					cmd_list.add(0x0F640207);
					break;
				case 0x6403:
					cmd_list.add(0x0F640301);
					cmd_list.add(0x0F640303);
					cmd_list.add(0x0F640305);
					cmd_list.add(0x0F640307);
					break;
				case 0x6404:
					cmd_list.add(0x0F640401);
					cmd_list.add(0x0F640403);
					cmd_list.add(0x0F640405);
					cmd_list.add(0x0F640407);
					break;
				case 0x6405:
					cmd_list.add(0x0F640501);
					cmd_list.add(0x0F640503);
					cmd_list.add(0x0F640505);
					cmd_list.add(0x0F640507);
					break;
				case 0x6406:
					cmd_list.add(0x0F640601);
					cmd_list.add(0x0F640603);
					cmd_list.add(0x0F640605);
					cmd_list.add(0x0F640607);
					break;
				case 0x6407:
					cmd_list.add(0x0F640701);
					cmd_list.add(0x0F640703);
					cmd_list.add(0x0F640705);
					cmd_list.add(0x0F640707);
					break;
				case 0x6408:
					cmd_list.add(0x0F640801);
					cmd_list.add(0x0F640803);
					cmd_list.add(0x0F640805);
					cmd_list.add(0x0F640807);
					break;
				case 0x6409:
					cmd_list.add(0x0F640901);
					cmd_list.add(0x0F640903);
					cmd_list.add(0x0F640905);
					cmd_list.add(0x0F640907);
					break;

			}
		} else {
			// While naviActive is set, only this reduced table is consulted, so ids found only in
			// the full table below give an empty list.
			if (naviActive) {
				switch (cmd_id) {
					case 0x3200:
						cmd_list.add(0x00320002);
						break;
					case 0x3201:
						cmd_list.add(0x00320101);
						break;
					case 0x320E:
						cmd_list.add(0x00320E07);
						break;
					case 0x371F:
						cmd_list.add(0x00371F00);
						break;
					case 0x3E04:
						cmd_list.add(0x003E0407);
						break;
					case 0x6301:
						cmd_list.add(0x00630105);
						break;
					case 0x3301:
						cmd_list.add(0x00330103);
						break;
					case 0x3302:
						cmd_list.add(0x00330202);
						cmd_list.add(0x00330205);
						break;

				}

			} else {
				switch (cmd_id) {
					case 0x3205:
						cmd_list.add(0x00320501);
						break;
					case 0x3206:
						cmd_list.add(0x00320600);
						break;
					case 0x320B:
						cmd_list.add(0x00320B00);
						break;
					case 0x320C:
						cmd_list.add(0x00320C00);
						break;
					case 0x3400:
						cmd_list.add(0x00340001);
						cmd_list.add(0x00340003);
						cmd_list.add(0x00340004);
						cmd_list.add(0x00340005);
						cmd_list.add(0x00340006);
						cmd_filter_enabled = true;
						break;
					case 0x3401:
						cmd_list.add(0x00340101);
						cmd_list.add(0x00340103);
						cmd_list.add(0x00340104);
						break;
					case 0x6204:
						cmd_list.add(0x00620400);
						break;
					case 0x6205:
						cmd_list.add(0x00620500);
						break;
					case 0x3100:
						cmd_list.add(0x00310001);
						cmd_list.add(0x00310002);
						cmd_list.add(0x03100021);
						break;
					case 0x3208:
						cmd_list.add(0x00320801);
						break;
					case 0x320E:
						cmd_list.add(0x00320E03);
						cmd_list.add(0x00320E07);
						break;
					case 0x3210:
						cmd_list.add(0x00321001);
						cmd_list.add(0x00321003);
						cmd_list.add(0x00321007);
						break;
					case 0x371F:
						cmd_list.add(0x00371F00);
						break;
					case 0x3D04:
						cmd_list.add(0x00003D04);
						break;
					case 0x3E04:
						cmd_list.add(0x003E0407);
						break;
					case 0x6000:
						cmd_list.add(0x00006000);
						break;
					case 0x6207:
						cmd_list.add(0x00620700);
						break;
					case 0x62D9:
						cmd_list.add(0x0062D901);
						break;
					case 0x630D:
						cmd_list.add(0x00630D00);
						cmd_list.add(0x00630D01);
						break;
					case 0x6400:
						cmd_list.add(0x00640000);
						cmd_list.add(0x00640001);
						cmd_list.add(0x00640003);
						break;
					case 0x6401:
						cmd_list.add(0x00640101);
						cmd_list.add(0x00640103);
						cmd_list.add(0x00640105);
						break;
					case 0x6402:
						cmd_list.add(0x00640201);
						cmd_list.add(0x00640203);
						cmd_list.add(0x00640205);
						cmd_list.add(0x00640207);
						break;
					case 0x6403:
						cmd_list.add(0x00640301);
						cmd_list.add(0x00640303);
						cmd_list.add(0x00640305);
						cmd_list.add(0x00640307);
						break;
					case 0x6404:
						cmd_list.add(0x00640401);
						cmd_list.add(0x00640403);
						cmd_list.add(0x00640405);
						cmd_list.add(0x00640407);
						break;
					case 0x6405:
						cmd_list.add(0x00640501);
						cmd_list.add(0x00640503);
						cmd_list.add(0x00640505);
						cmd_list.add(0x00640507);
						break;
					case 0x6406:
						cmd_list.add(0x00640601);
						cmd_list.add(0x00640603);
						cmd_list.add(0x00640605);
						cmd_list.add(0x00640607);
						break;
					case 0x6407:
						cmd_list.add(0x00640701);
						cmd_list.add(0x00640703);
						cmd_list.add(0x00640705);
						cmd_list.add(0x00640707);
						break;
					case 0x6408:
						cmd_list.add(0x00640801);
						cmd_list.add(0x00640803);
						cmd_list.add(0x00640805);
						cmd_list.add(0x00640807);
						break;
					case 0x6409:
						cmd_list.add(0x00640901);
						cmd_list.add(0x00640903);
						cmd_list.add(0x00640905);
						cmd_list.add(0x00640907);
						break;
					case 0x3200:
						cmd_list.add(0x00320000);
						cmd_list.add(0x00320002);
						cmd_list.add(0x00320003);
						cmd_list.add(0x00320005);
						cmd_list.add(0x00320007);
						break;
					case 0x3201:
						cmd_list.add(0x00320101);
						cmd_list.add(0x00320103);
						cmd_list.add(0x00320105);
						cmd_list.add(0x00320106);
						cmd_list.add(0x00320107);
						break;
					case 0x3202:
						cmd_list.add(0x00320200);
						break;
					case 0x3203:
						cmd_list.add(0x00320301);
						cmd_list.add(0x00320303);
						cmd_list.add(0x00320305);
						break;
					case 0x3300:
						cmd_list.add(0x00330001);
						break;
					case 0x3301:
						cmd_list.add(0x00330103);
						break;
					case 0x3302:
						cmd_list.add(0x00330202);
						cmd_list.add(0x00330205);
						break;
					case 0x3422:
						cmd_list.add(0x00342203);
						cmd_list.add(0x00342207);
						break;
					case 0x3423:
						cmd_list.add(0x00342302);
						cmd_list.add(0x00342305);
						cmd_list.add(0x00342307);
						break;
					case 0x3424:
						cmd_list.add(0x00342402);
						cmd_list.add(0x00342406);
						break;
					case 0x3425:
						cmd_list.add(0x00342501);
						cmd_list.add(0x00342505);
						break;
					case 0x6300:
						cmd_list.add(0x00630000);
						cmd_list.add(0x06300004);
						cmd_list.add(0x00630001);
						cmd_list.add(0x00630002);
						cmd_list.add(0x00630003);
						cmd_list.add(0x00630005);
						break;
					case 0x6301:
						cmd_list.add(0x00630102);
						cmd_list.add(0x00630105);
						cmd_list.add(0x00630107);
						break;
					case 0x6302:
						cmd_list.add(0x00630201);
						cmd_list.add(0x00630204);
						break;
					case 0x6303:
						cmd_list.add(0x00630300);
						break;
					case 0x6304:
						cmd_list.add(0x00630400);
						cmd_list.add(0x00630401);
						cmd_list.add(0x00630402);
						cmd_list.add(0x00630403);
						break;
					case 0x6D02:
						cmd_list.add(0x006D0202);
						cmd_list.add(0x006D0205);
						cmd_list.add(0x006D0207);
						break;
					case 0x6D03:
						cmd_list.add(0x006D0301);
						cmd_list.add(0x006D0304);
						break;
					case 0x6D04:
						cmd_list.add(0x006D0400);
						break;
				}

			}
		}
		// cmd_ids 0x1100 to 0x17FF hit no switch case, so for these frames the returned list ends
		// up as just 0x09.
		if ((mid >= 0x11) && (mid <= 0x17)) {
			// A repeated error only bumps count. A new one is added once, with count 1 and
			// notified set.
			if (value[5] != 0) {
				find = false;
				for (ErrorInfo info : error_list) {
					if (info.cmd_id == err_info.cmd_id) {
						info.count++;
						find = true;
						break;
					}
				}
				if (find == false) {
					err_info.notified = true;
					error_list.add(err_info);
				}
			} else {
				// An empty error report clears all errors of this source node
				errorHistory.clear();
				for (ErrorInfo info : error_list) {
					if (((info.cmd_id >> 8) & 0xff) != (value[0] & 0xff)) {
						errorHistory.add(info);
					}
				}
				error_list.clear();
				error_list.addAll(errorHistory);
			}

			// 0x09 is appended to every frame with mid 0x11 to 0x17, whether errors were added,
			// counted or cleared.
			cmd_list.add(0x09);
		}
		return cmd_list;
	}

	public void get_hmi_unit_switch() {
		byte[] req = new byte[]{0x13, 0x19, 0x63, 0x0d, 0x00};
		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);
		Log.e("PlBleService", "get_hmi_unit_switch: " + Util.byte2HexStr_haspace(req));
	}

	/**
	 * Only the low 8 bits of swith are sent. Payload length is 8, and bytes 6 to 12 stay zero.
	 */
	public void set_hmi_unit_switch(final int swith) {
		byte[] req = new byte[13];
		Arrays.fill(req, (byte) 0x00);
		req[0] = 0x13;
		req[1] = 0x18;
		req[2] = 0x63;
		req[3] = 0x0d;
		req[4] = 0x08;
		req[5] = (byte) swith;

		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);

		Log.e("PlBleService", "set_hmi_unit_switch: " + Util.byte2HexStr_haspace(req));
	}

	public void get_startup_angle() {
		byte[] req = new byte[]{0x13, 0x11, 0x62, (byte) 0xd9, 0x00};
		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);
		Log.e("PlBleService", "get_startup_angle: " + Util.byte2HexStr_haspace(req));
	}

	/**
	 * angle goes out as 16-bit little-endian; higher bits are dropped. For example, 300 = 0x012C
	 * gives req[5] = 0x2C and req[6] = 0x01.
	 */
	public void set_startup_angle(final int angle) {
		byte[] req = new byte[7];
		req[0] = 0x13;
		req[1] = 0x10;
		req[2] = 0x62;
		req[3] = (byte) 0xd9;
		req[4] = 0x02;
		req[5] = (byte) angle;
		req[6] = (byte) (angle >> 8);

		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);

		Log.e("PlBleService", "set_startup_angle: " + Util.byte2HexStr_haspace(req));
	}

	public CanParam1 canParam1 = new CanParam1();
	public CanParam2 canParam2 = new CanParam2();
	public CanParam3 canParam3 = new CanParam3();

	/**
	 * Starts a fresh session by drawing a new dyncRand1, zeroing dyncRand and restoring every
	 * cached node, version, auto-off and parameter value. pas_level_once becomes true here, unlike
	 * its false initial value.
	 */
	private void reset_rand1() {
		Arrays.fill(dyncRand, (byte) 0x00);
		int random = (new SecureRandom()).nextInt();
		// Little-endian split: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
		dyncRand1[0] = (byte) random;
		dyncRand1[1] = (byte) (random >> 8);
		dyncRand1[2] = (byte) (random >> 16);
		dyncRand1[3] = (byte) (random >> 24);
		can_node_list.clear();
		canNodeVersions.clear();
		errorMessages.clear();
		deviceVerList.clear();
		deviceVerRound.clear();
		deviceVerCache.clear();
		bleState = -1;
		canPasFlag = -1;
		pas_level_once = true;
		local_auto_off_recv = 0;
		system_auto_off = 9;
		auto_off_backup = -1;
		auto_off_enabled = true;

		canParams.clear();
		Arrays.fill(canParamHeader, (byte) 0x00);

		canParam1.reset_param();
		canParam2.reset_param();
		canParam3.reset_param();
	}

	/**
	 * Output is always com_total followed by a copy of data, length 1 + data.length. Null or empty
	 * data gives a one-byte array.
	 */
	public byte[] gen_cmd_encry(final byte com_total, byte[] data) {
		byte[] cmd_resp = new byte[1];
		if (data != null) {
			cmd_resp = new byte[1 + data.length];
		}
		cmd_resp[0] = com_total;
		if (data !=null && data.length > 0) {
			System.arraycopy(data, 0, cmd_resp, 1, data.length);
		}
		return cmd_resp;
	}

	/**
	 * Cancels any pending MTU retry and marks no long command in progress.
	 */
	final void clear_request_runnable() {
		long_cmd_state = 0;
		mHandler.removeCallbacks(mtuRetryRunnable);
	}
	/**
	 * long_cmd_state is 1 while a retry is pending. Removing the callback before posting keeps at
	 * most one instance queued, firing 100 ms after the latest call.
	 */
	private void request_mtu() {
		long_cmd_state = 1;
		mHandler.removeCallbacks(mtuRetryRunnable);
		mHandler.postDelayed(mtuRetryRunnable, 100L);
	}
}

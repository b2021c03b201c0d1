/*
 * Application entry point: on start it stores the application context in a static field,
 * initializes RxTool and xUtils, saves a default item order when none is stored, and opens the
 * xUtils database into the static db field. It also supplies the React Native host, whose only
 * package is PlBleApiPackage, and holds the process-wide recordStatus flag.
 */
package cn.calvadex.client;

import android.app.Application;
import android.content.Context;

import cn.calvadex.client.api.PlBleApiPackage;
import cn.calvadex.client.model.Item;
import cn.calvadex.client.util.SharedPreferencesUtil;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.google.gson.Gson;
import com.vondear.rxtools.RxTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.x;

public class CalvadexApplication extends Application implements ReactApplication {

	private static Context context;

	private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
		@Override
		protected List<ReactPackage> getPackages() {
			return Arrays.<ReactPackage>asList(new PlBleApiPackage());
		}
	};

	//数据库
	public static DbManager db;
	
	/**
	 * Process-wide recording state, compared against the three constants below; it starts at 0,
	 * the same value as recordStatusStop.
	 */
	public static int recordStatus = 0;
	public static final int recordStatusGo = 1;
	public static final int recordStatusStop = 0;
	public static final int recordStatusPause = -1;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}

	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		//初始化RxTool
		RxTool.init(this);
		//初始化Xutils
		x.Ext.init(this);
		//初始化界面排序
		initSorts();
		//初始化数据库
		initDB();
	}

	/**
	 * Saves an order only when the stored string is null or empty, writing a JSON array of Item(0)
	 * up to Item(Item.num - 1); an order already stored is left as it is.
	 */
	private void initSorts() {
		String itemSorts = SharedPreferencesUtil.getItemSort(this);
		if(itemSorts == null || itemSorts.isEmpty()){
			List<Item> list = new ArrayList<Item>();
			for(int i=0;i<Item.num;i++){
				Item item = new Item(i);
				list.add(item);
			}
			SharedPreferencesUtil.addItemSort(this,new Gson().toJson(list));
		}
	}

	/**
	 * Public and static, so it can be called again to reassign db; the table-create and upgrade
	 * listeners do nothing.
	 */
	public static void initDB() {
		DbManager.DaoConfig config = new DbManager.DaoConfig()
				.setDbName("calvadex_db").setDbVersion(1)
				.setAllowTransaction(true)
				.setTableCreateListener(new DbManager.TableCreateListener() {

					@Override
					public void onTableCreated(DbManager db, TableEntity<?> table) {

					}
				})
				.setDbUpgradeListener(new DbManager.DbUpgradeListener() {

					@Override
					public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

					}
				});
		db = x.getDb(config);
	}
}

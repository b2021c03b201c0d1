/*
 * Screen that shows the saved item order in a drag-sort list and lets the user drag items to new
 * positions, saving the whole order as JSON to shared preferences after every drop. The order is
 * loaded once in onCreate into lists, which drop edits in place before the adapter redraws.
 * Leaving the screen reports false to a shared close callback.
 */
package cn.calvadex.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.calvadex.client.R;
import cn.calvadex.client.adapter.SortAdapter;
import cn.calvadex.client.model.Item;
import cn.calvadex.client.util.SharedPreferencesUtil;
import cn.calvadex.client.widget.sortlistview.DragSortListView;

import com.ixlanex.plugin.CorePlugin;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SortActivity extends Activity implements DragSortListView.DropListener, View.OnClickListener {
	private DragSortListView dragSortListView;
	private LinearLayout ll_back;
	private SortAdapter sortAdapter;
	private List<Item> lists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);
		dragSortListView = findViewById(R.id.dslv);
		ll_back = findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		dragSortListView.setDropListener(this);
		lists = getItemList();
		sortAdapter = new SortAdapter(this, lists);
		dragSortListView.setAdapter(sortAdapter);
	}

	@Override
	public void drop(int from, int to) {
		// Moves the dragged item from position from to position to: for [A, B, C], from 0 to 2
		// removes A to give [B, C] and then inserts it at index 2, giving [B, C, A].
		Item item = (Item) sortAdapter.getItem(from);
		lists.remove(item);
		lists.add(to, item);
		sortAdapter.notifyDataSetChanged();
		SharedPreferencesUtil.addItemSort(getApplicationContext(), new Gson().toJson(lists));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}

	private List<Item> getItemList() {
		String itemList = SharedPreferencesUtil.getItemSort(this);
		List<Item> list;
		// With nothing saved, falls back to the default order 0 to Item.num - 1, the same one
		// CalvadexApplication.initSorts stores at start-up.
		if(itemList == null){
			list = new ArrayList<Item>();
			for(int i=0;i<Item.num;i++){
				Item item = new Item(i);
				list.add(item);
			}
		}else{
			list = new Gson().fromJson(itemList, new TypeToken<List<Item>>(){}.getType());
		}
		return list;
	}

	/**
	 * Reports false to the shared close callback and then clears it. A later instance, after the
	 * screen is recreated, finds it cleared and reports nothing.
	 */
	@Override
	protected void onDestroy() {
		if (CorePlugin.DriveSetCloseContext != null) {
			CorePlugin.DriveSetCloseContext.success(false);
		}
		CorePlugin.DriveSetCloseContext = null;
		super.onDestroy();
	}
}

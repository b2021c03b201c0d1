/*
 * Runs under Robolectric and checks two things: starting the application writes a default item
 * order to shared preferences and opens the database, and an order saved earlier survives a later
 * start.
 */
package cn.calvadex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.calvadex.client.model.Item;
import cn.calvadex.client.util.SharedPreferencesUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalvadexApplicationTest {

    @Test
    public void startWritesTheDefaultOrderAndOpensTheDatabase() {
        CalvadexApplication app = (CalvadexApplication) RuntimeEnvironment.getApplication();
        // The order is stored as a JSON list of `Item`; the `TypeToken` gives Gson the generic
        // list type.
        List<Item> items = new Gson().fromJson(SharedPreferencesUtil.getItemSort(app), new TypeToken<List<Item>>() {}.getType());
        assertEquals(Item.num, items.size());
        // The default order holds ids 0 to `Item.num - 1`, in sequence.
        for (int i = 0; i < Item.num; i++) {
            assertEquals(i, items.get(i).id);
        }
        assertNotNull(CalvadexApplication.db);
    }

    @Test
    public void aSavedOrderIsKeptOnTheNextStart() {
        CalvadexApplication app = (CalvadexApplication) RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.addItemSort(app, "[{\"id\":2},{\"id\":0},{\"id\":1}]");
        // Calls `onCreate` again by hand to act as the next start; the saved string must come back
        // unchanged, not replaced by the default.
        app.onCreate();
        assertEquals("[{\"id\":2},{\"id\":0},{\"id\":1}]", SharedPreferencesUtil.getItemSort(app));
    }
}

/*
 * Checks paging and pull-to-refresh in RideListActivity against trips held in Backend. With 12
 * trips the list first shows 10 rows, and reaching the last row loads the other 2. A further,
 * empty page leaves the rows as they are, and a pull from the top reloads page one only.
 */
package cn.calvadex.client.ride;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import cn.calvadex.client.Backend;
import cn.calvadex.client.Phone;
import cn.calvadex.client.R;
import cn.calvadex.client.widget.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RideListActivityTest {

    /**
     * Adds n equal trips whose end is 600 s after the start ("10.0 min") and whose distance "12.5"
     * shows as "12.50 km".
     */
    private static void trips(Backend backend, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            backend.trips.add(new JSONObject().put("start_time", "1700000000").put("end_time", "1700000600")
                    .put("distance", "12.5").put("speed_average", "0").put("img", "img1.jpg").put("record", new JSONArray()));
        }
    }

    @Test
    public void theListPagesOnAtItsEndAndRefreshesFromPageOne() throws Exception {
        Phone.setUp();
        Backend backend = Backend.start();
        trips(backend, 12);
        RideListActivity list = Robolectric.buildActivity(RideListActivity.class).setup().get();
        Phone.idle(500);
        PullToRefreshListView refresh = list.findViewById(R.id.plv_ride);
        ListView rows = refresh.getRefreshableView();
        assertEquals(10, rows.getAdapter().getCount());
        // Row 9 is the last of the first page of 10, and reaching it asks for the next page.
        rows.setSelection(9);
        Phone.idle(500);
        assertEquals(12, rows.getAdapter().getCount());
        // an empty page keeps the rows
        rows.setSelection(11);
        Phone.idle(500);
        assertEquals(12, rows.getAdapter().getCount());
        assertEquals("12.50 km", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.tv_distance)).getText().toString());
        assertEquals("10.0 min", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.tv_duration)).getText().toString());

        trips(backend, 1);
        // Back at the top first, so that the swipe is read as a pull to refresh.
        rows.setSelection(0);
        Phone.idle(100);
        Phone.swipe(refresh, 10, 5, 10, 400);
        Phone.idle(500);
        // 10 of the 13 stored trips: the refresh replaces the rows with page one instead of adding
        // to them.
        assertEquals(10, rows.getAdapter().getCount());
        assertEquals(13, backend.trips.size());
    }
}

/*
 * Checks the JSON models. Response reads the code, message and data of a server reply, and
 * DirectionModel turns a directions reply into points and instructions.
 */
package cn.calvadex.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    @Test
    public void theEnvelopeGivesSuccessMessageAndTheSnakeCaseList() throws Exception {
        Response ok = new Response(new JSONObject("{\"code\":0,\"data\":{\"trip_list\":"
                + "[{\"start_time\":100,\"end_time\":700,\"distance\":1.5,\"img\":\"a.jpg\"}]}}"));
        // A code of 0 counts as success.
        assertTrue(ok.isSuccess());
        // The snake_case keys of each trip fill the model's camelCase getters.
        @SuppressWarnings("unchecked")
        List<RideModel> rides = (List<RideModel>) ok.getListModel(new TypeToken<List<RideModel>>() {}, "trip_list");
        assertEquals(Long.valueOf(100), rides.get(0).getStartTime());
        assertEquals(Long.valueOf(700), rides.get(0).getEndTime());
        assertEquals("a.jpg", rides.get(0).getImg());
        // A key missing from data gives null rather than an empty list.
        assertNull(ok.getListModel(new TypeToken<List<RideModel>>() {}, "other"));

        Response failed = new Response(new JSONObject("{\"code\":3,\"message\":\"no\"}"));
        // Any other code, here 3, is a failure, with message as its error text.
        assertFalse(failed.isSuccess());
        assertEquals("no", failed.getErrMsg());
    }

    @Test
    public void aRouteGivesItsDecodedLineAndAPointPerStep() throws Exception {
        DirectionModel route = DirectionModel.createDirection(new JSONObject("{\"status\":\"OK\",\"routes\":[{"
                + "\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"},"
                + "\"legs\":[{\"steps\":[{\"start_location\":{\"lat\":38.5,\"lng\":-120.2},"
                + "\"html_instructions\":\"Head <b>north</b>\"}]}]}]}"));
        // Three points are expected, and the first has the same coordinates as the step's start
        // location.
        assertEquals(3, route.getPolyLine().size());
        assertEquals(38.5, route.getPolyLine().get(0).latitude, 1e-6);
        assertEquals(-120.2, route.getPolyLine().get(0).longitude, 1e-6);
        assertEquals(43.252, route.getPolyLine().get(2).latitude, 1e-6);
        assertEquals(-126.453, route.getPolyLine().get(2).longitude, 1e-6);
        // The HTML tags of the instruction are stripped.
        assertEquals("Head north", route.getViaPointList().get(0).getDesc());
    }
}

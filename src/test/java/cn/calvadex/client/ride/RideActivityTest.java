/*
 * Robolectric tests that drive RideActivity through its views. The Phone helper gives position
 * fixes and moves the clock, and a Backend started for each screen takes the uploads. Each test
 * first calls open, then checks views, private fields read through field, or what the backend
 * received. Together they cover a recorded ride with its snapshot, distance and speed; location
 * listeners released on stop and taken again on start; a searched place and its route; the toast
 * when no position is known; and the sign-in prompt.
 */
package cn.calvadex.client.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.calvadex.client.Backend;
import cn.calvadex.client.Phone;
import cn.calvadex.client.R;
import cn.calvadex.client.activity.LoginActivity;

import java.lang.reflect.Field;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RideActivityTest {

    /**
     * Replaced by each open call; tests read the uploaded images and trips from it afterwards.
     */
    private Backend backend;
    /**
     * Kept from open so a test can walk the same activity through pause, stop, start and resume.
     */
    private ActivityController<RideActivity> screen;

    private RideActivity open(String token) throws Exception {
        return open(token, true);
    }

    /**
     * With fixed set, a fix at 31.2, 121.4 is given before the activity is built, so the screen
     * starts with a position. The 100 ms idle lets work posted during setup run before the test
     * looks.
     */
    private RideActivity open(String token, boolean fixed) throws Exception {
        Phone.setUp();
        backend = Backend.start();
        if (fixed) {
            Phone.fix(31.2, 121.4, 5);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideActivity.class).putExtra("token", token);
        screen = Robolectric.buildActivity(RideActivity.class, intent).setup();
        Phone.idle(100);
        return screen.get();
    }

    /**
     * getDeclaredField sees only fields declared in RideActivity itself, so a renamed or inherited
     * field fails the test with NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The dialog opened by the preceding click must be the latest one shown.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void aRideRecordsAFixEvery3sAndIsSavedWithItsSnapshotAndDistance() throws Exception {
        RideActivity ride = open("t1");
        ride.findViewById(R.id.iv_status).performClick();
        Phone.fix(31.2005, 121.4, 5);
        // Each fix lies 0.0001° north of a whole thousandth, so the drawn points below show that
        // snapping took place.
        for (int i = 1; i <= 3; i++) {
            Phone.idle(3100);
            Phone.fix(31.2 + i * 0.001 + 0.0001, 121.4003, 5);
        }
        Phone.idle(300);
        // every fix is snapped onto the road it is nearest to: the stand-in's roads lie on whole
        // thousandths of a degree
        List<LatLng> drawn = ((Polyline) field(ride, "ridePolyLine")).getPoints();
        assertEquals(3, drawn.size());
        for (int i = 0; i < 3; i++) {
            // The expected latitudes are 31.201, 31.202 and 31.203; the fix at 31.2005 given
            // before the loop is not among them.
            assertEquals(31.2 + (i + 1) * 0.001, drawn.get(i).latitude, 1e-9);
        }

        // The second press asks for confirmation, and the 2 s idle lets the snapshot and trip
        // uploads complete.
        ride.findViewById(R.id.iv_status).performClick();
        confirm();
        Phone.idle(2000);
        assertEquals(1, backend.images.size());
        // the upload's file part is the JPEG snapshot
        byte[] jpeg = backend.images.get("img1.jpg");
        // Masking with 0xFF undoes Java's signed bytes, so 0xFF and 0xD8 combine to 0xFFD8, the
        // JPEG start-of-image marker, rather than a negative number.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals(1, backend.trips.size());
        JSONObject trip = backend.trips.get(0);
        // The trip names the key the snapshot was stored under, which ties the two uploads
        // together.
        assertEquals("img1.jpg", trip.getString("img"));
        assertEquals(3, trip.getJSONArray("record").length());
        // 222.4 m is two steps of 0.001° latitude between the three snapped points, at about 111.2
        // m each.
        assertEquals(222.4, Double.parseDouble(trip.getString("distance")), 0.1);
        // 222.4 m in km/h: the 9.3 s between the first and the last fix, and the time the phone
        // itself takes, up to 15 s in all
        double speed = Double.parseDouble(trip.getString("speed_average"));
        // The bounds work out to about 53.4 km/h (222.4 m in 15 s) and 86.1 km/h (in 9.3 s).
        assertTrue("" + speed, speed > 222.4 / 15 * 3.6 && speed < 222.4 / 9.3 * 3.6);
    }

    @Test
    public void aStoppedScreenLeavesTheLocationProvidersAndTakesThemAgainOnStart() throws Exception {
        open("t1", false);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
        screen.pause().stop();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        screen.start().resume();
        Phone.idle(100);
        // After the restart the count must again be two, with the idle giving the screen time to
        // register.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /** The colour drawn at the middle of the map: the position marker is blue, the start marker green. */
    private static int middleOfMap(RideActivity ride) {
        View map = ride.findViewById(R.id.map);
        // createBitmap throws on a zero width or height, so the map must already be laid out. The
        // NATIVE graphics mode on the calling test is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // The mask drops the alpha byte so the result compares with plain RGB values.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSearchListsMatchingPlacesAndAPickDrawsTheRouteFromHere() throws Exception {
        RideActivity ride = open("t1");
        Marker start = (Marker) field(ride, "startMarker");
        assertTrue(start.isVisible());
        assertEquals(31.2, start.getPosition().latitude, 1e-6);
        backend.addPlace("Tower", 31.2335, 121.5056);
        backend.addPlace("Bridge", 31.25, 121.49);
        EditText search = ride.findViewById(R.id.et_search);
        ListView predictions = ride.findViewById(R.id.lv_prediction);
        // "tow" matches Tower but not Bridge; the 500 ms idle lets the search answer arrive.
        search.setText("tow");
        Phone.idle(500);
        assertEquals(View.VISIBLE, predictions.getVisibility());
        assertEquals(1, predictions.getAdapter().getCount());

        predictions.performItemClick(null, 0, 0);
        Phone.idle(500);
        Marker place = (Marker) field(ride, "positionMarker");
        assertTrue(place.isVisible());
        assertEquals(31.2335, place.getPosition().latitude, 1e-6);
        Polyline route = (Polyline) field(ride, "naviPolyLine");
        // Two points starting at the rider's 31.2, so the route runs from here to the picked
        // place.
        assertEquals(2, route.getPoints().size());
        assertEquals(31.2, route.getPoints().get(0).latitude, 1e-5);

        // the map is centred on the place, and on the rider after the location button
        assertEquals(0x1565c0, middleOfMap(ride));
        ride.findViewById(R.id.iv_location).performClick();
        assertEquals(0x2e7d32, middleOfMap(ride));

        search.setText("");
        assertEquals(View.GONE, predictions.getVisibility());
    }

    @Test
    public void withoutAPositionAPickedPlaceSaysSo() throws Exception {
        RideActivity ride = open("t1", false);
        backend.addPlace("Tower", 31.2335, 121.5056);
        ((EditText) ride.findViewById(R.id.et_search)).setText("tow");
        Phone.idle(500);
        ((ListView) ride.findViewById(R.id.lv_prediction)).performItemClick(null, 0, 0);
        Phone.idle(500);
        assertEquals("UnKnow Current Location Please Wait", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutTheRideAsksToSignInAndStartsOnceSignedIn() throws Exception {
        // The token is the four-letter string "null", for which the press asks the rider to sign
        // in.
        RideActivity ride = open("null");
        ride.findViewById(R.id.iv_status).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(ride).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records the started intent, so the login screen is built by hand. Its
        // sign-in must reach the ride screen that is already open, because that same instance is
        // pressed again below.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("bob");
        ((EditText) login.findViewById(R.id.et_password)).setText("pw");
        login.findViewById(R.id.btn_login).performClick();
        Phone.idle(500);
        assertTrue(login.isFinishing());

        ride.findViewById(R.id.iv_status).performClick();
        assertEquals(false, ride.findViewById(R.id.iv_status).getTag());
    }
}

/*
 * Tests the travel screen, which asks a directions service for the way to an order's place, first
 * from the company and then from the device's position. Its distance or duration can then be
 * turned into an expense. The directions service is the test server, reached through the
 * DirectionsHost property. Before each test, fine location is granted and the location service and
 * both providers are on. After each test, the static GPS helper is destroyed and the property
 * cleared. fix() feeds one network-provider position, and results are read back from the screen's
 * labels.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import ch.gardatra.mobile.admiamobileterminal.Location.GPS;
import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class VerkehrTest extends MiscTestBase {
    private LocationManager locations;

    @Before
    public void directionsHere() throws Exception {
        // Points the app's directions requests at the test server for the length of one test.
        System.setProperty("DirectionsHost", "http://" + server.address());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the device's location service is on
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and both providers are switched on in the shadow location manager, which later
        // delivers the simulated position.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stopDirections() {
        // GPS is used through static calls, so it is destroyed here along with the property.
        GPS.Destroy();
        System.clearProperty("DirectionsHost");
    }

    private VerkehrActivity travel(String order) {
        // The order ID is passed as the string extra IDAuftrag.
        return Robolectric.buildActivity(VerkehrActivity.class, new Intent().putExtra("IDAuftrag", order)).setup().get();
    }

    /** The device's position (Altdorf) comes in. */
    private void fix() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(46.8804);
        here.setLongitude(8.6444);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // Hands the position to the location listeners registered at this point.
        shadowOf(locations).simulateLocation(here);
    }

    @Test
    public void distancesFromTheCompanyAndFromHereBecomeAReturnTripExpense() {
        VerkehrActivity travel = travel("1");
        waitFor("the way from the company", () -> !text(travel, R.id.lblSpesenKmFromCompany).isEmpty());
        // For order 1, the way from the company is 20.6 km taking 25 minutes.
        assertEquals("20.6 km", text(travel, R.id.lblSpesenKmFromCompany));
        assertEquals("0:25 h", text(travel, R.id.lblSpesenHFromCompany));
        travel.lblFromHere_Click(null); // before the first fix: nothing to navigate from yet
        fix();
        waitFor("the way from here", () -> !text(travel, R.id.lblSpesenKmFromHere).isEmpty());
        assertEquals("2.4 km", text(travel, R.id.lblSpesenKmFromHere));
        assertEquals("0:03 h", text(travel, R.id.lblSpesenHFromHere));
        // Passing the company distance label as the view chooses which distance becomes the
        // expense.
        travel.lblSpesenKm_Click(travel.findViewById(R.id.lblSpesenKmFromCompany));
        VerkehrSpesenActivity trip = startNext(travel, VerkehrSpesenActivity.class);
        // A return trip doubles the distance: 20.6 km × 2 = 41.2, the quantity checked below.
        trip.imgRetour_Click(null);
        SpesenEditActivity edit = startNext(trip, SpesenEditActivity.class);
        answered();
        assertEquals("Fahrspesen", text(edit, R.id.txtDescription));
        assertEquals("41.2", text(edit, R.id.txtQuantity));
        edit.btnMenuPicSave_Click(null);
        waitFor("the save", edit::isFinishing);
        // The saved expense is found as ID 3 in the server's expenses, with unit km.
        assertEquals("km", server.data.find("expenses", "ID", 3).get("Einheit").getAsString());
    }

    @Test
    public void closedScreenWaitsForNoFix() throws Exception {
        ActivityController<VerkehrActivity> controller = Robolectric.buildActivity(VerkehrActivity.class, new Intent().putExtra("IDAuftrag", "1")).setup();
        VerkehrActivity travel = controller.get();
        waitFor("the way from the company", () -> !text(travel, R.id.lblSpesenKmFromCompany).isEmpty());
        // The screen is fully destroyed before any position arrives.
        controller.pause().stop().destroy();
        // another screen starts the GPS, and a fix comes
        GPS.CheckAndStart(Robolectric.buildActivity(Activity.class).setup().get(), false, true);
        fix();
        // Two seconds of idling, 20 ms apart, give any leftover listener time to fire. The label
        // must stay empty, so the destroyed screen takes no position.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("", text(travel, R.id.lblSpesenKmFromHere));
    }

    @Test
    public void hoursOneWayBecomeTravelTime() {
        VerkehrActivity travel = travel("1");
        waitFor("the way from the company", () -> !text(travel, R.id.lblSpesenHFromCompany).isEmpty());
        travel.lblSpesenH_Click(travel.findViewById(R.id.lblSpesenHFromCompany));
        VerkehrSpesenActivity trip = startNext(travel, VerkehrSpesenActivity.class);
        // One way takes the duration as is: 0:25 h is 25 / 60 = 0.4167, shown as 0.42.
        trip.imgHin_Click(null);
        SpesenEditActivity edit = startNext(trip, SpesenEditActivity.class);
        answered();
        assertEquals("Fahrzeit", text(edit, R.id.txtDescription));
        assertEquals("0.42", text(edit, R.id.txtQuantity));
    }

    @Test
    public void orderWithoutAPlaceHasNoDestination() {
        // Order 2 has no place. The screen says msgNoDestination and disables the route from the
        // company.
        VerkehrActivity travel = travel("2");
        waitFor("the message", () -> message(dialog()).equals(travel.getString(R.string.msgNoDestination)));
        assertFalse(travel.findViewById(R.id.lblFromCompany).isEnabled());
    }

    @Test
    public void placeTheDirectionsDoNotKnowIsAnError() {
        // Removing the place with IDKunde 0 makes the directions request for order 1 fail. The
        // screen shows the error text and leaves the distance empty.
        server.data.list("places").remove(server.data.find("places", "IDKunde", 0));
        VerkehrActivity travel = travel("1");
        waitFor("the error", () -> message(dialog()).equals("Fehlerhafte Anfrage an Google-Maps"));
        assertEquals("", text(travel, R.id.lblSpesenKmFromCompany));
    }
}

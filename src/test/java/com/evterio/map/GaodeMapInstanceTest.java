/*
 * Runs GaodeMapInstance's location and geocoding calls under Robolectric the way app code would,
 * and checks what reaches its callbacks. Before each test, reflection clears the static instance
 * fields of GaodeMapInstance and LocationManagerProxy, and a local GeocodeServer is started; the
 * server is stopped after the test. Location tests feed a GPS fix through the shadow
 * LocationManager and a canned Address through the shadow of the proxy's private geocoder. They
 * then idle the main looper so that queued work runs. Each callback is flattened to one string, so
 * whole sequences of answers can be compared at once.
 */
package com.evterio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.evterio.map.activity.GaodeMapActivity;
import com.evterio.net.manager.RequestTask;
import com.selvono.cagr.app.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GeocodeServer;

/** GaodeMapInstance called as a caller in the app's process would. */
@RunWith(RobolectricTestRunner.class)
public class GaodeMapInstanceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();
	/**
	 * Each callback appends one line: the success flag, latitude,longitude, addStrAll, the four
	 * region parts run together, then streetNumber. Unset fields print as null, so a fix with no
	 * address reads "true 30.66,104.06 null nullnullnullnull null".
	 */
	private final GaodeMapInstance.LocationCallBack callBack = (done, b) -> results.add(done + " " + b.lantitude
			+ "," + b.longitude + " " + b.addStrAll + " " + b.province + b.city + b.district + b.street + " " + b.streetNumber);

	@Before
	public void newProcess() throws Exception {
		// Clearing the cached singletons makes each test behave like a fresh process, so a
		// location cached by one test cannot answer the next.
		for (Class<?> c : new Class<?>[] { GaodeMapInstance.class, LocationManagerProxy.class }) {
			field(c, "instance").set(null, null);
		}
		GeocodeServer.start();
	}

	@After
	public void stopServer() {
		GeocodeServer.stop();
	}

	/** A platform fix at 30.66,104.06 whose address the platform's geocoder knows. */
	private void fixWithAddress() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.66);
		fix.setLongitude(104.06);
		fix.setTime(System.currentTimeMillis());
		// The shadow LocationManager passes this fix on as the GPS provider's location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, "四川省成都市青羊区天府广场");
		a.setAdminArea("四川省");
		a.setLocality("成都市");
		a.setSubLocality("青羊区");
		a.setThoroughfare("人民南路");
		a.setPostalCode("510105");
		LocationManagerProxy proxy = LocationManagerProxy.getInstance(app);
		// The geocoder is a private field of the proxy, so its shadow is reached by reflection.
		// The list set here is what the proxy's reverse geocoding gets back.
		shadowOf((Geocoder) field(LocationManagerProxy.class, "geocoder").get(proxy))
				.setFromLocation(Collections.singletonList(a));
	}

	/**
	 * Expected line for the canned address: the address line as addStrAll, and admin area,
	 * locality, sub-locality and thoroughfare as the region parts. 510105, the postal code, sits
	 * in the streetNumber slot.
	 */
	private static final String FOUND = "true 30.66,104.06 四川省成都市青羊区天府广场 四川省成都市青羊区人民南路 510105";

	@Test
	public void getLocationInfoAnswersTheFixThenFromTheCache() throws Exception {
		fixWithAddress();
		GaodeMapInstance.getInstance().getLocationInfo(app, callBack);
		// The first answer needs the queued location work to run, so nothing is checked before the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(FOUND), results);
		// No idle this time: the second answer arrives synchronously, which shows it comes from
		// the cached location.
		GaodeMapInstance.getInstance().getLocationInfo(app, callBack);
		assertEquals(2, results.size());
		assertEquals(FOUND, results.get(1));
	}

	@Test
	public void aFixWithoutAnAddressIsLocatedAgainOnTheNextCall() throws Exception {
		fixWithAddress();
		// An empty geocoder result leaves the fix with no address.
		shadowOf((Geocoder) field(LocationManagerProxy.class, "geocoder").get(LocationManagerProxy.getInstance(app)))
				.setFromLocation(Collections.emptyList());
		GaodeMapInstance.getInstance().getLocationInfo(app, callBack);
		shadowOf(Looper.getMainLooper()).idle();
		// The fix still counts as found (true) and keeps its coordinates, but every address field
		// is null.
		assertEquals(Collections.singletonList("true 30.66,104.06 null nullnullnullnull null"), results);
		// Restoring the address and asking again yields FOUND, so the address-less fix was not
		// kept as the cached answer.
		fixWithAddress();
		GaodeMapInstance.getInstance().getLocationInfo(app, callBack);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FOUND, results.get(results.size() - 1));
	}

	@Test
	public void withoutAFixGetLocationInfoFailsAndUpdatesGoOn() throws Exception {
		GaodeMapInstance.getInstance().getLocationInfo(app, callBack);
		shadowOf(Looper.getMainLooper()).idle();
		// With no fix, the callback gets false and zero coordinates.
		assertEquals(Collections.singletonList("false 0.0,0.0 null nullnullnullnull null"), results);
		fixWithAddress();
		// Advancing the clock 2000 ms after a fix appears delivers FOUND to the same callback, so
		// location updates kept running after the failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(FOUND, results.get(results.size() - 1));
	}

	@Test
	public void startLocationShowsTheTitledMapAndSetsTheLocation() throws Exception {
		fixWithAddress();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// startLocation launches the map screen from the caller; the started intent is replayed to
		// build GaodeMapActivity.
		GaodeMapInstance.getInstance().startLocation(caller, "选择位置");
		GaodeMapActivity map = Robolectric.buildActivity(GaodeMapActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		assertEquals("选择位置", ((TextView) map.findViewById(R.id.map_actionbar_title)).getText().toString());
		// The title view shows the address line, then the coordinates as "lat, lon" on a second
		// line.
		assertEquals("四川省成都市青羊区天府广场\n30.66, 104.06",
				((TextView) map.findViewById(R.id.map_title_view)).getText().toString());
		// This answers without idling, so showing the map already filled the location cache.
		GaodeMapInstance.getInstance().getLocationInfo(app, callBack);
		assertEquals(Collections.singletonList(FOUND), results);
		map.findViewById(R.id.map_actionbar_cancel).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void getLantitude2AddressAnswersTheFirstGeocode() throws Exception {
		// A known address gives formatted_address, district and location, with location written as
		// longitude,latitude.
		assertEquals("result 四川省成都市青羊区天府广场 青羊区 104.065735,30.657441", geocode("天府广场"));
		// An address the server cannot match reports an exception with an empty message.
		assertEquals("exception ", geocode("不存在的路"));
		GeocodeServer.stop();
		// With the server stopped, the request fails the same way.
		assertEquals("exception ", geocode("天府广场"));
	}

	private String geocode(String address) throws Exception {
		// A one-element array lets the anonymous listener write the answer back to this method.
		final String[] answer = new String[1];
		GaodeMapInstance.getInstance().getLantitude2Address(app, address, new RequestTask.RequestListener() {
			public void responseResult(JSONObject r) {
				answer[0] = "result " + r.optString("formatted_address") + " " + r.optString("district") + " "
						+ r.optString("location");
			}

			public void responseException(String e) {
				answer[0] = "exception " + e;
			}
		});
		// Polls for up to 15 s, idling the main looper so callbacks posted to it run and sleeping
		// 20 ms between tries. It returns null if neither listener method was called in time.
		for (long end = System.currentTimeMillis() + 15000; answer[0] == null
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer[0];
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField finds only fields declared by that exact class. setAccessible lets
		// private static fields be read and written.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

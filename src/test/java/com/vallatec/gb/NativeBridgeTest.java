/*
 * Robolectric tests that drive NativeBridge through the same singleton a game would use, and check
 * each result against emulated Android services. setUp builds a fresh activity, points
 * UnityPlayer.currentActivity at it and clears sNativeBridge, so Current() makes a new bridge for
 * every test. A test that swaps the activity must set currentActivity again, as
 * checkPermissionAsksForCameraOnlyWhenNotGranted does. The helpers fake the Wi-Fi connection and
 * SDK level, grant the camera permission, and register one camera so that sizes can be built and
 * read.
 */
package com.vallatec.gb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
	/**
	 * Expected text whenever getWifiSSID cannot get a name; it is compared verbatim, so it must
	 * match the bridge's string exactly.
	 */
	private static final String PLACEHOLDER = "unknown ssid(部分手机需要开启位置信息权限)";
	private Activity activity;
	private NativeBridge bridge;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Clearing the cached singleton makes Current() build a new bridge, so no state carries
		// over from an earlier test.
		NativeBridge.sNativeBridge = null;
		bridge = NativeBridge.Current();
	}

	private void grantCamera() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	private String ssidAt(int sdk, WifiInfo info) {
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// SDK_INT keeps this value for later calls in the same test, and getWifiSsidBranchesBySdk
		// relies on that when it calls getWifiSSID directly after setting O_MR1.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		return bridge.getWifiSSID();
	}

	/** The phone's one camera, opened once and released, as getCameraInfo will find it. */
	private Camera oneCamera() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera camera = Camera.open(0);
		camera.release();
		return camera;
	}

	/**
	 * Reads the arguments as width, height pairs: sizes(320, 240, 640, 480) gives 320x240 then
	 * 640x480. An odd count throws ArrayIndexOutOfBoundsException on the last pair.
	 */
	private List<Camera.Size> sizes(int... widthHeight) {
		Camera camera = oneCamera();
		List<Camera.Size> list = new ArrayList<>();
		for (int i = 0; i < widthHeight.length; i += 2) {
			// Size is an inner class of Camera, so the released camera serves only as the outer
			// instance here.
			list.add(camera.new Size(widthHeight[i], widthHeight[i + 1]));
		}
		return list;
	}

	@Test
	public void showToastShowsTheTextAsALongToast() {
		bridge.showToast("hello");
		// Idling the main looper runs any work that showToast posted there before the toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void checkPermissionAsksForCameraOnlyWhenNotGranted() {
		bridge.checkPermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
		assertEquals(100, request.requestCode);

		// A fresh activity has no recorded request, so the null check below shows that the granted
		// permission led to no new request.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		grantCamera();
		bridge.checkPermission();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void getWifiSsidStripsTheQuotesOfAQuotedSsid() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lab");
		assertEquals("Lab", ssidAt(Build.VERSION_CODES.VANILLA_ICE_CREAM, info));
	}

	@Test
	public void getWifiSsidBranchesBySdk() {
		assertEquals(PLACEHOLDER, ssidAt(Build.VERSION_CODES.VANILLA_ICE_CREAM, ShadowWifiInfo.newInstance()));

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Bob\"s");
		// The same raw name gives three results by SDK: at the newest level it comes back
		// unchanged, at P every quote is removed (Bob"s becomes Bobs), and at JELLY_BEAN_MR2 it
		// comes back wrapped in quotes.
		assertEquals("Bob\"s", ssidAt(Build.VERSION_CODES.VANILLA_ICE_CREAM, info));
		assertEquals("Bobs", ssidAt(Build.VERSION_CODES.P, info));
		assertEquals("\"Bob\"s\"", ssidAt(Build.VERSION_CODES.JELLY_BEAN_MR2, info));

		// At O_MR1 the WifiInfo name is not used. The default network info gives the placeholder,
		// a null network does too, and only a Wi-Fi network with extra info "Lab" yields Lab with
		// its quotes removed.
		assertEquals(PLACEHOLDER, ssidAt(Build.VERSION_CODES.O_MR1, info));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(PLACEHOLDER, bridge.getWifiSSID());
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(network).setExtraInfo("\"Lab\"");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertEquals("Lab", bridge.getWifiSSID());
	}

	@Test
	public void getCpuTemperatureReadsTheThermalZones() {
		String temperature = bridge.getCpuTemperature();
		// Reads the host's own /sys tree, so the expected form depends on the machine: no thermal
		// zones gives cpu:0, otherwise the reading ends in °C or :Unknow.
		File[] zones = new File("/sys/class/thermal/").listFiles((dir, name) -> name.matches("thermal_zone[0-9]+"));
		if (zones == null || zones.length == 0) {
			assertEquals("cpu:0", temperature);
		} else {
			assertTrue(temperature, temperature.endsWith("°C") || temperature.endsWith(":Unknow"));
		}
	}

	@Test
	public void getCpuTemperature1ReadsZoneZeroOrGives51() throws Exception {
		// The path is relative to the working directory. While the file is absent the bridge gives
		// 51.0, and once it holds 45000 it gives 45.0.
		File temp = new File("sys/class/thermal/thermal_zone0/temp");
		assertEquals("51.0", bridge.getCpuTemperature1());
		temp.getParentFile().mkdirs();
		try {
			Files.write(temp.toPath(), "45000\n".getBytes());
			assertEquals("45.0", bridge.getCpuTemperature1());
		} finally {
			// Deleting from the file upward removes only directories left empty; File.delete
			// returns false on a non-empty one, so existing content is kept.
			temp.delete();
			temp.getParentFile().delete();
			temp.getParentFile().getParentFile().delete();
			new File("sys/class").delete();
			new File("sys").delete();
		}
	}

	@Test
	public void udpLockIsHeldUntilEachOpenIsClosed() {
		// Two opens and one close leave the lock held, so the lock counts its acquisitions and is
		// released only after the second close.
		bridge.Open_UDP_Lock();
		bridge.Open_UDP_Lock();
		bridge.Close_UDP_Lock();
		assertTrue(NativeBridge.lock.isHeld());
		bridge.Close_UDP_Lock();
		assertFalse(NativeBridge.lock.isHeld());
	}

	@Test
	public void getCameraInfoNeedsCameraPermission() {
		oneCamera();
		// Without the permission the result is empty; once the permission is granted, the default
		// camera parameters give 640x480,320x240.
		assertEquals("", bridge.getCameraInfo());
		grantCamera();
		assertEquals("640x480,320x240", bridge.getCameraInfo());
	}

	@Test
	public void getCameraInfoKeepsFourLandscapeHeightsUpTo480() {
		grantCamera();
		// Of these eight sizes, only landscape ones with height at most 480 survive: 240x320 and
		// 800x600 go and the second 640x480 is dropped. The five left are sorted tallest first and
		// the first four are kept, so 160x120 is cut.
		oneCamera().getParameters().set("picture-size-values",
				"160x120,640x480,240x320,176x144,800x600,320x240,640x480,480x360");
		assertEquals("640x480,480x360,320x240,176x144", bridge.getCameraInfo());
	}

	@Test
	public void bestVideoSizeSortsTallestFirstAndFindsTheFirstBelowMin() {
		List<Camera.Size> list = sizes(320, 240, 640, 480, 480, 360);
		// bestVideoSize sorts the list in place, tallest first (640x480, 480x360, 320x240), and
		// returns the index of the first height below min. With 300 that is 240, at index 2; with
		// 100 no height is lower, and 0 comes back.
		assertEquals(2, bridge.bestVideoSize(list, 300));
		assertEquals("640x480,480x360,320x240", bridge.cameraSizeToSting(list));
		assertEquals(0, bridge.bestVideoSize(list, 100));
	}

	@Test
	public void cameraSizeToStingGivesEmptyTextForNoSizes() {
		assertEquals("", bridge.cameraSizeToSting(new ArrayList<Camera.Size>()));
	}
}

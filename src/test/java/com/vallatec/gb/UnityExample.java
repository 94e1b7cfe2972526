/*
 * Prints, without asserting, what each NativeBridge call gives on an emulated phone, in the order
 * a game's scripts would make them.
 */
package com.vallatec.gb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/**
 * Plays Unity's part on an emulated phone: sets the activity, then makes each call a game's
 * scripts make and prints what it gives. Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void play() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Camera 0 and a Wi-Fi connection named Lab are set up first, so that getCameraInfo and
		// getWifiSSID have something to find.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("Lab");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		NativeBridge bridge = NativeBridge.Current();
		bridge.showToast("Hello from Unity");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("showToast: " + ShadowToast.getTextOfLatestToast());
		// The permission is still ungranted here, so checkPermission records a request. Once the
		// permission is granted, getLastRequestedPermission could be null, and the print below
		// would throw.
		bridge.checkPermission();
		System.out.println("checkPermission asked for: "
				+ Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		// Granting the camera permission here lets getCameraInfo, at the end, return sizes instead
		// of empty text.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		System.out.println("getWifiSSID: " + bridge.getWifiSSID());
		System.out.println("getCpuTemperature: " + bridge.getCpuTemperature());
		System.out.println("getCpuTemperature1: " + bridge.getCpuTemperature1());
		bridge.Open_UDP_Lock();
		// One open followed by one close should print held, then not held.
		System.out.println("Open_UDP_Lock, lock held: " + NativeBridge.lock.isHeld());
		bridge.Close_UDP_Lock();
		System.out.println("Close_UDP_Lock, lock held: " + NativeBridge.lock.isHeld());
		System.out.println("getCameraInfo: " + bridge.getCameraInfo());
	}
}

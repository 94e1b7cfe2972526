/*
 * Gives Unity-side code access to Android device facts and services: toasts, the camera
 * permission, the Wi-Fi SSID, CPU temperature, a Wi-Fi multicast lock and a short list of camera
 * picture sizes. The static fields hold shared state, and Current creates them together. showToast
 * and Open_UDP_Lock depend on the handler and lock that only Current creates, so callers should
 * get the instance through Current. getCpuTemperature falls back to getCpuTemperature1.
 * getCameraInfo sorts sizes with bestVideoSize and formats them with cameraSizeToSting.
 */
package com.vallatec.gb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class NativeBridge {
	//UDP数据传输锁
	static WifiManager.MulticastLock lock ;
	
	/**
	 * Shared singleton; the public constructor also overwrites it, but only Current initializes
	 * mHandler and lock.
	 */
	static NativeBridge sNativeBridge;
	/**
	 * Posts toast requests to the looper of the thread that first called Current, because the
	 * Handler is built there without an explicit Looper.
	 */
	static Handler mHandler;
	public NativeBridge()
	{
		// Any direct construction replaces the instance that Current returns.
		sNativeBridge = this;
	}
	public static NativeBridge Current(){
		// Lazy, unsynchronized initialization; the handler and multicast lock are created only on
		// this first call.
		if(sNativeBridge == null){
			sNativeBridge = new NativeBridge();
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					String  msgstr = (String)msg.obj;
					//无论arg1为何值都显示长吐司
					Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),msgstr, Toast.LENGTH_LONG).show();
				}
			};
			//允应用程序从WiFi多播地址接收数据包。
			WifiManager wifi = (WifiManager) UnityPlayer.currentActivity.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			//得到 WifiManager.MulticastLock 对象
			lock = wifi.createMulticastLock("multicast.avcit");
		}
		return sNativeBridge;
	}

	//这里Android为UnityPlayerActivity,appContext为通过getApplicationContext获取。这里还是直接在Android这边实现弹Toast提示
	public void showToast(String msg) {
		// arg1 is set, but handleMessage ignores it and always shows a long toast.
		Message msgObj = new Message();
		msgObj.arg1 = Toast.LENGTH_SHORT;
		msgObj.obj = msg;
		mHandler.sendMessage(msgObj);
	}

	public void checkPermission(){
		if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			//请求权限
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{Manifest.permission.CAMERA},100);

		}
	}

	public  String getWifiSSID(){
		String ssid = "unknown ssid(部分手机需要开启位置信息权限)";
		// The SDK checks split into three paths: levels up to O plus exactly P use WifiInfo, O_MR1
		// alone uses the active NetworkInfo extra info, and Q and later take the last branch.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT ==Build.VERSION_CODES.P) {
			android.net.wifi.WifiManager mWifiManager = (android.net.wifi.WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiInfo info = mWifiManager.getConnectionInfo();

			// Below KITKAT the SSID is returned as reported, quotes included; from KITKAT on,
			// every double quote is stripped.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				return info.getSSID();
			} else {
				ssid = info.getSSID().replace("\"", "");
			}
		}else if(Build.VERSION.SDK_INT==Build.VERSION_CODES.O_MR1){
			ConnectivityManager connManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo mWifi = connManager.getActiveNetworkInfo();
			// If there is no active network, or it is not connected or has no extra info, the
			// placeholder text is returned.
			if (mWifi != null && mWifi.isConnected() && null != mWifi.getExtraInfo()) {
				return mWifi.getExtraInfo().replace("\"", "");
			}
		}else{//Android 10及以上
			android.net.wifi.WifiManager mWifiManager = (android.net.wifi.WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager != null) {
				android.net.wifi.WifiInfo info = mWifiManager.getConnectionInfo();
				if (null != info) {
					String rawSsid = info.getSSID();
					// Quotes are removed only when the SSID is wrapped in them and has at least
					// one inner character; for example "\"Home\"" has length 6 and substring(1,5)
					// yields Home. Any other value leaves the placeholder text in ssid.
					if (rawSsid.length() > 2 && rawSsid.charAt(0) == '"' && rawSsid.charAt(rawSsid.length() - 1) == '"') {
						ssid = rawSsid.substring(1, rawSsid.length() - 1);
					}
				}
			}
		}

		return ssid;
	}

	public String getCpuTemperature() {
		List<String> list = new ArrayList<String>();
		FileFilter cpuFilter = new FileFilter() {
			public boolean accept(File pathname) {
				String path = pathname.getName();
				//regex是匹配
				if (Pattern.matches("thermal_zone[0-9]+", path)) {
					return true;
				}
				return false;
			}
		};
		//数据所在路径
		File[] files = new File("/sys/class/thermal/").listFiles(cpuFilter);
		String text = "cpu:0";
		if (files == null || files.length <= 0) {

			return text;
		}
		BufferedReader br = null;
		String type = null;
		String temp = null;
		//任一异常都会结束读取
		try {
			for (int i = 0, length = files.length; i < length; ++i) {
				String result;
				long milliDegrees;
				br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/type"));
				result = br.readLine();
				br.close();
				if (result != null) {
					// If a read gives null, type and temp keep the previous zone's values, or null
					// on the first zone.
					type = result;
				}
				br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp"));
				result = br.readLine();
				br.close();
				if (result != null) {
					milliDegrees = Long.parseLong(result);
					if (milliDegrees < 0) {
						temp = "Unknow";
					} else {
						// The file holds millidegrees, so 45000 becomes 45.0 and the entry
						// becomes, for example, "cpu-thermal:45.0°C" when the type is cpu-thermal.
						float v = (float) (milliDegrees / 1000.0);
						temp = v + "°C";
					}

				}
				Log.e("111", (type + ":" + temp));
				list.add(type + ":" + temp);
			}
		} catch (FileNotFoundException e) {
			Log.e("111", ("error: " + e.toString()));
			list.add(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 当文件夹中第一个数据读取错误抓取cpu数据
		if (list.isEmpty() || list.get(0) == null) return "cpu:" + getCpuTemperature1();
		else return list.get(0);

	}

	public void Open_UDP_Lock() {
		// Requires Current to have run first, since lock is created only there.
		lock.acquire();
	}

	public void Close_UDP_Lock() {
		if (lock != null)
			lock.release();
	}

	public String getCpuTemperature1() {
		try {
			// Reads zone 0 through a shell cat process; a null first line yields "51.0" and any
			// exception yields "0.0".
			Process Temper = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
			Temper.waitFor();
			BufferedReader TemperBr = new BufferedReader(new InputStreamReader(Temper.getInputStream()));
			String TemperReturn = TemperBr.readLine();
			if (null != TemperReturn) {
				// Divides the millidegree value, so "52000" becomes 52.0.
				float temp = Float.parseFloat(TemperReturn) / 1000;
				Log.e("111",String.valueOf(temp));
				return String.valueOf(temp);
			} else {
				Log.e("222",String.valueOf(51.0));
				return String.valueOf(51.00f);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("333",String.valueOf(0.0));
			return String.valueOf(0.0f);
		}

	}

	public String getCameraInfo() {
		// Without the camera permission an empty string is returned and no camera is opened.
		if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return "";
		} else {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			List<Camera.Size> camera_list = new ArrayList<Camera.Size>();
			// Each camera is opened and released in turn, and camera_list is reassigned on each
			// pass, so only the last camera's picture sizes reach the filter below. With no
			// cameras the list stays empty and the result is "".
			for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); ++cameraIndex) {
				android.hardware.Camera.getCameraInfo(cameraIndex, cameraInfo);

				//摄像头
				android.hardware.Camera hcamera = android.hardware.Camera.open(cameraIndex);
				//相機參數
				Camera.Parameters camera_prams = hcamera.getParameters();
				//拍照分辨率
				camera_list = camera_prams.getSupportedPictureSizes();
				//预览分辨率
				List<Camera.Size> preview_list = camera_prams.getSupportedPreviewSizes();
				hcamera.release();
				//height越大排序越靠前
				bestVideoSize(camera_list, preview_list.get(0).height);
			}


			final List<Camera.Size> treatList = new ArrayList<Camera.Size>();
			//控制极值的变量
			final List<Integer> heights = new ArrayList<>();
			int i;

			int trycount = 0;
			for (i = 0; i < camera_list.size(); i++) {
				// Keeps sizes that are landscape or square with height at most 480, taking the
				// first of each distinct height and at most four. For example, sorted 640x480,
				// 720x480 and 320x240 give "640x480,320x240".
				if (camera_list.get(i).width >= camera_list.get(i).height && camera_list.get(i).height <= 480) {
					boolean seen = false;
					for (int j = 0; j < heights.size(); j++) {
						if (camera_list.get(i).height == heights.get(j)) {
							seen = true;
						}
					}
					if (!seen) {
						heights.add(camera_list.get(i).height);
						treatList.add(camera_list.get(i));
						trycount++;
						if (trycount >= 4) {

							break;
						}
					}


				}

			}
			return cameraSizeToSting(treatList);
		}
	}

	/**
	 * Collections.sort is stable, so sizes of equal height keep their order. Returns the index of
	 * the first height below min, or 0 if there is none; for heights 1080, 720 and 480 with min
	 * 720 it returns 2.
	 */
	public int bestVideoSize(List<Camera.Size> sizeList, int min) {
		Collections.sort(sizeList, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				if (lhs.height > rhs.height) return -1;
				else if (lhs.height == rhs.height) return 0;
				else
					return 1;

			}
		});
		for (int i = 0; i < sizeList.size(); i++) {
			if (sizeList.get(i).height < min)
				return i;
		}
		return 0;
	}

	/**
	 * Joins sizes as WIDTHxHEIGHT separated by commas; an empty iterable gives "".
	 */
	public String cameraSizeToSting(Iterable<Camera.Size> list) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Camera.Size size : list) {
			if (stringBuilder.length() != 0) {
				stringBuilder.append(",");
			}
			stringBuilder.append(size.width).append('x').append(size.height);
		}
		return stringBuilder.toString();
	}
}

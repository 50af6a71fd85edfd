/*
 * Requests a single high-accuracy location fix from the AMap SDK and stores the result in
 * preferences, and loads the area list bundled in assets. startLocation builds a new client and
 * option set on every call but creates the listener only once, so the listener keeps writing
 * through the Context passed on the first call. On success it stores address, province, city,
 * district, longitude, latitude and adcode, all as strings.
 */
package cn.tm.taskmall.util;

import android.content.Context;

import cn.tm.taskmall.entity.LocationAmap;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationUtils {
	private static AMapLocationClient locationClient = null;
    private static AMapLocationListener locationListener = null;
    private static AMapLocationClientOption locationOption = null;
    
    public static void startLocation(final Context context) {
    	locationClient = new AMapLocationClient(context);
    	if (locationListener == null) {
            locationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // A non-zero error code marks a failed fix; only the two coordinates are
                    // written, as String.valueOf of whatever the failed result reports.
                    if (aMapLocation.getErrorCode() != 0) {
                        // 定位失败：只写回 0.0 坐标（InformationCollectionService 等待坐标，见 0.0 稍后重试），已存的地址不覆盖
                        PreferencesUtils.putString(context, "longitude", String.valueOf(aMapLocation.getLongitude()));
                        PreferencesUtils.putString(context, "latitude", String.valueOf(aMapLocation.getLatitude()));
                        return;
                    }
                    // The address parts are logged at error level under the LocationUtils tags
                    // before they are stored.
                    LogUtils.logError("LocationUtils", aMapLocation.getAddress());
                    LogUtils.logError("LocationUtils getProvince-->", aMapLocation.getProvince());
                    LogUtils.logError("LocationUtils getCity -->", aMapLocation.getCity());
                    LogUtils.logError("LocationUtils getDistrict -->", aMapLocation.getDistrict());
                    
                    PreferencesUtils.putString(context, "address", aMapLocation.getAddress());
            		PreferencesUtils.putString(context, "province", aMapLocation.getProvince());
            		PreferencesUtils.putString(context, "city", aMapLocation.getCity());
            		PreferencesUtils.putString(context, "district", aMapLocation.getDistrict());
            		PreferencesUtils.putString(context, "longitude", String.valueOf(aMapLocation.getLongitude()));
            		PreferencesUtils.putString(context, "latitude", String.valueOf(aMapLocation.getLatitude()));
            		// The adcode is stored as a string like the coordinates, so readers must parse
            		// it back.
            		PreferencesUtils.putString(context, "adcode", String.valueOf(aMapLocation.getAdCode()));
                }
            };
        }
    	locationClient.setLocationListener(locationListener);
    	locationOption = new AMapLocationClientOption();
    	locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    	
        // Address decoding is requested so the listener has address, province, city and district
        // to store.
        locationOption.setNeedAddress(true);
        // One-shot mode: a single result reaches the listener instead of repeated updates.
        locationOption.setOnceLocation(true);
        locationOption.setWifiActiveScan(true);
        locationOption.setMockEnable(false);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }
    
    /**
     * Parses assets/area.json as a JSON array of LocationAmap with Gson; malformed JSON or a read
     * failure is printed and an empty list is returned instead.
     */
    public static List<LocationAmap> loadAreaList(Context context) {
		try {
			InputStream is = context.getAssets().open("area.json");
			String jsonArray = StreamUtils.toText(is);
			
			Gson gson = new Gson();
			List<LocationAmap> areas = gson.fromJson(jsonArray, new TypeToken<List<LocationAmap>>(){}.getType());
			return areas;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return new ArrayList<LocationAmap>();
	}
    
}

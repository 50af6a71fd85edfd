// Stand-in for AMap's AMapLocation: a Location with the address fields the app reads. Errors keep
// latitude/longitude 0.0 and empty strings, as the SDK reports them.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String address = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String adCode = "";
	/**
	 * errorCode starts at 0, AMap's success code, and only setErrorCode changes it.
	 */
	private int errorCode;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAdCode() {
		return adCode;
	}

	public void setAdCode(String adCode) {
		this.adCode = adCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}

/*
 * Stand-in for the map SDK's location (the SDK can't be had): a platform fix with the address
 * parts the platform's Geocoder gives for it (all null when it knows none).
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {

	private final Address address;

	public AMapLocation(Location location, Address address) {
		super(location);
		this.address = address;
	}

	public String getAddress() {
		return address == null || address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(0);
	}

	public String getProvince() {
		return address == null ? null : address.getAdminArea();
	}

	public String getCity() {
		return address == null ? null : address.getLocality();
	}

	public String getDistrict() {
		return address == null ? null : address.getSubLocality();
	}

	public String getStreet() {
		return address == null ? null : address.getThoroughfare();
	}

	/** 区域编码: the platform's Address has no such part, its postal code stands for it. */
	public String getAdCode() {
		return address == null ? null : address.getPostalCode();
	}
}

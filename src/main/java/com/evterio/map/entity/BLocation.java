/*
 * Serializable holder for a coordinate fix plus its full address text and administrative parts,
 * filled from location results or copied field by field.
 */
package com.evterio.map.entity;

import java.io.Serializable;

public class BLocation implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public double lantitude;
	public double longitude;
	public String addStrAll;
	public String province;
	public String city;
	public String district;
	public String street;
	public String streetNumber;
	
}

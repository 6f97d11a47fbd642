/*
 * Maps a named location, with its point and coordinates, to and from a javax.json object, keeping
 * every field as a string under the JSONKEY constants. The two static methods mirror each other,
 * so an object built by toJsonObject reads back through fromJsonObject with the same values.
 */
package com.obterel.jsondata;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class LocationsJsonData {

	public static String noLocationId = "";
	
	public static String JSONKEY_MAP = "locations";
	public static String JSONKEY_LOCATIONID = "location_id";
	public static String JSONKEY_LOCATIONNAME = "location_name";
	public static String JSONKEY_LOCATIONPOINT = "location_point";
	public static String JSONKEY_LATITUDE = "latitude";
	public static String JSONKEY_LONGITUDE = "longitude";
	public static String JSONKEY_ALTITUDE = "altitude";

	private String locationId;
	private String locationName;
	private String locationPoint;
	/**
	 * Coordinates are strings, not numbers, so values such as "45.1" pass through without parsing
	 * or range checks.
	 */
	private String latitude;
	private String longitude;
	private String altitude;


	/**
	 * Leaves all six fields null, and each must be set before toJsonObject, which rejects null
	 * values.
	 */
	public LocationsJsonData() {

	}


	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLocationPoint() {
		return locationPoint;
	}

	public void setLocationPoint(String locationPoint) {
		this.locationPoint = locationPoint;
	}
	
	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}


	/**
	 * Returns null for a null object. Otherwise every key is required and must hold a JSON string,
	 * since getString throws on a missing key or on a numeric value such as a latitude written as
	 * 45.1.
	 */
	public static LocationsJsonData fromJsonObject(JsonObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		LocationsJsonData locationsJsonData = new LocationsJsonData();

		locationsJsonData.setLocationId(jsonObject.getString(JSONKEY_LOCATIONID));
		locationsJsonData.setLocationName(jsonObject.getString(JSONKEY_LOCATIONNAME));	
		locationsJsonData.setLocationPoint(jsonObject.getString(JSONKEY_LOCATIONPOINT));
		
		locationsJsonData.setLatitude(jsonObject.getString(JSONKEY_LATITUDE));
		locationsJsonData.setLongitude(jsonObject.getString(JSONKEY_LONGITUDE));
		locationsJsonData.setAltitude(jsonObject.getString(JSONKEY_ALTITUDE));

		return locationsJsonData;
	}

	/**
	 * The argument must be non-null, because its getters are called directly with no null check,
	 * unlike fromJsonObject.
	 */
	public static JsonObject toJsonObject(LocationsJsonData locationsJsonData) {

		JsonObjectBuilder builder = Json.createObjectBuilder();

		builder
		.add(JSONKEY_LOCATIONID, locationsJsonData.getLocationId())
		.add(JSONKEY_LOCATIONNAME, locationsJsonData.getLocationName())
		.add(JSONKEY_LOCATIONPOINT, locationsJsonData.getLocationPoint())

		.add(JSONKEY_LATITUDE, locationsJsonData.getLatitude())
		.add(JSONKEY_LONGITUDE, locationsJsonData.getLongitude())
		.add(JSONKEY_ALTITUDE, locationsJsonData.getAltitude());

		return builder.build();
	}

}

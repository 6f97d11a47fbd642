/*
 * A diver record of the desktop database, mapped to and from a javax.json object keyed by the
 * JSONKEY constants; the serial numbers of the diver's devices travel as a JSON array of strings.
 */
package com.obterel.jsondata;

import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

/**
 * fromJsonObject and toJsonObject are inverses for records whose serial numbers are unique. Keys
 * absent on read take the same empty defaults that a new instance has.
 */
public class UsersJsonData {

	public static int lastId = 0;

	/**
	 * These strings are the key names of the stored JSON, so renaming one makes earlier records
	 * read that field as its default.
	 */
	public static String JSONKEY_MAP = "users";
	public static String JSONKEY_USERID = "user_id";
	public static String JSONKEY_NAME = "name";
	public static String JSONKEY_SURNAME = "surname";
	public static String JSONKEY_DEPARTMENT = "department";
	public static String JSONKEY_BADGE = "badge_number";
	public static String JSONKEY_INFO = "info";
	public static String JSONKEY_DEVICENAME = "device_name";
	public static String JSONKEY_DEVICES = "devices";

	private int userId;
	private String name = "", surname = "", department = "", badgeNumber = "", info = "", deviceName = "";
	/**
	 * Serial numbers keep the order in which they were added, and addDevice keeps each one only
	 * once.
	 */
	private ArrayList<String> devices = new ArrayList<>();

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSurname() { return surname; }
	public void setSurname(String surname) { this.surname = surname; }
	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }
	public String getBadgeNumber() { return badgeNumber; }
	public void setBadgeNumber(String badgeNumber) { this.badgeNumber = badgeNumber; }
	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

	/** Adds a device's serial number once. */
	public void addDevice(String serialNumber) {
		// A linear contains check drops duplicates, so adding "A", "B", "A" leaves ["A", "B"].
		if (!devices.contains(serialNumber)) devices.add(serialNumber);
	}

	public static UsersJsonData fromJsonObject(JsonObject o) {
		UsersJsonData u = new UsersJsonData();
		// user_id is the only required key: under javax.json, getInt throws NullPointerException
		// when it is absent and ClassCastException when it is not a number.
		u.setUserId(o.getInt(JSONKEY_USERID));
		u.setName(o.getString(JSONKEY_NAME, ""));
		u.setSurname(o.getString(JSONKEY_SURNAME, ""));
		u.setDepartment(o.getString(JSONKEY_DEPARTMENT, ""));
		u.setBadgeNumber(o.getString(JSONKEY_BADGE, ""));
		u.setInfo(o.getString(JSONKEY_INFO, ""));
		u.setDeviceName(o.getString(JSONKEY_DEVICENAME, ""));
		// getJsonArray returns null when "devices" is absent, which leaves the list empty. Each
		// element must be a JSON string for getString(i) to succeed.
		JsonArray a = o.getJsonArray(JSONKEY_DEVICES);
		if (a != null) for (int i = 0; i < a.size(); i++) u.addDevice(a.getString(i));
		return u;
	}

	/**
	 * Every field is written, including empty strings, and "devices" is written as an array even
	 * when empty, so reading the result back gives an equal record.
	 */
	public static JsonObject toJsonObject(UsersJsonData u) {
		JsonArrayBuilder a = Json.createArrayBuilder();
		u.devices.forEach(a::add);
		return Json.createObjectBuilder()
				.add(JSONKEY_USERID, u.getUserId())
				.add(JSONKEY_NAME, u.getName())
				.add(JSONKEY_SURNAME, u.getSurname())
				.add(JSONKEY_DEPARTMENT, u.getDepartment())
				.add(JSONKEY_BADGE, u.getBadgeNumber())
				.add(JSONKEY_INFO, u.getInfo())
				.add(JSONKEY_DEVICENAME, u.getDeviceName())
				.add(JSONKEY_DEVICES, a.build())
				.build();
	}
}

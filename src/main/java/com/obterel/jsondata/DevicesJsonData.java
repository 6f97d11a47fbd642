/*
 * Converts a device record between an in-memory bean and a javax.json object, and builds a fresh
 * record from a DcEquipmentBase. fromJsonObject and toJsonObject are inverse mappings over the
 * same key constants, and the dives list is carried as a JSON array of strings. fromEquipment
 * takes its id from the static lastId counter and its user id from UsersJsonData.lastId, so
 * callers must set those counters before building records from equipment.
 */
package com.obterel.jsondata;

import com.obterel.dc.DcEquipmentBase;

import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class DevicesJsonData {

	/**
	 * Shared across all instances. fromEquipment reads it but never advances it, so two calls with
	 * no update in between yield the same id.
	 */
	public static int lastId = 0;

	public static String JSONKEY_MAP = "devices";
	public static String JSONKEY_ID = "_id";
	public static String JSONKEY_MODEL = "model";
	public static String JSONKEY_FIRMWARE = "firmware";
	public static String JSONKEY_SERIALNUMBER = "serial_number";
	public static String JSONKEY_USERID = "user_id";
	public static String JSONKEY_DIVES = "dives";

	private int _id;
	private int deviceModel;
	private long deviceFirmware;
	private String serialNumber;
	private int userId;
	private ArrayList<String> dives = new ArrayList<>();

	
	public DevicesJsonData() {

	}

	
	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getModel() {
		return deviceModel;
	}

	public void setModel(int deviceModel) {
		this.deviceModel = deviceModel;
	}

	public long getFirmware() {
		return deviceFirmware;
	}

	public void setFirmware(long deviceFirmware) {
		this.deviceFirmware = deviceFirmware;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Returns the live list, so adding to it changes what toJsonObject later writes.
	 */
	public ArrayList<String> getDives() {
		return dives;
	}

	public void setDives(ArrayList<String> dives) {
		this.dives = dives;
	}

	public static DevicesJsonData fromEquipment(DcEquipmentBase equipment){
		DevicesJsonData thisDevice = new DevicesJsonData();
		thisDevice.setId(lastId);
		thisDevice.setModel(equipment.model.id);
		thisDevice.setSerialNumber(equipment.serialNumber.toString());
		thisDevice.setFirmware(equipment.firmwareVersion.encode());
		thisDevice.setUserId(UsersJsonData.lastId);
		// Starts with an empty dives list, so toJsonObject writes an empty array for a new device.
		thisDevice.setDives(new ArrayList<>());
		return thisDevice;
	}

	public static DevicesJsonData fromJsonObject(JsonObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		DevicesJsonData devicesJsonData = new DevicesJsonData();

		// getInt and getString throw if a key is missing or holds another JSON type, so every
		// scalar key is required.
		devicesJsonData.setId(jsonObject.getInt(JSONKEY_ID));
		devicesJsonData.setSerialNumber(jsonObject.getString(JSONKEY_SERIALNUMBER));
		devicesJsonData.setModel(jsonObject.getInt(JSONKEY_MODEL));
		devicesJsonData.setFirmware(jsonObject.getJsonNumber(JSONKEY_FIRMWARE).longValue());
		devicesJsonData.setUserId(jsonObject.getInt(JSONKEY_USERID));

		ArrayList<String> dives = new ArrayList<>();
		// getJsonArray returns null for a missing key, so the loop below needs the dives array to
		// be present in the input.
		JsonArray jsonDives = jsonObject.getJsonArray(JSONKEY_DIVES);
		for (int index = 0; index < jsonDives.size(); index++){
			dives.add(jsonDives.getString(index));
		}
		devicesJsonData.setDives(dives);

		return devicesJsonData;
	}

	/**
	 * add rejects a null string value, so serialNumber must be set before calling. A record
	 * holding three dives yields a dives array of three strings in list order.
	 */
	public static JsonObject toJsonObject(DevicesJsonData devicesJsonData) {

		JsonObjectBuilder builder = Json.createObjectBuilder();

		builder
		.add(JSONKEY_ID, devicesJsonData.getId())
		.add(JSONKEY_MODEL, devicesJsonData.getModel())
		.add(JSONKEY_FIRMWARE, devicesJsonData.getFirmware())
		.add(JSONKEY_SERIALNUMBER, devicesJsonData.getSerialNumber())
		.add(JSONKEY_USERID, devicesJsonData.getUserId());

		JsonArrayBuilder insertedDives = Json.createArrayBuilder();
		for (int index = 0; index < devicesJsonData.getDives().size(); index++){
			insertedDives.add(devicesJsonData.getDives().get(index));
		}
		builder
		.add(JSONKEY_DIVES, insertedDives.build());

		return builder.build();
	}
}

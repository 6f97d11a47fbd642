/*
 * Holds one dive's summary and maps it to and from a javax.json object keyed by the JSONKEY
 * constants. The date travels as a decimal string of epoch milliseconds: toJsonObject writes it
 * and fromJsonObject parses it back. The numeric fields travel as JSON numbers. Start time is kept
 * on the bean and shown by toString, but neither JSON mapping reads or writes it.
 */
package com.obterel.jsondata;

import com.obterel.tasks.DcToolContext;

import java.sql.Time;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DivesJsonData {

	public static String JSONKEY_MAP = "dives";
	public static String JSONKEY_DIVEID = "dive_id";
	public static String JSONKEY_DEVICEID = "device_id";
	public static String JSONKEY_DATE = "date";
	public static String JSONKEY_STARTIME = "start_time";
	public static String JSONKEY_RUNTIME = "runtime";
	public static String JSONKEY_MAXDEPTH = "max_depth";
	public static String JSONKEY_AVGDEPTH = "avg_depth";
	public static String JSONKEY_DIVEMODE = "dive_mode";
	public static String JSONKEY_LOCATIONID = "location_id";

	private int diveId;
	private String deviceId;
	private Date date;
	private Time startTime;
	private int maxDepth;
	private int avgDepth;
	private int runtime;
	private int diveMode;
	private String locationId;

	/**
	 * Logs under the DcToolContext category rather than under this class's own name.
	 */
	private static final Logger Log = LoggerFactory.getLogger(DcToolContext.class);
	
	/**
	 * Uses -1 and empty strings as placeholders and the current time as the date, while runtime
	 * stays 0 and start time stays null. Because the string fields and the date are non-null, a
	 * default instance can be passed to toJsonObject without a null rejection.
	 */
	public DivesJsonData(){
		this.diveId = -1;
		this.deviceId = "";
		this.date = new Date();
		this.maxDepth = -1;
		this.avgDepth = -1;
		this.diveMode = -1;
		this.locationId = "";
	}
	
	/**
	 * The Date reference is shared with the source, so mutating it on one instance changes the
	 * other.
	 */
	public DivesJsonData(DivesJsonData diveData){
		this.diveId = diveData.getDiveId();
		this.deviceId = diveData.getDeviceId();
		this.date = diveData.getDate();
		this.maxDepth = diveData.getMaxDepth();
		this.avgDepth = diveData.getAvgDepth();
		this.runtime = diveData.getRuntime();
		this.diveMode = diveData.diveMode;
		this.locationId = diveData.locationId;
	}
	

	public int getDiveId() {
		return diveId;
	}

	public void setDiveId(int diveId) {
		this.diveId = diveId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time dateTime) {
		this.startTime = dateTime;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public int getAvgDepth() {
		return avgDepth;
	}

	public void setAvgDepth(int avgDepth) {
		this.avgDepth = avgDepth;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public int getDiveMode() {
		return diveMode;
	}

	public void setDiveMode(int diveMode) {
		this.diveMode = diveMode;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public static DivesJsonData fromJsonObject(JsonObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		DivesJsonData divesJsonData = new DivesJsonData();

		divesJsonData.setDiveId(jsonObject.getInt(JSONKEY_DIVEID));
		// deviceId is read as a JSON string, unlike the numeric _id that DevicesJsonData writes.
		divesJsonData.setDeviceId(jsonObject.getString(JSONKEY_DEVICEID));

		Log.trace("E SONO QUI");

		// the date is stored as a string holding epoch milliseconds
		String dateS = jsonObject.getString(JSONKEY_DATE);
		Log.trace("PRENDO LA STRINGA DAL JSON: {} ", dateS);
		// Long.parseLong throws NumberFormatException unless the string is a plain decimal long.
		// For example, "1000" becomes 1000 ms after the epoch.
		long dateL = Long.parseLong(dateS);
		Log.trace("LA TRASFORMO IN UN LONG: {}", dateL);
		divesJsonData.setDate(new Date(dateL));
		Log.trace("MA QUI NON ARRIVO");


		// Runtime, the two depths and the mode must be JSON numbers, and getInt throws when any of
		// these keys is missing.
		divesJsonData.setRuntime(jsonObject.getInt(JSONKEY_RUNTIME));

		divesJsonData.setMaxDepth(jsonObject.getInt(JSONKEY_MAXDEPTH));

		divesJsonData.setAvgDepth(jsonObject.getInt(JSONKEY_AVGDEPTH));

		divesJsonData.setDiveMode(jsonObject.getInt(JSONKEY_DIVEMODE));

		divesJsonData.setLocationId(jsonObject.getString(JSONKEY_LOCATIONID));

		return divesJsonData;
	}


	/**
	 * Writes the date as String.valueOf(getTime()), so a Date of 1000 ms becomes "1000", which
	 * matches what fromJsonObject parses. A null deviceId, locationId or date makes this throw,
	 * since add rejects null strings and getDate().getTime() dereferences the date.
	 */
	public static JsonObject toJsonObject(DivesJsonData divesJsonData) {

		JsonObjectBuilder builder = Json.createObjectBuilder();

		builder
		.add(JSONKEY_DIVEID, divesJsonData.getDiveId())
		.add(JSONKEY_DEVICEID, divesJsonData.getDeviceId())
		.add(JSONKEY_DATE, String.valueOf(divesJsonData.getDate().getTime()))
		.add(JSONKEY_RUNTIME, divesJsonData.getRuntime())
		.add(JSONKEY_MAXDEPTH, divesJsonData.getMaxDepth())
		.add(JSONKEY_AVGDEPTH, divesJsonData.getAvgDepth())
		.add(JSONKEY_DIVEMODE, divesJsonData.getDiveMode())
		.add(JSONKEY_LOCATIONID, divesJsonData.getLocationId());
		Log.trace("USERS. HO AGGIUNTO TUTTI I CAMPI E DEVO INSERIRE I DEVICES");

		return builder.build();
	}

	@Override
	public String toString() {
		// Reports only the id, date, start time and location, each followed by a newline.
		StringBuilder divesJsonDataPrettified = new StringBuilder();
		divesJsonDataPrettified.append("**** Dive Info ****");
		divesJsonDataPrettified.append("DiveID="+this.getDiveId() +"\n");
		divesJsonDataPrettified.append("Date="+this.getDate() +"\n");
		divesJsonDataPrettified.append("StartTime="+this.getStartTime() +"\n");
		divesJsonDataPrettified.append("LocationId="+this.getLocationId() +"\n");
		return divesJsonDataPrettified.toString();
	}
}

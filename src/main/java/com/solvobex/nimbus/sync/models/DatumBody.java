/*
 * Plain data holder for one synced record, mapped to and from JSON by Gson through the
 * SerializedName keys. Some keys differ from the Java names, such as readingError for
 * meterErrorFlag and the underscored change_seq and fasting_tag. Fields start with defaults that
 * stay when a key is absent: empty strings for most text, "0" for value, "unspecified" for unit,
 * the text "false" for control, and null for insulin type, reading id, serial number, metadata and
 * meal.
 */
package com.solvobex.nimbus.sync.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * DatumBody stores the fields of a synced datum.
 * 
 *
 */
public class DatumBody {

	@SerializedName("guid")
	private String guid = "";
	@SerializedName("cardType")
	private String cardType = "";
	/**
	 * Kept as text rather than a number, defaulting to "0".
	 */
	@SerializedName("value")
	private String value = "0";
	@SerializedName("unit")
	private String unit = "unspecified";
	@SerializedName("mealTime")
	private String mealTime = "";
	@SerializedName("timezone")
	private String timezone = "";
	@SerializedName("timestamp")
	private String timestamp="";
	@SerializedName("deleted")
	private boolean deleted = false;
	/**
	 * Stored as text, so its default is the string "false", not a boolean.
	 */
	@SerializedName("control")
	private String control = "false";
	/**
	 * JSON key readingError maps to meterErrorFlag; the getter and setter use the Java name.
	 */
	@SerializedName("readingError")
	private boolean meterErrorFlag = false;
	@SerializedName("insulinType")
	private String insulinType = null;
	@SerializedName("meterReadingId")
	private String meterReadingId = null;
	/**
	 * Defaults to 0 when the record carries no change_seq.
	 */
	@SerializedName("change_seq")
	private int change_seq = 0;
	@SerializedName("meterSerialNumber")
	private String meterSerialNumber = null;
	/**
	 * Holds arbitrary nested JSON as a map; null when the key is absent.
	 */
	@SerializedName("metaData")
	private Map<String,Object> metaData = null;
	@SerializedName("meal")
	private String meal = null;
	/**
	 * No initializer, so false when the key is absent; mealPeriod below is likewise null by
	 * default.
	 */
	@SerializedName("fasting_tag")
	private boolean fasting_tag;
	
	@SerializedName("mealPeriod")
	private String mealPeriod;
	@SerializedName("note")
    private String note = "";
	
	public String getCardType() {
		return cardType;
	}
	public int getChange_seq() {
		return change_seq;
	}
	public String getControl() {
		return control;
	}
	/**
	 * Accessors say FastingTag while the field and JSON key use fasting_tag.
	 */
	public boolean getFastingTag() {
		return fasting_tag;
	}
	public String getGuid() {
		return guid;
	}
	public String getInsulinType() {
		return insulinType;
	}
	public String getMeal() {
		return meal;
	}
	public String getMealPeriod() {
		return mealPeriod;
	}
	public String getMealTime() {
		return mealTime;
	}
	/**
	 * Returns the stored map itself, so changes made by the caller alter this record.
	 */
	public Map<String, Object> getMetaData() {
		return metaData;
	}
	public String getMeterReadingId() {
		return meterReadingId;
	}
	public String getMeterSerialNumber() {
		return meterSerialNumber;
	}
	public String getNote() {
        return note;
    }
	public String getTimestamp() {
		return timestamp;
	}
	public String getTimezone() {
		return timezone;
	}
	public String getUnit() {
		return unit;
	}
	public String getValue() {
		return value;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public boolean isMeterErrorFlag() {
		return meterErrorFlag;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setChange_seq(int change_seq) {
		this.change_seq = change_seq;
	}
	public void setControl(String control) {
		this.control = control;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public void setFastingTag(boolean fastingTag) {
		this.fasting_tag = fastingTag;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public void setInsulinType(String insulinType) {
		this.insulinType = insulinType;
	}
	public void setMeal(String meal) {
		this.meal = meal;
	}
	public void setMealPeriod(String mealPeriod) {
		this.mealPeriod = mealPeriod;
	}
	public void setMealTime(String mealTime) {
		this.mealTime = mealTime;
	}
	public void setMetaData(Map<String, Object> metaData) {
		this.metaData = metaData;
	}
	public void setMeterErrorFlag(boolean meterErrorFlag) {
		this.meterErrorFlag = meterErrorFlag;
	}
	public void setMeterReadingId(String meterReadingId) {
		this.meterReadingId = meterReadingId;
	}
	public void setMeterSerialNumber(String meterSerialNumber) {
		this.meterSerialNumber = meterSerialNumber;
	}
	public void setNote(String note) {
        this.note = note;
    }
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public void setValue(String value) {
		this.value = value;
	}

}

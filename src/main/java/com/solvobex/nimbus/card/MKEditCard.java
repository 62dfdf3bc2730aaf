/*
 * Names the editable parts of a card, each paired with the string key held in value.
 */
package com.solvobex.nimbus.card;

public enum MKEditCard {
	//Edit Card actions
	Field("field"),
	MainValue("main_value"),
	MealTag("mealtag"),
	Timestamp("timestamp"),
	Note("note"),
	InsulinOrFasting("insulin_type");
	
	public final String value;
	
	private MKEditCard(String value){
		this.value = value;
	}
}

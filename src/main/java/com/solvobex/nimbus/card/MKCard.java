/*
 * Maps card event kinds to string keys; glucose, insulin, carbs and weight each have a value key
 * and a paired position key.
 */
package com.solvobex.nimbus.card;

public enum MKCard {
	//Events
	Glucose("glucose"),
	GlucosePosition("glucose_position"),
	Insulin("insulin"),
	InsulinPosition("insulin_position"),
	Carbs("carbs"),
	CarbsPosition("carbs_position"),
	Weight("weight"),
	WeightPosition("weight_position");
	
	public final String value;
	
	private MKCard(String value){
		this.value = value;
	}
}

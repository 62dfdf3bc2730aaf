/*
 * Declares a public class with no fields or methods.
 */
package com.solvobex.ambtsdk.lib.model;

public class SolvoBexTime
{
}

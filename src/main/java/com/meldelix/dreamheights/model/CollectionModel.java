/*
 * Carries an int, a list of strings and a second int as public fields, with no behavior of its
 * own.
 */
package com.meldelix.dreamheights.model;

import java.util.List;

public class CollectionModel
{
	public int c;
	public List<String> d;
	public int i;
}

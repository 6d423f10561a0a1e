/*
 * Stand-in for the platform's search schema type Structured: structured search criteria holding a
 * free-form query item.
 */
package com.qualara.search.schema;

public class Structured {

	private FreeFormQueryItem freeFormQueryItem;

	public FreeFormQueryItem getFreeFormQueryItem() {
		return freeFormQueryItem;
	}

	public void setFreeFormQueryItem(FreeFormQueryItem freeFormQueryItem) {
		this.freeFormQueryItem = freeFormQueryItem;
	}
}

/*
 * Holds a currency's id and display name behind read-only getters; no method here sets either
 * field.
 */
package com.velnevio.ringmd.datamodel.model.user;

/**
 * A currency: id is its code, such as "USD".
 */
public class Currency {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

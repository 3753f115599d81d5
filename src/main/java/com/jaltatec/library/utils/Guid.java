package com.jaltatec.library.utils;

import java.util.UUID;

/**
 * Row identifiers shared with the sync server.
 */
public class Guid {

	private Guid() {
	}

	/**
	 * @return a new random GUID in the usual 36-character form,
	 *         e.g. "3f2504e0-4f89-41d3-9a0c-0305e82c3301"
	 */
	public static String genCompatGuid() {
		return UUID.randomUUID().toString();
	}
}

/*
 * Stand-in for com.sromku.simple.fb.Permissions (Simple Facebook, not served by any registry; own
 * code written from its callers, not the original): the permissions the app asks Facebook for,
 * each with its Graph permission name and whether it is a publish permission.
 */
package com.sromku.simple.fb;

public enum Permissions {
	BASIC_INFO("basic_info", false),
	PUBLISH_ACTION("publish_actions", true);

	private final String value;
	private final boolean publish;

	private Permissions(String value, boolean publish) {
		this.value = value;
		this.publish = publish;
	}

	/**
	 * The permission's name as Facebook knows it.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * True for a permission that has to be asked for with a publish request, false for a read one.
	 */
	public boolean isPublish() {
		return publish;
	}
}

/*
 * Stand-in for com.sromku.simple.fb.SimpleFacebookConfiguration (Simple Facebook, not served by
 * any registry; own code written from its callers, not the original): the application id,
 * namespace, permissions and default audience SimpleFacebook uses, made with its Builder.
 */
package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.List;

import com.facebook.SessionDefaultAudience;

public class SimpleFacebookConfiguration {
	private final String appId;
	/** Kept as given; the Graph calls SimpleFacebook makes need no namespace. */
	private final String namespace;
	private final Permissions[] permissions;
	private final SessionDefaultAudience defaultAudience;

	private SimpleFacebookConfiguration(Builder builder) {
		this.appId = builder.appId;
		this.namespace = builder.namespace;
		this.permissions = builder.permissions;
		this.defaultAudience = builder.defaultAudience;
	}

	public String getAppId() {
		return appId;
	}

	public SessionDefaultAudience getDefaultAudience() {
		return defaultAudience;
	}

	/**
	 * The names of the configured read permissions (the ones a session is opened with).
	 */
	public List<String> getReadPermissions() {
		List<String> names = new ArrayList<String>();
		if (permissions != null) {
			for (Permissions permission : permissions) {
				if (!permission.isPublish()) {
					names.add(permission.getValue());
				}
			}
		}
		return names;
	}

	public static class Builder {
		private String appId;
		private String namespace;
		private Permissions[] permissions = new Permissions[0];
		private SessionDefaultAudience defaultAudience = SessionDefaultAudience.FRIENDS;

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			this.namespace = namespace;
			return this;
		}

		public Builder setPermissions(Permissions[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public Builder setDefaultAudience(SessionDefaultAudience defaultAudience) {
			this.defaultAudience = defaultAudience;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}

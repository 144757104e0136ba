/*
 * Stand-in for com.sromku.simple.fb.entities.Feed (Simple Facebook, not served by any registry;
 * own code written from its callers, not the original): a feed post (message, name, caption,
 * description, picture, link) made with its Builder, handed to SimpleFacebook.publish.
 */
package com.sromku.simple.fb.entities;

import android.os.Bundle;

public class Feed {
	private final Bundle bundle;

	private Feed(Builder builder) {
		this.bundle = new Bundle(builder.bundle);
	}

	/**
	 * The post's fields as the Graph "me/feed" parameters; fields never set are left out.
	 */
	public Bundle getBundle() {
		return new Bundle(bundle);
	}

	public static class Builder {
		private final Bundle bundle = new Bundle();

		public Builder setMessage(String message) {
			bundle.putString("message", message);
			return this;
		}

		public Builder setName(String name) {
			bundle.putString("name", name);
			return this;
		}

		public Builder setCaption(String caption) {
			bundle.putString("caption", caption);
			return this;
		}

		public Builder setDescription(String description) {
			bundle.putString("description", description);
			return this;
		}

		public Builder setPicture(String picture) {
			bundle.putString("picture", picture);
			return this;
		}

		public Builder setLink(String link) {
			bundle.putString("link", link);
			return this;
		}

		public Feed build() {
			return new Feed(this);
		}
	}
}

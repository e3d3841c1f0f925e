package com.facebook.share.model;

/** Stand-in for the Facebook SDK: what a game request dialog asks to send. */
public final class GameRequestContent {
	/**
	 * Only APP_NON_USERS exists here, while the Facebook SDK's Filters also offers APP_USERS.
	 */
	public enum Filters {
		APP_NON_USERS
	}

	private final String title;
	private final String message;
	private final String data;
	private final String to;
	private final Filters filters;

	private GameRequestContent(Builder builder) {
		title = builder.title;
		message = builder.message;
		data = builder.data;
		to = builder.to;
		filters = builder.filters;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}

	/** The recipient ids joined by commas, or null. */
	public String getTo() {
		return to;
	}

	public Filters getFilters() {
		return filters;
	}

	public static class Builder {
		private String title;
		private String message;
		private String data;
		private String to;
		private Filters filters;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setData(String data) {
			this.data = data;
			return this;
		}

		public Builder setTo(String to) {
			this.to = to;
			return this;
		}

		public Builder setFilters(Filters filters) {
			this.filters = filters;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}

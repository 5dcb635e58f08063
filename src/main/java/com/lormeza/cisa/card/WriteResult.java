package com.lormeza.cisa.card;

/**
 * Outcome of a card write; the description is a key of the messages bundle.
 */
public enum WriteResult {

	WRITE_NO_ERROR("WriteNoError"),
	INVALID_WRITE_STREAM("InvalidWriteStream"),
	CARD_AUTH_ERROR("CardAuthError"),
	CARD_WRITE_ERROR("CardWriteError");

	private final String description;

	WriteResult(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}

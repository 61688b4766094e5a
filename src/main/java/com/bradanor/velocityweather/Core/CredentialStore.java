package com.bradanor.velocityweather.Core;

/**
 * Holds the API key and secret; both are replaced together.
 */
class CredentialStore {
	private String key;
	private String secret;

	synchronized void setKeyAndSecret(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	synchronized String getKey() {
		return key;
	}

	synchronized String getSecret() {
		return secret;
	}
}

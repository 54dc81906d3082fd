package com.veldano.util;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the media server's send signature: one change (a key and its value) and when it
 * was seen. Equal changes are the same signature while fresh.
 */
public class SendSignature {

	// how long a signature stays fresh
	static final long TTL_MS = 2000L;

	private final String key;

	private final String value;

	private final long created = System.currentTimeMillis();

	private SendSignature(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static SendSignature build(String key, String value) {
		return new SendSignature(key, value);
	}

	public static Predicate<SendSignature> isExpired() {
		return signature -> System.currentTimeMillis() - signature.created > TTL_MS;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SendSignature)) {
			return false;
		}
		SendSignature other = (SendSignature) obj;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

}

package org.springframework.tsf.core.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A tag carried with a request. Two tags are equal when their keys are, so putting a tag again
 * replaces the value of the one with its key.
 */
public class Tag {

	private String key;

	private String value;

	private Set<ControlFlag> flags = new HashSet<>();

	/**
	 * For JSON.
	 */
	private Tag() {
	}

	/**
	 * A null flags array gives a tag without flags.
	 */
	public Tag(String key, String value, ControlFlag... flags) {
		this.key = key;
		this.value = value;
		if (flags != null) {
			this.flags.addAll(Arrays.asList(flags));
		}
	}

	public Tag(Tag tag) {
		this.key = tag.key;
		this.value = tag.value;
		this.flags = new HashSet<>(tag.flags);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Set<ControlFlag> getFlags() {
		return flags;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Tag)) {
			return false;
		}
		return Objects.equals(key, ((Tag) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	@Override
	public String toString() {
		return "Tag{" + key + "=" + value + ", flags=" + flags + '}';
	}

	public enum ControlFlag {
		/**
		 * Passed on by the service that received it to the services it calls.
		 */
		TRANSITIVE,
		/**
		 * Used by unit (cell) routing.
		 */
		IN_UNIT
	}

	/**
	 * What tags are read for.
	 */
	public enum Scene {
		UNIT,
		SLEUTH,
		NO_SPECIFIC
	}
}

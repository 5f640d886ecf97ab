/*
 * Country with a code, a name, a dialling code and its states, plus a nested State that is
 * compared and hashed by id only.
 */
package com.velnevio.ringmd.datamodel.model.user;

/**
 * A country with its dialling code and states.
 */
public class Country {

	public static class State {
		private int id;
		private String name;

		/**
		 * Equality is by id alone.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof State && ((State) o).id == id;
		}

		@Override
		public int hashCode() {
			// Returns the id, so equal States hash alike in a HashSet or as HashMap keys.
			return id;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	private int id;
	private String code;
	private String name;
	private String phone_code;
	private State[] states;

	public String getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneCode() {
		return phone_code;
	}

	public State[] getStates() {
		// Returns the array itself, possibly null, so a caller's changes to it change this
		// Country.
		return states;
	}
}

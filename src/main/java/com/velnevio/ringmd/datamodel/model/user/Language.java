/*
 * Mutable language record whose identity is its numeric id alone: equals compares only ids,
 * getLocale falls back to the ISO 639-1 code, and toString shows the English name.
 */
package com.velnevio.ringmd.datamodel.model.user;

public class Language {
	private String english_name;
	private int id;
	private String iso6391_code;
	private String locale;
	private String native_name;

	/**
	 * Builds a placeholder that carries only a display name, copied into both name fields. Every
	 * placeholder has id -1, so equals treats any two placeholders as the same language. Locale
	 * and code stay null.
	 */
	public static Language getDummyLanguage(String nativeName) {
		Language language = new Language();
		language.native_name = nativeName;
		language.english_name = nativeName;
		language.id = -1;
		return language;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Language)) {
			return false;
		}

		Language other = (Language) o;
		return getId() == other.getId();
	}

	public String getEnglishName() {
		return english_name;
	}

	public int getId() {
		return id;
	}

	public String getIso6391Code() {
		return iso6391_code;
	}

	/**
	 * Returns null only when neither the locale nor the ISO code is set.
	 */
	public String getLocale() {
		if (locale != null) {
			return locale;
		}
		return iso6391_code;
	}

	public String getNativeName() {
		return native_name;
	}

	public void setEnglishName(String english_name) {
		this.english_name = english_name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIso6391Code(String iso6391_code) {
		this.iso6391_code = iso6391_code;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setNativeName(String native_name) {
		this.native_name = native_name;
	}

	@Override
	public String toString() {
		return english_name;
	}
}

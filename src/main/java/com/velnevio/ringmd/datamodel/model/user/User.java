/*
 * Base account model shared by the Patient and Provider subclasses, carrying identity, contact
 * details, avatar, balance, languages, role, status and several server-set flags. Identity is the
 * numeric id alone: equals and hashCode both use only it. Several getters normalise raw values,
 * mapping empty text to null or a default, and deriving the status code and initials. The whole
 * object crosses a Parcel as one JSON string through the shared Gson. A shared instance with the
 * public role is built on first request.
 */
package com.velnevio.ringmd.datamodel.model.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import app.api.RequestFacade;

import java.util.ArrayList;
import java.util.List;

public class User implements Parcelable {
	public class ExternalAuth {
		public long id;
		public String external_source;
		public String external_id;
	}

	public class UIConfigs {
		private boolean sg_gp_clinic_visit;
		private String symptom_prefill;

		public boolean allowSgClinicVisit() {
			return sg_gp_clinic_visit;
		}

		public String getPrefilledSymptom() {
			return symptom_prefill;
		}
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return RequestFacade.getGson().fromJson(in.readString(), User.class);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
	public static final String GENDER_FEMALE = "female";
	public static final String GENDER_MALE = "male";
	private static final String ROLE_ADMIN = "admin";
	public static final String ROLE_PUBLIC = "public";
	private static final String ROLE_SUPER_ADMIN = "superadmin";
	public static final String ROLE_TEMP = "temp";

	public static final int STATUS_OFFLINE = 1;
	public static final int STATUS_ONLINE = 2;
	public static final int STATUS_PENDING_OFFLINE = 4;
	public static final int STATUS_PENDING_ONLINE = 5;

	/*
	 * shared user with the public role
	 * **/
	private static User publicUser;

	/**
	 * Synchronized so that concurrent first calls build only one instance. Every caller gets that
	 * same object, so changes made through it are seen by all.
	 */
	public static synchronized User getPublicUser() {
		if (publicUser == null) {
			publicUser = new User();
			publicUser.role = ROLE_PUBLIC;
		}
		return publicUser;
	}

	private int age;

	private String authentication_token;

	private String avatar;
	private String balance;
	private float balance_amount;

	private Country country;
	private Country.State country_state;
	private String currency;
	private String current_language;
	private String default_avatar_color;
	private String email;
	private String initial;
	private long id;
	private List<Language> languages;
	private String large_avatar;
	private String gender;
	private int number_of_sessions;
	private int number_of_finished_sessions;
	private String friendly_id;
	private String full_name;
	private String phone_code;
	private String phone_raw_number;
	private String role;
	private String status;
	private boolean is_demo_user;
	private boolean is_doctor_instant;
	private boolean agree_on_newsletter;
	private int statusInt;

	private String jwt_token;

	private ExternalAuth[] external_auths;

	private boolean purchased;

	private boolean need_to_update_user_info;

	private boolean system;

	boolean no_avatar;

	boolean approved;

	private UIConfigs ui_configs;

	/**
	 * Defaults to true for every user. Like no_avatar and approved, it is package-visible so
	 * subclasses can read or set it directly.
	 */
	boolean can_send_message = true;

	private boolean isRenCi = false;
	private boolean messaged;
	private boolean support;

	private boolean no_password;

	public User() {
	}

	public User(long id, String fullName) {
		this.id = id;
		this.full_name = fullName;
	}

	public boolean canSendMessage() {
		return can_send_message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Matches any User subclass with the same id, so a Patient and a Provider with equal ids
		// are equal; null fails the instanceof check.
		if (!(o instanceof User)) {
			return false;
		}

		User u = (User) o;
		return (getId() == u.getId());
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves. This stays consistent
		// with equals, since both depend only on the id.
		long id = getId();
		return (int) (id ^ (id >>> 32));
	}

	public int getAge() {
		return age;
	}

	public String getAuthToken() {
		return authentication_token;
	}

	public String getAvatar() {
		// Hides any stored URL while no_avatar is set; a successful setAvatar clears that flag.
		return (no_avatar) ? null : avatar;
	}

	public String getBalance() {
		return balance;
	}

	public float getBalanceAmount() {
		return balance_amount;
	}

	public Country getCountry() {
		return country;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCurrentLanguage() {
		return current_language;
	}

	public String getDefaultAvatarColor() {
		if (default_avatar_color != null && !default_avatar_color.isEmpty()) {
			return default_avatar_color;
		}
		return "CBCBCB";
	}

	public String getEmail() {
		return email;
	}

	public ExternalAuth[] getExternalAuths() {
		return external_auths;
	}

	public String getFriendlyId() {
		return friendly_id;
	}

	public String getGender() {
		// An empty gender string is reported as null, so callers need only a null check.
		if (gender != null && gender.isEmpty()) {
			return null;
		}
		return gender;
	}

	public long getId() {
		return id;
	}

	/**
	 * A non-empty stored initial wins. Otherwise the result is the uppercased first character of
	 * the trimmed full name, or an empty string when the name is blank.
	 */
	public String getInitial() {
		if (initial != null && !initial.isEmpty()) {
			return initial;
		}

		String name = getName().trim();
		String ini = (name.isEmpty()) ? "" : name.substring(0, 1)
				.toUpperCase();
		int index = name.lastIndexOf(' ');
		if (index > 0) {
			ini += name.substring(index + 1, index + 2);
		}

		if (ini.isEmpty()) {
			return "";
		} else {
			return ini.substring(0, 1);
		}
	}

	public String getJwtToken() {
		return jwt_token;
	}

	public List<Language> getLanguages() {
		if (languages == null) {
			languages = new ArrayList<Language>();
		}
		return languages;
	}

	public String getLargeAvatar() {
		// Falls back to getAvatar, so the result is also null when no_avatar is set and there is
		// no large avatar.
		if (large_avatar != null && !large_avatar.isEmpty()) {
			return large_avatar;
		}
		return getAvatar();
	}

	public String getName() {
		return (full_name != null) ? full_name : "";
	}

	public int getNumberOfFinishedSesions() {
		return number_of_finished_sessions;
	}

	public int getNumberOfSessions() {
		return number_of_sessions;
	}

	public String getPhoneCode() {
		if (phone_code == null || phone_code.isEmpty()) {
			return null;
		}

		return phone_code;
	}

	public String getPhoneRawNumber() {
		return phone_raw_number;
	}

	public String getRole() {
		// Empty role text becomes null, which the static role checks in the subclasses treat as no
		// match.
		if (role != null && role.isEmpty()) {
			return null;
		}
		return role;
	}

	public Country.State getState() {
		return country_state;
	}

	public int getStatus() {
		// Zero marks the cached code as not yet derived. The text status "online" maps to
		// STATUS_ONLINE, anything else including null maps to STATUS_OFFLINE, and the result is
		// stored. A value given to setStatus is returned as it is, except 0, which makes the next
		// call derive the code again.
		if (statusInt == 0) {
			statusInt = ("online".equals(status)) ? STATUS_ONLINE
					: STATUS_OFFLINE;
		}
		return statusInt;
	}

	public UIConfigs getUIConfigs() {
		return ui_configs;
	}

	public boolean isAdmin() {
		// Reads the raw role field, so an empty role is simply not admin.
		return ROLE_ADMIN.equals(role) || ROLE_SUPER_ADMIN.equals(role);
	}

	public boolean isAgreeOnNewsletter() {
		return agree_on_newsletter;
	}

	/**
	 * Base users count as approved and never as full profiles; Provider overrides isApproved, and
	 * both subclasses override isFullProfile.
	 */
	public boolean isApproved() {
		return true;
	}

	public boolean isFullProfile() {
		return false;
	}

	public boolean isDemoUser() {
		return is_demo_user;
	}

	public boolean isGTCUser() {
		// True when any external auth entry has a source equal, ignoring case, to one fixed source
		// name; a null array gives false.
		boolean result = false;
		ExternalAuth[] externalAuths = getExternalAuths();
		if (externalAuths != null) {
			for (ExternalAuth externalAuth : externalAuths) {
				if ("globetrekker"
						.equalsIgnoreCase(externalAuth.external_source)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public boolean isInstantDoctor() {
		return is_doctor_instant;
	}

	public boolean isMessaged() {
		return messaged;
	}

	public boolean isNeedToUpdate() {
		return need_to_update_user_info;
	}

	public boolean isNoPassword(){
		return no_password;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public boolean isRenCi() {
		return isRenCi;
	}

	public boolean isSupport() {
		return support;
	}

	public boolean isSystem() {
		return system;
	}

	public void setAuthToken(String token) {
		this.authentication_token = token;
	}

	public void setAvatar(String url) {
		// A null URL, or one that is not http or https, is ignored and leaves both the stored URL
		// and no_avatar unchanged.
		if (url != null && URLUtil.isNetworkUrl(url)) {
			this.avatar = url;
			no_avatar = false;
		}
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public void setCountryState(Country.State state) {
		country_state = state;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setCurrentLanguage(String locale) {
		this.current_language = locale;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setJwtToken(String jwtToken) {
		jwt_token = jwtToken;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}

	public void setName(String fullName) {
		this.full_name = fullName;
	}

	public void setPhoneCode(String code) {
		this.phone_code = code;
	}

	public void setPhoneRawNumber(String number) {
		this.phone_raw_number = number;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setStatus(int status) {
		statusInt = status;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads this single JSON string back into a plain User, so each subclass writes
		// and reads its own parcel.
		String json = RequestFacade.getGson().toJson(this);
		dest.writeString(json);
	}
}

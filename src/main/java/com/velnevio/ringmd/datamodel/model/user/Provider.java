/*
 * Doctor or practitioner variant of User that holds training history, specialities, practice
 * addresses, licence data, prices and verification documents. The role checks are static and
 * null-safe. copy and the parcel methods all move the whole object as JSON through the shared
 * Gson. canHandleRequest matches an instant request against this provider's speciality ids and the
 * inherited language list, and the speciality list also drives isFullProfile and isNeedToUpdate.
 * List getters create and store empty lists on demand, so edits to a returned list change the
 * provider.
 */
package com.velnevio.ringmd.datamodel.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.doctor.Fellowship;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.doctor.Residency;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.doctor.VerificationDocuments;

import java.util.ArrayList;
import java.util.List;

public class Provider extends User {
	public final static String ROLE_DOCTOR = "doctor";
	public final static String ROLE_PRACTITIONER = "practitioner";

	public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
		@Override
		public Provider createFromParcel(Parcel in) {
			return RequestFacade.getGson().fromJson(in.readString(), Provider.class);
		}

		@Override
		public Provider[] newArray(int size) {
			return new Provider[size];
		}
	};

	/**
	 * Produces a separate Provider by writing the argument to JSON and parsing it back, so nested
	 * lists and objects are rebuilt rather than shared. Anything the shared Gson does not write is
	 * absent from the copy.
	 */
	public static Provider copy(Provider provider) {
		Gson gson = RequestFacade.getGson();
		return gson.fromJson(gson.toJson(provider), Provider.class);
	}

	public static boolean isDoctor(User user) {
		return user != null && ROLE_DOCTOR.equals(user.getRole());
	}

	public static boolean isPractitioner(User user) {
		return user != null && ROLE_PRACTITIONER.equals(user.getRole());
	}

	/**
	 * True when the role equals either the doctor role or the practitioner role; null users and
	 * other roles give false.
	 */
	public static boolean isProvider(User user) {
		return (isDoctor(user) || isPractitioner(user));
	}

	private String display_price;

	private List<Fellowship> fellowships;
	private List<MedicalSchool> medical_schools;
	private List<Residency> residencies;
	private List<String> awards;
	private ArrayList<Speciality> specialities;

	private String introduction;

	private List<PracticeAddress> practice_addresses;
	private String full_name_without_title;

	private String license_number;

	private String link;
	private String suffix;
	private String tax_number;
	private String title;
	private String video_url;
	private List<String> affiliations;

	private Country licenseCountry;

	private String licenseState;

	private String last_sign_in_date;

	private float price;
	private float price_for_short;
	private VerificationDocuments verification_documents;
	private long profileId;

	private long favorite_ship_id;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Both filters must pass. A null or empty id list in the request accepts anything; otherwise
	 * at least one requested id must appear in this provider's list. For example, request
	 * specialities {3, 7} against provider specialities 5 and 7 match on 7, but if the provider
	 * has no languages, a request for language {2} fails and the result is false.
	 */
	public boolean canHandleRequest(InstantRequest request) {
		boolean specMatch = false;
		int[] requestSpecIds = request.getSpecialtyIds();
		if (requestSpecIds == null || requestSpecIds.length == 0) {
			specMatch = true;
		} else {
			// getSpecialties creates an empty list if needed, so a provider with no specialities
			// never matches a non-empty speciality request.
			ArrayList<Speciality> specialties = getSpecialties();
			for (Speciality spec : specialties) {
				int id = spec.getId();
				for (int reqSpeId : requestSpecIds) {
					if (id == reqSpeId) {
						specMatch = true;
						break;
					}
				}

				// The inner break only leaves the id loop; this check stops the scan of further
				// specialities once a match is found.
				if (specMatch) {
					break;
				}
			}
		}

		if (!specMatch) {
			return false;
		}

		boolean langMatched = false;
		int[] reqLangIds = request.getLanguageIds();
		if (reqLangIds == null || reqLangIds.length == 0) {
			langMatched = true;
		} else {
			List<Language> languages = getLanguages();
			for (Language language : languages) {
				int id = language.getId();
				for (int reqLangId : reqLangIds) {
					if (id == reqLangId) {
						langMatched = true;
						break;
					}
				}

				if (langMatched)
					break;
			}
		}

		return langMatched;
	}

	public List<String> getAffiliations() {
		if (affiliations == null) {
			affiliations = new ArrayList<String>();
		}
		return affiliations;
	}

	public List<String> getAwards() {
		if (awards == null) {
			awards = new ArrayList<String>();
		}
		return awards;
	}

	public String getDisplayPrice() {
		return display_price;
	}

	public long getFavoriteId() {
		return favorite_ship_id;
	}

	public List<Fellowship> getFellowships() {
		if (fellowships == null) {
			fellowships = new ArrayList<Fellowship>();
		}
		return fellowships;
	}

	public String getFullNameWithoutTitle() {
		return full_name_without_title;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getLastSignInDate() {
		return last_sign_in_date;
	}

	public Country getLicenseCountry() {
		return licenseCountry;
	}

	/**
	 * Returns an empty string for a null licence number without storing it.
	 */
	public String getLicenseNumber() {
		if (license_number == null) {
			return "";
		}
		return license_number;
	}

	public String getLicenseState() {
		return licenseState;
	}

	public String getLink() {
		return link;
	}

	public List<MedicalSchool> getMedicalSchools() {
		if (medical_schools == null) {
			medical_schools = new ArrayList<MedicalSchool>();
		}
		return medical_schools;
	}

	public List<PracticeAddress> getPracticeAddresses() {
		if (practice_addresses == null) {
			practice_addresses = new ArrayList<PracticeAddress>();
		}
		return practice_addresses;
	}

	public float getPrice() {
		// A zero or negative main price falls back to price_for_short; for example, a price of 0
		// with price_for_short 15 gives 15.
		if (price > 0) {
			return price;
		}

		return price_for_short;
	}

	public float getPriceForShort() {
		return price_for_short;
	}

	public long getProfileId() {
		return profileId;
	}

	public List<Residency> getResidencies() {
		if (residencies == null) {
			residencies = new ArrayList<Residency>();
		}
		return residencies;
	}

	/**
	 * Returns the ids in list order. Unlike getSpecialties, it leaves a null list null and returns
	 * a new empty array instead.
	 */
	public int[] getSpecialityIds() {
		if (specialities == null) {
			return new int[0];
		} else {
			int size = specialities.size();
			int[] ids = new int[size];
			for (int i = 0; i < size; i++) {
				ids[i] = specialities.get(i).getId();
			}
			return ids;
		}
	}

	public ArrayList<Speciality> getSpecialties() {
		if (specialities == null) {
			specialities = new ArrayList<Speciality>();
		}
		return specialities;
	}

	/**
	 * Builds a new list of the specialities whose level equals the argument, so changes to it do
	 * not reach the field; returns an empty list when none match.
	 */
	public ArrayList<Speciality> getSpecialties(final int level) {
		ArrayList<Speciality> specialities = new ArrayList<Speciality>();
		if (this.specialities != null) {
			for (Speciality spec : this.specialities) {
				if (spec.getLevel() == level) {
					specialities.add(spec);
				}
			}
		}
		return specialities;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getTaxNumber() {
		return tax_number;
	}

	public String getTitle() {
		return title;
	}

	public VerificationDocuments getVerificationDocuments() {
		return verification_documents;
	}

	public String getVideoUrl() {
		return video_url;
	}

	@Override
	public boolean isApproved() {
		return approved;
	}

	/**
	 * Requires an avatar (no_avatar false) plus non-null licence and passport entries in the
	 * verification documents; if any part is missing, the result is false.
	 */
	public boolean isDocumentsUploaded() {
		boolean uploaded = false;
		if (!no_avatar) {
			if (verification_documents != null) {
				uploaded = (verification_documents.getLicense() != null
						&& verification_documents.getPassport() != null);
			}
		}

		return uploaded;
	}

	public boolean isFavorited() {
		// Any positive favourite id counts as favourited, so setFavoriteId(0) clears it.
		return favorite_ship_id > 0;
	}

	@Override
	public boolean isFullProfile() {
		return (specialities != null && !specialities.isEmpty());
	}

	@Override
	public boolean isNeedToUpdate() {
		return (super.isNeedToUpdate() || (specialities == null || specialities
				.isEmpty()));
	}

	public void setAffiliations(List<String> affiliations) {
		this.affiliations = affiliations;
	}

	public void setAwards(List<String> awards) {
		this.awards = awards;
	}

	public void setFavoriteId(long id) {
		this.favorite_ship_id = id;
	}

	public void setFellowships(List<Fellowship> fellowships) {
		this.fellowships = fellowships;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setLicenseNumber(String licenseNumber) {
		license_number = licenseNumber;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setMedicalSchools(List<MedicalSchool> schools) {
		medical_schools = schools;
	}

	public void setPracticeAddresses(List<PracticeAddress> practiceAddresses) {
		practice_addresses = practiceAddresses;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setProfileId(long id) {
		profileId = id;
	}

	public void setResidencies(List<Residency> residencies) {
		this.residencies = residencies;
	}

	public void setSpecialities(ArrayList<Speciality> specialities) {
		this.specialities = specialities;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setTaxNumber(String taxNumber) {
		tax_number = taxNumber;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVideoUrl(String videoUrl) {
		this.video_url = videoUrl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String json = RequestFacade.getGson().toJson(this);
		dest.writeString(json);
	}
}

/*
 * Patient variant of User that adds a birthday, ethnic group, insurance and identity numbers, a
 * health profile, addresses and document lists. Most getters replace a null field with an empty
 * string or list and store it, so callers get the live field and changes to a returned list
 * persist. A parcel carries the whole patient as a single JSON string, written and read through
 * the shared Gson. The health profile decides both isFullProfile and the fallback age.
 */
package com.velnevio.ringmd.datamodel.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;

import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.patient.HealthProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Patient extends User {
	public final static String ROLE_PATIENT = "patient";

	public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
		@Override
		public Patient createFromParcel(Parcel in) {
			return RequestFacade.getGson().fromJson(in.readString(), Patient.class);
		}

		@Override
		public Patient[] newArray(int size) {
			return new Patient[size];
		}
	};

	/**
	 * Null-safe; true only when the role text equals the patient role exactly.
	 */
	public static boolean isPatient(User user) {
		return user != null && ROLE_PATIENT.equals(user.getRole());
	}

	private String birthday;
	private String ethnic_group;
    private String insurance_id;
	private HealthProfile profile;
	private List<PracticeAddress> addresses;

	private String ic_number;
	private List<Document> photo_identifications;

	private List<Document> medical_reports;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Creates and keeps an empty list on the first call, so adding to the result changes this
	 * patient's addresses.
	 */
	public List<PracticeAddress> getAddresses() {
		if (addresses == null) {
			addresses = new ArrayList<PracticeAddress>();
		}
		return addresses;
	}

	@Override
	public int getAge() {
		int age = super.getAge();
		if (age == 0 && profile != null) {
			Calendar c = Calendar.getInstance();
			age = c.get(Calendar.YEAR) - profile.getBornYear();
		}

		return age;
	}

	public String getBirthday() {
		if (birthday == null) {
			birthday = "";
		}
		return birthday;
	}

	public int getBornYear() {
		if (profile != null) {
			return profile.getBornYear();
		}
		return 0;
	}

	public String getEthnicGroup() {
		if (ethnic_group == null) {
			ethnic_group = "";
		}
		return ethnic_group;
	}

	public PracticeAddress getFirstAddress() {
		// Unlike getAddresses, this does not create the list; it returns null when the list is
		// missing or empty.
		if (addresses != null && addresses.size() > 0) {
			return addresses.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the first identification whose isFront is true, or null when none is, which includes
	 * an empty list.
	 */
	public Document getFrontIdentification() {
		List<Document> documents = getIdentifications();
		for (Document document : documents) {
			if (document.isFront()) {
				return document;
			}
		}

		return null;
	}

	public HealthProfile getHealthProfile() {
		return profile;
	}

	public String getIcNumber() {
		if (ic_number == null) {
			ic_number = "";
		}
		return ic_number;
	}

	public List<Document> getIdentifications() {
		if (photo_identifications == null) {
			photo_identifications = new ArrayList<Document>();
		}
		return photo_identifications;
	}

    public String getInsuranceNumber() {
        if (insurance_id == null) {
            insurance_id = "";
        }

        return insurance_id;
    }

	public List<Document> getMedicalReports() {
		if (medical_reports == null) {
			medical_reports = new ArrayList<Document>();
		}
		return medical_reports;
	}

	@Override
	public boolean isFullProfile() {
		return (profile != null);
	}

	public void setAddresses(List<PracticeAddress> addresses) {
		this.addresses = addresses;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEthnicGroup(String ethnicGroup) {
		ethnic_group = ethnicGroup;
	}

	public void setFirstAddress(PracticeAddress address) {
		// Goes through getAddresses so a null list is created first; the address then replaces
		// index 0 or becomes the only entry.
		List<PracticeAddress> addresses = getAddresses();
		if (addresses.isEmpty()) {
			addresses.add(address);
		} else {
			addresses.set(0, address);
		}
	}

	public void setIcNumber(String icNumber) {
		ic_number = icNumber;
	}

    public void setInsuranceNumber(String insuranceNumber) {
        this.insurance_id = insuranceNumber;
    }

	public void setProfile(HealthProfile profile) {
		this.profile = profile;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String json = RequestFacade.getGson().toJson(this);
		dest.writeString(json);
	}

	public Patient() {
        can_send_message = true;
	}
}

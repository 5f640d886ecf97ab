/*
 * Holds app configuration: build flavor names and flags, plus instance settings with public fields
 * such as booking limits, keys and a nested Site of UI switches. Static helpers read the instance
 * held by RingApplication and fall back to flavor-based defaults when it or its field is null. The
 * static initializer sets only the e-video-doc flag true, so every flavor check here resolves
 * against that.
 */
package com.velnevio.ringmd.datamodel.model;

import com.velnevio.ringmd.application.RingApplication;

public class ApiInformation {

    public static final String FLAVOR_RINGMD = "core";
    public static final String FLAVOR_VIDEO_DOC = "videodoc";
    public static final String FLAVOR_E_VIDEO_DOC = "evideodoc";
    public static final String FLAVOR_VHI = "vhi";
    public static final String FLAVOR_PH = "ph";

    /**
     * These are assigned once in the static block below rather than inline; IS_PH alone is set
     * where it is declared.
     */
    public static final boolean IS_RINGMD;
    public static final boolean IS_VIDEO_DOC;
    public static final boolean IS_E_VIDEO_DOC;
    public static final boolean IS_VHI;
    public static final boolean IS_PH = false;

    public static final int DEFAULT_TIME_SLOT_BLOCK = 15;

    /**
     * Inner, non-static class, so each Site instance belongs to an ApiInformation instance. Its
     * is_ methods come from the flavor flags rather than from its fields, so with the current
     * flags the symptom checkbox, intro video and drawer sub-menu are all off and filtering
     * providers by country is always on.
     */
    public class Site {

        public String url_privacy;
        public String url_terms;
        public String support_number;
        public String patient_support_slug;
        public String doctor_support_slug;
        public boolean ui_require_profile_verification_documents;
        public boolean ui_require_profile_ic_number;
        public boolean ui_require_profile_insurance_id;
        public boolean ui_enable_prescription;
        public boolean ui_enable_referral;
        public boolean ui_enable_diagnosis;
        public boolean ui_enable_mc;
        public String how_it_works_url;

        public boolean is_show_checkbox_in_symptom_screen() {

            return IS_VIDEO_DOC;
        }

        public boolean is_show_intro_video() {

            return IS_RINGMD;
        }

        public boolean is_show_sub_menu_in_drawer() {

            return IS_RINGMD;
        }

        public boolean is_filter_providers_by_country() {

            return true;
        }
    }

    public String android_required_version;
    public String android_required_login_version = "1.0";

    public String operating_hours;

    public String stripe_publishable_key;
    public Site site;
    /**
     * These defaults stay in effect unless the fields are assigned later.
     */
    public int max_booking_days_ahead = 14;
    public int max_booking_time_slot = 3;
    public int time_slot_duration_in_minutes = 15;
    public String[] instant_call_restrict_to_countries;
    public String opentok_key;

    static {
        IS_E_VIDEO_DOC = true;
        IS_RINGMD = false;
        IS_VHI = false;
        IS_VIDEO_DOC = false;
    }

    public static boolean is_show_tutorials_screen() {

        return IS_RINGMD;
    }

    /**
     * A non-null list on the application's instance wins. Otherwise the flavor decides: video-doc,
     * e-video-doc and VHI get {"IE","GB"}, all others {"US"}; with the current flags the fallback
     * is {"IE","GB"}.
     */
    public static String[] getInstantCallRestrictToCountries() {

        if (RingApplication.getApiInformation() != null && RingApplication.getApiInformation().instant_call_restrict_to_countries != null) {
            return RingApplication.getApiInformation().instant_call_restrict_to_countries;
        } else if (IS_VIDEO_DOC || IS_E_VIDEO_DOC || IS_VHI) {
            return new String[] {"IE", "GB"};
        } else {
            return new String[] {"US"};
        }
    }

    /**
     * Matching ignores case, so "gb" matches "GB" in the fallback list; a null country matches
     * nothing and gives false.
     */
    public static boolean isInstantCallCountry(String country) {

        for (String isoCode : getInstantCallRestrictToCountries()) {
            if (isoCode.equalsIgnoreCase(country)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs site to be set; true selects the patient slug, false the doctor slug.
     */
    public String getSupportAccount(boolean isPatient) {

        if (isPatient) {
            return site.patient_support_slug;
        } else {
            return site.doctor_support_slug;
        }

    }


}

/*
 * Holds a patient's health questionnaire answers, mostly as strings: yes/no questions hold
 * "true"/"false" text, usage questions hold frequency words, and most yes/no answers have a
 * companion free-text details field. Several getters replace a null answer with a default and
 * store it, so reading a profile can change it. isSameProfile compares two profiles field by
 * field, sorting both family-history lists in place first so that the nested FamilyHistoryDetail
 * ordering and equality decide that part of the result. deepCopy produces an independent copy
 * through a Gson round trip.
 */
package com.velnevio.ringmd.datamodel.model.patient;

import android.text.TextUtils;

import app.api.RequestFacade;
import app.util.HtmlUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HealthProfile {
    /**
     * These match the text Boolean.parseBoolean reads as true or false, so a flag set to
     * OPTION_YES turns on the detail comparisons in isSameProfile.
     */
    public static final String OPTION_YES = "true";
    public static final String OPTION_NO = "false";

    /**
     * FREQUENCY_NEVER is the value that the tobacco, alcohol and recreational-drug getters store
     * when their field is null.
     */
    public static final String FREQUENCY_NEVER = "none";
    public static final String FREQUENCY_RARELY = "rarely";
    public static final String FREQUENCY_DAILY = "daily";

    /**
     * These are the units getHeightInKm recognises; any other non-empty unit is treated as
     * centimetres.
     */
    public static final String HEIGHT_UNIT_FT = "ft";
    public static final String HEIGHT_UNIT_IN = "in";
    public static final String HEIGHT_UNIT_CM = "cm";
    public static final String FAMILY_OPTION_PARENT = "parent";
    public static final String FAMILY_OPTION_GRANDPARENT = "grandparent";
    public static final String FAMILY_OPTION_SIBLING = "sibling";

    /**
     * The bounds and the fallback are in kilometres, the unit that getHeightInKm returns.
     */
    public static final float USER_HEIGHT_MIN = 0.0003f; // 30cm
    public static final float USER_HEIGHT_MAX = 0.003f; // 3m
    public static final float USER_HEIGHT_DEFAULT = 0.00165f; //1.65m

    private int profile_completed_step;
    private String occupation;
    private int born_year;
    /**
     * height is in whatever unit height_unit names; only getHeightInKm converts it.
     */
    private float height;
    private String height_unit;
    /**
     * weight and weight_unit are only stored and compared; nothing in this class converts weight.
     */
    private float weight;
    private String weight_unit;
    /**
     * bmi is set from outside and is never computed from height and weight in this class.
     */
    private float bmi;
    private String tobacco_use;
    private String tobacco_use_explanation;
    private String alcohol_use;
    private String alcohol_use_explanation;
    private String use_recreational_drugs;
    private String recreational_drugs;

    /**
     * Each have/past-have/suffered flag pairs with the details field after it; isSameProfile
     * compares the details only when this profile's flag parses as true.
     */
    private String past_have_cancers;
    private String past_cancers;
    private String sufferred_trauma;
    private String trauma_details;
    private String have_surgeries;
    private String surgery_details;
    private String have_drug_allergies;
    private String drug_allergies;

    private String have_other_allergies;
    private String other_allergies;
    private String have_life_threatening_allergies;
    private String allergy_reaction_details;
    private String medications;
    private String medical_treatments;

    /**
     * Either list may be null; getMedicalConditions sorts medical_conditions in place whenever it
     * is present.
     */
    private List<String> medical_conditions;
    private List<FamilyHistoryDetail> family_histories;

    /**
     * Serialises src to JSON and parses it back with the shared Gson from RequestFacade, so the
     * copy gets new lists and nested objects and editing it leaves src unchanged; only fields that
     * Gson writes survive the trip.
     */
    public static HealthProfile deepCopy(final HealthProfile src) {
        Gson gson = RequestFacade.getGson();
        return gson.fromJson(gson.toJson(src), HealthProfile.class);
    }

    public String getAlcoholUse() {
        // A null value is replaced by FREQUENCY_NEVER and written back, so the field stays
        // non-null after the first read; getTobaccoUse and getRecreationalDrugsUse follow the same
        // pattern.
        if (alcohol_use == null) {
            alcohol_use = FREQUENCY_NEVER;
        }
        return alcohol_use;
    }

    public String getAlcoholUseDetails() {
        return alcohol_use_explanation;
    }

    public float getBmi() {
        return bmi;
    }

    public int getBornYear() {
        return born_year;
    }

    public int getCompletedStep() {
        return profile_completed_step;
    }

    public String getDrugAllergies() {
        return drug_allergies;
    }

    public List<FamilyHistoryDetail> getFamilyHistories() {
        // A null list yields a fresh empty list that is not stored, so adding to the result does
        // not change the profile; setFamilyHistories must be used instead.
        if (family_histories == null) {
            return new ArrayList<>();
        }
        return family_histories;
    }

    public String getHadSurgeries() {
        return have_surgeries;
    }

    public String getHaveDrugAllergies() {
        return have_drug_allergies;
    }

    public String getHaveLifeThreatenAllergies() {
        return have_life_threatening_allergies;
    }

    public String getHaveOtherAllergies() {
        return have_other_allergies;
    }

    public String getHaveSufferedTrauma() {
        return sufferred_trauma;
    }

    public float getHeight() {
        return height;
    }


    /**
     * @return height in Km
     */
    public float getHeightInKm() {
        // Converts height to kilometres according to height_unit, then replaces any result outside
        // USER_HEIGHT_MIN..USER_HEIGHT_MAX with USER_HEIGHT_DEFAULT.
        float heightInKm = 0f;
        // A zero or negative height, or an empty unit, leaves the result at 0, which is below
        // USER_HEIGHT_MIN and therefore yields the default.
        if (!TextUtils.isEmpty(height_unit) && height > 0) {
            switch (height_unit) {
                case HEIGHT_UNIT_IN: //inches
                    heightInKm = height * 0.000025400f; // (inches * 25.4 = mm) / 1,000,000 = Km
                    break;
                case HEIGHT_UNIT_FT: // feet
                    // For example, 5.5 ft gives 5.5 * 0.0003048 = 0.0016764 km, which is inside
                    // the range.
                    heightInKm = height * 0.000304800f; //(feet * 12 inches * 25.4 = mm) / 1,000,000 = Km
                    break;
                case HEIGHT_UNIT_CM: //cm
                // Any unrecognised unit is read as centimetres: 170 with unit "cm" gives 170 /
                // 100000 = 0.0017 km.
                default:
                    heightInKm = height / 100000f; // cm / 100,000 = Km
                    break;
            }
        }

        //max: 3m (9.8425 ft), min: 30 cm (0.9843 ft)
        if (heightInKm > USER_HEIGHT_MAX || heightInKm < USER_HEIGHT_MIN) {
            // This is reached for 400 cm (0.004 km) just as for a missing height; values exactly
            // on either bound count as in range.
            return USER_HEIGHT_DEFAULT; //default height: 1.65 m
        }

        return heightInKm;
    }

    public String getHeightUnit() {
        return height_unit;
    }

    public String getLifeThreatenAllergyDetails() {
        return allergy_reaction_details;
    }

    public List<String> getMedicalConditions() {
        if (medical_conditions == null) {
            return new ArrayList<>();
        }
        // Sorts the stored list itself into case-sensitive String order on every call, so the
        // caller receives, and may modify, the profile's own list rather than a copy.
        Collections.sort(medical_conditions);
        return medical_conditions;
    }

    public String getMedications() {
        return medications;
    }

    public String getOccupation() {
        // As in getOtherMedicalTreatments and getPastCancers, a null value is written back as an
        // empty string on first read.
        if (occupation == null) {
            occupation = "";
        }
        return occupation;
    }

    public String getOtherAllergies() {
        return other_allergies;
    }

    public String getOtherMedicalTreatments() {
        if (medical_treatments == null) {
            medical_treatments = "";
        }
        return medical_treatments;
    }

    public String getPastCancers() {
        if (past_cancers == null) {
            past_cancers = "";
        }
        return past_cancers;
    }

    public String getPastHaveCancers() {
        return past_have_cancers;
    }

    public String getRecreationalDrugsDetails() {
        return recreational_drugs;
    }

    public String getRecreationalDrugsUse() {
        if (use_recreational_drugs == null) {
            use_recreational_drugs = FREQUENCY_NEVER;
        }
        return use_recreational_drugs;
    }

    public String getSurgeryDetails() {
        return surgery_details;
    }

    public String getTobaccoUse() {
        if (tobacco_use == null) {
            tobacco_use = FREQUENCY_NEVER;
        }
        return tobacco_use;
    }

    public String getTobaccoUseDetails() {
        return tobacco_use_explanation;
    }

    public String getTraumaDetails() {
        return trauma_details;
    }

    public float getWeight() {
        return weight;
    }

    public String getWeightUnit() {
        return weight_unit;
    }

    /**
     * Compares every answer of this profile and other. A unit counts only when its value is
     * non-zero, and each details field counts only when this profile's matching flag parses as
     * true. For example, past_have_cancers "true" with different past_cancers gives false, while
     * "false" ignores past_cancers entirely.
     */
    public boolean isSameProfile(HealthProfile other) {
        // Sorting in place orders each stored family-history list by descending id, so the
        // order-sensitive List.equals at the end can match lists entered in different orders;
        // entries that share an id keep their current relative order. A null list only sorts a
        // throwaway empty list.
        Collections.sort(getFamilyHistories());
        Collections.sort(other.getFamilyHistories());
        // Floats must match exactly with ==. The frequency answers go through their getters, so a
        // null answer is turned into "none" on both profiles before comparison, and
        // getMedicalConditions also sorts both condition lists in place.
        return HtmlUtils.equalsIgnoreCaseOrBothEmpty(occupation, other.occupation)
                       && born_year == other.born_year && height == other.height && bmi == other.bmi && (
                       height == 0 || HtmlUtils.equalsIgnoreCaseOrBothEmpty(height_unit,
                                                                            other.height_unit))
                       && weight == other.weight && (weight == 0 || HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                weight_unit, other.weight_unit))
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(getTobaccoUse(),
                                                                other.getTobaccoUse())
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(tobacco_use_explanation,
                                                                other.tobacco_use_explanation)
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(getAlcoholUse(), other.getAlcoholUse())
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(alcohol_use_explanation,
                                                                other.alcohol_use_explanation)
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(getRecreationalDrugsUse(),
                                                                other.getRecreationalDrugsUse())
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(recreational_drugs,
                                                                other.recreational_drugs)
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(past_have_cancers,
                                                                other.past_have_cancers) && (!Boolean.parseBoolean(
                past_have_cancers) || HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                past_cancers, other.past_cancers)) && HtmlUtils.equalsIgnoreCaseOrBothEmpty(sufferred_trauma,
                                                                                            other.sufferred_trauma) && (!Boolean.parseBoolean(
                sufferred_trauma) || HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                trauma_details, other.trauma_details)) && HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                have_surgeries, other.have_surgeries) && (!Boolean.parseBoolean(have_surgeries) || HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                surgery_details, other.surgery_details)) && HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                have_drug_allergies, other.have_drug_allergies) && (!Boolean.parseBoolean(
                have_drug_allergies) || HtmlUtils.equalsIgnoreCaseOrBothEmpty(drug_allergies,
                                                                              other.drug_allergies)) && HtmlUtils.equalsIgnoreCaseOrBothEmpty(
                have_other_allergies, other.have_other_allergies) && (!Boolean.parseBoolean(
                have_other_allergies) || HtmlUtils.equalsIgnoreCaseOrBothEmpty(other_allergies,
                                                                               other.other_allergies))
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(have_life_threatening_allergies,
                                                                other.have_life_threatening_allergies)
                       && (!Boolean.parseBoolean(have_life_threatening_allergies)
                                   || HtmlUtils.equalsIgnoreCaseOrBothEmpty(allergy_reaction_details,
                                                                            other.allergy_reaction_details))
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(medications, other.medications)
                       && HtmlUtils.equalsIgnoreCaseOrBothEmpty(medical_treatments, other.medical_treatments)
                       && HtmlUtils.sameItems(getMedicalConditions(), other.getMedicalConditions(), false)
                       && getFamilyHistories().equals(other.getFamilyHistories());
    }

    public void setAlcoholUse(String alcohol_use) {
        this.alcohol_use = alcohol_use;
    }

    public void setAlcoholUseDetails(String alcohol_use_explanation) {
        this.alcohol_use_explanation = alcohol_use_explanation;
    }

    public void setBmi(float bmi) {
        this.bmi = bmi;
    }

    public void setBornYear(int born_year) {
        this.born_year = born_year;
    }

    public void setCompletedStep(int profile_completed_step) {
        this.profile_completed_step = profile_completed_step;
    }

    public void setDrugAllergies(String drug_allergies) {
        this.drug_allergies = drug_allergies;
    }

    public void setFamilyHistories(List<FamilyHistoryDetail> family_histories) {
        // The list is kept by reference; isSameProfile later sorts it in place, which also
        // reorders the caller's list.
        this.family_histories = family_histories;
    }

    public void setHadSurgeries(String have_surgeries) {
        this.have_surgeries = have_surgeries;
    }

    public void setHaveDrugAllergies(String have_drug_allergies) {
        this.have_drug_allergies = have_drug_allergies;
    }

    public void setHaveLifeThreatenAllergies(String have_life_threatening_allergies) {
        this.have_life_threatening_allergies = have_life_threatening_allergies;
    }

    public void setHaveOtherAllergies(String have_other_allergies) {
        this.have_other_allergies = have_other_allergies;
    }

    public void setHaveSufferedTrauma(String sufferred_trauma) {
        this.sufferred_trauma = sufferred_trauma;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setHeightUnit(String height_unit) {
        // Values other than HEIGHT_UNIT_FT and HEIGHT_UNIT_IN are read as centimetres by
        // getHeightInKm.
        this.height_unit = height_unit;
    }

    public void setLifeThreatenAllergyDetails(String allergy_reaction_details) {
        this.allergy_reaction_details = allergy_reaction_details;
    }

    public void setMedicalConditions(List<String> medical_conditions) {
        // The list is kept by reference; every call to getMedicalConditions sorts it in place.
        this.medical_conditions = medical_conditions;
    }

    public void setMedications(String medications) {
        this.medications = medications;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setOtherAllergies(String other_allergies) {
        this.other_allergies = other_allergies;
    }

    public void setOtherMedicalTreatments(String medical_treatments) {
        this.medical_treatments = medical_treatments;
    }

    public void setPastCancers(String past_cancers) {
        this.past_cancers = past_cancers;
    }

    public void setPastHaveCancers(String past_have_cancers) {
        this.past_have_cancers = past_have_cancers;
    }

    public void setRecreationalDrugsDetails(String recreational_drugs) {
        this.recreational_drugs = recreational_drugs;
    }

    public void setRecreationalDrugsUse(String use_recreational_drugs) {
        this.use_recreational_drugs = use_recreational_drugs;
    }

    public void setSurgeryDetails(String surgery_details) {
        this.surgery_details = surgery_details;
    }

    public void setTobaccoUse(String tobacco_use) {
        this.tobacco_use = tobacco_use;
    }

    public void setTobaccoUseDetails(String tobacco_use_explanation) {
        this.tobacco_use_explanation = tobacco_use_explanation;
    }

    public void setTraumaDetails(String trauma_details) {
        this.trauma_details = trauma_details;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setWeightUnit(String weight_unit) {
        this.weight_unit = weight_unit;
    }

    /**
     * One answer to a family-history question: which condition (id and name), which relative, and
     * optional explanation text. Its equals and compareTo let isSameProfile sort and compare the
     * lists.
     */
    public static class FamilyHistoryDetail implements Comparable<FamilyHistoryDetail> {
        String explanation;
        int family_history_id;
        String family_history_name;
        /**
         * member is the only field that equals compares while ignoring case.
         */
        String member;

        @Override
        public boolean equals(Object other0) {
            if (other0 != null && other0 instanceof FamilyHistoryDetail) {
                FamilyHistoryDetail other = (FamilyHistoryDetail) other0;
                // The id must match, name and explanation must match exactly (TextUtils.equals
                // treats two nulls as equal), and member must match ignoring case, with two null
                // members counting as equal.
                return this.family_history_id == other.family_history_id && TextUtils.equals(this.family_history_name,
                        other.family_history_name) && (this.member == null ? other.member == null
                               : this.member.equalsIgnoreCase(other.member))
                               && TextUtils.equals(this.explanation, other.explanation);
            }
            return false;

        }

        public String getExplanation() {
            return explanation;
        }

        public int getFamilyHistoryId() {
            return family_history_id;
        }

        public String getFamilyHistoryName() {
            return family_history_name;
        }

        public String getMember() {
            return member;
        }

        public void setExplanation(String explanation) {
            this.explanation = explanation;
        }

        public void setFamilyHistoryId(int family_history_id) {
            this.family_history_id = family_history_id;
        }

        public void setFamilyHistoryName(String family_history_name) {
            this.family_history_name = family_history_name;
        }

        public void setMember(String member) {
            this.member = member;
        }

        @Override
        public int compareTo(FamilyHistoryDetail o) {
            if (o == null) {
                return 1;
            }

            // Orders by descending id: with ids 3 and 7, comparing 3 to 7 gives 7 - 3 = 4, so 3
            // sorts after 7; a null argument sorts before this one.
            return o.family_history_id - this.family_history_id;
        }
    }
}

/*
 * Holds three option lists, countries, languages and specialties, and reports through dataMissing
 * whether any of them is still absent.
 */
package com.velnevio.ringmd.datamodel.model;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Language;

import java.util.List;

public class SearchOption {
    private List<Country> countries;
    private List<Language> languages;
    private List<Speciality> specialties;

    /**
     * True when any list is null; an empty list counts as present.
     */
    public boolean dataMissing() {
        return countries == null || languages == null || specialties == null;
    }

    public List<Country> getCountries() {
        return countries;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public List<Speciality> getSpecialties() {
        return specialties;
    }
}

/*
 * Pairs a fixed search term with its result list; the list stays null until setResults is called.
 */
package com.velnevio.ringmd.datamodel.model;

import java.util.List;

public class SearchResults<T> {
    private final String term;
    private List<T> results;

    public SearchResults(String term) {
        this.term = term;
    }

    public List<T> getResults() {
        return results;
    }

    public String getTerm() {
        return term;
    }

    public void setResults(List<T> list) {
        results = list;
    }
}

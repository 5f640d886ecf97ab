/*
 * Describes one family-history choice with an id, a display label and a flag for whether the
 * choice asks for an explanation, and orders choices by label with any "others" entry placed last.
 */
package com.velnevio.ringmd.datamodel.model.patient;

public class FamilyHistory implements Comparable<FamilyHistory> {
    public static final String OTHER = "others";
    private int id;
    private String label;
    private boolean need_explanation;

    public FamilyHistory(final int id, final String label, boolean need_explanation) {
        this.id = id;
        this.label = label;
        this.need_explanation = need_explanation;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isNeedExplanation() {
        return need_explanation;
    }

    /**
     * A label equal to OTHER in any case sorts after every other label; a null argument sorts
     * after this one; all remaining labels use case-sensitive String order.
     */
    @Override
    public int compareTo(FamilyHistory o) {
        if (o == null) {
            return -1;
        }

        if (OTHER.equalsIgnoreCase(label)) {
            return 1;
        }

        if (OTHER.equalsIgnoreCase(o.label)) {
            return -1;
        }

        return label.compareTo(o.label);
    }
}

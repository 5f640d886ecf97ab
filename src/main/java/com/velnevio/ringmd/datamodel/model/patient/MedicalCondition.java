/*
 * Describes one selectable medical condition, optionally nested under a parent condition through
 * parent_id, and orders conditions so that each parent is directly followed by its own children.
 */
package com.velnevio.ringmd.datamodel.model.patient;

public class MedicalCondition implements Comparable<MedicalCondition> {
    public static final String OTHER="other";
    private int id;
    private String label;
    private String name;
    private int parent_id;
    private boolean need_explanation;

    public MedicalCondition(final int id, final String label, final String name, final int parentId, boolean need_explanation) {
        this.id = id;
        this.label = label;
        this.name = name;
        this.parent_id = parentId;
        this.need_explanation = need_explanation;
    }

    /**
     * @return parent id if exists, else return its id
     * */
    private int getGroupId() {
        // A parent_id of zero or below counts as having no parent.
        if(parent_id>0){
            return parent_id;
        }

        return id;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parent_id;
    }

    public boolean isNeedExplanation() {
        return need_explanation;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Groups are ordered by ascending group id; for example, a child of parent 2 compared with a
     * top-level item with id 4 gives 2 - 4 = -2, so the child comes first.
     */
    @Override
    public int compareTo(MedicalCondition o) {
        if(o==null){
            return -1;
        }

        // Within one group the parent comes first, then ordinary children by label, then children
        // needing an explanation by label, and finally any child named "other" in any case.
        if(this.getGroupId() == o.getGroupId()){
            //parent item
            if(this.parent_id==0){
                return -1; //parent go first
            }

            //parent item
            if(o.parent_id==0){
                return 1;//parent go first
            }

            if("other".equalsIgnoreCase(name) && !"other".equalsIgnoreCase(o.name)){
                return 1; //other go last
            }

            if("other".equalsIgnoreCase(o.name) && !"other".equalsIgnoreCase(name)){
                return -1; //other go last
            }

            //need explanation goes last
            if(need_explanation && !o.need_explanation){
                return 1;
            }

            if(!need_explanation && o.need_explanation){
                return -1;
            }

            return label.compareTo(o.label);
        }
        return this.getGroupId() - o.getGroupId();
    }


}

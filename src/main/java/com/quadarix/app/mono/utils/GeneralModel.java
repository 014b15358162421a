/*
 * Simple item with an id, a name and a selection flag, plus a comparator that orders items by name
 * without regard to case.
 */
package com.quadarix.app.mono.utils;

import java.util.Comparator;

public class GeneralModel {

    String id, id2, name;
    private boolean isSelected;
    private Object obj;

    /**
     * Both names are upper-cased with the default locale before comparison, so each name must be
     * non-null.
     */
    public static final Comparator<GeneralModel> STU_NAME_COMPARATOR = (generalModel, equipmentModel2) ->
            generalModel.getName().toUpperCase().compareTo(equipmentModel2.getName().toUpperCase());


    public GeneralModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Leaves id and name null and the selection flag false.
     */
    public GeneralModel() {

    }

    public GeneralModel(String id, String name, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.isSelected = isSelected;
    }

}

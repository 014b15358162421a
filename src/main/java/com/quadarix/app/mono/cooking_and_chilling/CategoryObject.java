/*
 * Serializable value holding a category's name, id and hand-probe number. toString returns the
 * name, so the object displays as its name wherever it is converted to text.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import java.io.Serializable;

public class CategoryObject implements Serializable {

    private int categoryId;
    private String categoryName;
    private int handprobeNo;

    /**
     * The constructor takes the name first, then the id, which is a different order from the field
     * declarations.
     */
    public CategoryObject(String categoryName,  int categoryId, int handprobeNo){
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.handprobeNo = handprobeNo;
    }

    public int getCategoryId(){
        return categoryId;
    }

    public String getCategoryName(){
        return categoryName;
    }


    public int getHandprobeNo() {
        return handprobeNo;
    }

    @Override
    public String toString(){
        return categoryName;
    }
}

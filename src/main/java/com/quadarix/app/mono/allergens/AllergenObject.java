package com.quadarix.app.mono.allergens;

/**
 * Object for an Allergen.
 **/

public class AllergenObject {

    private String name;
    private int prodId;

}

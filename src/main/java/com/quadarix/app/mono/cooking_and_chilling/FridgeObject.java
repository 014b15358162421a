/*
 * Serializable holder declaring private fields for a unit number, name, temperature, area and site
 * codes, ids, limits, hand-probe number and image, with no methods of its own.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import java.io.Serializable;

public class FridgeObject implements Serializable {

    private int unitNo;
    private String name;
    private String temp;
    private String areaCode;
    private String siteCode;
    private int categoryId;
    private int productId;
    private String upperLimit;
    private String lowerLimit;
    private int handprobeNo;
    private int image;

}

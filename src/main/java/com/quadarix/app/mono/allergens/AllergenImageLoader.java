/*
 * Maps an allergen name to its black drawable resource by exact, case-sensitive match. Any name
 * not listed, such as "Peanuts" or "milk", returns the peanuts icon.
 */
package com.quadarix.app.mono.allergens;

import com.quadarix.app.mono.R;

public class AllergenImageLoader {
    private AllergenImageLoader(){}

    /**
     * A null name throws NullPointerException, as switching on a null String does.
     */
    public static int getIconResource(String name){
        switch (name){
            case "Sulphur": return R.drawable.sulphurdioxideblk;
            case "Chef": return R.drawable.askchefbl;
            case "Gluten": return R.drawable.glutenblk;
            case "Crustacea": return R.drawable.crustaceansblk;
            case "Milk": return R.drawable.milkblk;
            case "Lupin": return R.drawable.lupinblk;
            case "Nuts": return R.drawable.nutsblk;
            case "Sesame": return R.drawable.seasemeblk;
            case "Fish": return R.drawable.fishblk;
            case "Celery": return R.drawable.celeryblk;
            case "Mustard": return R.drawable.mustardblk;
            case "Eggs": return R.drawable.eggsblk;
            case "Soy": return R.drawable.soyablk;
            case "Molluscs": return R.drawable.molluscsblk;
            case "Shellfish": return R.drawable.shellfishblk;

            default: return R.drawable.peanutsblk;
        }
    }
}

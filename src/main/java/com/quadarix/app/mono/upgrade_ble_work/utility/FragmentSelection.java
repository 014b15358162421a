/*
 * Names the screen a Gatt activity is launched from or opens on; each constant carries a lowercase
 * string, which is passed as the selectedfragment intent extra.
 */
package com.quadarix.app.mono.upgrade_ble_work.utility;

public enum FragmentSelection {

    // To check from which screen Gatt activity is launched.
    CATEGORY("category"), PRODUCT("product"), TEMPERATURE("temperature"), NOCONTACT("nocontact"), TEMPCHECK("tempcheck"), BATCHSELECTIONTAB(
            "batchselectiontab");
    String fragmentType;

    FragmentSelection(String fragmentType) {
        this.fragmentType = fragmentType;
    }

    public String getFragmentType() {
        return fragmentType;
    }
}

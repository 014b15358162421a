/*
 * Gson root of the release JSON; its "package" object is mapped to a Package and exposed through a
 * getter.
 */
package com.quadarix.app.mono.management.app_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MonikaGoJSON {

    @SerializedName("package")
    @Expose
    private Package packageInfo;

    public Package getPackageInfo() {
        return packageInfo;
    }
}

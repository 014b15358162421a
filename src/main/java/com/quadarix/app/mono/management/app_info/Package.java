/*
 * Gson model of the release "package" object: version code and number, download URL, the
 * cancelable and blockuser integers, and a changelog list. Only the version code, version number
 * and download URL have getters here. A key missing from the JSON leaves its field null.
 */
package com.quadarix.app.mono.management.app_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Package {

    @SerializedName("currentVersionCode")
    @Expose
    private Integer currentVersionCode;
    @SerializedName("currentVersionNumber")
    @Expose
    private String currentVersionNumber;
    @SerializedName("cancelable")
    @Expose
    private Integer cancelable;
    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;
    @SerializedName("blockuser")
    @Expose
    private Integer blockuser;
    @SerializedName("changelog")
    @Expose
    private List<Changelog> changelog = null;

    public Integer getCurrentVersionCode() {
        return currentVersionCode;
    }

    public String getCurrentVersionNumber() {
        return currentVersionNumber;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}

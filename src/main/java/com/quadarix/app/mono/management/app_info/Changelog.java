/*
 * Gson model pairing a version code with its list of changelog lines; neither field has a getter.
 */
package com.quadarix.app.mono.management.app_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Changelog {

    @SerializedName("changelog")
    @Expose
    private List<String> changelogList = null;
    @SerializedName("versionCode")
    @Expose
    private Integer versionCode;

}

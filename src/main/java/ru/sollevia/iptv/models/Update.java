/*
 * Gson model with a single field, the string read from the JSON key "version".
 */
package ru.sollevia.iptv.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Update {
    @SerializedName("version")
    @Expose
    private String version;

    public String getVersion() {
        return version;
    }
}

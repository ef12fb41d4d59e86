/*
 * Gson model for one file-list entry, mapping the JSON keys path and md5 to public fields.
 */
package ru.alrivio.launcher.network;

import com.google.gson.annotations.SerializedName;

public final class Files {
    @SerializedName("path")
    public String path;

    @SerializedName("md5")
    public String md5;

    public Files(String path, String md5) {
        this.path = path;
        this.md5 = md5;
    }
}

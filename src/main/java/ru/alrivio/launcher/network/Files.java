package ru.alrivio.launcher.network;

import com.google.gson.annotations.SerializedName;

public final class Files {
    @SerializedName("path")
    public String path;

    /**
     * The field named size receives the JSON "md5" value.
     */
    @SerializedName("md5")
    public String size;

    public Files(String path, String size) {
        this.path = path;
        this.size = size;
    }
}

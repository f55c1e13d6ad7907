package org.melsavo.android.massengeschmack;

import com.google.gson.annotations.SerializedName;

public class Video
{
    // counter for generated ids, each instance gets the next one
    private static int runningID = 0;
    /**
     * The first instance gets 1 and each new instance gets the next number, counted per process.
     */
    private int id = ++runningID;

    @SerializedName("title")
    public String title = "";

    @SerializedName("guid")
    public String guid = "";

    @SerializedName("enclosure")
    public String enclosure = "";

    @SerializedName("preview")
    public String previewImageUrl = "";

    @SerializedName("description")
    public String description = "";
    // add more meta data as necessary

    public int getId()
    {
        return id;
    }
}

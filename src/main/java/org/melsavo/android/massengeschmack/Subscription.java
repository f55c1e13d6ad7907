/*
 * Holds one subscription as an id and a display title, optionally with its Magazin; Gson fills id
 * and title by those JSON names.
 */
package org.melsavo.android.massengeschmack;

import com.google.gson.annotations.SerializedName;

import org.melsavo.android.massengeschmack.json.Magazin;

public class Subscription implements Comparable<Subscription>
{
    @SerializedName("id")
    private int id = 0;

    @SerializedName("title")
    private String title = "";

    private Magazin m = null;

    public Subscription(int id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public Subscription(int id, Magazin m)
    {
        this.id = id;
        this.m = m;
        // The title comes from the Magazin, so m must not be null here.
        this.title = this.m.title;
    }

    public String getTitle()
    {
        return title;
    }

    public int getId()
    {
        return id;
    }

    public Magazin getMagazin()
    {
        return m;
    }

    @Override
    public int compareTo(Subscription v)
    {
        // Orders alphabetically by title, uppercase before lowercase, e.g. "Zebra" before "apple".
        return title.compareTo(v.title);
    }
}

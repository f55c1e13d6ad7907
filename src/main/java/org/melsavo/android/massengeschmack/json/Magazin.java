/*
 * Holds one show or section parsed by Gson, with its index and a back link that are set after
 * parsing.
 */
package org.melsavo.android.massengeschmack.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Magazin
{
	public int id = 0;
	public @SerializedName ("title") String title;
	public @SerializedName ("mags") ArrayList<Magazin> mags;
	public Magazin parent = null;
}

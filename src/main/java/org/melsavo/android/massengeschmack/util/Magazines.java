/*
 * Builds the fixed catalogue of shows and their sections from an embedded JSON string and hands
 * out one shared array. getInstance parses it with Gson on the first call. It then numbers each
 * top-level entry by its array position and each section by its position within that entry, and
 * links every section back to its entry. Later calls return the cached array without parsing
 * again.
 */
package org.melsavo.android.massengeschmack.util;

import com.google.gson.Gson;

import org.melsavo.android.massengeschmack.json.Magazin;

public class Magazines
{
	
	/**
	 * Each top-level entry has a mags list whose first item has a null title; sections carry no
	 * mags of their own, so their mags field stays null after parsing.
	 */
	private static final String src =
"[" + 
"	{ \"title\": \"Massengeschmack-TV\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Massengeschmack Intern\" }," +
"			{ \"title\": \"Das Studio\" }," +
"			{ \"title\": \"Massengeschmack Direkt\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Fernsehkritik-TV\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }," +
"			{ \"title\": \"Postecke\" }," +
"			{ \"title\": \"Interviews\" }," +
"			{ \"title\": \"Extras\" }," +
"			{ \"title\": \"Sendeschluss\" }," +
"			{ \"title\": \"Plus\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Pantoffel-TV\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Pressesch(l)au\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Pasch-TV\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Netzprediger\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }," +
"			{ \"title\": \"Interviews\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Asynchron\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}," +
"	{ \"title\": \"TonAngeber\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Hoaxilla-TV\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Sakura\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }," +
"			{ \"title\": \"Interviews\" }" +
"		]" +
"	}," +
"	{ \"title\": \"Migropolis\", \"mags\": " +
"		[" +
"			{ \"title\": null }," +
"			{ \"title\": \"Folgen\" }" +
"		]" +
"	}" +
"]";
	
	/**
	 * Null until the first getInstance call; shared by all callers, so changes to the returned
	 * objects are seen everywhere.
	 */
	private static Magazin[] magazine = null;
	
	public static Magazin[] getInstance()
	{
		if (magazine == null) {
			int parentId = 0;
			Gson gson = new Gson();
			magazine = gson.fromJson(Magazines.src, Magazin[].class);
			// Example: Fernsehkritik-TV is second in the array and gets id 1; its section Postecke
			// is third in its list and gets id 2, with parent pointing at the Fernsehkritik-TV
			// object.
			for (Magazin parent : magazine) {
				int childId = 0;
				parent.id = parentId;
				// Only top-level entries are walked for children; every one in src has a mags
				// list, which this loop relies on.
				for (Magazin child : parent.mags) {
					child.parent = parent;
					child.id = childId;
					childId++;
				}
				parentId++;
			}
		}
		return magazine;
	}
	
	/**
	 * Private so the class is only used through getInstance.
	 */
	private Magazines()
	{
		super();
	}
	

}

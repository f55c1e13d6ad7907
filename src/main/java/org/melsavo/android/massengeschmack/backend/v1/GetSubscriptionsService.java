/*
 * Describes the web API for Retrofit: all four calls request the base URL with an action query
 * parameter. The nested classes are the Gson targets, so their field names must match the JSON
 * keys. List fields start as empty lists, so a response without that key yields an empty list
 * rather than null.
 */
package org.melsavo.android.massengeschmack.backend.v1;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface GetSubscriptionsService {
    class SubscriptionMagazine {
        int pid;
        String title;
    }

    class SubscriptionResponse {
        ArrayList<SubscriptionMagazine> active_subscriptions = new ArrayList<SubscriptionMagazine>();
    }

    class ClipInfo {
        String identifier;      // unique id string
        String desc;            // description string
        String thumbnail;       // preview image
        String title;           // title of this clip
        int    pid;
    }

    class FeedResponse {
        ArrayList<ClipInfo> eps = new ArrayList< ClipInfo>();
    }

    class FileDetails {
        String url;         // download link
        String t = "";       // type of file
        String desc;        // description
        long size;          // file size

        @Override
        public String toString() {
            return String.format("FileDetails: %s", url);
        }
    }

    class ClipDetails {
        String identifier;
        ArrayList<FileDetails> files = new ArrayList<FileDetails>();

        @Override
        public String toString() {
            String retval = String.format("cd: %s |", identifier);
            if ( files != null ) {
                for ( FileDetails fd : files ) {
                    retval += fd.toString();
                }
            }
            return retval;
        }
    }

    @GET("?action=listSubscriptions")
    Call<SubscriptionResponse> listSubscriptions();

    @GET("?action=getMainFeed")
    Call<ArrayList<ClipInfo>> getMainFeed();

    @GET("?action=getFeed")
    Call<FeedResponse> getFeed(@Query("from") String from);

    /**
     * identifier takes the clip's id as listed in ClipInfo.identifier.
     */
    @GET("?action=getClip")
    Call<ClipDetails> getClip(@Query("identifier") String guid);
}

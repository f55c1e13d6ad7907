/*
 * Implements the backend against a JSON web API through Retrofit and OkHttp, with the base address
 * read once from the "mgBaseUrl" preference. Magazine and clip lists are fetched asynchronously
 * and handed to the caller's Callback as lists, with an empty list on network failure. The clip
 * URL lookup instead blocks the caller until a worker thread has written the address into the
 * Video. Username and password are shared state: read from preferences at construction, updated by
 * the preference listener, and read by the OkHttp authenticator whenever the server asks for
 * credentials.
 */
package org.melsavo.android.massengeschmack.backend.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.melsavo.android.massengeschmack.R;
import org.melsavo.android.massengeschmack.Subscription;
import org.melsavo.android.massengeschmack.Video;
import org.melsavo.android.massengeschmack.backend.IBackend;
import org.melsavo.android.massengeschmack.json.Magazin;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Backend implements IBackend, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = Backend.class.getSimpleName();
    private Retrofit mRetrofit = null;
    private Context mContext = null;
    /**
     * Credentials for HTTP basic auth; null when the preference is unset, in which case the
     * authenticator sends none.
     */
    private String mgUsername = null;
    private String mgPassword = null;
    private GetSubscriptionsService mGetSubscriptionsService = null;

    public Backend( Context ctx ) {
        mContext = ctx;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        sp.registerOnSharedPreferenceChangeListener(this);
        mgUsername = sp.getString("mgUsername", null);
        mgPassword = sp.getString("mgPassword", null);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        // OkHttp calls this after a 401 response. If the request before it was
                        // already answered with 401, the stored credentials were rejected. A toast
                        // is then posted to the main thread, because this runs on an OkHttp
                        // thread, and returning null gives up instead of retrying.
                        Response priorResponse = response.priorResponse();
                        if ( priorResponse != null && priorResponse.code() == 401 ) {
                            Handler handler = new Handler(mContext.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, mContext.getString(R.string.wrong_credentials), Toast.LENGTH_SHORT ).show();
                                }
                            });
                            return null;
                        }

                        // The password is masked in the log; only whether it is set shows.
                        Log.i(TAG, String.format("u/p: %s / %s", mgUsername, mgPassword == null ? null : "***"));
                        if ( mgPassword == null || mgUsername == null )
                            return null;        // leave unchanged

                        // Retries the same request with a Basic Authorization header built from
                        // the current username and password.
                        String credential = Credentials.basic( mgUsername, mgPassword );
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                })
                .build();
        // The base URL is read only here, so changing the preference later does not affect this
        // instance.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(sp.getString("mgBaseUrl", "https://massengeschmack.tv/api/v1/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        // Retrofit generates the implementation of the service interface from its annotations.
        mGetSubscriptionsService = mRetrofit.create(GetSubscriptionsService.class);
    }

    @Override
    public void getMagazines(Callback callback) {
        Call<GetSubscriptionsService.SubscriptionResponse> call = mGetSubscriptionsService.listSubscriptions();
        // On Android, Retrofit runs these callbacks on the main thread, so onDataReady is called
        // there.
        call.enqueue(new retrofit2.Callback<GetSubscriptionsService.SubscriptionResponse>() {
            @Override
            public void onResponse(Call<GetSubscriptionsService.SubscriptionResponse> call, retrofit2.Response<GetSubscriptionsService.SubscriptionResponse> response) {
                Log.i(TAG, "onResponse");
                // Retrofit gives a null body for unsuccessful HTTP responses, which leads to an
                // empty list for the callback.
                GetSubscriptionsService.SubscriptionResponse r = response.body();
                ArrayList<Subscription> retval = new ArrayList<Subscription>();
                if ( r != null ) {
                    for (GetSubscriptionsService.SubscriptionMagazine mag : r.active_subscriptions) {
                        Log.i(TAG, String.format("mag %s", mag.title));

                        // Each subscription is wrapped in a Magazin with no sub-magazines, keyed
                        // by the subscription's pid, to fit the Subscription type.
                        Magazin m = new Magazin();
                        m.id = mag.pid;
                        m.title = mag.title;
                        m.mags = new ArrayList<Magazin>();

                        // create old style Subscription and add to retval
                        Subscription s = new Subscription(mag.pid, m);
                        retval.add(s);
                    }

                    // Sorted by Subscription's own compareTo ordering.
                    Collections.sort(retval, new Comparator<Subscription>() {
                        @Override
                        public int compare(Subscription lhs, Subscription rhs) {
                            return lhs.compareTo(rhs);
                        }
                    });
                }
                callback.onDataReady(retval);
            }

            @Override
            public void onFailure(Call<GetSubscriptionsService.SubscriptionResponse> call, Throwable t) {
                Log.e(TAG, "onFailure", t);
                // A network failure still calls back, with an empty list.
                callback.onDataReady(new ArrayList<Video>());
            }
        });
    }

    /**
     * Fetches the clip details on a new thread and joins it, so the caller blocks until
     * v.enclosure has been written. Any failure is only logged and is not reported to the caller.
     */
    @Override
    public void getClipUrl(final Video v ) {
        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    Call<GetSubscriptionsService.ClipDetails> call = mGetSubscriptionsService.getClip(v.guid);

                    retrofit2.Response<GetSubscriptionsService.ClipDetails> r = call.execute();
                    GetSubscriptionsService.ClipDetails cd = r.body();
                    if ( cd != null ) {
                        Log.i(TAG, String.format("clipDetails: %s", cd.toString()));

                        // we use the smallest movie clip
                        long minFileSize = 0;
                        // Picks the smallest file of type "film": the first film seeds the
                        // minimum, and a later film wins when it is no larger, so on equal sizes
                        // the last one is used. Example: film sizes 500, 300, 300 set enclosure to
                        // the first URL, then to the second, then to the third.
                        for ( GetSubscriptionsService.FileDetails f : cd.files ) {
                            if ( "film".equals(f.t)) {
                                if ( minFileSize == 0 )
                                    minFileSize = f.size;

                                if ( f.size <= minFileSize ) {
                                    minFileSize = f.size;
                                    v.enclosure = f.url;
                                }
                            }
                        }

                        // make protocol-relative links absolute
                        if ( v.enclosure.startsWith("//"))
                            v.enclosure = "https:" + v.enclosure;
                    }
                } catch ( Exception xcp ) {
                    Log.e(TAG, "getClipUrl", xcp);
                }
            }
        });
        t.start();

        try {
            // join waits for the worker, which makes this a blocking call for the caller; an
            // interrupted wait is only logged.
            t.join();
        } catch ( Exception xcp ) {
            Log.e(TAG, "getClipUrl join exception", xcp);
        }
    }

    @Override
    public void getClips(Callback callback, final Subscription magazine) {
        Log.e(TAG, String.format("getClips for: (%d) %s", magazine.getId(), magazine.getTitle()));
        // An id of -1 selects the main feed. Any other id fetches that magazine's feed, sent as a
        // bracketed list such as "[12]" for id 12; Locale.ENGLISH keeps the digits ASCII whatever
        // the device locale.
        if ( magazine.getId() == -1 ) {
            // get main feed
            Call<ArrayList<GetSubscriptionsService.ClipInfo>> call = mGetSubscriptionsService.getMainFeed();
            call.enqueue(new retrofit2.Callback<ArrayList<GetSubscriptionsService.ClipInfo>>() {
                @Override
                public void onResponse(Call<ArrayList<GetSubscriptionsService.ClipInfo>> call, retrofit2.Response<ArrayList<GetSubscriptionsService.ClipInfo>> response) {
                    Log.i(TAG, "onResponse: getMainFeed");

                    ArrayList<Video> items = new ArrayList<Video>();

                    ArrayList<GetSubscriptionsService.ClipInfo> clips = response.body();
                    if ( clips != null ) {
                        // Only the identifier, thumbnail, title and description are copied; the
                        // playable URL is not in this listing and is looked up by getClipUrl from
                        // the identifier.
                        for ( GetSubscriptionsService.ClipInfo clipInfo : clips ) {
                            Log.i(TAG, String.format("clipInfo: %s", clipInfo.identifier));
                            Video v = new Video();
                            v.guid = clipInfo.identifier;
                            v.previewImageUrl = clipInfo.thumbnail;
                            v.title = clipInfo.title;
                            v.description = clipInfo.desc;
                            items.add(v);
                        }
                    }
                    callback.onDataReady( items );
                }

                @Override
                public void onFailure(Call<ArrayList<GetSubscriptionsService.ClipInfo>> call, Throwable t) {
                    Log.e(TAG, "onFailure", t);
                    callback.onDataReady(new ArrayList<Video>());
                }
            });
        } else {
            // get sub feed
            Call<GetSubscriptionsService.FeedResponse> call = mGetSubscriptionsService.getFeed(
                                                            String.format(Locale.ENGLISH, "[%d]", magazine.getId() ));
            call.enqueue(new retrofit2.Callback<GetSubscriptionsService.FeedResponse>() {
                @Override
                public void onResponse(Call<GetSubscriptionsService.FeedResponse> call, retrofit2.Response<GetSubscriptionsService.FeedResponse> response) {
                    Log.i(TAG, "onResponse: getFeed");

                    ArrayList<Video> items = new ArrayList<Video>();

                    GetSubscriptionsService.FeedResponse r = response.body();
                    if ( r != null ) {
                        // Same mapping as the main feed, reading the clips from the eps array.
                        for ( GetSubscriptionsService.ClipInfo clipInfo : r.eps ) {
                            Log.i(TAG, String.format("clipInfo: %s", clipInfo.identifier));
                            Video v = new Video();
                            v.guid = clipInfo.identifier;
                            v.previewImageUrl = clipInfo.thumbnail;
                            v.title = clipInfo.title;
                            v.description = clipInfo.desc;
                            items.add(v);
                        }
                    }
                    callback.onDataReady( items );
                }

                @Override
                public void onFailure(Call<GetSubscriptionsService.FeedResponse> call, Throwable t) {
                    Log.e(TAG, "onFailure: getFeed", t);
                    callback.onDataReady(new ArrayList<Video>());
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the credentials current for the authenticator's next challenge. Keys are matched
        // case-insensitively and other keys are ignored. A removed preference reads back as null,
        // so no credentials are sent after that.
        if ( key.equalsIgnoreCase("mgUsername") ) {
            mgUsername = sharedPreferences.getString(key, null);
        } else if ( key.equalsIgnoreCase("mgPassword") ) {
            mgPassword = sharedPreferences.getString(key, null);
        }
    }
}

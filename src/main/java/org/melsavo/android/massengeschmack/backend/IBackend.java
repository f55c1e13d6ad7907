/*
 * Declares the app's data source: lists arrive asynchronously as an untyped object through
 * Callback.onDataReady, while getClipUrl returns nothing and works on the Video it is given.
 */
package org.melsavo.android.massengeschmack.backend;

import org.melsavo.android.massengeschmack.Subscription;
import org.melsavo.android.massengeschmack.Video;

public interface IBackend {
    interface Callback {
        void onDataReady(Object o);
    }
    void getMagazines(Callback callback);
    void getClips(Callback callback, Subscription magazine);
    void getClipUrl(Video clip);
}

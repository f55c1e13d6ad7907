/*
 * Supplies the rows of a grid of videos for one subscription. update asks the backend for the
 * clips, and onDataReady swaps them into items and tells every registered observer, which makes
 * the grid ask getView for its rows again. getView fills each row from a Video and loads its
 * preview image with Picasso. Rows inflated there are kept in createdViews and report their
 * layouts to onLayoutChange, which raises the minimum height of every kept row to the tallest row
 * seen so far, so all cells end up equally high.
 */
package org.melsavo.android.massengeschmack;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.melsavo.android.massengeschmack.backend.IBackend;

/* handles the actual videos */
class PlaylistAdapter implements ListAdapter, IBackend.Callback, View.OnLayoutChangeListener
{
    private static final String TAG = PlaylistAdapter.class.getSimpleName();
    /**
     * Rows inflated by getView, keyed by the position they were first built for; recycled rows are
     * not added again, so each inflated row is held once.
     */
    private HashMap<Integer, View> createdViews = new HashMap<Integer, View>();
    /**
     * Tallest measured row so far; it only grows, except that update sets it back to 0.
     */
    private int maxItemHeight = 0;
    /**
     * Tallest title view so far; unlike the row height it is never reset.
     */
    private int maxHeadingHeight = 0;
    private ArrayList<Video> items;
    private ArrayList<DataSetObserver> observers;
    // the parent view
    private Context ctx = null;

    // settings
    private Subscription selectedMagazine = null;

    public PlaylistAdapter(Context ctx, Subscription selectedMagazine)
    {
        // defaults
        observers = new ArrayList<DataSetObserver>();
        items = new ArrayList<Video>();

        this.ctx = ctx;
        this.selectedMagazine = selectedMagazine;

        // caching
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Runtime.maxMemory is in bytes, so maxMemory is in kilobytes; with a 256 MB heap that is
        // 262144 KB, and the cache may hold 32768 KB of bitmaps.
        final int cacheSize = maxMemory / 8;       // Use 1/8th of the available memory for this memory cache.

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Matches the kilobyte unit of cacheSize, so a 100 x 100 ARGB_8888 bitmap of 40000
                // bytes counts as 39.
                return bitmap.getByteCount() / 1024;            // The cache size will be measured in kilobytes rather than number of items.
            }
        };
    }

    // fix item view height
    @Override
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
    {
        // Runs whenever a kept row is laid out; e.g. rows measuring 300 and then 340 pixels: the
        // second raises the maximum to 340, and every kept row gets a minimum height of 340.
        int h = view.getMeasuredHeight();

        maxHeadingHeight = Math.max(maxHeadingHeight, view.findViewById(R.id.videoTitle).getMeasuredHeight());

        // Only a new maximum starts the pass over all rows; a row of equal or smaller height
        // changes nothing, which ends the chain of layouts once the heights agree.
        if(maxItemHeight < h) {
            maxItemHeight = h;
            for (View v : createdViews.values()) {
                v.setMinimumHeight(maxItemHeight);
                v.findViewById(R.id.videoTitle).setMinimumHeight(maxHeadingHeight);
                // prevent infinite loop
                if(v != view) {
                    v.requestLayout();
                }
            }
        }
    }

    public void update()
    {
        if(selectedMagazine == null) {
            Log.i(TAG, "no magazine selected");
            // xxx: display message
        } else {
            // Resets the row height so a new clip list settles on its own tallest row; the title
            // height is kept.
            maxItemHeight = 0;
            // The clips arrive later through onDataReady, which puts them in place of the old
            // ones and notifies observers.
            MainActivity.getBackend(ctx).getClips(this, selectedMagazine);
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int i)
    {
        // all items clickable
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver)
    {
        observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
    {
        // ArrayList.remove returns false for an observer that was never registered, so the list is
        // then left as it was.
        try {
            observers.remove(dataSetObserver);
        } catch(Exception e) {
            // ignore errors
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Video getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Ids come from a counter bumped for each Video object, so a refresh that builds new Video
        // objects gives the same clips new ids.
        return items.get(i).getId();
    }

    @Override
    public boolean hasStableIds()
    {
        // including id of item, because item may change (e.g. after refresh)
        return false;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        Video v = items.get(position);

        View rowView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.video_item, parent, false);

            // Only freshly inflated rows are recorded and given the layout listener; a convertView
            // already has both from when it was first built.
            createdViews.put(position, rowView);

            rowView.addOnLayoutChangeListener(this);
        } else {
            rowView = convertView;
        }

        // cache title regardless of view (convertView)
        rowView.setTag(v.title);

        // keyboard disabled in preview image
        ImageButton previewImage = (ImageButton)rowView.findViewById(R.id.previewImageButton);
        previewImage.setFocusable(false);

        // A target height of 0 lets Picasso scale the image to the grid's width while keeping its
        // aspect ratio.
        Picasso.with(ctx).load(v.previewImageUrl).resize(parent.getWidth(), 0).into(previewImage);

        // set all items to max size, this prevents the grid from changing its layout every time something gets selected
        rowView.setMinimumHeight(maxItemHeight);

        TextView videoTitleView =(TextView)rowView.findViewById(R.id.videoTitle);
        videoTitleView.setText(v.title);
        // Before any layout both maxima are still 0, so the first rows get no minimum until
        // onLayoutChange has measured them.
        videoTitleView.setMinimumHeight(maxHeadingHeight);

        TextView videoDescriptionView =(TextView)rowView.findViewById(R.id.videoDescription);
        videoDescriptionView.setText(v.description);

        return rowView;
    }

    @Override
    public int getItemViewType(int i)
    {
        return 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public void onDataReady(Object data)
    {
        // XXX: make thread-safe
        items.clear();
        // The backend hands the list over as an Object; it must be an ArrayList of Video, or this
        // cast throws ClassCastException.
        items.addAll((ArrayList<Video>) data);
        // Each callback brings the whole clip list, so it replaces the old one before observers
        // redraw.
        for(DataSetObserver o: observers)
            o.onChanged();
    }


    /* XXX: display preview images here */

    private LruCache<String, Bitmap> mMemoryCache;

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        private ImageButton b = null;
        private String urldisplay = null;

        public DownloadImageTask(ImageButton b)
        {
            this.b = b;
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {
            Bitmap bitmap = null;

            urldisplay = urls[0];

            if (mMemoryCache.get(urldisplay) == null) {
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    mMemoryCache.put(urldisplay, bitmap);
                    return bitmap;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }

            // use cache
            bitmap = mMemoryCache.get(urldisplay);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (b != null)
                b.setImageBitmap(result);
        }
    }
}

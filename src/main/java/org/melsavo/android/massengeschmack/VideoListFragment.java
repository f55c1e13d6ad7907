package org.melsavo.android.massengeschmack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import org.melsavo.android.massengeschmack.dlna.DlnaDevicesAdapter;
import org.melsavo.android.massengeschmack.dlna.DlnaSubsystem;

/**
 * A fragment showing the videos of a magazine in a grid.
 */
public class VideoListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String TAG = VideoListFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private Subscription selectedMagazine = null;
    private PlaylistAdapter adapter = null;
    private GridView myListView = null;
    private MainActivity mainActivity = null;

    /**
     * The magazine is set only here. The fragment is retained across configuration changes, so a
     * rotation keeps it, and onAttach hands it the new activity.
     */
    public static VideoListFragment newInstance(Subscription selectedMagazine, MainActivity mainActivity)
    {
        VideoListFragment fragment = new VideoListFragment();
        fragment.selectedMagazine = selectedMagazine;
        fragment.mainActivity = mainActivity;
        fragment.setRetainInstance(true);

        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VideoListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The dialog is shown before the clips are requested and is closed by the observer
        // registered below.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading), true);

        // refresh videos
        if(adapter == null) {
            // The application context keeps the adapter from holding the activity.
            adapter = new PlaylistAdapter(getActivity().getApplicationContext(), selectedMagazine);
            adapter.registerDataSetObserver(new DataSetObserver()
            {
                // only close dialog if all items are loaded
                @Override
                public void onChanged()
                {
                    super.onChanged();
                    // This runs on every onChanged, so the first delivered clip list closes the
                    // dialog.
                    dialog.cancel();
                }
            });
            // The observer is registered before the request so an early onDataReady still closes
            // the dialog.
            adapter.update();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        myListView = (GridView)inflater.inflate(R.layout.fragment_video_grid, container, false);
        // use precreated adapter (for faster startups)
        myListView.setAdapter(adapter);
        myListView.setOnItemClickListener(this);

        return myListView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.i(TAG, String.format("item selected: %d", position));

        CharSequence text = "";

        Video v = adapter.getItem(position);
        if(v != null) {
            // An empty enclosure triggers getClipUrl before playback. The URL used below is read
            // from v.enclosure afterwards.
            if((v.enclosure == null) || (v.enclosure.length() == 0)) {
                MainActivity.getBackend(null).getClipUrl(v);
            }

            Log.i(TAG, String.format("playing %s", v.enclosure));

            DlnaDevicesAdapter.DeviceItem targetDevice = mainActivity.getPlayTargetDevice();
            DlnaSubsystem dlnaSubsystem = mainActivity.getDlnaSubsystem();

            if(dlnaSubsystem == null) {
                Log.i(TAG, "dlnaSubsystem == null");
            }

            if(targetDevice == null) {
                Log.i(TAG, "targetDevice == null");
            }

            if((targetDevice != null) && (targetDevice.getRemoteDevice() == null)) {
                Log.i(TAG, "remoteDevice == null");
            }

            // we have a valid target
            if((dlnaSubsystem != null) && (targetDevice != null) && (targetDevice.getRemoteDevice() != null)) {
                dlnaSubsystem.play(targetDevice.getRemoteService(), v.enclosure);
                text = getString(R.string.url_sent_to_device);
                // xxx: move display to subthread
                Toast toast = Toast.makeText(mainActivity.getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // play with device itself
                try {
                    // play selected item
                    Intent intent;
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    // The default of false selects VideoPlayerActivity when the preference was
                    // never set.
                    if (pref.getBoolean("enableAlternateVideoPlayer", false)) {
                        intent = new Intent(getActivity(), AlternateVideoPlayerActivity.class);
                    } else {
                        intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    }

                    Bundle b = new Bundle();
                    // The player activity reads the clip URL from the "url" extra.
                    b.putString("url", v.enclosure);
                    intent.putExtras(b);

                    startActivity(intent);

                } catch (Exception e) {
                    // Failures are only logged, so a failed start leaves the grid as it was.
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener
    {
        public void onFragmentInteraction(Uri uri);
    }

}

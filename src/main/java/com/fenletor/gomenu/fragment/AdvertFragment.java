/*
 * Plays one advert video once and then returns to the menu list by popping the back stack through
 * the "menuListBackStack" entry. The view setup hides the menu, builds a playback controller for a
 * one-file list and hands it with the background layout to a VideoPlayer, which is initialised and
 * started at once. A skip button and leaving the view both stop the player.
 */
package com.fenletor.gomenu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.media.PlaybackController;
import com.fenletor.media.PlaybackListener;
import com.fenletor.media.PlaybackManager;
import com.fenletor.media.VideoPlayer;

public class AdvertFragment extends Fragment {

    /**
     * Set anew on each view creation; the skip handler and onDestroyView both act on the player
     * held here.
     */
    VideoPlayer mVideoPlayer;

    public AdvertFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GoMenuUIManager.hideMenuInFragment( getActivity() );
        final View rootView = inflater.inflate(R.layout.fragment_advert, container, false);
        // The path is the two constants joined as they are, so any separator between directory and
        // file name must come from the constants themselves.
        final String[] playList = { GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.ADVERT_VIDEO };
        final LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.bg);
        PlaybackController controller = new PlaybackManager().createPlaybackController("advert");
        controller.setPlayList(playList);
        // Without looping, playback ends after one pass, which is what lets onFinish leave this
        // screen.
        controller.setLoop(false);
        mVideoPlayer = new VideoPlayer(getActivity(), layout, controller);
        mVideoPlayer.setPlaybackListener(new PlaybackListener() {
            @Override
            public void onStart(Object object) {

            }

            @Override
            public void onFinish() {
                // The inclusive pop removes the named entry and everything above it, this fragment
                // included.
                getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        mVideoPlayer.init();
        mVideoPlayer.start();

        Button btnSkipAdvert = (Button) rootView.findViewById(R.id.skipAdvert);
        btnSkipAdvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping only stops the player; this handler pops nothing itself.
                mVideoPlayer.stop();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving before the video ends stops and releases the player, so no finish callback
        // comes after this fragment is gone.
        mVideoPlayer.stop();
    }
}

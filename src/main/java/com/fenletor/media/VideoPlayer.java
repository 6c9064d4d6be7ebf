/*
 * Plays the controller's schedule in a VideoView added to a parent layout. init must run before
 * start, since start and its listeners use the view that init creates. start loads the current
 * item and installs prepared, completion and error listeners. After that, each completion or error
 * advances through getNextItem. When no item's time window contains the current time, the
 * PlaybackListener's onFinish is called instead of playing.
 */
package com.fenletor.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Calendar;

public class VideoPlayer{
    static final String TAG = "VideoPlayer";

    Context context;
    private VideoView videoView;
    ViewGroup parent;
    PlaybackController playbackController;
    PlaybackListener playbackListener;

    public VideoPlayer(Context context, ViewGroup parent, PlaybackController playbackController){
        this.context = context;
        this.parent = parent;
        this.playbackController = playbackController;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public boolean init(){
        videoView = new VideoView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params);
        parent.addView(videoView);

        return true;
    }

    /**
     * The listener must be set before this runs whenever nothing may be available, since onFinish
     * is called on it.
     */
    public void start(){
        if (!playbackController.hasItemAvailable()) {
            playbackListener.onFinish();
            return;
        }
        startUp();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A one-item list loops inside the player, because setNextVideo does nothing when
                // there is only one item.
                if (playbackController.getPlayList().size() == 1) {
                    mp.setLooping(true);
                }

                startVideoPlayback();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!playbackController.hasItemAvailable()) {
                    playbackListener.onFinish();
                    return;
                }

                setNextVideo();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                setNextVideo();
                return true;
            }
        });
    }

    public void stop(){
        videoView.stopPlayback();
    }

    /**
     * Resetting flags first makes start reload from the first available item instead of the one
     * last playing.
     */
    public void restart(){
        playbackController.resetPlayback();
        stop();
        start();
    }

    /**
     * The view stays hidden unless an item is found to load.
     */
    private void startUp()  {
        PlayItem videoItem = playbackController.getCurrentItem();
        videoView.setVisibility(View.INVISIBLE);
        if (videoItem != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.fromFile(videoItem.getFile()));
        }
    }

    /**
     * When getNextItem returns null, such as at the end without loop or with nothing available,
     * the view stays hidden and playback stops.
     */
    private void setNextVideo(){
        if (playbackController.getPlayList().size() > 1) {
            videoView.setVisibility(View.INVISIBLE);
            PlayItem nextVideoItem = playbackController.getNextItem();
            if (nextVideoItem != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(nextVideoItem.getContentUri());
            }
        }
    }

    private void startVideoPlayback() {
        // Rewinds so every prepared item plays from the beginning.
        videoView.seekTo(0);
        videoView.start();
    }

    /**
     * Waits until the soonest start time, then calls start again. At 23:00 with the next start at
     * 07:00, the difference is -16 h, and adding a day makes it 8 h. new Handler() posts to the
     * calling thread's Looper.
     */
    private void scheduleNextAvailable(){
        videoView.setVisibility(View.INVISIBLE);

        PlayItem targetItem = playbackController.getNextAvailableItem();
        Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
        Calendar targetTime = PlaybackManager.getInstance().ParseTime(targetItem.getStartTime());
        long delay = targetTime.getTimeInMillis() - currentTime.getTimeInMillis();
        if (delay <= 0){
            targetTime.add(Calendar.DAY_OF_YEAR, 1);
            delay = targetTime.getTimeInMillis() - currentTime.getTimeInMillis();
        }
        Log.i(TAG, String.format("no video available! retry after %1$dms", delay));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(runnable, delay);
    }
}

/*
 * Loads and starts the track named by the "id" argument as soon as the view is built. A Runnable
 * reposts itself every 500 ms on the main thread handler to keep the current-time label fresh. The
 * loop stops by itself once AudioPlayerManager reports no playback, and the play control starts it
 * again. onDestroyView removes any pending run, so none touches the view after it is gone.
 */
package app.cynovia.reader;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.singletons.AudioPlayerManager;

/**
 * Plays the track whose id arrives in the "id" argument and shows its name, its current time and a
 * play/pause control.
 */
public class PlayerFragment extends Fragment {
    private View rootView;
    private ImageView playButton;
    private final Handler timeHandler = new Handler();

    private final Runnable timeUpdater = new Runnable() {
        public void run() {
            // Stops when playback is not running; the play control posts it again.
            if (!AudioPlayerManager.isPlaying()) {
                return;
            }
            final TextView tv = rootView.findViewById(R.id.tvPlayerCurrentTime);
            tv.setText(AudioPlayerManager.getCurrentTimeText());
            timeHandler.postDelayed(this, 500);
        }
    };

    private void onPlayPauseClicked(View view) {
        if (AudioPlayerManager.isPlaying()) {
            AudioPlayerManager.pause();
            playButton.setImageResource(R.drawable.button_play);
        } else {
            AudioPlayerManager.play();
            playButton.setImageResource(R.drawable.button_pause);
            // Any pending run is removed before posting, so a resume never leaves two loops
            // posting side by side.
            timeHandler.removeCallbacks(timeUpdater);
            timeHandler.post(timeUpdater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player, container, false);

        // requireArguments throws when the fragment was created without arguments; a missing "id"
        // reads as 0.
        int trackId = requireArguments().getInt("id");
        AudioPlayerManager.loadTrack(trackId);
        AudioPlayerManager.play();

        final TextView tvName = rootView.findViewById(R.id.tvPlayerTrackName);
        tvName.setText(AudioPlayerManager.trackName);

        playButton = rootView.findViewById(R.id.btnPlayerPlayPause);
        // The button starts with the pause icon because playback has already begun above, before
        // any tap.
        playButton.setImageResource(R.drawable.button_pause);
        playButton.setOnClickListener(this::onPlayPauseClicked);

        timeHandler.post(timeUpdater);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timeHandler.removeCallbacks(timeUpdater);
    }
}

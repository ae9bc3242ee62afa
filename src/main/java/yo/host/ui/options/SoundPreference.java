/*
 * Provides a preference row with a volume seek bar and a short audible preview. Until the row's
 * view is bound, the value lives in volumeProgress; after binding, the seek bar holds it and
 * getVolume reads from the bar. Touching the bar creates the sound stream and ambient sound on
 * demand and starts playback, dragging changes the stream volume, and an event from the timer
 * created at bind time pauses playback. stopSoundPreview and onDetached release the audio objects
 * and the timer.
 */
package yo.host.ui.options;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import audio.AmbientSound;
import audio.SoundStream;

import platform.ThemeColors;
import platform.ThemeUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

import time.DelayedTimer;

import ui.ViewUtils;

public class SoundPreference extends Preference {
    private AmbientSound ambientSound;
    private SoundStream soundStream;
    private DelayedTimer soundTimer;
    private TextView soundNameView;
    private SeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applySoundVolume();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startSoundPreview();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Fired by soundTimer. It only pauses the sound; releasing the audio is left to
     * stopSoundPreview.
     */
    private EventDispatcher<Event> soundEventListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event e) {
            if (ambientSound != null) {
                ambientSound.setPlaying(false);
            }
        }
    };

    private int volumeProgress = 0;

    public SoundPreference(Context context) {
        super(context);
    }
    
    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applySoundVolume() {
        if (this.soundStream == null) return;
        // Progress is divided by 100, for example 40 becomes 0.4. The ambient sound's own fixed
        // 0.6 volume is set separately.
        float volume = seekBar.getProgress() / 100f;
        soundStream.setVolume(volume);
    }

    /**
     * Needs the view to be bound first, because soundTimer is created only in onBindViewHolder.
     * The stream and sound are reused across touches, and each touch restarts playback and the
     * timer.
     */
    private void startSoundPreview() {
        if (this.soundStream == null) {
            this.soundStream = new SoundStream(getContext(), "sound");
            // Matches the new stream to the current seek bar position.
            applySoundVolume();
        }
        if (this.ambientSound == null) {
            this.ambientSound = new AmbientSound(soundStream, "yolib/rain_universal1.ogg");
            this.ambientSound.setVolume(0.6f);
        }
        this.ambientSound.setPlaying(true);
        soundTimer.start();
    }

    public void stopSoundPreview() {
        if (this.ambientSound != null) {
            this.ambientSound.setPlaying(false);
            this.ambientSound.release();
            this.ambientSound = null;
        }
        if (this.soundStream != null) {
            this.soundStream.release();
            this.soundStream = null;
        }
    }

    /**
     * Before the first bind, returns the last value passed to setVolumeProgress or setVolume.
     */
    public int getVolume() {
        if (seekBar == null) return volumeProgress;
        return seekBar.getProgress();
    }

    /**
     * Plays a preview only when the view is bound and the value actually changes.
     */
    public void setVolume(int volume) {
        setVolumeProgress(volume);
        if (seekBar == null) return;
        if (seekBar.getProgress() == volume) return;
        seekBar.setProgress(volume);
        startSoundPreview();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        // On rebind, the old bar's progress is saved and its listener removed, so a reused view no
        // longer drives this preference.
        if (seekBar != null) {
            volumeProgress = seekBar.getProgress();
            seekBar.setOnSeekBarChangeListener(null);
        }
        seekBar = view.findViewById(yo.app.R.id.seekBar);
        seekBar.setProgress(volumeProgress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the seek bar handle key events as usual.
                return false;
            }
        });

        soundNameView = view.findViewById(yo.app.R.id.soundName);
        soundNameView.setText(getSummary());
        // From Android 12, the sound name uses the device theme's accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ThemeColors themeColors = ThemeUtils.resolveColors(getContext(), android.R.style.Theme_DeviceDefault_DayNight, new int[] { android.R.attr.colorAccent });
            soundNameView.setTextColor(themeColors.value);
        }
        ViewUtils.applyTextDirection(soundNameView, false);

        // Created once and kept across rebinds until onDetached.
        if (soundTimer == null) {
            soundTimer = new DelayedTimer(5000L, 1);
            soundTimer.events.addListener(soundEventListener);
        }
    }

    public void setVolumeProgress(int progress) {
        if (this.volumeProgress == progress) return;
        this.volumeProgress = progress;
    }
    
    @Override
    public void onDetached() {
        super.onDetached();

        stopSoundPreview();

        if (soundTimer != null) {
            soundTimer.events.removeListener(soundEventListener);
            soundTimer.stop();
            soundTimer = null;
        }
    }
}

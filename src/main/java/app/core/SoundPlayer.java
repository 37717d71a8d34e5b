/*
 * Plays one short answer sound at a time through MediaPlayer. playSoundIfEnabled checks the user's
 * sound preference and starts a new thread per request. That thread calls the synchronized
 * playSound, which stops and releases the previous player, then creates and starts a new one for
 * the mapped raw resource. stopSound takes the same lock to halt the current sound.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;

import com.selnevik.quizPro.R;

public final class SoundPlayer {

    public enum SoundType {
        SUCCESS,
        FAIL,
        SUCCESS2,
        PIANOWIN
    }


    public SoundPlayer(Context context, AppPreferences config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Any other value, including null, maps to 0.
     */
    private final int soundResId(SoundType sound) {
        if (sound == SoundType.SUCCESS) return R.raw.chime;
        if (sound == SoundType.FAIL) return R.raw.wrong13;
        if (sound == SoundType.SUCCESS2) return R.raw.glassbell;
        if (sound == SoundType.PIANOWIN) return R.raw.pianowin;
        return 0;
    }

    private static void playSoundOnThread(SoundPlayer soundPlayer, SoundType sound) {
        soundPlayer.playSound(sound);
    }

    /**
     * The lock keeps two threads from releasing and replacing the shared player at once. Failures
     * are printed and swallowed, so a sound that cannot load just stays silent.
     */
    public synchronized void playSound(SoundType sound) {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                try {
                    if(player != null) {
                        player.stop();
                        player.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // MediaPlayer.create returns null when the resource cannot be prepared, and the null
            // checks below turn that into no sound.
            this.mediaPlayer = MediaPlayer.create(this.context, this.soundResId(sound));
            if (this.mediaPlayer != null) {
                MediaPlayer created = this.mediaPlayer;
                if(created != null) {
                    created.setVolume(1.0F, 1.0F);
                }
            }

            player = this.mediaPlayer;
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void playSoundIfEnabled(final SoundType sound) {
        if (!this.config.isUseSound()) {
            return;
        }

        // Each call plays on its own thread, so the caller is not blocked while the player is
        // created.
        final SoundPlayer self = this;
        (new Thread(() -> playSoundOnThread(self, sound))).start();
    }

    public void playAnswerSound(int bonus) {

        // A bonus of 3 or more plays the second success sound: bonus 2 gives SUCCESS and bonus 3
        // gives SUCCESS2. Both still pass the sound preference check.
        if(bonus>=3) {
            playSoundIfEnabled(SoundType.SUCCESS2);

        } else {
            playSoundIfEnabled(SoundType.SUCCESS);

        }


    }

    public synchronized void stopSound() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            try {
                if(player != null) {
                    player.stop();
                    player.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private Context context;
    private AppPreferences config;
    private MediaPlayer mediaPlayer;

}

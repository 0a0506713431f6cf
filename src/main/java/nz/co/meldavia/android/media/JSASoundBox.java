package nz.co.meldavia.android.media;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays short sound files, each on a MediaPlayer of its own, so several may overlap. Every start
 * returns a token with which that one sound can be stopped; a player is released when its sound
 * ends or is stopped.
 */
public class JSASoundBox {

    /**
     * Identifies one sound started by {@link JSASoundBox#start(File)}.
     */
    public static final class SoundToken {

        /**
         * SoundToken does not override equals, so each start's token is distinct in mPlaying.
         */
        private final MediaPlayer mPlayer;

        private SoundToken(MediaPlayer player) {
            mPlayer = player;
        }
    }

    /**
     * Tokens whose players are not yet released. Callers and the completion listener both reach it
     * through stop(), so it is used only under its own lock.
     */
    private final Set<SoundToken> mPlaying = new HashSet<SoundToken>();

    /**
     * Prepares the file synchronously, so it is meant for short local files.
     *
     * @throws IOException if the file cannot be read or played
     */
    public SoundToken start(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        MediaPlayer player = new MediaPlayer();
        // Made before prepare so the completion listener below can capture it.
        final SoundToken token = new SoundToken(player);
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // The player is released before the exception is rethrown unchanged, so a failed start
            // holds no player.
            player.release();
            throw e;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop(token);
            }
        });
        // Registered before start: a completion arriving first would find no token, and the player
        // would never be released.
        synchronized (mPlaying) {
            mPlaying.add(token);
        }
        player.start();
        return token;
    }

    /**
     * Stops the sound and releases its player; a token whose sound has already ended or been
     * stopped is ignored.
     */
    public void stop(SoundToken token) {
        if (token == null) {
            return;
        }
        synchronized (mPlaying) {
            // Only the caller that removes the token releases the player, so completion and an
            // explicit stop never both release it.
            if (!mPlaying.remove(token)) {
                return;
            }
        }
        if (token.mPlayer.isPlaying()) {
            token.mPlayer.stop();
        }
        token.mPlayer.release();
    }

}

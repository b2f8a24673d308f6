package lex.mexicomusic.biz;

import android.content.Context;

/**
 * Player preferences of the audio screen.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return the player type to use. The app plays everything through AudioService, so it is
     *          always PlayerType.STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

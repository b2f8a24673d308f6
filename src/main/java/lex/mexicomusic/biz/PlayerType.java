package lex.mexicomusic.biz;

/**
 * Kind of player the audio screen uses. Audio is streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}

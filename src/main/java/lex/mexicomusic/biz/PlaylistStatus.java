package lex.mexicomusic.biz;

/**
 * Status of the playlist manager's last load, expand or save. It is stored by name in the
 * manager's shared preferences and sent by name in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /**
     * Loaded, and the saved file was young enough.
     */
    FRESH,
    /**
     * The saved file was older than the allowed age, so nothing was loaded.
     */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}

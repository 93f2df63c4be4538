package com.VALLELIA.JennieSoloMp3;

/**
 * The state of a playlist manager's last load, expand or save, as it stores and broadcasts it.
 */
public enum PlaylistStatus {
    /**
     * Because the status is stored, changing these constants can change how stored values read
     * back.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

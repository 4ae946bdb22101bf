/*
 * Groups the states of load, expand and save requests, each with an in-progress value and its
 * outcomes, with UNKNOWN before any request.
 */
package com.mivorio.dev728034.app1046187;

/**
 * Progress of a playlist manager's load, expand and save requests. Stored by name, so the names
 * must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

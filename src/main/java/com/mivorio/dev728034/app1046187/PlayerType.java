/*
 * Lists the playback modes; STREAM is the only one, so its ordinal is 0.
 */
package com.mivorio.dev728034.app1046187;

/**
 * How tracks are played; sent by ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType
{
    STREAM
}

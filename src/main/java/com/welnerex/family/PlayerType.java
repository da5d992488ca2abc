package com.welnerex.family;

/** The kind of player a screen runs. */
public enum PlayerType {
    STREAM
}

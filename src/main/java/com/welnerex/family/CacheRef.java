package com.welnerex.family;

/** A screen's hold on the audio cache service while it is connected to it. */
public class CacheRef {
}

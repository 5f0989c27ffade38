/*
 * Declares a single mode constant, STREAM.
 */
package com.ixtaren.yelyelpramuka;

/**
 * How the player takes its tracks: streamed as they play.
 */
public enum PlayerMode {
    STREAM
}

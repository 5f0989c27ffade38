/*
 * Lets callers ask whether seeking is supported before calling seekTo with milliseconds.
 */
package com.ixtaren.yelyelpramuka;

/**
 * Commands that a player may or may not support for what it is playing now.
 */
public interface PlayerController {
    enum Command {
        SEEK_TO
    }

    boolean isCommandSupported(Command command);

    void seekTo(int milliseconds);
}

/*
 * Receives the outcome of a check: info received, or an error.
 */
package com.ixtaren.yelyelpramuka;

public interface HttpInfoListener {
    void onInfoReceived();

    void onError();
}

package com.velrevia.callback;

import com.velrevia.control.HiCamera;

/**
 * Stand-in for the HD camera SDK's play callback: state 0 when frames start (with their size),
 * 1 when a playback reaches its end; during playback the time played (UTC, in seconds).
 */
public interface ICameraPlayStateCallback {
    void callbackState(HiCamera camera, int state, int width, int height);

    void callbackPlayUTC(HiCamera camera, int time);
}

package com.velrevia.callback;

import com.velrevia.control.HiCamera;

/**
 * Stand-in for the HD camera SDK's session callback: connection states (1 connecting, 4 logged
 * in, 0 disconnected, 3 wrong password) and IO-control replies (command, data, status 0 = ok).
 */
public interface ICameraIOSessionCallback {
    void receiveSessionState(HiCamera camera, int state);

    void receiveIOCtrlData(HiCamera camera, int command, byte[] data, int status);
}

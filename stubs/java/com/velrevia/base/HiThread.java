package com.velrevia.base;

/**
 * Stand-in for the HD camera SDK's worker thread, a daemon. isRunning stays true from startThread
 * until stopThread, so a looping run() can test it.
 */
public class HiThread extends Thread {
    protected volatile boolean isRunning = false;

    public void startThread() {
        isRunning = true;
        setDaemon(true);
        start();
    }

    public void stopThread() {
        isRunning = false;
        interrupt();
    }
}

package hsl.p2pipcam.activity;

/**
 * Stand-in (old camera SDK): device callbacks. Status 0 connecting, 100 online, 1 wrong user or
 * password.
 */
public interface DeviceStatusListener {
    void receiveDeviceStatus(long userid, int status);

    void cameraGetParamsResult(long userid, String params);

    void smartAlarmCodeGetParamsResult(long userid, String params);

    void smartAlarmNotify(long userid, String message);
}

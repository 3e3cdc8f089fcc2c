/*
 * Keeps the device info record received from a device and derives two flags from its strings. The
 * chip family comes from the model string, and a max bit-rate limit comes from the build date at
 * the end of the software version. Both flags stay at their defaults until setDeviceInfo gets a
 * record that is not null. A null record leaves the earlier state unchanged.
 */
package com.velrevia.data;

import com.velrevia.base.HiLog;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.tools.Packet;

import java.io.Serializable;

public class HiDeviceInfo implements Serializable {
    public static final int CHIP_VERSION_HISI = 0;
    public static final int CHIP_VERSION_GOKE = 1;

    private VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT device_info=null;

    /**
     * Flags are only ever raised, never reset, so a later call with a different model keeps GOKE
     * or the limit once set.
     */
    private int chipVerion = CHIP_VERSION_HISI;

    private boolean isLimitMaxBitRate = false;

    public void setDeviceInfo(VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT deviceInfo){
        if (deviceInfo != null) {
            this.device_info = deviceInfo;

            String model = Packet.getString(device_info.aszSystemModel);
            // The model counts as GOKE when its second character is '9'.
            if(model.length()>=2){
                if(model.charAt(1)=='9'){
                    chipVerion = CHIP_VERSION_GOKE;
                }
            }

            String softVer = Packet.getString(device_info.aszSystemSoftVersion);

            // Software version ends with "-yyyyMMdd"
            int dash = softVer.indexOf('-');
            int l = softVer.length();
            // Example "V1.2-20160101": the dash is at 4 and the length is 13, so 13-5 = 8 and
            // strday is "20160101". indexOf finds the first dash, so a version containing an
            // earlier dash fails this test. Integer.valueOf throws NumberFormatException if the 8
            // characters are not digits.
            if(dash>=0 && ((l-(dash+1))==8)) {
                String strday = softVer.substring(dash + 1, l);
                int intday =  Integer.valueOf(strday);
                // 20160101 falls within the range from 20151127 to 20160315, so a HISI device with
                // that build gets the limit.
                if(intday>=20151127 && intday <=20160315){
                    if(chipVerion == CHIP_VERSION_HISI){
                        isLimitMaxBitRate =  true;
                    }
                }

            }

            HiLog.v("SystemMode:"+model);
            HiLog.v("SoftVersion:"+softVer);
        }


    }

    public boolean isLimitMaxBitRate() {
        return isLimitMaxBitRate;
    }


    public int getChipVerion() {
        return chipVerion;
    }

    public VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT getDeviceInfo() {
        return device_info;
    }
}

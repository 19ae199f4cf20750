/*
 * Reply holder with command, result and a free-form data map. rev fixes eight revision name
 * strings; being an array, its elements stay writable.
 */
package com.bravolor.sdk.rtspclient.device;

import java.io.Serializable;
import java.util.Map;

public class VerInfo implements Serializable {
    public String cmd;
    public String result;
    public Map<String,Object> data;

    public final String rev[] = {"devicetree-rev","fsbl-rev","linux-kernel-rev","pl-bitstream-rev","recovery-rev","rootfs-rev",
    "software-rev","u-boot-rev"};
}

package com.welvitor.provisioning.config;

import com.welvitor.provisioning.common.InteriorParams;

/**
 * This is a interface to define some method of config operatia.
 */

public interface IConfig {
    /**
     * Prepares the source from a connection string; true on success.
     */
    public abstract boolean InitConfig(String connectInfo);
    /**
     * Reads entries into memory and returns how many were read.
     */
    public abstract int loadConfig();
    public abstract int setConfigParams(InteriorParams ip);
    /**
     * Copies entries for one group into ip, returning the count.
     */
    public abstract int setConfigParams(InteriorParams ip, String groupName);
    public abstract Object clone();
    public abstract boolean setConfigModuleID(int configModuleType);

}

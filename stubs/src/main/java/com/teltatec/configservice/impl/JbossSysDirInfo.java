// Stand-in for the federation server's SDK: only the members the adapter calls.
// The data and config folders come from the system properties pf.data.dir and pf.config.dir.
package com.teltatec.configservice.impl;

import java.io.File;

public class JbossSysDirInfo {
    public File getDataDirectory() {
        return new File(System.getProperty("pf.data.dir", "target/pf/data"));
    }

    public File getConfigDirectory() {
        return new File(System.getProperty("pf.config.dir", "target/pf/conf"));
    }
}

package com.tencent.tsf.unit.core.remote;

/*
 * Stand-in for the unit-core library's Consul manager, which starts unit (cloud space) routing
 * with the layout and rules it reads from Consul. Here it only turns unit routing on: the unit
 * info and rules the SDK routes by are read by its own KV loaders (021_unit).
 */

import com.tencent.tsf.unit.core.TencentUnitManager;

public class TsfUnitConsulManager {

    public static void init() {
        TencentUnitManager.enable();
    }
}

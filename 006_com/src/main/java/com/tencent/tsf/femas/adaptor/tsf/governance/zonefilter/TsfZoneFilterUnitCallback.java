package com.tencent.tsf.femas.adaptor.tsf.governance.zonefilter;

import com.tencent.tsf.unit.core.callback.UnitRuleCallback;

/**
 * Unit routing goes with zone (nearby) routing: this is told when the unit rules change.
 */
public class TsfZoneFilterUnitCallback implements UnitRuleCallback {
}

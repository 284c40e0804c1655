package com.tencent.tsf.unit.core.callback;

/*
 * Stand-in for the unit-core library's callback on a change of the unit (cloud space) layout. The
 * layout is not loaded here (TsfUnitConsulManager), so no change is ever reported to it.
 */
public interface UnitArchCallback {
}

package com.tencent.tsf.unit.core.model;

/*
 * Stand-in for the unit-core library's UnitTagPosition: where in a request a unit attribute is found.
 */
public enum UnitTagPosition {
    HEADER
}

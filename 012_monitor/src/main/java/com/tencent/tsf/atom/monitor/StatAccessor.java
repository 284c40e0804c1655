/*
 * Contract for starting, resuming, reading, closing and detaching the stat a caller is tracking,
 * plus a check for whether one is active.
 */
package com.tencent.tsf.atom.monitor;

public interface StatAccessor {
    /**
     * 创建监控
     */
    Stat createStat(String applicationName);

    /***
     * 继续监控
     */
    Stat continueStat(Stat statLocal);

    /***
     * 获取当前的监控
     */
    Stat getCurrentStat();

    /***
     * 关闭当前监控
     */
    Stat closeStat(Stat statLocal);

    /***
     * 分离本地监控
     */
    Stat detachStat(Stat statLocal);

    /***
     * 是否有监控正在进行
     */
    Boolean isAccessing();
}

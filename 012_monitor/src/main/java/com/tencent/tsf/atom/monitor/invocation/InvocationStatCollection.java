/*
 * Buffers raw Stat records as they arrive and hands back, oldest first, every record whose begin
 * is strictly before a cut-off, removing it from the buffer. Both methods are synchronized on the
 * instance, so adds from request threads do not interleave with a drain.
 */
package com.tencent.tsf.atom.monitor.invocation;

import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.atom.monitor.Stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 接口调用统计信息的收集
 *
 */
public class InvocationStatCollection {

    private List<Stat> invocationStatList;

    public InvocationStatCollection() {
        invocationStatList = new ArrayList<>();
    }

    /**
     * 把接口调用的统计信息添加到统计信息列表中。
     *
     * @param stat 接口调用的统计信息
     */
    public synchronized void putInvocationStat(Stat stat) {
        // No ordering is kept on insert, because the drain sorts the list first.
        invocationStatList.add(stat);
    }

    /**
     * 从统计信息列表中获取小于指定时间戳的所有统计信息,并从列表中删除
     *
     * @param maxTimestamp 指定的时间戳
     * @return 返回小于指定时间戳的所有统计信息
     */
    public synchronized List<Stat> getInvocationStatListByMaxTimestamp(Long maxTimestamp) {
        List<Stat> resultList = new ArrayList<>();
        if (!CollectionUtil.isEmpty(invocationStatList)) {
            //按照时间戳降序排列
            Collections.sort(invocationStatList, new Comparator<Stat>() {
                // Sorts newest first so the oldest records sit at the tail and can be removed from
                // the end.
                @Override
                public int compare(Stat o1, Stat o2) {
                    if (o1.getBegin() < o2.getBegin()) {
                        return 1;
                    } else if (o1.getBegin() > o2.getBegin()) {
                        return -1;
                    }
                    return 0;
                }
            });

            //a.将时间戳 < maxTimestamp 的所有统计信息放入结果列表中
            //b.从统计信息列表中删除这些统计信息
            for (int i = invocationStatList.size() - 1; i >= 0; i--) {
                // The test is strict, unlike the aggregation drain: a record beginning exactly at
                // maxTimestamp stays for the next call.
                if (maxTimestamp > invocationStatList.get(i).getBegin()) {
                    resultList.add(invocationStatList.get(i));
                    invocationStatList.remove(i);
                } else {
                    // After sorting, the first record at or after the cut-off means no older one
                    // is left.
                    break;
                }
            }
        }
        return resultList;
    }
}

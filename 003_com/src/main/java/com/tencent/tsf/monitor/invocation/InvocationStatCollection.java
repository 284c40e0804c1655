/*
 * Buffers raw invocation stats from many threads and hands them out in batches: producers add with
 * putInvocationStat, and a consumer drains every stat whose begin is before a cutoff. Both methods
 * lock on the instance, so adding and draining never interleave.
 */
package com.tencent.tsf.monitor.invocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.util.CollectionUtils;

/*
 * @Description 调用统计收集类
 */
public class InvocationStatCollection {

    private List<InvocationStat> invocationStatList = new ArrayList<>();

    public synchronized void putInvocationStat(InvocationStat invocationStat) {
        // 收集时放入列表
        invocationStatList.add(invocationStat);
    }

    public synchronized List<InvocationStat> getInvocationStatListByMaxTimestamp(Long timestamp) {
        // 筛选出时间戳早于timestamp所有元素
        List<InvocationStat> result = new ArrayList<>();
        // 当且仅当队列非空时才进行筛选操作
        if (!CollectionUtils.isEmpty(invocationStatList)) {
            // 按照时间戳排序
            Collections.sort(invocationStatList, new Comparator<InvocationStat>() {
                public int compare(InvocationStat a, InvocationStat b) {
                    if (a.getBegin() < b.getBegin()) {
                        return 1;
                    } else if (a.getBegin() > b.getBegin()) {
                        return -1;
                    }
                    return 0;
                }
            });
            // 时间顺序从后往前遍历，被筛选出的元素从列表移除
            int i = invocationStatList.size() - 1;
            while (i >= 0) {
                if (timestamp > invocationStatList.get(i).getBegin()) {
                    result.add(invocationStatList.get(i));
                    invocationStatList.remove(i);
                }
                i--;
            }
        }
        return result;
    }
}

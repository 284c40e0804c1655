/*
 * Drives the stat lifecycle around the current stat held by InvocationStatContextHolder, which is
 * reached only through static calls. createStat just builds a stat with a random id. continueStat
 * installs a copy as current, linked to the stat it displaces. detachStat clears that copy and
 * hands back the displaced stat. closeStat stops a stat and passes it to the collection given to
 * the constructor.
 */
package com.tencent.tsf.atom.monitor.invocation;

import com.tencent.tsf.atom.monitor.Stat;
import com.tencent.tsf.atom.monitor.StatAccessor;
import com.tencent.tsf.atom.monitor.invocation.util.ExceptionUtils;
import com.tencent.tsf.atom.monitor.invocation.util.RandomUtils;

public class InvocationStatAccessor implements StatAccessor {
    /**
     * 监控收集器
     */
    private InvocationStatCollection invocationStatCollection;

    /***
     * 构造方法
     * @param invocationStatCollection 监控收集器
     */
    public InvocationStatAccessor(InvocationStatCollection invocationStatCollection){
        this.invocationStatCollection = invocationStatCollection;
    }

    /**
     * 开启调用监控
     * @param applicationName 监控名称
     * @return 新的调用监控
     */
    @Override
    public Stat createStat(String applicationName) {
        // Does not touch the current-stat context; only continueStat makes a stat current.
        Stat invocationStat = new Stat(RandomUtils.createRandomId(), applicationName);
        return invocationStat;
    }

    /**
     * 接续调用监控
     * @param statLocal 本地监控
     * @return 新的接续监控
     */
    @Override
    public Stat continueStat(Stat statLocal) {
        // Example: with P current, continueStat(S) installs a copy C of S whose saved stat is P;
        // detachStat(C) later clears C and returns P.
        if(statLocal != null){
            //本地监控不为空创建新的接续监控
            Stat newInvocationStat = createContinuedInvocationStat(statLocal, InvocationStatContextHolder.getCurrentInvocationStat());
            //放入本地监控上下文
            InvocationStatContextHolder.setCurrentInvocationStat(newInvocationStat);
            return newInvocationStat;
        }else {
            return null;
        }
    }

    @Override
    public Stat getCurrentStat() {
        return InvocationStatContextHolder.getCurrentInvocationStat();
    }

    /**
     * 结束调用监控
     * @param statLocal 本地监控
     * @return 已结束的监控
     */
    @Override
    public Stat closeStat(Stat statLocal) {
        // A null stat returns here without reaching the collection; otherwise stopping comes first
        // so end and duration are set before collection.
        if (null == statLocal) {
            return null;
        }

        //调用监控结束
        statLocal.stop();
        //收集调用监控
        collectInvocationStat(statLocal);
        // stop() does nothing on an already stopped stat, yet each close call still hands the stat
        // to the collection again.
        return statLocal;
    }

    /**
     * 脱离调用监控
     * @param invocationStat 本地监控
     * @return 保存的调用监控
     */
    @Override
    public Stat detachStat(Stat invocationStat) {
        if (invocationStat == null) {
            return null;
        }

        //获取方当前调用监控
        Stat current = InvocationStatContextHolder.getCurrentInvocationStat();
        // With nothing current, null is returned even if the given stat carries a saved stat.
        if (current == null) {
            //当前没有调用监控
            return null;
        }

        // Matching is by id, so detaching the original stat also clears its continued copy. On a
        // mismatch the context is left unchanged, but the saved stat is still returned.
        if (!invocationStat.equals(current)) {
            String msg = "Tried to detach trace stat but it is not the current stat: " + invocationStat +
                    ". You may have forgotten to close or detach " + current;
            ExceptionUtils.warn(msg);
        } else {
            //本地调用监控一致，移除本地上下文
            InvocationStatContextHolder.removeCurrentInvocationStat();
        }
        // The saved stat is returned, not made current again; passing it to continueStat would
        // make a copy of it current.
        return invocationStat.getSavedInvocationStat();
    }

    /**
     * 判断当前是否正在调用监控
     */
    @Override
    public Boolean isAccessing() {
        return InvocationStatContextHolder.isHolding();
    }

    /**
     * 创建接续调用
     * @param statLocal 本地
     * @param saved 当前
     * @return 接续调用监控
     */
    private Stat createContinuedInvocationStat(Stat statLocal, Stat saved){
        // With nothing current, the chain is kept by reusing the saved stat the given one already
        // carries, for example when a stopped copy is continued again.
        if(saved == null && statLocal.getSavedInvocationStat() != null){
            saved = statLocal.getSavedInvocationStat();
        }
        return new Stat(statLocal, saved);
    }

    /**
     * 收集调用监控
     * @param statLocal 本地监控
     */
    private void collectInvocationStat(Stat statLocal){
        //存入收集器
        invocationStatCollection.putInvocationStat(statLocal);
    }
}

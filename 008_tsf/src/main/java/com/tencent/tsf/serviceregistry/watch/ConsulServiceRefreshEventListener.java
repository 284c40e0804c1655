/*
 * Finds callback beans, starts one Consul watch task per service name and global flag, and passes
 * each refresh event to that key's callbacks. As each bean is initialised it is read for its
 * annotation and added to a list under the key name##global; the first bean for a key also
 * schedules a watch task on a static executor that every instance of this class shares. Events are
 * delivered only after the application is ready and the lifecycle has started, and each callback
 * runs on its own pool so a slow callback does not hold up the watch thread.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.serviceregistry.TsfRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.EventListener;
import org.springframework.tsf.core.util.NamedThreadFactory;
import org.springframework.util.StringUtils;

/**
 * TSF Consul refresh event listener
 *
 */
public class ConsulServiceRefreshEventListener implements IConsulServiceRefreshEventListener,
  BeanPostProcessor, SmartLifecycle, DisposableBean {
  private static final Logger log = LoggerFactory
    .getLogger(ConsulServiceRefreshEventListener.class);

  /**
   * Set once by ApplicationReadyEvent; until then every refresh event is dropped, not queued.
   */
  private AtomicBoolean ready = new AtomicBoolean(false);

  private final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Key is serviceName##global; a copy-on-write list lets beans be added while events are being
   * delivered.
   */
  private ConcurrentHashMap<String, List<ConsulServiceChangeCallback>> callbackMap = new ConcurrentHashMap<>();

  /**
   * Futures of the scheduled watch tasks, cancelled together on stop.
   */
  private List<ScheduledFuture<?>> watchFutures = new ArrayList<>();

  public static String THREAD_PREFIX = "crefresh";

  private TsfConsulClient tsfConsulClient;

  private TsfDiscoveryProperties tsfDiscoveryProperties;

  /**
   * Runs callbacks, sized by the callback pool setting; it is separate from the watch executor.
   */
  private ScheduledThreadPoolExecutor userPoolExecutor;

  private String localInstanceId;

  private String localAppName;

  public ConsulServiceRefreshEventListener(TsfConsulClient tsfConsulClient,
                                           TsfDiscoveryProperties tsfDiscoveryProperties, ApplicationContext applicationContext) {
    this.tsfConsulClient = tsfConsulClient;
    this.tsfDiscoveryProperties = tsfDiscoveryProperties;
    log.info("callback pool size: {}", tsfDiscoveryProperties.getCallbackPoolSize());
    this.userPoolExecutor = new ScheduledThreadPoolExecutor(
      tsfDiscoveryProperties.getCallbackPoolSize(), new NamedThreadFactory("upool"));
    // The instance id and normalised app name are used by beans marked with
    // LocalServiceChangeListener.
    localInstanceId = TsfRegistration.getInstanceId(tsfDiscoveryProperties, applicationContext);
    localAppName = TsfRegistration.normalizeForDns(TsfRegistration.getAppName(
      tsfDiscoveryProperties, applicationContext.getEnvironment()));
  }

  @Override
  @EventListener
  public void handle(ApplicationReadyEvent event) {
    log.debug("[ConsulServiceRefreshEventListener] handle ApplicationReadyEvent");
    ready.compareAndSet(false, true);
  }

  @Override
  @EventListener
  public void handle(final ConsulServiceRefreshEvent event) {
    // Events for a name and flag that no bean registered are ignored.
    if (event == null || StringUtils.isEmpty(event.getServiceName())
        || !callbackMap.containsKey(getCallbackKey(event.getServiceName(), event.isGlobal()))) {
      log.debug("ConsulServiceRefreshEvent error :{}", event);
      return;
    }
    if (ready.get() && running.get()) { // startup is finished
      log.debug("ConsulServiceRefreshEvent:{}", event);

      log.info(
          "ConsulServiceRefreshEvent, service name:{}, global:{}, current size:{}, add size:{}, delete:{}",
          event.getServiceName(), event.isGlobal(), event.getCurrentServices().size(),
          event.getAddServices().size(), event.getDeleteServices().size());
      List<ConsulServiceChangeCallback> callbacks = callbackMap.get(getCallbackKey(
        event.getServiceName(), event.isGlobal()));
      for (final ConsulServiceChangeCallback callback : callbacks) {
        // Each callback is a separate task, and an exception is logged for that callback only, so
        // the others still run.
        userPoolExecutor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              callback.callback(event.getCurrentServices(), event.getAddServices(),
                event.getDeleteServices());
            } catch (Exception e) {
              log.error("exception in callback, event:{}, ", event, e);
            }
          }
        });
      }
    }
  }

  @Override
  public synchronized Object postProcessAfterInitialization(Object bean, String beanName) {
    Class<?> clz = bean.getClass();
    // Beans that do not implement the callback interface pass through unchanged.
    if (!ConsulServiceChangeCallback.class.isAssignableFrom(clz)) {
      return bean;
    }
    String serviceName = null;
    boolean global = false;
    String templocalInstanceId = null;
    if (clz.isAnnotationPresent(ConsulServiceChangeListener.class)) {
      ConsulServiceChangeListener consulServiceChangeListener = clz
        .getAnnotation(ConsulServiceChangeListener.class);
      serviceName = consulServiceChangeListener.serviceName();
      global = consulServiceChangeListener.global();
    } else if (clz.isAnnotationPresent(LocalServiceChangeListener.class)) {
      // A local-service listener always watches this app's own name with global false.
      serviceName = localAppName;
      LocalServiceChangeListener localServiceChangeListener = clz
        .getAnnotation(LocalServiceChangeListener.class);
      if (localServiceChangeListener.excludeLocalInstance()) {
        templocalInstanceId = localInstanceId;
      }
    }
    // A callback bean with neither annotation, or with an empty service name, is never registered.
    if (StringUtils.isEmpty(serviceName)) {
      return bean;
    }

    String callbackKey = getCallbackKey(serviceName, global);

    // A key that already has a task only gets the bean appended. That task keeps the exclude-local
    // setting of the first bean for the key.
    if (callbackMap.containsKey(callbackKey)) {
      List<ConsulServiceChangeCallback> callbacks = callbackMap.get(callbackKey);
      callbacks.add((ConsulServiceChangeCallback) bean);
      return bean;
    } else {
      List<ConsulServiceChangeCallback> callbacks = new CopyOnWriteArrayList<>();
      callbacks.add((ConsulServiceChangeCallback) bean);
      callbackMap.put(callbackKey, callbacks);
    }
    // The shared executor's core size grows by one for each new key, so every blocking watch can
    // hold its own thread.
    int newCoreSize = getAtomicCoreSize().incrementAndGet();
    ScheduledThreadPoolExecutor refreshExecutor = getRefreshExecutor();
    refreshExecutor.setCorePoolSize(newCoreSize);
    // The next run starts 1 ms after the previous one returns, and that run blocks again on the
    // new index.
    watchFutures.add(refreshExecutor.scheduleWithFixedDelay(new ConsulServiceListenerTask(
      serviceName, global, templocalInstanceId, tsfConsulClient, tsfDiscoveryProperties),
      tsfDiscoveryProperties.getCallbackInitialDelay(), 1, TimeUnit.MILLISECONDS));

    return bean;
  }

  /**
   * Example: service "order" with global true gives the key "order##true".
   */
  private static String getCallbackKey(String serviceName, boolean global) {
    return serviceName + "##" + global;
  }

  /**
   * The nested class is loaded on first use, so the shared executor and its shutdown hook are
   * created only when the first watch is registered.
   */
  private static class LazyHolder {
    private static Thread _shutdownThread;
    static ScheduledThreadPoolExecutor _serverListRefreshExecutor = null;
    static AtomicInteger coreSize = new AtomicInteger(1);// Want 1 thread as default
    static {
      _serverListRefreshExecutor = new ScheduledThreadPoolExecutor(coreSize.get(),
        new NamedThreadFactory(THREAD_PREFIX, true));
      // Shuts the watch executor down when the JVM exits.
      _shutdownThread = new Thread(new Runnable() {
        @Override
        public void run() {
          log.info("Shutting down the Executor Pool for ConsulServiceRefreshEventListener");
          shutdownExecutorPool();
        }
      });
      Runtime.getRuntime().addShutdownHook(_shutdownThread);
    }

    /**
     * Removing the hook keeps it from running again after an explicit shutdown.
     */
    private static void shutdownExecutorPool() {
      if (_serverListRefreshExecutor != null) {
        _serverListRefreshExecutor.shutdown();
        if (_shutdownThread != null) {
          try {
            Runtime.getRuntime().removeShutdownHook(_shutdownThread);
          } catch (IllegalStateException e) {
            // this can happen if we're in the middle of a real application shutdown,
            // and the runtime is already trying to shut itself down
          }
        }
      }
    }

  }

  private static ScheduledThreadPoolExecutor getRefreshExecutor() {
    return LazyHolder._serverListRefreshExecutor;
  }

  private static AtomicInteger getAtomicCoreSize() {
    return LazyHolder.coreSize;
  }

  @Override
  public boolean isAutoStartup() {
    return true;
  }

  @Override
  public void stop(Runnable runnable) {
    stop();
    if (runnable != null) {
      runnable.run();
    }
  }

  @Override
  public void start() {
    log.debug("[ConsulServiceRefreshEventListener] handle start");
    // Together with the ready flag, this lets events through.
    running.compareAndSet(false, true);
  }

  @Override
  public void stop() {
    log.debug("[ConsulServiceRefreshEventListener] handle stop");
    // The compare-and-set makes sure the futures are cancelled only once, even if stop is called
    // again.
    if (running.compareAndSet(true, false)) {
      for (ScheduledFuture<?> watchFuture : watchFutures) {
        watchFuture.cancel(true);
      }
    }
  }

  @Override
  public boolean isRunning() {
    return running.get();
  }

  @Override
  public void destroy() {
    // Only the callback pool is shut down here; the shared watch executor is left to the shutdown
    // hook.
    userPoolExecutor.shutdown();
  }

  @Override
  public int getPhase() {
    return 0;
  }
}

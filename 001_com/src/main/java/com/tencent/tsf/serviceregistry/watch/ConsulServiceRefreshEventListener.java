/*
 * Ties change callbacks to Consul watch tasks and hands published changes back to them. As a
 * BeanPostProcessor it picks out ConsulServiceChangeCallback beans that carry one of two
 * annotations. It groups them by service name and global flag and creates one
 * ConsulServiceListenerTask per group. Tasks run on one static executor shared by all instances,
 * starting once ApplicationReadyEvent arrives, or at once for groups registered after that. Each
 * ConsulServiceRefreshEvent is run on a per-instance user pool, once for every callback of its
 * group. Events are handled only while the ready flag and the SmartLifecycle running flag are both
 * set.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.serviceregistry.TsfRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.EventListener;
import org.springframework.tsf.core.util.NamedThreadFactory;
import org.springframework.util.StringUtils;

public class ConsulServiceRefreshEventListener implements IConsulServiceRefreshEventListener, BeanPostProcessor, SmartLifecycle {

	private final static Logger log = LoggerFactory.getLogger(ConsulServiceRefreshEventListener.class);

	/**
	 * Set on ApplicationReadyEvent and never cleared. It decides whether a newly found group is
	 * scheduled at once or left for the ready handler.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);
	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Key built by getCallbackKey, mapped to every callback bean of that group. A key is added
	 * together with its single task.
	 */
	private ConcurrentHashMap<String, List<ConsulServiceChangeCallback>> callbackMap = new ConcurrentHashMap<String, List<ConsulServiceChangeCallback>>();
	private List<ScheduledFuture<?>> watchFutures = new ArrayList<ScheduledFuture<?>>();
	/**
	 * Every task ever created, used by the ready handler to schedule those registered before it.
	 */
	private Vector<ConsulServiceListenerTask> taskVector = new Vector<ConsulServiceListenerTask>();

	public static String THREAD_PREFIX = "crefresh";
	private TsfConsulClient tsfConsulClient;
	private TsfDiscoveryProperties tsfDiscoveryProperties;
	/**
	 * Volatile because start() may replace the pool after stop() has shut it down.
	 */
	private volatile ScheduledThreadPoolExecutor userPoolExecutor;
	private String localInstanceId;
	private String localAppName;


	public ConsulServiceRefreshEventListener(TsfConsulClient tsfConsulClient, TsfDiscoveryProperties tsfDiscoveryProperties, ApplicationContext applicationContext) {
		this.tsfConsulClient = tsfConsulClient;
		this.tsfDiscoveryProperties = tsfDiscoveryProperties;
		log.info("callback pool size: {}", tsfDiscoveryProperties.getCallbackPoolSize());
		this.userPoolExecutor = new ScheduledThreadPoolExecutor(tsfDiscoveryProperties.getCallbackPoolSize(), new NamedThreadFactory("upool"));
		// Used only for beans whose LocalServiceChangeListener asks to exclude the local instance.
		this.localInstanceId = TsfRegistration.getInstanceId(this.tsfDiscoveryProperties, applicationContext);
		this.localAppName = TsfRegistration.normalizeForDns(
				TsfRegistration.getAppName(
						this.tsfDiscoveryProperties,
						applicationContext.getEnvironment()));

	}


	@EventListener
	@Override
	public synchronized void handle(ApplicationReadyEvent event) {
		log.debug("[ConsulServiceRefreshEventListener] handle ApplicationReadyEvent");
		ready.compareAndSet(false, true);
		// Each run blocks for up to the watch timeout, so the pool gets one core thread per task
		// on top of its initial one. For example, three tasks give a core size of 4.
		int newCoreSize = getAtomicCoreSize().addAndGet(taskVector.size());
		ScheduledThreadPoolExecutor refreshExecutor = getRefreshExecutor();
		refreshExecutor.setCorePoolSize(newCoreSize);
		for (ConsulServiceListenerTask task : taskVector) {
			// A delay of 1 ms starts the next long poll almost as soon as the previous one
			// returns.
			watchFutures.add(refreshExecutor.scheduleWithFixedDelay(task, tsfDiscoveryProperties.getCallbackInitialDelay(), 1, TimeUnit.MILLISECONDS));
		}

	}

	@EventListener
	@Override
	public void handle(final ConsulServiceRefreshEvent event) {
		// Events for groups with no registered callback are dropped and only logged.
		if (event == null || StringUtils.isEmpty(event.getServiceName()) || !callbackMap.containsKey(getCallbackKey(event.getServiceName(), event.isGlobal())))   {
			log.debug("ConsulServiceRefreshEvent error :{}", event);
			return;
		}

		// Events that arrive before ready or after stop are dropped, not kept for later.
		if (!ready.get() || !running.get()) {
			return;
		}

		log.debug("ConsulServiceRefreshEvent:{}", event);
		log.info("ConsulServiceRefreshEvent, service name:{}, global:{}, current size:{}, add size:{}, delete:{}", event.getServiceName(), event.isGlobal(), event.getCurrentServices().size(), event.getAddServices().size(), event.getDeleteServices().size());
		List<ConsulServiceChangeCallback> callbacks = callbackMap.get(getCallbackKey(event.getServiceName(), event.isGlobal()));
		// Each callback runs as its own pool task, so an exception in one is logged without
		// affecting the others, and callbacks are not ordered.
		for (final ConsulServiceChangeCallback callback : callbacks) {
			userPoolExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						callback.callback(event.getCurrentServices(), event.getAddServices(), event.getDeleteServices(), event.isInit());
					} catch (Exception e) {
						log.error("exception in callback, event:{}, ", event, e);
					}
				}
			});

		}
	}

	/**
	 * Synchronized with the ready handler. A bean processed before it is in taskVector for that
	 * loop, and one processed after it sees ready set and schedules itself, so no task is missed
	 * or scheduled twice.
	 */
	@Override
	public synchronized Object postProcessAfterInitialization(Object bean, String beanName) {
		Class<?> clz = bean.getClass();
		if (!ConsulServiceChangeCallback.class.isAssignableFrom(clz)) {
			return bean;
		}
		String serviceName = null;
		boolean global = false;
		String templocalInstanceId = null;


		// ConsulServiceChangeListener is checked first. LocalServiceChangeListener watches this
		// application's own name with the global flag left false.
		if (clz.isAnnotationPresent(ConsulServiceChangeListener.class)) {
			ConsulServiceChangeListener consulServiceChangeListener = clz.getAnnotation(ConsulServiceChangeListener.class);
			serviceName = consulServiceChangeListener.serviceName();
			global = consulServiceChangeListener.global();
		} else if (clz.isAnnotationPresent(LocalServiceChangeListener.class)) {
			serviceName = localAppName;
			LocalServiceChangeListener localServiceChangeListener = clz.getAnnotation(LocalServiceChangeListener.class);
			if (localServiceChangeListener.excludeLocalInstance()) {
				templocalInstanceId = localInstanceId;
			}
		}

		// Callback beans without either annotation, or with an empty service name, are returned
		// unregistered.
		if (StringUtils.isEmpty(serviceName)) {
			return bean;
		}

		String callbackKey = getCallbackKey(serviceName, global);
		// A later bean for the same key joins the existing task, so the local-instance exclusion
		// of the first bean registered for that key applies to all of them.
		if (callbackMap.containsKey(callbackKey)) {
			List<ConsulServiceChangeCallback> callbacks = callbackMap.get(callbackKey);
			callbacks.add((ConsulServiceChangeCallback) bean);
		} else {
			// Copy-on-write lets the event handler iterate while further beans are added.
			List<ConsulServiceChangeCallback> callbacks = new CopyOnWriteArrayList<ConsulServiceChangeCallback>();
			callbacks.add((ConsulServiceChangeCallback) bean);
			callbackMap.put(callbackKey, callbacks);
			ConsulServiceListenerTask task = new ConsulServiceListenerTask(serviceName, global, templocalInstanceId, tsfConsulClient, tsfDiscoveryProperties);
			taskVector.add(task);
			if (ready.get()) {
				int newCoreSize = getAtomicCoreSize().incrementAndGet();
				ScheduledThreadPoolExecutor refreshExecutor = getRefreshExecutor();
				refreshExecutor.setCorePoolSize(newCoreSize);
				watchFutures.add(refreshExecutor.scheduleWithFixedDelay(task, tsfDiscoveryProperties.getCallbackInitialDelay(), 1, TimeUnit.MILLISECONDS));
			}
		}

		return bean;
	}


	/**
	 * For example, service "orders" that is not global gives "orders##false".
	 */
	private static String getCallbackKey(String serviceName, boolean global) {
		return serviceName + "##" + global;
	}

	/**
	 * Static, so every instance shares one executor and one core-size counter.
	 */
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
		// A pool shut down by stop() cannot be reused, so a restart builds a new one of the same
		// size.
		if (userPoolExecutor.isShutdown()) {
			userPoolExecutor = new ScheduledThreadPoolExecutor(tsfDiscoveryProperties.getCallbackPoolSize(), new NamedThreadFactory("upool"));
		}
		running.compareAndSet(false, true);
	}

	@Override
	public void stop() {
		log.debug("[ConsulServiceRefreshEventListener] handle stop");
		// Only the call that moves running from true to false acts. Watch futures are cancelled
		// with interruption, while the shared refresh executor is left running.
		if (running.compareAndSet(true, false)) {
			for (ScheduledFuture<?> watchFuture : watchFutures) {
				watchFuture.cancel(true);
			}
			userPoolExecutor.shutdown();
		}
	}

	@Override
	public boolean isRunning() {
		return running.get();
	}

	@Override
	public int getPhase() {
		return 0;
	}


	/**
	 * Created on first access through getRefreshExecutor or getAtomicCoreSize, starting with one
	 * core thread and a JVM shutdown hook that shuts the executor down.
	 */
	private static class LazyHolder {
		private static Thread _shutdownThread;
		static ScheduledThreadPoolExecutor _serverListRefreshExecutor = null;
		static AtomicInteger coreSize = new AtomicInteger(1);

		static {
			_serverListRefreshExecutor = new java.util.concurrent.ScheduledThreadPoolExecutor(coreSize.get(),
					(new NamedThreadFactory(THREAD_PREFIX, true)));

			_shutdownThread = new Thread(new Runnable() {
				@Override
				public void run() {
					log.info("Shutting down the Executor Pool for ConsulServiceRefreshEventListener");
					shutdownExecutorPool();
				}
			});
			Runtime.getRuntime().addShutdownHook(_shutdownThread);
		}

		private static void shutdownExecutorPool() {
			if (_serverListRefreshExecutor != null) {
				_serverListRefreshExecutor.shutdown();
				if (_shutdownThread != null) {
					try {
						// removeShutdownHook throws IllegalStateException once the JVM is already
						// shutting down, which is the case when this runs from the hook itself.
						Runtime.getRuntime().removeShutdownHook(_shutdownThread);
					} catch (IllegalStateException ise) { // NOPMD

					}
				}
			}

		}
	}


}

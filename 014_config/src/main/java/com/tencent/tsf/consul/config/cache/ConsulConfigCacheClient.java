/*
 * Turns a context name into a file path under the configured directory and hands saving, loading
 * and removal to the JSON helper. Every public call is gated on the enabled flag except
 * saveCacheAsync. Saves run either on the calling thread or on a shared executor, depending on the
 * sync flag.
 */
package com.tencent.tsf.consul.config.cache;

import com.tencent.tsf.util.ExecutorServiceUtils;

public class ConsulConfigCacheClient {

	private ConsulConfigCacheProperties cacheProperties;

	public ConsulConfigCacheClient(ConsulConfigCacheProperties cacheProperties) {
		this.cacheProperties = cacheProperties;
	}

	public void saveCache(String context, Object obj) {
		if (cacheProperties.isEnabled()) {
			if (cacheProperties.isSync()) {
				saveCacheInternal(context, obj);
			} else {
				saveCacheAsync(context, obj);
			}
		}
	}

	/**
	 * Skips the enabled check. The returned Future is dropped, so the caller never sees when the
	 * write finishes or whether it failed.
	 */
	public void saveCacheAsync(String context, Object obj) {
		ExecutorServiceUtils.EXECUTOR_SERVICE.submit(() -> {
			saveCacheInternal(context, obj);
		});
	}

	private void saveCacheInternal(String context, Object obj) {
		String filename = getFilename(context);
		ConsulConfigCacheHelper.saveCacheJson(filename, obj);
	}

	/**
	 * Returns null both when caching is disabled and when the helper finds no usable file.
	 */
	public <T> T loadCache(String context, Class<T> tClass) {
		if (cacheProperties.isEnabled()) {
			String filename = getFilename(context);
			return ConsulConfigCacheHelper.loadCacheJson(filename, tClass);
		}
		return null;
	}

	public boolean removeCache(String context) {
		if (cacheProperties.isEnabled()) {
			String filename = getFilename(context);
			return ConsulConfigCacheHelper.removeCache(filename);
		}
		return false;
	}

	/**
	 * With filePath "/data/cache" and context "config/app/", the path becomes "/data/cache/" and
	 * then "/data/cache/config.app.cache". No dot is inserted before "cache", so the context
	 * "config/app" yields "config.appcache".
	 */
	public String getFilename(String context) {
		StringBuilder filePath = new StringBuilder(cacheProperties.getFilePath());
		if (!filePath.toString().endsWith("/")) {
			filePath.append("/");
		}
		return filePath.append(context.replace("/", "."))
				.append("cache").toString();
	}
}

package org.springframework.tsf.core.context;

/**
 * An error of the current call kept on this thread until it is rethrown.
 */
public class TsfErrorContextHolder {

	private static final ThreadLocal<TsfErrorContextHolder> CONTEXTS = ThreadLocal.withInitial(TsfErrorContextHolder::new);

	private Throwable unitError;

	public static TsfErrorContextHolder get() {
		return CONTEXTS.get();
	}

	public void putUnitError(Throwable unitError) {
		this.unitError = unitError;
	}

	/**
	 * Hands the error out once, so a later call on this thread does not rethrow it.
	 */
	public Throwable getUnitError() {
		Throwable error = unitError;
		unitError = null;
		return error;
	}
}

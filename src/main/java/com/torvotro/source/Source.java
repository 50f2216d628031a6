package com.torvotro.source;

import java.lang.ref.WeakReference;

/**
 * 多媒体资源抽象类，提供常用的一些接口规范
 * 
 * 
 */
public abstract class Source {
	/**
	 * Passed as the progress value when the total size cannot be known.
	 */
	public final static int PROGRESS_UNKNOWN = -1;

	/**
	 * 从 url 远程 获取多媒体资源的具体实现。子类实现时需实现此方法
	 * 
	 * @return
	 */
	public boolean fetch() {
		// The base class fetches nothing and reports failure; subclasses that fetch remotely must
		// override this.
		return false;
	}

	private WeakReference<Callback> callbackReference;

	/**
	 * Sets the {@link Callback} for this {@link Source}.
	 */
	public void setCallback(Callback cb) {
		// A weak reference means the source does not keep the callback alive; getCallback returns
		// null once it has been collected.
		callbackReference = new WeakReference<Source.Callback>(cb);
	}

	/**
	 * Returns the {@link Callback} for this {@link Source}, or null if this
	 * {@link Source} is not yet attached.
	 */
	public Callback getCallback() {
		return (callbackReference != null ? callbackReference.get() : null);
	}

	/**
	 * A {@link Callback} tracks changes to a {@link Source}.
	 */
	public static interface Callback {
		/**
		 * Called when a {@link Source} has started to fetch data.
		 */
		public void onFetchStart(Source src);

		/**
		 * Periodically called as a {@link Source} makes progress during
		 * fetching.
		 * 
		 * 
		 * @param progress
		 *            A percentage in the range 0 to 100 (inclusive) if the
		 *            fetch progress can be determined, else
		 *            {@link Source#PROGRESS_UNKNOWN}.
		 */
		public void onFetchProgressUpdate(Source src, int progress);

		/**
		 * Called when a {@link Source} has stopped fetching data.
		 */
		public void onFetchCompelete(Source src);
	}

}

package storage.manager;

public abstract class BaseCancelableProgressHandler {

	public int progress() {
		return m_progress;
	}

	public void reset() {
		m_progress = 0;
		m_canceled = false;
	}

	public void incrementProgress(final int delta) {
		m_progress += delta;
		onProgressInt(m_progress);
	}

	/**
	 * Set progress proportionally to some custom "progress" parameter
	 * @param current - current progress
	 * @param total   - total progress
	 * @param scale   - maximum value on progress bar that should be reached when current = total
	 */
	public void relativeProgress(int current, int total, final int scale) {
		// A total of zero or below would divide by zero, so a fallback of 512 is used.
		if (total <= 0) {
			total = 512;
		}
		// Caps the ratio at 1. For example, current 600 with total 512 reports progress plus the
		// full scale.
		if (current > total) {
			total = current;
		}
		onProgressInt(m_progress + scale * current / total);
	}

	/**
	 * Failures that arrive after cancel are dropped, so the handler never hears about them.
	 */
	public final void onFailure(final String errorMsg) {
		if (isCanceled()) {
			return;
		}
		onFailureInt(errorMsg);
	}

	public void cancelListener(final Runnable listener) {
		m_cancelListener = listener;
	}

	/**
	 * The cancel flag is set before the listener runs, so the listener sees the handler already
	 * canceled.
	 */
	public void cancel() {
		m_canceled = true;
		m_progress = 0;
		if (m_cancelListener != null) {
			m_cancelListener.run();
		}
	}

	public boolean isCanceled() {
		return m_canceled;
	}

	public abstract void onProgressInt(int progress);
	public abstract void onFailureInt(final String errorMsg);

	public volatile boolean m_canceled;
	public volatile Runnable m_cancelListener;
	public int m_progress;
}

/*
 * Holds at most one non-null value, with absence kept as a null field. empty(), ofNullable(null)
 * and any map or filter that comes up empty all return the one shared EMPTY object. of rejects
 * null at once and get throws when nothing is present. map wraps the mapper's result with
 * ofNullable, so a mapper that returns null gives an empty Optional, never a present null.
 */
package utils;

import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A value that may be absent (the java.util.Optional calls, available on every Android version).
 */
public final class Optional<T> {

	/**
	 * One instance serves every type parameter; the unchecked cast in empty() works because this
	 * object holds no value of any type.
	 */
	private static final Optional<?> EMPTY = new Optional<>(null);

	private final T m_value;

	private Optional(T value) {
		m_value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> empty() {
		return (Optional<T>) EMPTY;
	}

	public static <T> Optional<T> of(T value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		return new Optional<>(value);
	}

	public static <T> Optional<T> ofNullable(T value) {
		return value == null ? empty() : new Optional<>(value);
	}

	public boolean isPresent() {
		return m_value != null;
	}

	public T get() {
		if (m_value == null) {
			throw new NoSuchElementException("No value present");
		}
		return m_value;
	}

	public T orElse(T other) {
		return m_value != null ? m_value : other;
	}

	public void ifPresent(Consumer<? super T> action) {
		if (m_value != null) {
			action.accept(m_value);
		}
	}

	public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction) {
		if (m_value != null) {
			action.accept(m_value);
		} else {
			emptyAction.run();
		}
	}

	public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
		return m_value == null ? empty() : ofNullable(mapper.apply(m_value));
	}

	public Optional<T> filter(Predicate<? super T> predicate) {
		// An empty Optional passes through without testing the predicate; a present value that
		// fails becomes empty, and one that passes returns this same instance.
		return m_value == null || predicate.test(m_value) ? this : empty();
	}

	@Override
	public String toString() {
		return m_value == null ? "Optional.empty" : "Optional[" + m_value + "]";
	}
}

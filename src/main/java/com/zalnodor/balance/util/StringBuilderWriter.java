package com.zalnodor.balance.util;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.io.Writer;

/**
 * A Writer over an unsynchronized StringBuilder, so unlike StringWriter it is not safe to share
 * across threads. Closing does not stop further writes.
 */
public final class StringBuilderWriter extends Writer implements Serializable {

	/** The builder. */
	private final StringBuilder buffer;

	/**
	 * Create a new StringBuilderWriter.
	 */
	public StringBuilderWriter() {
		buffer = new StringBuilder();
	}

	/**
	 * @see java.io.Writer#append(char)
	 */
	@Override
	public Writer append(final char c) {
		buffer.append(c);
		return this;
	}

	/**
	 * @see java.io.Writer#append(java.lang.CharSequence)
	 */
	@Override
	public Writer append(final CharSequence csq) {
		buffer.append(csq);
		return this;
	}

	/**
	 * @see java.io.Writer#append(java.lang.CharSequence, int, int)
	 */
	@Override
	public Writer append(final CharSequence csq, final int start, final int end) {
		buffer.append(csq, start, end);
		return this;
	}

	/**
	 * close() is a no-op for StringBuilderWriter.
	 */
	@Override
	public void close() {
	}

	/**
	 * flush() is a no-op for StringBuilderWriter.
	 */
	@Override
	public void flush() {
	}

	/**
	 * @see java.io.Writer#write(java.lang.String)
	 */
	@Override
	public void write(@NonNull final String str) {
		// Null is ignored even though the parameter is annotated @NonNull.
		if (str != null) {
			buffer.append(str);
		}
	}

	/**
	 * @see java.io.Writer#write(char[], int, int)
	 */
	@Override
	public void write(@NonNull final char[] chars, final int off, final int len) {
		if (chars != null) {
			// Offsets outside the array throw IndexOutOfBoundsException from StringBuilder.
			buffer.append(chars, off, len);
		}
	}

	/**
	 * Return the text written so far.
	 *
	 * @return the contents of the builder
	 */
	@Override
	public String toString() {
		return buffer.toString();
	}

}

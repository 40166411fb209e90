package com.bravefen.module;

/**
 * This Exception class is thrown by RspModuleBackend.
 *
 * @see com.bravefen.module.RspModuleBackend
 */
public class RspModuleException extends Exception {
	/**
	 * Constructs a new exception with {@code null} as its
	 * detail message.  The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link #initCause}.
	 */
	public RspModuleException() {
		// The message is null and the cause is not set.
		super();
	}
	
	/**
	 * Constructs a new exception with the specified detail message. The
	 * cause is not initialized, and may subsequently be initialized by
	 * a call to {@link #initCause}.
	 *
	 * @param   message   the detail message. The detail message is saved for
	 *          later retrieval by the {@link #getMessage()} method.
	 */
	public RspModuleException(String message) {
		// The cause stays unset, so initCause() can still be called once.
		super(message);
	}
	
	/**
	 * Constructs a new exception with the specified detail message and
	 * cause.
	 *
	 * <p> Note that the detail message associated with {@code cause} is
	 * <i>not</i> automatically incorporated into this exception's detail
	 * message.
	 *
	 * @param  message The detail message (which is saved for later retrieval
	 *         by the {@link #getMessage()} method).
	 * 
	 * @param  cause The cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public RspModuleException(String message, Throwable cause) {
		// This is used when a lower-level failure is wrapped while the cause is kept.
		super(message,cause);
	}
	
	/**
	 * Constructs a new exception with the specified cause and a
	 * detail message of <tt>(cause==null ? null : cause.toString())</tt>
	 * (which typically contains the class and detail message of <tt>cause</tt>).
	 *
	 * @param  cause The cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public RspModuleException(Throwable cause) {
		// This is used when the cause's own description is enough as the message.
		super(cause);
	}
}

package com.bravefen.IntegCheck;

/**
 * Exception thrown by IntegCheck, packaged with a more specific error message.
 */
public class IntegCheckException extends Exception {
	/**
	 * Creates a new IntegCheckException instance with no message.
	 */
	public IntegCheckException() {
		// Carries no message and no cause.
		super();
	}

	/**
	 * Creates a new IntegCheckException instance with the specified message.
	 * 
	 * @param message Text regarding exception.
	 */
	public IntegCheckException(String message) {
		super(message);
	}

	/**
	 * Creates a new IntegCheckException instance with the specified message and cause.
	 * 
	 * @param message Text regarding exception.
	 * @param cause The cause of this exception.
	 */
	public IntegCheckException(String message, Throwable cause) {
		// The cause is kept for getCause(); its message is not folded into this one.
		super(message,cause);
	}

	/**
	 * Creates a new IntegCheckException instance with the specified cause.
	 * 
	 * @param cause The cause of this exception.
	 */
	public IntegCheckException(Throwable cause) {
		// The message is taken from the cause's toString(), or is null when the cause is null.
		super(cause);
	}
}

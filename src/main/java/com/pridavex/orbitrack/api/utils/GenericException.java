package com.pridavex.orbitrack.api.utils;

/**
 * Error of the API carrying an error number; the code of the error number is what the Manager
 * thread exits the process with.
 */
public class GenericException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorNumber _errorNumber;

	public GenericException(ErrorNumber errorNumber, String message) {
		super(message);
		_errorNumber = errorNumber;
	}

	public ErrorNumber getErrorNumber() {
		return _errorNumber;
	}

	@Override
	public String toString() {
		return "GenericException [" + _errorNumber + "(" + _errorNumber.getCode() + ")]: " + getMessage();
	}

	/**
	 * Error numbers of the API.
	 */
	public enum ErrorNumber {
		/** No thread is registered for the recipient of a message. */
		UNKNOWN_RECIPIENT(2);

		private final int code;

		ErrorNumber(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}

/*
 * Unchecked exception that carries an integer status along with the usual optional message and
 * cause.
 */
package jp.draviria.android.sdk;

public class KiwiException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constructor sets this once and no setter exists, so it is fixed after construction;
	 * callers read it through getStatus.
	 */
	private int status;
	
	public int getStatus() {
		return status;
	}
	public KiwiException(int status) {
		this.status = status;
	}
	
	public KiwiException(int status,String message) {
		super(message);
		this.status = status;
	}

	public KiwiException(int status,Throwable throwable) {
		super(throwable);
		this.status = status;
	}
	
	public KiwiException(int status,String message, Throwable throwable) {
		super(message,throwable);
		this.status = status;
	}
}

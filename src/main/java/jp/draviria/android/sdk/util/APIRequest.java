/*
 * Contract for sending one request four ways; callers must check each body for null.
 */
package jp.draviria.android.sdk.util;

/**
 * One request to the platform: each method sends it with its HTTP method and returns the body,
 * or null when it failed.
 */
public interface APIRequest {

	public String doGet();

	public String doPost();

	public String doPut();

	public String doDelete();
}

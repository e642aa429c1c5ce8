// Stand-in for com.mslibs.api.ResponseException of the MSLibs library (not served by any registry):
// thrown by BaseApi.parse when the server answers a failure; its message goes to CallBack.onFailure.
package com.mslibs.api;

public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResponseException(String message) {
		super(message);
	}
}

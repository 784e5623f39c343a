// Plain stand-in for Crashlytics Answers (which cannot be had here), used so the app's code can run; not the real library.
package com.crashlytics.android.answers;

public class LoginEvent {
	private String method;
	private Boolean success;

	public LoginEvent putMethod(String method) {
		this.method = method;
		return this;
	}

	public LoginEvent putSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public Boolean getSuccess() {
		return success;
	}
}

// Plain stand-in for Crashlytics Answers (which cannot be had here), used so the app's code can run; not the real library.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	private final List<LoginEvent> loginEvents = new ArrayList<LoginEvent>();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public synchronized void logLogin(LoginEvent event) {
		loginEvents.add(event);
	}

	public synchronized List<LoginEvent> getLoginEvents() {
		return new ArrayList<LoginEvent>(loginEvents);
	}
}

/*
 * Application object that keeps a static reference to itself and lazily builds the Dagger
 * components: one app-wide component and one user component per account id, both cached.
 */
package sk.fenlevel.gcviewer.components;

import android.app.Application;

import java.util.HashMap;

import sk.fenlevel.gcviewer.di.AppComponent;
import sk.fenlevel.gcviewer.di.AppModule;
import sk.fenlevel.gcviewer.di.DaggerAppComponent;
import sk.fenlevel.gcviewer.di.DaggerUserComponent;
import sk.fenlevel.gcviewer.di.UserComponent;
import sk.fenlevel.gcviewer.di.UserModule;

public class GCViewerApp extends Application {

	private static GCViewerApp instance;

	private AppComponent appComponent;
	private final HashMap<Long, UserComponent> userComponents = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this has run.
		instance = this;
	}

	public static GCViewerApp getInstance() {
		return instance;
	}

	/**
	 * Synchronized so concurrent callers cannot build two components.
	 */
	public synchronized AppComponent getAppComponent() {
		if (appComponent == null) {
			appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
		}
		return appComponent;
	}

	/**
	 * One component per account, so the signed-in GarminConnectApi and its cookies are reused.
	 */
	public synchronized UserComponent getUserComponent(long accountId) {
		// An account id seen before gets the same component back; a new one gets a component built
		// on the shared app component.
		UserComponent component = userComponents.get(accountId);
		if (component == null) {
			component = DaggerUserComponent.builder().appComponent(getAppComponent())
					.userModule(new UserModule(this, accountId)).build();
			userComponents.put(accountId, component);
		}
		return component;
	}
}

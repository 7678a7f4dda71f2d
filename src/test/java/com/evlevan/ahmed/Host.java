package com.evlevan.ahmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part in tests: starts services as Android would and collects local broadcasts. */
final class Host {

	private Host() {
	}

	static <T extends Service> ServiceController<T> start(Class<T> serviceClass, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
		return send(controller, intent);
	}

	/** Hands the intent to onStartCommand and waits until an IntentService has handled it. */
	static <T extends Service> ServiceController<T> send(ServiceController<T> controller, Intent intent) {
		// Flags 0 and start id 1, as for a first start.
		controller.withIntent(intent).startCommand(0, 1);
		idle(controller.get());
		return controller;
	}

	/**
	 * An IntentService handles intents on its own looper, read by field name; the main looper then
	 * delivers broadcasts and posted work.
	 */
	static void idle(Service service) {
		if (service instanceof IntentService)
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service that the code under test started, in order, until none is left. */
	static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// Services started while another one runs are queued as well, and this loop picks them up.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Each one is built and created fresh, with its class taken from the intent's
			// component.
			start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		}
	}

	/**
	 * Collects the local broadcasts of a test. The LocalBroadcastManager singleton outlives a test, so
	 * the receivers of earlier tests are dropped first.
	 */
	static List<Intent> listen(String... actions) {
		// With the field cleared, getInstance builds a new manager that has no receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent carrying the default category matches only if the filter lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}

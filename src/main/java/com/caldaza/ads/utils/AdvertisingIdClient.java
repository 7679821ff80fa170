/*
 * Fetches the advertising id without Google's client library. It binds to the Play services
 * identifier service, waits up to 10 seconds for the binder on a one-slot queue, and makes a raw
 * binder call whose reply holds the id string. The wait blocks, and onServiceConnected is
 * delivered on the main thread, so this must be called from another thread.
 */
package com.caldaza.ads.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services for the advertising id by binding to its identifier service. Call it
 * off the main thread; it throws where the service is absent or does not answer.
 */
public final class AdvertisingIdClient {

	public static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// Checks first that the service resolves, so devices without Play services fail fast with
		// IOException instead of waiting.
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			throw new IOException("Google Play services not available");
		}
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// offer rather than put: with a one-slot queue, a second connection is dropped
				// instead of blocking the thread that delivers it.
				binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Unable to bind to the advertising id service");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("No answer from the advertising id service");
			}
			// The interface token must match the service's descriptor. The reply to the first
			// transaction code is read as the id string.
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Rethrows any exception the service wrote into the reply before the string is read.
			reply.readException();
			return new AdInfo(reply.readString());
		} finally {
			reply.recycle();
			data.recycle();
			// Unbinds on every path, including a timeout or a failed transaction.
			context.unbindService(connection);
		}
	}
}

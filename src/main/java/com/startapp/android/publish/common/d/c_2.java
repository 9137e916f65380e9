/*
 * Builds a sensor reader with the collection time from MetaData's sensor config, converted from
 * seconds to milliseconds. It hands that delay and a callback to a(...), then calls the reader's
 * a(). The callback calls the reader's b() and passes its c() result to a(Object). Any exception
 * during setup reports null instead.
 */
package com.startapp.android.publish.common.d;

import android.content.Context;

import com.startapp.android.publish.common.metaData.MetaData;

import java.util.concurrent.TimeUnit;

public class c_2 extends a_2 {

	public c_2(Context applicationContext, Runnable toRun,
			com.startapp.android.publish.common.b.b_2 taskListener) {
		super(applicationContext, toRun, taskListener);
	}

	@Override
	protected void b() {
		try {
			long sensorCollectionTime = TimeUnit.SECONDS.toMillis(MetaData
					.getInstance().getSensorsConfig().a());
			final com.startapp.android.publish.common.e.b_2 sensorReader =
					new com.startapp.android.publish.common.e.b_2(this.a, this);

			a(new Runnable() {
				@Override
				public void run() {
					// when timeout is reached
					sensorReader.b();
					a(sensorReader.c());
				}
			}, sensorCollectionTime);
			sensorReader.a();
		} catch (Exception e) {
			a(null);
		}
	}

	@Override
	public void a(Object after) {
		// A null result skips c and goes straight to the superclass.
		if (after != null) {
			c.a(after.toString());
		}
		super.a(after);
	}

}

package com.meldelix.mobile.transport;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZMStatsTransactionTest {

	@Test
	public void countSendsItsValuesInTheColumnOrderOfTheArrayResources() throws Exception {
		ZMStatsManager statsManager = new ZMStatsManager(RuntimeEnvironment.getApplication());

		// two of the counter's columns given, the rest from count_defaults
		ZMStatsTransaction transaction = statsManager.count(new String[] { "app_ln", "click", "construction" });

		assertEquals("RecordStatsController.default", transaction.getControllerFunctionName());
		JSONObject stat = transaction.getParameters().getJSONArray("stats").getJSONObject(0);
		assertEquals("count", stat.getString("statfunction"));
		JSONArray data = stat.getJSONArray("data");
		// counter, kingdom, phylum, class, family, genus, value, client_device_ts
		assertEquals(8, data.length());
		assertEquals("app_ln", data.getString(0));
		assertEquals("click", data.getString(1));
		assertEquals("construction", data.getString(2));
		assertEquals("", data.getString(3));
		assertEquals("1", data.getString(6));
		long ts = Long.parseLong(data.getString(7));
		assertEquals(System.currentTimeMillis() / 1000, ts, 5);
	}
}

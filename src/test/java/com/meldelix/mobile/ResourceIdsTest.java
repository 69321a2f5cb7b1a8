package com.meldelix.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

	@Test
	public void everyIdInTheRClassesNamesThatResourceInTheResourceApk() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> rClass : new Class<?>[] { com.meldelix.mobile.R.class, com.meldelix.toybox.R.class }) {
			for (Class<?> type : rClass.getDeclaredClasses()) {
				if (type.getSimpleName().equals("styleable"))
					continue;
				for (Field field : type.getFields()) {
					int id = field.getInt(null);
					assertEquals(type.getSimpleName() + "/" + field.getName(),
							resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
					checked++;
				}
			}
		}
		assertEquals(138 + 134, checked);
	}
}

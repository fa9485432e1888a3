package com.lanretec.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.UtilsOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void projectResourcesResolveByNameThroughUtilsOS() {
		Context ctx = RuntimeEnvironment.getApplication();
		OSContext.setContext(ctx);
		assertEquals("com.lanretec.vvm", ctx.getPackageName());
		int drawable = UtilsOS.getAndroidDrawableId("play_pressed");
		assertEquals(R.drawable.play_pressed, drawable);
		assertNotNull(ctx.getResources().getDrawable(drawable, null));
		assertEquals(-1, UtilsOS.getAndroidDrawableId("no_such_image"));
		View row = LayoutInflater.from(ctx).inflate(UtilsOS.getAndroidLayoutId("list_view"), null);
		assertNotNull(row.findViewById(UtilsOS.getAndroidId("title_and_lower_layout")));
		assertNotNull(row.findViewById(UtilsOS.getAndroidId("text_right")));
	}
}

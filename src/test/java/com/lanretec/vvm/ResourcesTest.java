package com.lanretec.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
// the manifest's Application does not compile yet
@Config(application = android.app.Application.class)
public class ResourcesTest {
	@Test
	public void projectResourcesResolveByName() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("com.lanretec.vvm", ctx.getPackageName());
		assertEquals(R.drawable.play_pressed, ctx.getResources().getIdentifier("play_pressed", "drawable", ctx.getPackageName()));
		assertNotNull(ctx.getResources().getDrawable(R.drawable.play_pressed, null));
		View row = LayoutInflater.from(ctx).inflate(R.layout.list_view, null);
		assertNotNull(row.findViewById(R.id.title_and_lower_layout));
		assertNotNull(row.findViewById(R.id.text_right));
	}
}

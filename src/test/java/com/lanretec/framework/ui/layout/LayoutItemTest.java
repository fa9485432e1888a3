package com.lanretec.framework.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanretec.framework.os.impl.OSContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutItemTest {
	/**
	 * The platform part of MainControl: a 1000x1000 screen (so thousandths are pixels), text 10
	 * pixels a character, layouts in "layouts".
	 */
	static class TestControl extends MainControl {
		TestControl() {
			sInstance = this;
			container = createItemContainer("MainContainer");
			container.control = this;
			onSizeChanged(1000, 1000);
		}

		public ItemContainer createItemContainer(String id) {
			ItemContainer item = new ItemContainer() {};
			item.setId(id);
			return item;
		}

		public ItemImage createItemImage(String id) {
			ItemImage item = new ItemImage() {
				public int getImageWidth() { return 0; }
				public int getImageHeight() { return 0; }
			};
			item.setId(id);
			return item;
		}

		public ItemText createItemText(String id) {
			ItemText item = new ItemText() {
				public int getFontHeight() { return 20; }
				public int getFontWidth(String str) { return str.length() * 10; }
			};
			item.setId(id);
			return item;
		}

		public String[] getLayoutPath() { return new String[] {"layouts"}; }
		public int getScreenHeight() { return 1000; }
		public int getScreenWidth() { return 1000; }
		public int getTouchMode() { return TOUCHMODE_NORMAL; }
		protected void redraw(Rect rect) { }
		public void resetNativeInput() { }
		public void show() { }
	}

	MainControl control;
	LayoutContainerItem layout;
	String action;
	int actionEvent = -1;

	/** Serves the test layout as the asset layouts/layout_test.xml and shows it. */
	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		OSContext.setContext(context);
		File apk = File.createTempFile("layouts", ".apk");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/layouts/layout_test.xml"));
		InputStream xml = getClass().getResourceAsStream("layout_test.xml");
		zip.write(xml.readAllBytes());
		zip.close();
		context.getAssets().addAssetPath(apk.getPath());

		control = new TestControl();
		layout = LayoutItem.createLayout("test", "layout_test");
		layout.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int event) {
				action = id;
				actionEvent = event;
				return true;
			}
		});
		control.appendContainer(layout.getContainer(), true);
	}

	@After
	public void tearDown() {
		MainControl.releaseInstance();
	}

	@Test
	public void layoutLoadsAndFindsItemsById() throws Exception {
		assertTrue(LayoutItem.isLayoutExits("layout_test"));
		assertFalse(LayoutItem.isLayoutExits("no_such_layout"));
		try {
			LayoutItem.createLayout("x", "no_such_layout");
			fail();
		} catch (IOException expected) {
		}

		assertTrue(layout.findItem("title") instanceof LayoutTextItem);
		assertTrue(layout.findItem("ok") instanceof LayoutButtonItem);
		// nested items are found through their containers
		assertEquals("c", layout.findItem("c").getItem().getId());
		assertNull(layout.findItem("missing"));
	}

	@Test
	public void textItemShowsItsText() {
		LayoutTextItem title = (LayoutTextItem) layout.findItem("title");
		// TEXT is a key of the string table
		assertEquals("Inbox", title.getText());
		title.setText("Trash");
		assertEquals("Trash", title.getText());
		assertEquals("OK", ((LayoutButtonItem) layout.findItem("ok")).getLabel());
	}

	@Test
	public void containerLaysOutChildrenHorizontallyAndVertically() {
		MainControl.Item title = layout.findItem("title").getItem();
		MainControl.Item ok = layout.findItem("ok").getItem();
		assertEquals(MainControl.Rect.newRect(0, 0, 1000, 100).toString(), title.rect().toString());
		assertEquals(MainControl.Rect.newRect(0, 100, 300, 100).toString(), ok.rect().toString());
		// b right of a, c below a, inside the row below the button
		assertEquals(MainControl.Rect.newRect(0, 0, 100, 50).toString(), layout.findItem("a").rect().toString());
		assertEquals(MainControl.Rect.newRect(100, 0, 150, 50).toString(), layout.findItem("b").rect().toString());
		assertEquals(MainControl.Rect.newRect(0, 50, 100, 60).toString(), layout.findItem("c").rect().toString());
		assertEquals(250, layout.findItem("c").getAbsoluteY());
	}

	@Test
	public void touchOnButtonReachesListenerWithAction() throws Exception {
		control.onTouch(MainControl.TOUCHEVENT_PRESS, 150, 150);
		control.onTouch(MainControl.TOUCHEVENT_RELEASE, 150, 150);
		// the button posts its action from a timer once the release has been shown
		for (int i = 0; i < 100 && action == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("ok_pressed", action);
		assertEquals(MainControl.ACTION_RELEASE, actionEvent);

		// a release outside the button posts nothing
		action = null;
		control.onTouch(MainControl.TOUCHEVENT_PRESS, 150, 150);
		control.onTouch(MainControl.TOUCHEVENT_RELEASE, 600, 600);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(action);
	}
}

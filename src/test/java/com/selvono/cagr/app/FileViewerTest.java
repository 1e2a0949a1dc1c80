/*
 * Exercises the screens the page reaches through aviewerPlugin.openFile, imgPlugin.openPhoto,
 * imgviewerPlugin.browseImages and AccessInstance.goRecord. Each test writes real files under the
 * app's files directory, calls the bridge, then reads the Intent Robolectric recorded as the next
 * started activity, building that activity from it when its title or views matter. Media durations
 * come from ShadowMediaPlayer, and they decide the record dialog's time text. Native graphics mode
 * lets PNG files decode back with real pixels that center can compare.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.R;
import com.evterio.access.activity.*;
import com.garmefen.pubcloud.db.IMFileDao;
import com.selvono.cagr.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Opening files, viewing images and the record dialog, from the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileViewerTest {

	private Bridge b;
	private Application app;

	@Before
	public void setUp() {
		b = Bridge.open();
		app = RuntimeEnvironment.getApplication();
		// Clears any queued started-activity intents, so the first getNextStartedActivity in a
		// test answers to that test's own bridge call.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void stopServer() {
		standin.BackendServer.stop();
	}

	private File file(String name, String text) throws Exception {
		File f = new File(app.getFilesDir(), name);
		// Creates missing parent directories, so nested names such as arc/sub/inner.txt can be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String png(String name, int color) throws Exception {
		// A 20 by 10 image of a single colour, so its centre pixel tells which file a view shows.
		Bitmap bm = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		File f = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getAbsolutePath();
	}

	private void open(String json) {
		b.call("aviewerPlugin", "openFile", json);
	}

	/**
	 * Fails unless the next started intent targets cls, then runs the screen through setup so it
	 * is created and resumed before the test reads it.
	 */
	private <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.as_actionbar_title)).getText().toString();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int center(View photo) {
		// Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast.
		Bitmap bm = ((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap();
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	private static String json(String key, String value) {
		return "{\"" + key + "\":\"" + value + "\"}";
	}

	@Test
	public void openFileByPathChoosesTheScreenBySuffix() throws Exception {
		open(json("filePath", png("a.png", 0xffff0000)));
		// A .png path opens the image pager, whose title reads position over total.
		assertEquals("1/1", title(next(AccessImageVPagerActivity.class)));

		open(json("filePath", file("notes.txt", "line one\nline two").getPath()));
		Activity txt = next(AccessLookTXTActivity.class);
		// The title is the file name without its suffix, and the shown text gains a newline after
		// its last line.
		assertEquals("notes", title(txt));
		Bridge.await(() -> text(txt.findViewById(R.id.as_looktxt_message)).equals("line one\nline two\n"));

		File dir = new File(app.getFilesDir(), "arc");
		file("arc/top.txt", "t");
		file("arc/sub/inner.txt", "i");
		File zip = new File(app.getFilesDir(), "arc.zip");
		ZipUtil.zip(dir.getPath(), zip.getPath(), null);
		open(json("filePath", zip.getPath()));
		ActivityController<AccessLookZipActivity> zipScreen = Robolectric.buildActivity(AccessLookZipActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		Activity look = zipScreen.get();
		assertEquals("arc", title(look));
		ListView list = look.findViewById(R.id.as_access_zip_listview);
		Bridge.await(() -> list.getAdapter().getCount() == 2);
		// The listing order is not assumed, so the entry for which isDty is true is picked as the
		// directory to enter.
		int sub = ((AccessLookZipActivity.AFile) list.getAdapter().getItem(0)).isDty() ? 0 : 1;
		list.performItemClick(null, sub, sub);
		assertEquals("sub", title(look));
		assertEquals("inner.txt", ((AccessLookZipActivity.AFile) list.getAdapter().getItem(0)).getName());
		// Back inside a subdirectory returns to the archive's top level and keeps the screen open;
		// a second back at the top finishes it.
		look.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("arc", title(look));
		assertFalse(look.isFinishing());
		look.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(look.isFinishing());
		File temp = new File(app.getCacheDir(), "tempzip");
		zipScreen.destroy();
		// Polls, so the tempzip directory may be removed after destroy returns.
		Bridge.await(() -> !temp.exists());

		String amr = file("voice.amr", "#!AMR").getPath();
		// 125000 ms registered for this path shows as 02'05'', two minutes and five seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr), new ShadowMediaPlayer.MediaInfo(125000, 0));
		open(json("filePath", amr));
		assertEquals("02'05''", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_record)));

		open(json("filePath", file("app.apk", "apk").getPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());

		File pdf = file("doc.pdf", "%PDF");
		open(json("filePath", pdf.getPath()));
		Intent other = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("file://" + pdf.getPath(), other.getData().toString());
	}

	@Test
	public void openFileByTypeChoosesTheScreenByType() throws Exception {
		// The .data suffix names none of the screens above, so only the type field decides which
		// one opens.
		String path = file("page.data", "<p>hi</p>").getPath();
		Class<?>[] screens = { AccessImageVPagerActivity.class, AccessLookTXTActivity.class, AccessLookZipActivity.class };
		String[] types = { "image", "text", "zip" };
		for (int i = 0; i < types.length; i++) {
			open("{\"type\":\"" + types[i] + "\",\"filePath\":\"" + path + "\"}");
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		open("{\"type\":\"install\",\"filePath\":\"" + path + "\"}");
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		// 61000 ms shows as 01'01''.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(61000, 0));
		open("{\"type\":\"audio\",\"filePath\":\"" + path + "\"}");
		assertEquals("01'01''", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_record)));
		open("{\"type\":\"website\",\"filePath\":\"" + path + "\"}");
		Activity web = next(AccessWebViewActivity.class);
		assertEquals("file://" + path, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void openFileByIdOrMissingPath() throws Exception {
		// Stores a download record keyed by sha-1 that points at got.txt, so the fileID lookup
		// opens it as text.
		new IMFileDao(app).addDownloadInfo("{}", "sha-1", file("got.txt", "x").getPath(), "1");
		open(json("fileID", "sha-1"));
		assertEquals("got", title(next(AccessLookTXTActivity.class)));

		open(json("fileID", "unknown"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A path that does not exist starts nothing and shows a toast instead.
		open(json("filePath", new File(app.getFilesDir(), "gone.txt").getPath()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openPhotoShowsOneImage() throws Exception {
		b.call("imgPlugin", "openPhoto", json("imgPath", png("one.png", 0xff00ff00)));
		assertEquals("1/1", title(next(AccessImageVPagerActivity.class)));
	}

	@Test
	public void browseImagesLocalHttpAndBroken() throws Exception {
		standin.BackendServer.start();
		String url = "http://app.example:20000/xsimple/images/view_blue.png";
		// curIndex 2 counts from one: the title reads 2/3 while the pager's current item is 1.
		b.call("imgviewerPlugin", "browseImages", "{\"curIndex\":2,\"imgs\":[{\"url\":\"" + png("r.png", 0xffff0000)
				+ "\"},{\"url\":\"" + url + "\"},{\"url\":\"/sdcard/none.png\"}]}");
		Activity viewer = next(AccessImageVPagerActivity.class);
		assertEquals("2/3", title(viewer));
		android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.as_access_image_viewer);
		// Images load asynchronously, so the centre colour of the page tagged with each URL is
		// polled until it appears.
		Bridge.await(() -> center(pager.findViewWithTag(url)) == 0xff1e88e5);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals("3/3", title(viewer));
		Bridge.await(() -> center(pager.findViewWithTag("/sdcard/none.png")) == 0xffd32f2f); // image_load_error

		// The as_cancel_btn view toggles the choice menu between visible and gone.
		View more = viewer.findViewById(R.id.as_cancel_btn);
		View menu = viewer.findViewById(R.id.as_access_image_viewer_choice);
		assertEquals("更多", text(more));
		more.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		more.performClick();
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void recordStopPlaySaveOrCancel() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		boolean[] broken = { false };
		// Each player reports a 2000 ms duration until broken is set, after which the provider
		// returns null for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> broken[0] ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Players are kept in creation order, so players.get(1) is the second one made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		List<String> results = new ArrayList<String>();
		AccessInstance.AccessCallBack callBack = new AccessInstance.AccessCallBack() {
			public void success(String result) {
				results.add("ok " + result);
			}

			public void error(String error) {
				results.add("error " + error);
			}
		};
		AccessInstance.getInstance(b.activity).goRecord(b.activity, callBack);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		View record = dialog.findViewById(R.id.image_record);
		TextView time = dialog.findViewById(R.id.tv_record);
		TextView note = dialog.findViewById(R.id.tv_note);
		record.performClick();
		assertEquals("点击停止录音", note.getText().toString());
		Bridge.await(() -> "00'02''".equals(time.getText().toString()));
		record.performClick();
		String stopped = time.getText().toString();
		// Waiting over a second of real time and idling shows the counter no longer ticks once
		// stopped.
		Thread.sleep(1200);
		Bridge.idle();
		assertEquals(stopped, time.getText().toString());
		record.performClick();
		assertEquals("点击停止", note.getText().toString());
		Thread.sleep(300);
		record.performClick(); // stopped while the countdown sleeps: it shows the length still
		Thread.sleep(1200);
		Bridge.idle();
		assertEquals(stopped, time.getText().toString());
		record.performClick(); // played to its end: that player is released
		// Moving the looper 2100 ms passes the 2000 ms duration, so playback completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		broken[0] = true;
		record.performClick(); // a playback that fails returns to play
		Bridge.idle();
		assertEquals("点击播放", note.getText().toString());
		dialog.findViewById(R.id.btn_save).performClick();
		assertFalse(dialog.isShowing());
		// Save answers success with a path ending in records/, digits and .amr.
		assertTrue(results.get(0), results.get(0).matches("ok .*/records/\\d+\\.amr"));

		AccessInstance.getInstance(b.activity).goRecord(b.activity, callBack);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.image_record).performClick();
		// Cancel answers error with an empty message, and the counter stays still after the dialog
		// closes.
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertEquals("error ", results.get(1));
		Bridge.idle();
		String closed = ((TextView) dialog.findViewById(R.id.tv_record)).getText().toString();
		Thread.sleep(1200);
		Bridge.idle();
		assertEquals(closed, ((TextView) dialog.findViewById(R.id.tv_record)).getText().toString());

		open(json("filePath", file("bad.amr", "x").getPath())); // unreadable: its player is released
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
	}
}

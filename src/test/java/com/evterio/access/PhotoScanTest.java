/*
 * Drives the picture, video, album, QR and card features, either through AccessInstance directly
 * or through plugin calls on a page opened with Bridge. camera answers a capture intent by writing
 * a bitmap to the file behind EXTRA_OUTPUT, and pictures writes folders of PNGs for the album to
 * list. card draws codes made by createQRImage onto white bitmaps. json recovers the answer object
 * from the last javascript call the page received.
 */
package com.evterio.access;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.*;

import com.evterio.access.activity.*;
import com.selvono.cagr.app.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.MediaScanner;

/** Photos, video, the album, QR codes and cards, with the device's storage, media store and camera app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScanTest {
	/**
	 * Left without its closing brace so a test can append more fields and then the brace; ARGS +
	 * "}" names only the page functions ok for success and no for failure.
	 */
	static final String ARGS = "{\"sCallback\":\"ok\",\"fCallback\":\"no\"";
	final List<String> results = new ArrayList<>();
	/**
	 * Records answers to direct AccessInstance calls in order, as "ok " or "error " followed by
	 * the text.
	 */
	final AccessInstance.AccessCallBack cb = new AccessInstance.AccessCallBack() {
		public void success(String r) { results.add("ok " + r); }
		public void error(String e) { results.add("error " + e); }
	};

	@Before
	public void device() {
		Bridge.newProcess();
		// Mounted here so that withoutStorageNothingStarts can override it for its own case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
	}

	@After
	public void stop() {
		// Only goVCardDiscernReadsTheCardFromCameraOrAlbum starts the backend; stopping it after
		// every test covers that case.
		BackendServer.stop();
	}

	static AccessInstance access() {
		// Each call hands AccessInstance a freshly set-up activity; the last test shows that the
		// newest context passed in is the one screens start from.
		return AccessInstance.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/** The screen the app started last */
	static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		// Building the screen from the intent the app started runs it with exactly the extras the
		// app sent.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** The camera app: writes the picture where the screen asked (null: cancelled) and answers. */
	static void camera(Activity screen, Bitmap picture) throws Exception {
		Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The screen has already asked for a capture; querying the EXTRA_OUTPUT uri gives the
		// target file path in the first column.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		if (picture != null) {
			try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver()
					.query((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null)) {
				file.moveToFirst();
				save(picture, file.getString(0));
			}
		}
		// A null picture writes no file and answers RESULT_CANCELED.
		shadowOf(screen).receiveResult(capture, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
	}

	/** A white picture w×h, with the QR code of text on it (none for null). */
	static Bitmap card(int w, int h, String text) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffffffff);
		if (text != null) {
			// The code is 200 px square and is placed 220 px from the right edge and 20 px from
			// the top, so w must be at least 220; the 600 px cards leave room.
			new Canvas(b).drawBitmap(access().createQRImage(text), w - 220, 20, null);
		}
		return b;
	}

	static void save(Bitmap b, String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** n pictures 0.png, 1.png... in a folder of the storage root */
	static void pictures(String folder, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Widths 40, 41, 42... keep each picture distinct; all are 30 px high.
			save(card(40 + i, 30, null), Environment.getExternalStorageDirectory() + "/" + folder + "/" + i + ".png");
		}
	}

	/** The answer in the page: the script's string with its escapes undone */
	static JSONObject json(String js) throws Exception {
		// Takes the text between the first "('" and the last "')" and drops each backslash before
		// a character, so ok('{\"a\":1}') gives {"a":1}.
		return new JSONObject(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")).replaceAll("\\\\(.)", "$1"));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** In the album opens the folder at row and picks the cells. */
	static AccessImageGridActivity pick(Activity album, int row, int... cells) {
		AdapterView<?> rows = (AdapterView<?>) album.findViewById(R.id.as_buckt_list);
		Bridge.await(() -> rows.getCount() > row); // the folders are found off the main thread
		// The row number serves as both position and id.
		rows.performItemClick(null, row, row);
		AccessImageGridActivity grid = next(AccessImageGridActivity.class).get();
		for (int c : cells) {
			((AdapterView<?>) grid.findViewById(R.id.as_gridview)).performItemClick(null, c, c);
		}
		return grid;
	}

	/** 提交 in the grid; the album gets the grid's answer. */
	static void submit(Activity album, Activity grid) {
		grid.findViewById(R.id.as_submit_btn).performClick();
		// Feeds the grid's result code and data to the album as if the grid had returned them.
		shadowOf(album).receiveResult(grid.getIntent(), shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
	}

	static Bitmap imgData(JSONObject r) throws Exception {
		// imgData is Base64 JPEG; flag 0 is the default alphabet.
		byte[] jpeg = Base64.decode(r.getString("imgData"), 0);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void goPhotoAnswersThePhotoWithAThumbnailOrFails() throws Exception {
		Bridge b = Bridge.open();
		// backType 1 asks for a thumbnail in imgData; the backType 2 call below answers without
		// one.
		b.call("imgPlugin", "goPhoto", ARGS + ",\"backType\":\"1\"}");
		Activity screen = next(AccessPictureActivity.class).get();
		camera(screen, card(400, 300, null));
		JSONObject r = json(b.awaitJs("javascript:ok("));
		File f = new File(r.getString("imgPath"));
		// The answer names the saved file and gives its byte size, and both are checked against
		// the file on disk.
		assertEquals(f.getName() + " " + f.length(), r.getString("imgName") + " " + r.getLong("size"));
		assertEquals("150x112", imgData(r).getWidth() + "x" + imgData(r).getHeight());
		assertTrue(screen.isFinishing());
		// This call has no fCallback, since it must succeed.
		b.call("imgPlugin", "goPhoto", "{\"sCallback\":\"ok2\",\"backType\":\"2\"}");
		camera(next(AccessPictureActivity.class).get(), card(40, 30, null));
		assertFalse(json(b.awaitJs("javascript:ok2(")).has("imgData"));
		b.call("imgPlugin", "goPhoto", ARGS + ",\"backType\":\"1\"}");
		// Cancelling the camera answers the failure function with an empty object.
		camera(next(AccessPictureActivity.class).get(), null);
		assertEquals("javascript:no('{}')", b.awaitJs("javascript:no("));
		// a camera app that answers OK but wrote no picture
		b.call("imgPlugin", "goPhoto", "{\"fCallback\":\"no2\",\"backType\":\"1\"}");
		Activity s = next(AccessPictureActivity.class).get();
		// The screen passes its target file in the "path" extra; deleting that file makes the
		// camera's OK arrive with no picture, which must still fail.
		new File(s.getIntent().getStringExtra("path")).delete();
		shadowOf(s).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("javascript:no2('{}')", b.awaitJs("javascript:no2("));
	}

	@Test
	public void fromImgLibraryListsPictureFoldersAndAnswersTheChosenOne() throws Exception {
		pictures("DCIM/Camera", 2);
		// The hidden .thumbs folder and the empty DCIM/Empty folder must not be listed, which
		// leaves Camera with two pictures and Shots with one.
		pictures("Pictures/.thumbs", 1);
		pictures("Pictures/Shots", 1);
		new File(Environment.getExternalStorageDirectory(), "DCIM/Empty").mkdirs();
		Bridge b = Bridge.open();
		// With both divisors at 20, the thumbnail comes back 20 px wide.
		b.call("imgPlugin", "fromImgLibrary", ARGS + ",\"backType\":\"1\",\"wDivisor\":20,\"hDivisor\":20}");
		Activity album = next(AccessChooseImaActivity.class).get();
		Adapter rows = ((AdapterView<?>) album.findViewById(R.id.as_buckt_list)).getAdapter();
		Bridge.await(() -> rows.getCount() == 2);
		String listed = "";
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			listed += text(row.findViewById(R.id.name)) + " " + text(row.findViewById(R.id.count)) + "|";
		}
		assertEquals("Camera 2|Shots 1|", listed);
		// Row 0 is Camera, and cell 1 is 1.png, which the answer names.
		AccessImageGridActivity grid = pick(album, 0, 1);
		assertEquals("Camera", text(grid.findViewById(R.id.as_actionbar_title)));
		assertEquals("提交(1)", text(grid.findViewById(R.id.as_submit_btn)));
		submit(album, grid);
		JSONObject r = json(b.awaitJs("javascript:ok("));
		assertEquals("1.png", r.getString("imgName"));
		// The album answer calls its size imgSize, where goPhoto calls it size.
		assertEquals(new File(r.getString("imgPath")).length(), r.getLong("imgSize"));
		assertEquals(20, imgData(r).getWidth());
		b.call("imgPlugin", "fromImgLibrary", ARGS + "}");
		ActivityController<AccessChooseImaActivity> again = next(AccessChooseImaActivity.class);
		// Submitting nothing and then closing the album answers failure with an empty object.
		submit(again.get(), pick(again.get(), 0)); // 提交 with none chosen
		again.destroy();
		assertEquals("javascript:no('{}')", b.awaitJs("javascript:no("));
	}

	@Test
	public void closingAnEmptyAlbumFails() {
		Bridge b = Bridge.open();
		b.call("imgPlugin", "fromImgLibrary", ARGS + "}");
		ActivityController<AccessChooseImaActivity> album = next(AccessChooseImaActivity.class);
		assertEquals(0, ((AdapterView<?>) album.get().findViewById(R.id.as_buckt_list)).getCount());
		// A recreated album must not answer yet; only cancel followed by destroy does.
		album.recreate(); // rotated while still choosing
		Bridge.idle();
		assertFalse(String.valueOf(b.lastJs()).startsWith("javascript:no("));
		album.get().findViewById(R.id.as_actionbar_cancel).performClick();
		album.destroy();
		assertEquals("javascript:no('{}')", b.awaitJs("javascript:no("));
	}

	@Test
	public void multiModeRefusesASixthAndPassesTheOriginalBox() throws Exception {
		// Six pictures, so that picking all six runs into the limit of five.
		pictures("DCIM/Camera", 6);
		List<String> got = new ArrayList<>();
		access().startChooseImage(false, new AccessInstance.NativeImgCallBack() {
			public void resultImgCall(List<String> paths, boolean isSource) { got.add(paths.size() + " " + isSource); }
			public void error(String e) { got.add("error"); }
		});
		Activity album = next(AccessChooseImaActivity.class).get();
		AccessImageGridActivity grid = pick(album, 0, 0, 1, 2, 3, 4, 5);
		assertEquals("最多只能选择5张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("提交(5)", text(grid.findViewById(R.id.as_submit_btn)));
		((CheckBox) grid.findViewById(R.id.as_mapCheckBox)).setChecked(true);
		submit(album, grid);
		assertEquals("[5 true]", got.toString());
	}

	@Test
	public void goVideoLimitsTheCaptureAndAnswersItsFile() throws Exception {
		access().goVideo(1024, cb);
		Activity screen = next(AccessPictureActivity.class).get();
		Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The limit given to goVideo travels as EXTRA_SIZE_LIMIT, and the answer is the path of
		// the uri the camera returns.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE + " 1024", capture.getAction() + " " + capture.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/v.mp4")));
		assertEquals("[ok /sdcard/v.mp4]", results.toString());
	}

	@Test
	public void withoutStorageNothingStarts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		access().goPicture(cb);
		access().goVideo(1024, cb);
		// Each start shows the missing-card toast and starts no screen.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("SD卡不存在，请插入SD卡！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void goScanAnswersTheCodeOrFailsWhenCancelled() throws Exception {
		Bridge b = Bridge.open();
		b.call("qcodePlugin", "goScan", ARGS + "}");
		Activity screen = next(AccessPictureActivity.class).get();
		// A 600x360 card holds the code at x 380; the decoded text comes back as the argument of
		// ok.
		camera(screen, card(600, 360, "https://example.org/x"));
		assertEquals("javascript:ok('https://example.org/x')", b.awaitJs("javascript:ok("));
		assertTrue(screen.isFinishing());
		b.call("qcodePlugin", "goScan", ARGS + "}");
		camera(next(AccessPictureActivity.class).get(), null);
		// A cancelled scan answers an empty string, not the '{}' of the picture calls.
		assertEquals("javascript:no('')", b.awaitJs("javascript:no("));
	}

	@Test
	public void goScanContinuousStaysOpenAndTakesNewValues() throws Exception {
		access().goScanContinuous(cb, "A");
		ActivityController<AccessPictureActivity> c = next(AccessPictureActivity.class);
		Activity screen = c.get();
		TextView shown = screen.findViewById(R.id.as_camera_result_txt);
		assertEquals("A", text(shown));
		// isShowScan stays true while the continuous screen is open, and it turns false once the
		// screen is destroyed.
		assertTrue(AccessInstance.isShowScan);
		camera(screen, card(600, 360, "one"));
		// A second call while the screen is open only replaces its text and starts no new screen.
		access().goScanContinuous(cb, "B");
		Bridge.idle();
		assertEquals("B", text(shown));
		screen.findViewById(R.id.as_camera_photo).performClick();
		// A picture with no code shows a retry message and answers nothing.
		camera(screen, card(600, 360, null));
		assertEquals("未识别到二维码，请重新扫描", text(shown));
		screen.findViewById(R.id.as_camera_photo).performClick();
		camera(screen, card(600, 360, "two"));
		// Both codes are answered, and the screen stays open throughout.
		assertEquals("[ok one, ok two]", results.toString());
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		c.destroy();
		assertFalse(AccessInstance.isShowScan);
	}

	@Test
	public void createQRImageGivesA200pxCodeOrNullForNoText() throws Exception {
		// Null and empty text give no image.
		assertNull(access().createQRImage(null));
		assertNull(access().createQRImage(""));
		Bitmap qr = access().createQRImage("hello");
		assertEquals("200x200", qr.getWidth() + "x" + qr.getHeight());
	}

	@Test
	public void goVCardDiscernReadsTheCardFromCameraOrAlbum() throws Exception {
		// Reading a card needs the backend; substring(3) strips "ok " to leave the contact JSON.
		BackendServer.start();
		access().goVCardDiscern(1, cb);
		String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Li Lei\nTEL:13800000000\nEND:VCARD";
		camera(next(AccessPictureActivity.class).get(), card(600, 360, card));
		Bridge.await(() -> results.size() == 1);
		JSONObject contact = new JSONObject(results.get(0).substring(3));
		assertEquals("Li Lei 13800000000", contact.getString("name") + " " + contact.getString("tel"));
		save(card(600, 360, card), Environment.getExternalStorageDirectory() + "/DCIM/Card/card.png");
		access().goVCardDiscern(2, cb);
		Activity album = next(AccessChooseImaActivity.class).get();
		// The same card chosen from the album answers the same contact.
		submit(album, pick(album, 0, 0));
		Bridge.await(() -> results.size() == 2);
		assertEquals(results.get(0), results.get(1));
		access().goVCardDiscern(1, cb);
		camera(next(AccessPictureActivity.class).get(), card(600, 360, null));
		Bridge.await(() -> results.size() == 3);
		// A picture with no code answers an error.
		assertTrue(results.get(2), results.get(2).startsWith("error "));
		access().goVCardDiscern(2, cb);
		ActivityController<AccessChooseImaActivity> closed = next(AccessChooseImaActivity.class);
		closed.get().findViewById(R.id.as_actionbar_cancel).performClick();
		closed.destroy();
		// Closing the album answers an error with empty text.
		assertEquals("error ", results.get(3));
	}

	@Test
	public void screensStartFromTheNewestContextAlsoOutsideAnActivity() {
		// Started from the application context, the scan intent carries FLAG_ACTIVITY_NEW_TASK;
		// started from an activity, it does not.
		AccessInstance.getInstance(RuntimeEnvironment.getApplication()).goScan(cb);
		Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		access().goScan(cb);
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}

/*
 * Stand-in for the Android device that hosts the app: Robolectric plays the phone. It starts the
 * manifest's MAIN/LAUNCHER activity, lets the main looper run, starts each activity the app asks
 * for and prints each screen as it opens. It gives the app mounted storage, a connected Wi-Fi
 * network, a media store (MediaScanner), a camera app and a player that knows an audio file's
 * length (javax.sound.sampled). Then it takes a user's input from standard input:
 * click TEXT|ID, swipe, back, js PLUGIN METHOD JSON (what the page's script calls),
 * camera FILE|cancel (the camera app's answer), put FILE FOLDER (a file onto the storage),
 * wait SECONDS, start (the next start of the app), quit. Run by stubs/start; not a test.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure crash : result.getFailures()) {
			System.out.println(crash.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {

		private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		private Object lastDialog, lastToast;
		private String lastUrl;
		/** The capture intent the camera app has not answered yet, and the screen that sent it */
		private Intent capture;
		private Activity captureFrom;
		/** A screen whose content a command changed: shown again once the app has run on, if still on top */
		private Activity changed;

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			device(app);
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
			String launcher = found.get(0).activityInfo.name;
			open(new Intent(main).setClassName(app, launcher));
			settle(30);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			System.out.print("> ");
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				try {
					command(line.trim(), launcher);
				} catch (Exception e) {
					System.out.println("  ! " + e);
				}
				settle(30);
				if (changed != null && changed == top()) {
					print(changed);
				}
				changed = null;
				System.out.print("> ");
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				stack.get(i).pause().stop().destroy();
			}
			for (ServiceController<? extends Service> c : services.values()) {
				c.destroy();
			}
		}

		private void command(String line, String launcher) throws Exception {
			String[] w = line.split(" ", 4);
			Activity top = top();
			if (w[0].equals("start")) {
				open(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), launcher));
			} else if (w[0].equals("wait")) {
				settle((int) (Double.parseDouble(w[1]) * 10));
			} else if (w[0].equals("put")) {
				File to = new File(Environment.getExternalStorageDirectory(), w[2] + "/" + userFile(w[1]).getFileName());
				copy(w[1], to);
				System.out.println("  put " + to);
			} else if (w[0].equals("camera")) {
				camera(line.substring(7).trim());
			} else if (top == null) {
				System.out.println("  (no screen)");
			} else if (w[0].equals("back")) {
				Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d.isShowing()) {
					d.onBackPressed();
				} else {
					top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			} else if (w[0].equals("click")) {
				String target = line.substring(6).trim();
				View v = find(window(), target);
				if (v == null) {
					System.out.println("  no view " + target);
				} else {
					View row = v;
					while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
						row = (View) row.getParent();
					}
					if (row.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) row.getParent();
						int position = list.getPositionForView(row);
						list.performItemClick(row, position, list.getItemIdAtPosition(position));
						changed = top;
					} else {
						v.performClick();
					}
				}
			} else if (w[0].equals("swipe")) {
				swipe(top.getWindow().getDecorView());
			} else if (w[0].equals("js")) {
				WebView web = (WebView) findType(top.getWindow().getDecorView(), WebView.class);
				if (web == null) {
					System.out.println("  no page on this screen");
					return;
				}
				Object bridge = shadowOf(web).getJavascriptInterface("xSimpleEnaber");
				bridge.getClass().getMethod("exec", String.class, String.class, String.class).invoke(bridge, w[1], w[2],
						w.length > 3 ? w[3] : "{}");
			} else {
				System.out.println("  commands: click TEXT|ID, swipe, back, js PLUGIN METHOD JSON, camera FILE|cancel, put FILE FOLDER,"
						+ " wait SECONDS, start, quit");
			}
		}

		/**
		 * What the phone gives the app: mounted storage, a connected Wi-Fi network, its media store
		 * and a player that knows the length of an audio file it can read.
		 */
		private static void device(Application app) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
					NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			Robolectric.setupContentProvider(MediaScanner.class, "media");
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				try {
					String path = ReflectionHelpers.getField(source, "dataSource");
					AudioFileFormat audio = AudioSystem.getAudioFileFormat(new File(path));
					return new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000L / audio.getFormat().getFrameRate()), 0);
				} catch (Exception unreadable) {
					return null;
				}
			});
		}

		/**
		 * The camera app answers the capture intent: FILE as the photo, copied where EXTRA_OUTPUT
		 * says, or as the video, saved under DCIM/Camera and answered with its media-store uri;
		 * "cancel" answers RESULT_CANCELED.
		 */
		private void camera(String file) throws Exception {
			if (capture == null) {
				System.out.println("  no camera open");
				return;
			}
			Intent request = capture, answer = null;
			int result = Activity.RESULT_CANCELED;
			if (!file.equals("cancel")) {
				ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
				if (MediaStore.ACTION_VIDEO_CAPTURE.equals(request.getAction())) {
					File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + userFile(file).getFileName());
					copy(file, video);
					ContentValues row = new ContentValues();
					row.put(MediaStore.MediaColumns.DATA, video.getPath());
					answer = new Intent().setData(media.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row));
				} else {
					try (Cursor row = media.query((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null)) {
						row.moveToFirst();
						copy(file, new File(row.getString(0)));
					}
				}
				result = Activity.RESULT_OK;
			}
			capture = null;
			shadowOf(captureFrom).receiveResult(request, result, answer);
			changed = captureFrom;
		}

		/** A file of the user's: a relative name is taken from the folder stubs/start was run in. */
		private static Path userFile(String name) {
			return Paths.get(System.getProperty("cagr.user.dir", "")).resolve(name);
		}

		private static void copy(String from, File to) throws Exception {
			to.getParentFile().mkdirs();
			Files.copy(userFile(from), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		private void open(Intent intent) throws ClassNotFoundException {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Every started activity is built as a new instance on top of the stack, whatever its
			// launch flags or launch mode, and the screen below is not paused or stopped. On a
			// device, flags such as FLAG_ACTIVITY_CLEAR_TOP or a singleTask mode can reuse or
			// clear screens, and the covered screen is paused and stopped.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			c.setup();
			print(c.get());
		}

		/** Lets the main looper run (100 ms of the app's clock a step) and shows what happened. */
		private void settle(int steps) throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			for (int i = 0; i < steps; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(30);
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
						open(next);
					} else {
						// Intents for other packages are not run here. Capture intents wait for
						// the camera command and all others are only printed, whereas a device
						// would start the matching app.
						if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) || MediaStore.ACTION_VIDEO_CAPTURE.equals(next.getAction())) {
							capture = next;
							captureFrom = top();
						}
						System.out.println("-> system: " + next);
					}
				}
				Intent start = shadowOf(app).getNextStartedService();
				// A start for a service already running here is dropped, and the first start
				// always gets startId 1. Android instead calls onStartCommand again for each
				// startService, with a new startId.
				if (start != null && !services.containsKey(start.getComponent().getClassName())) {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(start.getComponent().getClassName());
					services.put(cls.getName(), Robolectric.buildService(cls, start).create().startCommand(0, 1));
					System.out.println("  service started: " + cls.getSimpleName());
				}
				Intent stop = shadowOf(app).getNextStoppedService();
				if (stop != null && services.containsKey(stop.getComponent().getClassName())) {
					services.remove(stop.getComponent().getClassName()).destroy();
					System.out.println("  service stopped: " + stop.getComponent().getShortClassName());
				}
				for (int k = stack.size() - 1; k >= 0; k--) {
					Activity a = stack.get(k).get();
					if (a.isFinishing() || a.isDestroyed()) {
						ActivityController<? extends Activity> c = stack.remove(k);
						if (!a.isDestroyed()) {
							c.pause().stop().destroy();
						}
						System.out.println("== " + a.getClass().getSimpleName() + " closed");
						// The result goes to the screen just below the closed one, and only when
						// the closed one was on top; on a device it goes to whichever activity
						// called startActivityForResult. The screen below is not resumed either,
						// since it was never paused.
						if (k > 0 && k == stack.size()) {
							try {
								shadowOf(stack.get(k - 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
							} catch (RuntimeException notForResult) {
							}
							print(stack.get(k - 1).get());
						}
					}
				}
				Toast toast = ShadowToast.getLatestToast();
				if (toast != null && toast != lastToast) {
					lastToast = toast;
					System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
				}
				Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d != lastDialog && d.isShowing()) {
					lastDialog = d;
					System.out.println("  dialog: " + texts(d.getWindow().getDecorView()));
				}
				WebView web = top() == null ? null : (WebView) findType(top().getWindow().getDecorView(), WebView.class);
				String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
				if (url != null && !url.equals(lastUrl)) {
					lastUrl = url;
					System.out.println("  page: " + url);
				}
			}
		}

		private Activity top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
		}

		private View window() {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		}

		private void print(Activity a) {
			System.out.println("== " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
		}

		private static List<String> texts(View root) {
			List<String> out = new ArrayList<>();
			collect(root, out);
			return out;
		}

		private static void collect(View v, List<String> out) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView) {
				CharSequence t = ((TextView) v).getText();
				if (t.length() == 0 && v instanceof EditText) {
					t = ((EditText) v).getHint();
				}
				if (t != null && t.length() > 0) {
					out.add(t.toString());
				}
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					collect(((ViewGroup) v).getChildAt(i), out);
				}
			}
		}

		private static View find(View v, String target) {
			if (v instanceof TextView && target.equals(((TextView) v).getText().toString())) {
				return v;
			}
			if (v.getId() > 0 && v.getResources() != null) {
				try {
					if (target.equals(v.getResources().getResourceEntryName(v.getId()))) {
						return v;
					}
				} catch (RuntimeException noName) {
				}
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View f = find(((ViewGroup) v).getChildAt(i), target);
					if (f != null) {
						return f;
					}
				}
			}
			return null;
		}

		private static View findType(View v, Class<?> type) {
			if (type.isInstance(v)) {
				return v;
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View f = findType(((ViewGroup) v).getChildAt(i), type);
					if (f != null) {
						return f;
					}
				}
			}
			return null;
		}

		/**
		 * A swipe to the left over the pager: before the last page it shows the next one; on the
		 * last page a finger moving 100 px to the left goes to that page's own touch handling.
		 */
		private static void swipe(View root) throws Exception {
			View pager = findType(root, Class.forName("android.support.v4.view.ViewPager"));
			if (pager == null) {
				System.out.println("  nothing to swipe");
				return;
			}
			int item = (Integer) pager.getClass().getMethod("getCurrentItem").invoke(pager);
			Object adapter = pager.getClass().getMethod("getAdapter").invoke(pager);
			int count = (Integer) Class.forName("android.support.v4.view.PagerAdapter").getMethod("getCount").invoke(adapter);
			if (item < count - 1) {
				pager.getClass().getMethod("setCurrentItem", int.class, boolean.class).invoke(pager, item + 1, false);
				System.out.println("  page " + (item + 2) + "/" + count);
				return;
			}
			ViewGroup group = (ViewGroup) pager;
			for (int i = 0; i < group.getChildCount(); i++) {
				View page = group.getChildAt(i);
				if (page.getLeft() == pager.getScrollX()) {
					page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
					page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
					page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 300, 0));
				}
			}
		}
	}
}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android device that hosts the app: Robolectric plays the phone. It starts the
 * manifest's MAIN/LAUNCHER activity, lets the main looper run, starts each activity the app asks
 * for and prints each screen as it opens. Then it takes a user's input from standard input:
 * click TEXT|ID, swipe, back, js PLUGIN METHOD JSON (what the page's script calls), wait SECONDS,
 * start (the next start of the app), quit. Run by stubs/start; not a test.
 */
public class Launcher {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {

		private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		private Object lastDialog, lastToast;
		private String lastUrl;

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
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
					v.performClick();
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
				System.out.println("  commands: click TEXT|ID, swipe, back, js PLUGIN METHOD JSON, wait SECONDS, start, quit");
			}
		}

		private void open(Intent intent) throws ClassNotFoundException {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
						System.out.println("-> system: " + next);
					}
				}
				Intent start = shadowOf(app).getNextStartedService();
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

		/** A finger moving 100 px to the left over the pager: the next page, or the last page's own touch handling. */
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

/*
 * Drives the game under Robolectric as a device and its user would. startGame sets the server
 * hostname, device id, media lengths and the bound billing service before it builds the activity.
 * Every later call reads the static activity and billing fields it sets, so it must run first.
 * waitFor is the single clock: it advances the main looper frame by frame and hands queued service
 * starts to BillingService, and tap, drag and key call it after each event so the game reacts.
 * frame, find and state read back the last recorded frame and the live tower model, which the play
 * test prints and the job tests assert on.
 */
package com.meldelix.dreamheights;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.meldelix.dreamheights.model.DreamheightsConfig;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.PlayerModel;
import com.meldelix.dreamheights.model.TowerModel;
import com.meldelix.dreamheights.ui.ProgressDialog;
import com.meldelix.dreamheights.ui.RoundedCornerProgressBar;
import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.payments.BillingService;

import gameserver.GameServerStandIn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.List;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

/**
 * The game's host: starts the game-server stand-in, points the client's ZGameServerHostname
 * setting at it, plays the device's part (an id for the phone, what the sound files are, Market's
 * billing service bound as the stand-in and the billing service run for its broadcasts), builds
 * DreamheightsActivity through the manifest with the real DreamheightsApplication, and then plays
 * the commands of the file named by -Dscript (a named pipe takes them as typed):
 * wait SECONDS, tap X Y, drag X1 Y1 X2 Y2, key back, frame, state. Left out of the default test
 * run; the tests start the game through the same calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN)
public class StartHarness {
	/** A 480 x 800 pixel phone held upright. */
	public static final String SCREEN = "w480dp-h800dp-port-mdpi";

	/**
	 * One frame's step. waitFor advances the looper by this much per loop, so a wait is rounded up
	 * to whole frames: 0.05 s runs passed = 0, 16, 32, 48, which is 4 frames or 64 ms, and 0.016 s
	 * runs a single frame.
	 */
	private static final long FRAME_MILLISECONDS = 16;

	/**
	 * Set by startGame and read by touch, key, topWindow and frame, which all need startGame to
	 * have run first.
	 */
	private static DreamheightsActivity sActivity;

	/**
	 * The binder that any bindService to the com.android.vending Billing component connects to;
	 * market() hands it to tests.
	 */
	private static MarketBillingServiceStandIn sMarket;

	/**
	 * Start id for each BillingService start. It is pre-incremented, so the first start gets 1,
	 * and the shown code never resets it.
	 */
	private static int sBillingStartId;

	/** Set for a script: frames keep pace with the machine's clock, on which the game times constructions, sales and scrolling. */
	private static boolean sPacedToClock;

	/** Points the client at the server, gives the device its part, and starts the game from its launcher intent. */
	public static DreamheightsActivity startGame(GameServerStandIn server) throws Exception {
		// The value server.start() returns becomes the hostname setting before the activity
		// exists, so the game's first requests already go to that server.
		DreamheightsConfig.getInstance().setString(BaseConfig.ZGameServerHostname, server.start());
		Application app = RuntimeEnvironment.getApplication();
		// A fixed device id for the telephony service, so the game reads the same id on every
		// start.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		sMarket = new MarketBillingServiceStandIn(app);
		// Binding to this component name connects the app to sMarket.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), sMarket);
		// Every data source reports 60000 ms of length and no preparation delay, so the shadow
		// media player accepts the game's sound files whatever their source.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// The manifest's launcher intent, so the activity starts the way the home screen would
		// start it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, postCreate, resume and visible, so the window is attached
		// and shown when this returns.
		sActivity = Robolectric.buildActivity(DreamheightsActivity.class, launch).setup().get();
		return sActivity;
	}

	/** The Market billing stand-in the app is bound to; it answers unpaid unless a test sets it paid. */
	public static MarketBillingServiceStandIn market() {
		return sMarket;
	}

	/**
	 * Lets the given seconds pass: frames, timers, Market's broadcasts and network replies. A script's
	 * frames come as the machine's clock reaches them; the tests' come at once, a little real time each.
	 */
	public static void waitFor(double seconds) throws InterruptedException {
		// Pacing is measured from this start time: each frame sleeps until start + passed + 16 ms
		// on the wall clock. A slow frame is made up by shorter later sleeps, and Math.max keeps a
		// late frame from sleeping a negative time. For example, 1 s runs passed = 0 to 992, which
		// is 63 frames or 1008 ms of looper time.
		long start = System.currentTimeMillis();
		for (long passed = 0; passed < seconds * 1000; passed += FRAME_MILLISECONDS) {
			// Moves the looper clock one frame and runs whatever falls due then, including frame
			// callbacks, timers and posted network replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLISECONDS));
			// Drained every frame so billing broadcasts the app handles reach its service in step
			// with the game.
			runBillingService();
			Thread.sleep(sPacedToClock ? Math.max(0, start + passed + FRAME_MILLISECONDS - System.currentTimeMillis()) : 2);
		}
	}

	/** The system's part: starts the app's billing service for each broadcast of Market's it was asked to handle. */
	private static void runBillingService() {
		Application app = RuntimeEnvironment.getApplication();
		// The list is taken and cleared before anything is started, so a BillingService start is
		// run once. A service re-queued on the other branch lands in the fresh list for the next
		// frame.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		shadowOf(app).clearStartedServices();
		for (Intent intent : started) {
			if (new ComponentName(app, BillingService.class).equals(intent.getComponent())) {
				// A new service instance for each intent: onCreate, then onStartCommand with flags
				// 0 and the next start id. The instance is neither destroyed nor kept.
				Robolectric.buildService(BillingService.class, intent).create().startCommand(0, ++sBillingStartId);
			} else {
				app.startService(intent);	// another service stays queued for the test playing its host
			}
		}
	}

	/** The window on top: the last one shown (a dialog, the game's text box), else the activity's. */
	private static View topWindow() {
		// Scans from the last added view backwards, so the newest shown window wins. When none is
		// shown, the activity's decor view takes the input.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(sActivity.getWindowManager())).getViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (windows.get(i).isShown()) {
				return windows.get(i);
			}
		}
		return sActivity.getWindow().getDecorView();
	}

	/** One touch event at a screen point, to the window on top. */
	public static void touch(int action, long downTime, float x, float y) {
		View window = topWindow();
		int[] at = new int[2];
		// Screen points become window-local by subtracting the window's on-screen origin. For
		// example, a window placed at 40,200 gets a tap at 240,450 as 200,250.
		window.getLocationOnScreen(at);
		// Every event of one gesture carries the same downTime, which lets views treat down, moves
		// and up as one touch; the event time is the looper's current uptime.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x - at[0], y - at[1], 0);
		window.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A tap is a drag of zero length: down, 64 ms of frames, up, 64 ms more, with no move events
	 * in between.
	 */
	public static void tap(float x, float y) throws InterruptedException {
		drag(x, y, x, y);
	}

	/** A finger down at the first point, moved to the second over a fifth of a second, lifted. */
	public static void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
		long downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, downTime, x1, y1);
		waitFor(0.05);
		// Moves happen only when the points differ. There are twelve of them, one frame apart,
		// each reaching the next twelfth of the way. For example, 240,100 to 240,700 moves 50
		// pixels a step and ends exactly on the second point after 192 ms.
		if (x1 != x2 || y1 != y2) {
			for (int step = 1; step <= 12; step++) {
				touch(MotionEvent.ACTION_MOVE, downTime, x1 + (x2 - x1) * step / 12, y1 + (y2 - y1) * step / 12);
				waitFor(0.016);
			}
		}
		touch(MotionEvent.ACTION_UP, downTime, x2, y2);
		waitFor(0.05);
	}

	public static void key(int keyCode) throws InterruptedException {
		// The top window is looked up again for the up event, so if the down changed the top
		// window, the up goes to the new one.
		topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitFor(0.05);
	}

	/** The shown Android dialogs, one a line (the start dialog with its percentage). */
	public static String dialogs() {
		StringBuilder sb = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ShadowDialog keeps dialogs that were shown even after they are dismissed, so only
			// those still showing are listed.
			if (!dialog.isShowing()) {
				continue;
			}
			sb.append("dialog ").append(dialog.getClass().getName());
			if (dialog instanceof ProgressDialog) {
				// The progress bar is found by R.id.splash_progress_bar, and its percentage is
				// rounded to a whole number, for example 66.6 prints as 67%.
				RoundedCornerProgressBar bar = (RoundedCornerProgressBar) dialog.findViewById(R.id.splash_progress_bar);
				sb.append(' ').append(Math.round(bar.getProgressPercent())).append('%');
			} else if (dialog instanceof AlertDialog) {
				sb.append(" title=\"").append(shadowOf((AlertDialog) dialog).getTitle())
					.append("\" message=\"").append(shadowOf((AlertDialog) dialog).getMessage()).append('"');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * The last frame's entities on screen (but plain containers), in draw order, with their boxes in
	 * tap pixels (a point for those without a size) and the picture or text they show; then the
	 * Android dialogs, the windows the game added, the last toast and an activity the game started.
	 */
	public static String frame() {
		int width = sActivity.getWindow().getDecorView().getWidth();
		int height = sActivity.getWindow().getDecorView().getHeight();
		// The header gives the recorder's frame count and the decor view's size, the bounds
		// against which items are clipped below.
		StringBuilder sb = new StringBuilder("frame ").append(FrameRecorder.getFrameCount())
			.append(" (").append(width).append('x').append(height).append(")\n");
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			// Simple name: the text after the last dot, or the whole name when there is no dot,
			// since lastIndexOf then returns -1.
			String name = item.className.substring(item.className.lastIndexOf('.') + 1);
			// Items with no region, no text and zero area whose name is Entity, Scene, HUD or
			// contains Layer are left out.
			boolean container = item.region == null && item.text == null && item.width * item.height == 0
				&& (name.equals("Entity") || name.equals("Scene") || name.equals("HUD") || name.contains("Layer"));
			// Kept only when alpha is above 0 and the box touches the screen. For example, a box
			// with screenTop 900 on an 800-pixel-high screen is skipped.
			if (!container && item.alpha > 0
					&& item.screenRight >= 0 && item.screenBottom >= 0 && item.screenLeft <= width && item.screenTop <= height) {
				sb.append(item.hud ? "hud " : "scene ").append(name);
				// Equal corners mean the item has no size, so it prints as a single point.
				if (item.screenLeft == item.screenRight && item.screenTop == item.screenBottom) {
					sb.append(" at ").append(item.screenLeft).append(',').append(item.screenTop);
				} else {
					sb.append(" [").append(item.screenLeft).append(',').append(item.screenTop).append(" - ")
						.append(item.screenRight).append(',').append(item.screenBottom).append(']');
				}
				if (item.region != null) {
					sb.append(" region=").append(item.region);
				}
				if (item.text != null) {
					sb.append(" text=\"").append(item.text).append('"');
				}
				sb.append('\n');
			}
		}
		sb.append(dialogs());
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(sActivity.getWindowManager())).getViews()) {
			// windows of the game's own (dialogs and the activity have a DecorView)
			if (!view.getClass().getName().endsWith(".DecorView") && view.isShown()) {
				int[] at = new int[2];
				view.getLocationOnScreen(at);
				sb.append("window ").append(view.getClass().getName()).append(" [").append(at[0]).append(',').append(at[1])
					.append(" - ").append(at[0] + view.getWidth()).append(',').append(at[1] + view.getHeight()).append(']');
				// Only a first child that is a TextView is described, with its own box and text;
				// other children are not printed.
				View child = (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) ? ((ViewGroup) view).getChildAt(0) : null;
				if (child instanceof TextView) {
					child.getLocationOnScreen(at);
					sb.append(' ').append(child.getClass().getSimpleName()).append(" [").append(at[0]).append(',').append(at[1])
						.append(" - ").append(at[0] + child.getWidth()).append(',').append(at[1] + child.getHeight())
						.append("] text=\"").append(((TextView) child).getText()).append('"');
				}
				sb.append('\n');
			}
		}
		// The latest toast stays the latest until another is shown, so the same toast can show up
		// in later frame dumps.
		if (ShadowToast.getLatestToast() != null) {
			sb.append("toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		}
		// peek leaves the intent queued, so a started activity appears in every later dump.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (started != null) {
			sb.append("activity started ").append(started).append('\n');
		}
		return sb.toString();
	}

	/** The last frame's first item showing the given region or text, or null. */
	public static FrameRecorder.Item find(String regionOrText) {
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			// Matches exactly on either field, and the earliest item in draw order wins when
			// several match.
			if (regionOrText.equals(item.region) || regionOrText.equals(item.text)) {
				return item;
			}
		}
		return null;
	}

	/** The last frame's first item whose picture or text starts with the given words, or null. */
	public static FrameRecorder.Item findStarting(String words) {
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			// Each field is null-checked on its own, since an item can carry a region, a text or
			// neither.
			if ((item.region != null && item.region.startsWith(words)) || (item.text != null && item.text.startsWith(words))) {
				return item;
			}
		}
		return null;
	}

	/** Lets frames pass, up to a minute, until something starting with the words is drawn; fails, with the frame, when nothing is. */
	public static void waitUntilDrawn(String words) throws InterruptedException {
		// At most 240 waits of 0.25 s, which is 60 s of game time, stopping at the first match.
		// The check after the loop tells a timeout from a success.
		for (int i = 0; i < 240 && findStarting(words) == null; i++) {
			waitFor(0.25);
		}
		if (findStarting(words) == null) {
			throw new AssertionError(words + " is not drawn:\n" + frame());
		}
	}

	/** Taps the middle of an entity's box on the screen. */
	public static void tap(FrameRecorder.Item item) throws InterruptedException {
		// The centre of the box; for example, [100,200 - 180,260] is tapped at 140,230.
		tap((item.screenLeft + item.screenRight) / 2, (item.screenTop + item.screenBottom) / 2);
	}

	/** Taps the entity showing the given region or text; fails, with the frame, when none shows it. */
	public static void tapOn(String regionOrText) throws InterruptedException {
		FrameRecorder.Item item = find(regionOrText);
		if (item == null) {
			throw new AssertionError(regionOrText + " is not shown:\n" + frame());
		}
		tap(item);
	}

	/** Cash, coins, hearts, floors (number:id) and residents from the tower model. */
	public static String state() {
		// Reads the controller's live model, so the values are those left by the last frame the
		// looper ran.
		TowerModel model = DreamheightsApplication.getController().getModel();
		PlayerModel player = model.mPlayer;
		StringBuilder sb = new StringBuilder("cash ").append(player.cash).append(" coins ").append(player.coins)
			.append(" hearts ").append(player.hearts).append(" new ").append(player.isNew).append("\nfloors");
		for (FloorModel floor : model.mFloors) {
			// Each floor prints as n:i, in the model's list order.
			sb.append(' ').append(floor.n).append(':').append(floor.i);
		}
		// A null resident list prints as 0 residents.
		return sb.append("\nresidents ").append(model.mResidents == null ? 0 : model.mResidents.size()).append('\n').toString();
	}

	@Test
	public void play() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		// Pacing is turned on only here, so scripted frames follow the wall clock while the tests
		// run as fast as they can.
		sPacedToClock = true;
		startGame(server);
		// The file is named by the script system property. readLine blocks until a line arrives,
		// which is what lets a named pipe take commands as they are typed.
		BufferedReader script = new BufferedReader(new FileReader(System.getProperty("script")));
		try {
			for (String line = script.readLine(); line != null; line = script.readLine()) {
				// Split on runs of whitespace after trimming. An empty line gives one empty word
				// and is skipped like a # line.
				String[] words = line.trim().split("\\s+");
				if (words[0].length() == 0 || words[0].startsWith("#")) {
					continue;
				}
				// Each command is echoed before its output, so the log pairs them.
				System.out.println("> " + line.trim());
				if ("wait".equals(words[0])) {
					waitFor(Double.parseDouble(words[1]));
				} else if ("tap".equals(words[0])) {
					tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
				} else if ("drag".equals(words[0])) {
					drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
				} else if ("key".equals(words[0]) && "back".equals(words[1])) {
					key(KeyEvent.KEYCODE_BACK);
				} else if ("frame".equals(words[0])) {
					System.out.print(frame());
				} else if ("state".equals(words[0])) {
					System.out.print(state());
				} else {
					System.out.println("unknown command: " + line.trim());
				}
			}
		} finally {
			// The script is closed and the server stopped even when a command throws.
			script.close();
			server.stop();
		}
	}
}

/*
 * Gives every SDK test the same fresh start. Each run resets StubServer and sends Robolectric's
 * AsyncTasks to a pool owned by the test, counting the live ones in running. It clears the SDK's
 * static singletons by reflection, then builds a host activity and initialises the SDK with
 * listeners that record outcomes in events. Tests call initDone to wait for initialisation and its
 * background loads, login to complete a web login, and waitUntil to poll while running main-looper
 * work. After each test the pool is shut, and the test fails if tasks are still running 30 s
 * later.
 */
package com.caldaza;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdLogin;
import com.caldaza.js.CmdPayment;
import com.caldaza.js.JsHandler;
import com.caldaza.listeners.OnLoginListener;
import com.caldaza.listeners.OnPayListener;
import com.caldaza.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** Starts the stand-in server and a host activity with the SDK set up as a game sets it up. */
@RunWith(CaldaZaTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * The key setUpSdk passes to init; tests that want a different server answer call init again
	 * with another key.
	 */
	protected static final String GAME_KEY = "game-key-1";
	protected ActivityController<Activity> host;
	protected Activity activity;
	protected CaldaZaSDK sdk;
	/** What the game's listeners heard: "loginOk:id:token", "loginFailed:msg", "payOk:f1|..|f11", "payFailed:msg". */
	protected final List<String> events = new ArrayList<String>();
	/** Runs this test's AsyncTasks (ad loads, downloads, posts), so that none outlives the test. */
	private final ExecutorService background = Executors.newCachedThreadPool();
	/**
	 * Tasks handed to the pool and not yet finished, read by initDone to tell when background work
	 * has settled.
	 */
	private final AtomicInteger running = new AtomicInteger();

	@Before
	public void setUpSdk() throws Exception {
		StubServer.start();
		// Reset happens before the SDK exists, so the requests a test later reads from StubServer
		// were all sent during that test.
		StubServer.reset();
		// Replacing the AsyncTask executor puts every background task on this test's pool, where
		// it can be counted and waited for.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before it is queued, so a task can never look finished before it starts.
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		// These statics outlive a test in the same JVM. Nulling them lets getInstance, init and
		// the broadcast manager start from nothing rather than from the previous test's state.
		setStatic(CaldaZaSDK.class, "INSTANCE", null);
		setStatic(CaldaZaSDK.class, "isInitDone", false);
		setStatic(Utils.class, "GAME_INFO", null);
		setStatic(Utils.class, "processingView", null);
		setStatic(Utils.class, "isShowingProcessingView", false);
		setStatic(Utils.class, "progressDialog", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(CaldaZaHelper.class, "overlay", null);
		setStatic(CaldaZaHelper.class, "overlayActivity", null);
		setStatic(CmdLogin.class, "INSTANCE", null);
		setStatic(CmdPayment.class, "INSTANCE", null);
		setStatic(CmdDashboard.class, "INSTANCE", null);
		// setup drives the activity through create, start and resume, so the SDK is initialised
		// against a resumed activity.
		host = Robolectric.buildActivity(Activity.class).setup();
		activity = host.get();
		sdk = CaldaZaSDK.getInstance();
		// Listeners are set before init, so anything init reports has somewhere to go.
		sdk.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLoginFailed(Exception e) {
				events.add("loginFailed:" + e.getMessage());
			}

			@Override
			public void onLoginSuccessful(String accountID, String accessToken) {
				events.add("loginOk:" + accountID + ":" + accessToken);
			}
		});
		sdk.setOnPayListener(new OnPayListener() {
			@Override
			public void onPayFailed(Exception e) {
				events.add("payFailed:" + e.getMessage());
			}

			@Override
			public void onPaySuccessful(String a, String b, String c, String d, String e, String f, String g,
					String h, String i, String j, String k) {
				// All eleven payment fields joined by '|' let a test compare the result as one
				// string; a null field shows as "null".
				events.add("payOk:" + String.join("|", a, b, c, d, e, f, g, h, i, j, k));
			}
		});
		// onResume is left to initDone, so each test chooses when initialisation completes.
		sdk.init(activity, GAME_KEY);
		sdk.onCreate();
	}

	@After
	public void endBackgroundTasks() throws Exception {
		// shutdown lets queued tasks finish but takes no new ones; work still running after 30 s
		// fails the test instead of spilling into the next.
		background.shutdown();
		assertTrue(background.awaitTermination(30, TimeUnit.SECONDS));
	}

	/**
	 * getDeclaredField sees only fields declared on c itself, and a wrong name throws, failing
	 * setup at once.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Polls with a 10 s limit. Each round first runs pending main-looper work, because results
	 * that background tasks post are delivered only when the paused looper is idled. A condition
	 * that turns true on the third poll returns after about 40 ms of sleep.
	 */
	protected void waitUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}

	protected void initDone() throws Exception {
		sdk.onResume();
		waitUntil(() -> (Boolean) getStatic(CaldaZaSDK.class, "isInitDone"));
		// The ads that init loads have loaded or failed before the test goes on, so none shows late.
		waitUntil(() -> {
			// Idling may post new AsyncTasks. Zero therefore counts as settled only if it is still
			// zero after the idle.
			if (running.get() > 0) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			return running.get() == 0;
		});
	}

	/**
	 * Sends through the JavaScript bridge what the web login page sends: a StubServer token for
	 * the account and the user's data. It then waits until a listener records either loginOk or
	 * loginFailed.
	 */
	protected void login(String accountId, String username) throws Exception {
		String token = StubServer.issueToken(accountId, username);
		JSONObject user = new JSONObject().put("account_id", accountId).put("username", username);
		// User holds the user JSON as text, not as a nested object.
		JSONObject page = new JSONObject().put("User", user.toString()).put("maccess_token", token)
				.put("token_expire", "3600");
		// Taken before the call, so an event added while mobAppSDKexecute is still running counts
		// as new.
		final int before = events.size();
		new JsHandler(activity, null).mobAppSDKexecute("mobLoginSuccess", page.toString());
		waitUntil(() -> events.size() > before);
	}
}

/*
 * Runs Session's sign-in flows against Robolectric's package manager and the sign-in API's shared
 * signedInAccount, checking the notifications Session sends to Engine. Work advances only when
 * update() is called, so tests step it a fixed number of times. Two steps reach a connection
 * failure or the sign-in dialog, and three complete a silent sign-in. Every notification carries
 * the id 42 given to the constructor.
 */
package com.king.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.king.core.activityhelper.ActivityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private final GoogleSignInAccount account = new GoogleSignInAccount("id1", "idToken1", "code1", "Ann", "ann@example.com");
	private Activity activity;
	private Session session;

	@Before
	public void setUp() {
		Engine.clear();
		// Resets the signed-in account shared through the static Auth API, so no test starts
		// signed in.
		Auth.GoogleSignInApi.signedInAccount = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
		session = new Session(42, "client");
	}

	@After
	public void tearDown() {
		// Closing stops this test's session from reporting results into later tests, as the close
		// test shows.
		session.close();
	}

	private void installPlayServices() {
		// Without a package named com.google.android.gms, connecting fails with "Google Play
		// services is missing".
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private void update(int times) {
		for (int i = 0; i < times; i++) {
			session.update();
		}
	}

	/**
	 * Joins the recorded calls in their toString form, the name and bracketed arguments, each
	 * followed by ';', so whole sequences compare in one assertion.
	 */
	private String engine() {
		StringBuilder calls = new StringBuilder();
		for (Engine.Call call : Engine.calls()) {
			calls.append(call).append(';');
		}
		return calls.toString();
	}

	@Test
	public void silentSignInOpensTheSession() {
		installPlayServices();
		Auth.GoogleSignInApi.signedInAccount = account;
		session.signIn(true);
		update(3);
		assertEquals("Session.notifySessionOpen[42, id1, idToken1, code1];", engine());
	}

	@Test
	public void failedConnectionOrSignInReportsTheMessage() {
		session.signIn(true);
		update(2);
		assertEquals("Session.notifySessionOpenFailed[42, Google Play services is missing];", engine());

		Engine.clear();
		installPlayServices();
		// With services present but no signed-in account, a silent sign-in fails with "Sign in
		// required".
		session.signIn(true);
		update(3);
		assertEquals("Session.notifySessionOpenFailed[42, Sign in required];", engine());
	}

	@Test
	public void dialogSignInCompletesFromTheActivityResult() {
		installPlayServices();
		session.signIn(false);
		update(2);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// A non-silent sign-in starts the sign-in activity with request code 9001.
		assertEquals(9001, started.requestCode);
		assertEquals(GoogleSignInApi.ACTION_SIGN_IN, started.intent.getAction());

		// A result with another request code is ignored. Only the 9001 result completes the
		// sign-in, after one more update.
		ActivityHelper.getInstance().onActivityResult(1, Activity.RESULT_OK, new Intent());
		ActivityHelper.getInstance().onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account));
		update(1);
		assertEquals("Session.notifySessionOpen[42, id1, idToken1, code1];", engine());
	}

	@Test
	public void signOutClosesOnlyWhenSignedIn() {
		// Signing out while not signed in sends nothing.
		session.signOut();
		update(1);
		assertEquals(Collections.emptyList(), Engine.names());

		installPlayServices();
		Auth.GoogleSignInApi.signedInAccount = account;
		session.signIn(true);
		update(3);
		Engine.clear();
		session.signOut();
		update(1);
		assertEquals("Session.notifySessionClosed[42];", engine());
		// Signing out also clears the shared signed-in account.
		assertNull(Auth.GoogleSignInApi.signedInAccount);
	}

	@Test
	public void closeStopsResultsReachingTheEngine() {
		installPlayServices();
		session.signIn(false);
		update(2);
		session.close();
		// After close, even a matching 9001 result and further updates produce no notification.
		ActivityHelper.getInstance().onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account));
		update(2);
		assertEquals(Arrays.asList(), Engine.names());
	}
}

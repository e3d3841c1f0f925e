/*
 * Exercises the Facebook wrapper and its helper classes under Robolectric by playing both outside
 * parties: a loopback HttpServer answers Graph requests from the replies map, and answer() feeds
 * results back to the login and game-request activities the code starts. Each test triggers an
 * operation, then polls the wrapper's event queue until a batch of SdkEvents arrives and checks
 * the event data. setUp must run its steps in order. It starts a fresh server and points
 * GraphRequest at it, builds the activity, then logs out and drains the queue. This way no test
 * sees a token, a pending event or a recorded Engine call left by an earlier one.
 */
package com.king.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.king.facebook.eventdata.CurrentUserEventData;
import com.king.facebook.eventdata.DialogEventData;
import com.king.facebook.eventdata.FriendsEventData;
import com.king.facebook.eventdata.LoginEventData;
import com.king.facebook.eventdata.MessagePollingEventData;
import com.king.facebook.eventdata.OpenSessionEventData;
import com.king.facebook.eventdata.PermissionEventData;
import com.king.facebook.eventdata.TokenChangeEventData;
import com.king.ksdkunity.UnityGameActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Graph error body shared by the rejected-token cases. Tests expect its message to surface as
	 * errorMessage, and the friends test expects the whole body back as rawResponse.
	 */
	private static final String TOKEN_ERROR = "{\"error\":{\"message\":\"Invalid token\",\"code\":190,\"error_subcode\":463}}";
	/**
	 * Static, so it stays true for the fresh instance JUnit builds for each later test in the same
	 * class loader.
	 */
	private static boolean initialized;

	/** Graph path (without the version) to {status, body}, served by a loopback Graph server. */
	private final Map<String, String[]> replies = new ConcurrentHashMap<String, String[]>();
	private final FacebookSdkWrapper wrapper = new FacebookSdkWrapper();
	private HttpServer server;
	private Activity activity;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which the property set below reads back from
		// the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Drops the first path segment, the Graph version, before the lookup, so a request to
			// /<version>/me/friends finds the replies entry "/me/friends". Paths with no entry get
			// a 404 with an empty JSON object.
			String[] reply = replies.getOrDefault(path.substring(path.indexOf('/', 1)), new String[] {"404", "{}"});
			byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
			// The status comes straight from the registered pair, and the declared length equals
			// the body's byte count, so the client reads exactly the reply.
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Must be set again in every setUp, because each test's server listens on a new port.
		System.setProperty(GraphRequest.GRAPH_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

		// The wrapper starts its login and dialog activities from this activity, and
		// shadowOf(activity) later reports what was started.
		activity = Robolectric.buildActivity(UnityGameActivity.class).setup().get();
		// init registers listeners on the process-wide ActivityHelper: once per sandbox.
		if (!initialized) {
			FacebookSdkWrapper.init();
			initialized = true;
		}
		// Logging out clears any token a previous test left, the poll drains whatever that queued,
		// and clearing Engine means Engine.last only finds calls made during this test.
		FacebookSdkWrapper.logout();
		wrapper.pollEvents();
		Engine.clear();
	}

	@After
	public void tearDown() {
		// Stops without delay; the next setUp starts a new server on a new port.
		server.stop(0);
	}

	/**
	 * Polls up to 500 times, 10 ms apart, for about five seconds in all, and returns the first
	 * non-null batch whole. Events queued together, such as a token change and a login, therefore
	 * arrive in one array. It throws AssertionError if nothing appears.
	 */
	private SdkEvent[] await() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			SdkEvent[] events = wrapper.pollEvents();
			if (events != null) {
				return events;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no event");
	}

	/**
	 * Insists the batch holds exactly one event of the given type and returns its data for the
	 * caller to cast.
	 */
	private Object awaitOne(int type) throws InterruptedException {
		SdkEvent[] events = await();
		assertEquals(1, events.length);
		assertEquals(type, events[0].type);
		return events[0].data;
	}

	/** The host's part: the started activity answers with a result. */
	private Intent answer(String action, int resultCode, Intent data) {
		// Takes the next activity started for result and checks its action, then delivers the
		// result as the host would. The started intent is returned so tests can check the extras
		// sent with it.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, started.getAction());
		shadowOf(activity).receiveResult(started, resultCode, data);
		return started;
	}

	/**
	 * Builds the login result the host returns: the token, its expiry offset and the granted
	 * permissions. Most tests pass 3600, while -60 makes the token already expired.
	 */
	private static Intent login(String token, long expiresIn, String... granted) {
		return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)
				.putExtra(LoginManager.EXTRA_EXPIRES_IN, expiresIn).putExtra(LoginManager.EXTRA_GRANTED, granted);
	}

	/**
	 * Opens non-silently, answers the login with the same permissions it asked for and discards
	 * the resulting batch, so the test continues signed in with an empty queue.
	 */
	private void logIn(String token, long expiresIn, String... granted) throws InterruptedException {
		wrapper.open(false, granted);
		answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, login(token, expiresIn, granted));
		await();
	}

	/**
	 * Without a token, a non-silent open starts the login activity with the requested permissions.
	 * The answer yields one batch: a token change to the new token followed by the login result.
	 */
	@Test
	public void openWithoutTokenLogsInAndQueuesTokenChangeAndLogin() throws InterruptedException {
		wrapper.open(false, new String[] {"public_profile"});
		Intent started = answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, login("tok1", 3600, "public_profile"));
		assertArrayEquals(new String[] {"public_profile"}, started.getStringArrayExtra(LoginManager.EXTRA_PERMISSIONS));

		SdkEvent[] events = await();
		assertEquals(2, events.length);
		TokenChangeEventData change = (TokenChangeEventData) events[0].data;
		assertEquals("", change.oldToken);
		assertEquals("tok1", change.newToken);
		LoginEventData login = (LoginEventData) events[1].data;
		assertTrue(login.success);
		assertEquals("tok1", login.accessToken);
		assertEquals("tok1", wrapper.getAccessToken());
		// The result also reaches the native side: Engine recorded nativeOnActivityResult with the
		// login request code as its first argument.
		assertEquals(LoginManager.REQUEST_CODE, Engine.last("KingSDK.nativeOnActivityResult").args[0]);
	}

	/**
	 * A canceled result gives a canceled, unsuccessful LOGIN event. A result carrying EXTRA_ERROR
	 * passes its text on as errorMessage and stores no token.
	 */
	@Test
	public void loginCancelAndErrorAreReported() throws InterruptedException {
		wrapper.open(false, new String[] {"email"});
		answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		LoginEventData canceled = (LoginEventData) awaitOne(SdkEvent.LOGIN);
		assertTrue(canceled.canceled);
		assertFalse(canceled.success);

		wrapper.open(false, new String[] {"email"});
		answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
		LoginEventData failed = (LoginEventData) awaitOne(SdkEvent.LOGIN);
		assertEquals("denied", failed.errorMessage);
		assertNull(wrapper.getAccessToken());
	}

	@Test
	public void silentOpenWithoutTokenFailsUnexpiredAndLogoutDropsPendingEvents() throws InterruptedException {
		// A silent open with no token fails, is not marked expired and starts no activity.
		wrapper.open(true, new String[] {"public_profile"});
		OpenSessionEventData open = (OpenSessionEventData) awaitOne(SdkEvent.OPEN_SESSION);
		assertFalse(open.success);
		assertFalse(open.expired);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Logging out right after a second silent open discards the event that open queued, so the
		// poll finds nothing.
		wrapper.open(true, new String[] {"public_profile"});
		FacebookSdkWrapper.logout();
		assertNull(wrapper.pollEvents());
	}

	/**
	 * With a token, a silent open checks it against /me. A 200 succeeds and carries the token, and
	 * a 400 with the token error marks it expired with the Graph message. A 500 with a different
	 * error body fails without marking it expired.
	 */
	@Test
	public void openWithTokenChecksItWithMe() throws InterruptedException {
		logIn("tok2", 3600, "public_profile");
		replies.put("/me", new String[] {"200", "{\"id\":\"42\"}"});
		wrapper.open(true, new String[] {"public_profile"});
		OpenSessionEventData valid = (OpenSessionEventData) awaitOne(SdkEvent.OPEN_SESSION);
		assertTrue(valid.success);
		assertEquals("tok2", valid.accessToken);

		replies.put("/me", new String[] {"400", TOKEN_ERROR});
		wrapper.open(true, new String[] {"public_profile"});
		OpenSessionEventData rejected = (OpenSessionEventData) awaitOne(SdkEvent.OPEN_SESSION);
		assertFalse(rejected.success);
		assertTrue(rejected.expired);
		assertEquals("Invalid token", rejected.errorMessage);

		replies.put("/me", new String[] {"500", "{\"error\":{\"message\":\"Down\",\"code\":2}}"});
		wrapper.open(true, new String[] {"public_profile"});
		assertFalse(((OpenSessionEventData) awaitOne(SdkEvent.OPEN_SESSION)).expired);
	}

	/**
	 * A token logged in with -60 is already past its expiry. The open reports an expired
	 * OPEN_SESSION with a "Session expired on" message and starts no login activity, and no /me
	 * reply is registered.
	 */
	@Test
	public void expiredTokenIsReportedWithoutARequest() throws InterruptedException {
		logIn("old", -60, "public_profile");
		wrapper.open(false, new String[] {"public_profile"});
		OpenSessionEventData open = (OpenSessionEventData) awaitOne(SdkEvent.OPEN_SESSION);
		assertTrue(open.expired);
		assertTrue(open.errorMessage.startsWith("Session expired on"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * The /me fields id, first_name and email become id, nickname and email.
	 */
	@Test
	public void currentUserIsReadFromMe() throws InterruptedException {
		logIn("tok3", 3600, "email");
		replies.put("/me", new String[] {"200", "{\"id\":\"7\",\"first_name\":\"Ann\",\"email\":\"ann@example.org\"}"});
		new CurrentUser().requestCurrentUser();
		CurrentUserEventData user = (CurrentUserEventData) awaitOne(SdkEvent.CURRENT_USER);
		assertEquals("7", user.id);
		assertEquals("Ann", user.nickname);
		assertEquals("ann@example.org", user.email);
		assertFalse(user.error);
	}

	@Test
	public void currentUserKeepsFieldsBeforeAMissingOneAndFlagsErrors() throws InterruptedException {
		logIn("tok3", 3600, "public_profile");
		// A body without email keeps the fields before it and leaves email null without flagging
		// an error.
		replies.put("/me", new String[] {"200", "{\"id\":\"7\",\"first_name\":\"Ann\"}"});
		new CurrentUser().requestCurrentUser();
		CurrentUserEventData partial = (CurrentUserEventData) awaitOne(SdkEvent.CURRENT_USER);
		assertEquals("Ann", partial.nickname);
		assertNull(partial.email);
		assertFalse(partial.error);

		// An error reply sets error, carries the Graph message and leaves id null.
		replies.put("/me", new String[] {"400", TOKEN_ERROR});
		new CurrentUser().requestCurrentUser();
		CurrentUserEventData failed = (CurrentUserEventData) awaitOne(SdkEvent.CURRENT_USER);
		assertTrue(failed.error);
		assertEquals("Invalid token", failed.errorMessage);
		assertNull(failed.id);
	}

	@Test
	public void friendsKeepThoseBeforeABadEntry() throws InterruptedException {
		logIn("tok4", 3600, "user_friends");
		// The second entry has no picture, so parsing stops there. Only the first friend is kept,
		// although the third is well formed, while rawResponse still holds the whole body.
		String body = "{\"data\":[{\"id\":\"1\",\"picture\":{\"data\":{\"is_silhouette\":true}}},{\"id\":\"2\"},"
				+ "{\"id\":\"3\",\"picture\":{\"data\":{\"is_silhouette\":false}}}]}";
		replies.put("/me/friends", new String[] {"200", body});
		new Friends().requestFriends();
		FriendsEventData friends = (FriendsEventData) awaitOne(SdkEvent.FRIENDS);
		assertEquals(body, friends.rawResponse);
		assertEquals(1, friends.friends.length);
		assertEquals("1", friends.friends[0].id);
		assertTrue(friends.friends[0].isSilhouette);
		assertFalse(friends.error);

		// On an error reply, friends is an empty array rather than null, and rawResponse holds the
		// error body.
		replies.put("/me/friends", new String[] {"400", TOKEN_ERROR});
		new Friends().requestFriends();
		FriendsEventData failed = (FriendsEventData) awaitOne(SdkEvent.FRIENDS);
		assertEquals(0, failed.friends.length);
		assertTrue(failed.error);
		assertEquals(TOKEN_ERROR, failed.rawResponse);
	}

	@Test
	public void messagePollingCountsAppRequests() throws InterruptedException {
		logIn("tok5", 3600, "public_profile");
		// Three entries in data give three available messages; an error reply gives zero and sets
		// error.
		replies.put("/me/apprequests", new String[] {"200", "{\"data\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"c\"}]}"});
		new MessagePolling().pollForNewMessages();
		MessagePollingEventData messages = (MessagePollingEventData) awaitOne(SdkEvent.MESSAGE_POLLING);
		assertEquals(3, messages.numberOfMessagesAvailable);
		assertFalse(messages.error);

		replies.put("/me/apprequests", new String[] {"400", TOKEN_ERROR});
		new MessagePolling().pollForNewMessages();
		MessagePollingEventData failed = (MessagePollingEventData) awaitOne(SdkEvent.MESSAGE_POLLING);
		assertEquals(0, failed.numberOfMessagesAvailable);
		assertTrue(failed.error);
	}

	@Test
	public void permissionsAreGrantedReadAndPublish() throws InterruptedException {
		Permissions permissions = new Permissions();
		assertFalse(permissions.hasPermission("public_profile"));
		logIn("tok6", 3600, "public_profile");

		// Asks for email and user_friends, but the host grants only email. The permission event is
		// the last of its batch, so it is read from the end.
		permissions.extendReadPermissions(new String[] {"email", "user_friends"});
		answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, login("tok6", 3600, "email"));
		SdkEvent[] events = await();
		PermissionEventData read = (PermissionEventData) events[events.length - 1].data;
		assertTrue(read.success);
		assertArrayEquals(new String[] {"email"}, read.readPermissions);
		assertNull(read.publishPermissions);
		// The permissions held now include the one from the earlier login, while a requested but
		// ungranted one stays absent.
		assertTrue(permissions.hasPermission("email"));
		assertTrue(permissions.hasPermission("public_profile"));
		assertFalse(permissions.hasPermission("user_friends"));

		// Publish requests start the same login activity with EXTRA_PUBLISH set. Their event fills
		// publishPermissions and leaves readPermissions null.
		permissions.extendPublishPermissions(new String[] {"publish_actions"});
		Intent started = answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, login("tok6", 3600, "publish_actions"));
		assertTrue(started.getBooleanExtra(LoginManager.EXTRA_PUBLISH, false));
		events = await();
		PermissionEventData publish = (PermissionEventData) events[events.length - 1].data;
		assertArrayEquals(new String[] {"publish_actions"}, publish.publishPermissions);
		assertNull(publish.readPermissions);
	}

	@Test
	public void permissionCancelErrorAndRefresh() throws InterruptedException {
		Permissions permissions = new Permissions();
		logIn("tok7", 3600, "public_profile", "email");

		permissions.extendReadPermissions(new String[] {"user_friends"});
		// Canceling the read request gives a canceled, unsuccessful PERMISSION event.
		answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		PermissionEventData canceled = (PermissionEventData) awaitOne(SdkEvent.PERMISSION);
		assertTrue(canceled.canceled);
		assertFalse(canceled.success);

		permissions.extendPublishPermissions(new String[] {"publish_actions"});
		// An error on the publish request passes its text on as errorMessage.
		answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "not allowed"));
		assertEquals("not allowed", ((PermissionEventData) awaitOne(SdkEvent.PERMISSION)).errorMessage);

		// refreshPermissions reads /me/permissions, and its only event is a token change carrying
		// the unchanged token. Afterwards user_friends is held, and email, granted at login but
		// declined here, is not.
		replies.put("/me/permissions", new String[] {"200", "{\"data\":[{\"permission\":\"user_friends\",\"status\":\"granted\"},"
				+ "{\"permission\":\"email\",\"status\":\"declined\"}]}"});
		permissions.refreshPermissions();
		TokenChangeEventData change = (TokenChangeEventData) awaitOne(SdkEvent.TOKEN_CHANGE);
		assertEquals("tok7", change.newToken);
		assertTrue(permissions.hasPermission("user_friends"));
		assertFalse(permissions.hasPermission("email"));
	}

	@Test
	public void dialogSendsRequestToJoinedRecipients() throws InterruptedException {
		Dialog dialog = new Dialog();
		// Recipients are joined with commas into EXTRA_TO, and with the last argument false no
		// filter is sent.
		dialog.openDialog("Lives", "Help me", "life", new String[] {"12", "34"}, false);
		Intent started = answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST, "r1").putExtra(GameRequestDialog.EXTRA_TO, "12,34"));
		assertEquals("12,34", started.getStringExtra(GameRequestDialog.EXTRA_TO));
		assertNull(started.getStringExtra(GameRequestDialog.EXTRA_FILTERS));

		// The result's request id and comma-separated EXTRA_TO come back as requestId and the
		// split recipients.
		DialogEventData sent = (DialogEventData) awaitOne(SdkEvent.DIALOG);
		assertTrue(sent.success);
		assertEquals("r1", sent.requestId);
		assertArrayEquals(new String[] {"12", "34"}, sent.recipients);
	}

	@Test
	public void dialogFilterCancelAndError() throws InterruptedException {
		Dialog dialog = new Dialog();
		// With the last argument true, the dialog sends the APP_NON_USERS filter and no EXTRA_TO,
		// even though a recipient was given.
		dialog.openDialog("Lives", "Help me", "life", new String[] {"12"}, true);
		Intent started = answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("APP_NON_USERS", started.getStringExtra(GameRequestDialog.EXTRA_FILTERS));
		assertNull(started.getStringExtra(GameRequestDialog.EXTRA_TO));
		DialogEventData canceled = (DialogEventData) awaitOne(SdkEvent.DIALOG);
		assertTrue(canceled.canceled);
		assertFalse(canceled.success);

		// With no recipients, the error extra on the result still ends up within errorMessage.
		dialog.openDialog("Lives", "Help me", "life", new String[0], false);
		answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK, new Intent().putExtra(GameRequestDialog.EXTRA_ERROR, "offline"));
		assertTrue(((DialogEventData) awaitOne(SdkEvent.DIALOG)).errorMessage.contains("offline"));
	}

	@Test
	public void dialogOpenedAgainKeepsTheEarlierOutcome() throws InterruptedException {
		Dialog dialog = new Dialog();
		dialog.openDialog("Lives", "Help me", "life", new String[] {"12"}, false);
		answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_CANCELED, null);
		DialogEventData canceled = (DialogEventData) awaitOne(SdkEvent.DIALOG);
		// Opening the dialog again after a cancel yields a new, successful event. The first
		// event's data still reads unsuccessful, so each outcome gets its own object.
		dialog.openDialog("Lives", "Help me", "life", new String[] {"12"}, false);
		answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST, "r2").putExtra(GameRequestDialog.EXTRA_TO, "12"));
		DialogEventData sent = (DialogEventData) awaitOne(SdkEvent.DIALOG);
		assertTrue(sent.success);
		assertFalse(sent.canceled);
		assertFalse(canceled.success);
	}
}

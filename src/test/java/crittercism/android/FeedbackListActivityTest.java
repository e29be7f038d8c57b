/*
 * Tests the feedback list screen under Robolectric against a local HTTP server that answers the
 * list and exception-report paths. Before each test, the server starts, the SDK's base address is
 * pointed at it, and the SDK is initialised with "app-1". A latch lets a test hold the list reply
 * so it can check the loading state. Screens are started and read through ScreenDriver. Results
 * from the details and create screens are injected with the shadow's receiveResult. The checks
 * cover ordering, filtering, saved state, user-change bookkeeping, error dialogs and exception
 * reports.
 */
package crittercism.android;

import static crittercism.android.ScreenDriver.awaitLoad;
import static crittercism.android.ScreenDriver.dialogMessage;
import static crittercism.android.ScreenDriver.rows;
import static crittercism.android.ScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crittercism.app.Crittercism;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FeedbackListActivityTest {

	/**
	 * Of the five items, "No date" has no date and is rejected by l.a, and one is a question, so
	 * the bug screen should list only three.
	 */
	private static final String ITEMS = "["
			+ "{'title':'Crash on save','category':'bug','voted_up':5,'date':'2026-01-01 10:00:00','thread':[]},"
			+ "{'title':'Login fails','category':'bug','voted_up':9,'date':'2025-12-01 10:00:00','thread':[]},"
			+ "{'title':'Slow save','category':'bug','voted_up':1,'date':'2026-03-01 10:00:00','thread':[]},"
			+ "{'title':'No date','category':'bug','voted_up':50},"
			+ "{'title':'How to export?','category':'question','voted_up':3,'date':'2026-02-01 10:00:00'}]";
	/**
	 * Votes 9, 5, 1.
	 */
	private static final List<String> BY_VOTES = Arrays.asList("Login fails", "Crash on save", "Slow save");

	private HttpServer server;
	/** The body of the feedback list reply. */
	private volatile String listReply = "{'success':1,'feedback':" + ITEMS + "}";
	/** While closed, the feedback list reply waits. */
	private final CountDownLatch replyGate = new CountDownLatch(1);
	private volatile boolean gated = false;
	private final List<JSONObject> listRequests = new CopyOnWriteArrayList<JSONObject>();
	private final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system choose a free port; the chosen port is read back when the base
		// address is set.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext(f.d.d, exchange -> {
			listRequests.add(body(exchange.getRequestBody().readAllBytes()));
			try {
				// Only gated tests wait. The wait is capped at 20 seconds so an unopened gate
				// cannot hang the server thread.
				if (gated) {
					replyGate.await(20, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
			}
			// reply turns single quotes into double quotes, so the bodies here can be written
			// without escaping.
			reply(exchange, listReply);
		});
		server.createContext(f.d.e, exchange -> {
			reports.add(body(exchange.getRequestBody().readAllBytes()));
			reply(exchange, "{'success':1}");
		});
		server.start();
		// Must come before init, since the Crittercism constructor reads this property once.
		System.setProperty("crittercism.url", "http://localhost:" + server.getAddress().getPort());
		Crittercism.init(RuntimeEnvironment.getApplication(), "app-1");
	}

	@After
	public void stopService() {
		// Releases any handler still waiting on the gate before the server stops.
		replyGate.countDown();
		server.stop(0);
	}

	private static JSONObject body(byte[] bytes) {
		try {
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Clears the static instance by reflection to mimic a process in which init was never called.
	 */
	private static void uninitialiseSdk() throws Exception {
		Field instance = Crittercism.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static FeedbackListActivity loaded(String category) throws Exception {
		FeedbackListActivity activity = start(category, null).get();
		awaitLoad(activity);
		return activity;
	}

	private static List<String> titles(FeedbackListActivity activity) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(activity)) {
			titles.add(row.substring(0, row.indexOf("  (")));
		}
		return titles;
	}

	/** Delivers a result as Android does when the details or create screen returns. */
	private static void deliver(FeedbackListActivity activity, int resultCode, String screen, String userChanges, boolean internetFail) {
		Intent opened = new Intent(Intent.ACTION_VIEW);
		activity.startActivityForResult(opened, 1);
		Intent result = new Intent().putExtra("activity", screen).putExtra("userChanges", userChanges.replace('\'', '"'));
		if (internetFail) {
			result.putExtra("internetFail", true);
		}
		shadowOf(activity).receiveResult(opened, resultCode, result);
	}

	private static l item(FeedbackListActivity activity, String title) {
		for (Object item : activity.feedbackItems) {
			if (((l) item).d().equals(title)) {
				return (l) item;
			}
		}
		throw new AssertionError("no item " + title);
	}

	private static List<String> changeIds(Vector changes) throws JSONException {
		List<String> ids = new ArrayList<String>();
		for (Object change : changes) {
			ids.add(((JSONObject) change).getString("feedbackId"));
		}
		return ids;
	}

	@Test
	public void opensEachCategoryAndListsItsReadableItemsByVotes() throws Exception {
		// Holding the reply keeps the load pending, so view 48 is still shown and list 41 is still
		// hidden.
		gated = true;
		FeedbackListActivity activity = start("bug", null).get();
		assertEquals(View.VISIBLE, activity.findViewById(48).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(41).getVisibility());
		replyGate.countDown();
		awaitLoad(activity);
		assertEquals("Report an Issue", ScreenDriver.title(activity));
		// The list's grandparent is the body, whose colour depends on the category: red for bug,
		// yellow for idea.
		View body = (View) activity.findViewById(41).getParent().getParent();
		assertEquals(Color.RED, ((ColorDrawable) body.getBackground()).getColor());
		assertEquals(View.VISIBLE, activity.findViewById(41).getVisibility());
		assertEquals(View.GONE, activity.findViewById(48).getVisibility());
		assertEquals(BY_VOTES, titles(activity));
		assertEquals("Login fails  (9 votes, 2025-12-01 10:00:00)", rows(activity).get(0));
		assertEquals("app-1", listRequests.get(0).getString("app_id"));

		FeedbackListActivity question = loaded("question");
		assertEquals("Ask a Question", ScreenDriver.title(question));
		assertEquals(Arrays.asList("How to export?"), titles(question));
		FeedbackListActivity idea = loaded("idea");
		assertEquals("Share an Idea", ScreenDriver.title(idea));
		View ideaBody = (View) idea.findViewById(41).getParent().getParent();
		assertEquals(Color.YELLOW, ((ColorDrawable) ideaBody.getBackground()).getColor());
		assertTrue(rows(idea).isEmpty());
	}

	@Test
	public void orderControlSwitchesBetweenNewestAndMostVotes() throws Exception {
		FeedbackListActivity activity = loaded("bug");
		View order = ((ViewGroup) activity.findViewById(1)).getChildAt(1);
		order.performClick();
		// Date order puts Slow save (2026-03) first, then Crash on save (2026-01), then Login
		// fails (2025-12).
		assertEquals(Arrays.asList("Slow save", "Crash on save", "Login fails"), titles(activity));
		order.performClick();
		assertEquals(BY_VOTES, titles(activity));
	}

	@Test
	public void filterKeepsMatchingTitlesPerCategoryAcrossPauseAndResume() throws Exception {
		ActivityController<FeedbackListActivity> controller = start("bug", null);
		awaitLoad(controller.get());
		EditText filter = (EditText) ((ViewGroup) controller.get().findViewById(1)).getChildAt(0);
		// Upper case still matches, because both filter and titles are lower-cased.
		filter.setText("SAVE");
		assertEquals(Arrays.asList("Crash on save", "Slow save"), titles(controller.get()));
		controller.pause().resume();
		assertEquals("SAVE", controller.get().getConstraint());
		controller.pause().stop().destroy();

		// A new screen for the same category gets the saved "SAVE" back in its box and list, while
		// the question screen starts with an empty constraint.
		FeedbackListActivity again = loaded("bug");
		assertEquals("SAVE", ((EditText) ((ViewGroup) again.findViewById(1)).getChildAt(0)).getText().toString());
		assertEquals(Arrays.asList("Crash on save", "Slow save"), titles(again));
		assertEquals("", loaded("question").getConstraint());
	}

	private static void assertFailedLoadShows(String message) throws Exception {
		FeedbackListActivity activity = loaded("bug");
		assertTrue(dialogMessage().startsWith(message));
		assertEquals(View.GONE, activity.findViewById(48).getVisibility());
		ScreenDriver.pressDialogOk();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void failedLoadsShowTheirDialogAndOkClosesTheScreen() throws Exception {
		// A reply with success 0 should show "Connection timed out!". A non-JSON body should show
		// "Error requesting feedback!" and send an exception report.
		listReply = "{'success':0}";
		assertFailedLoadShows("Connection timed out!");
		listReply = "<html>not json</html>";
		assertFailedLoadShows("Error requesting feedback!");
		// The report is sent from a background thread, so this polls for up to 100 × 100 ms = 10
		// s.
		for (int i = 0; i < 100 && reports.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(JSONException.class.getName(), reports.get(0).getString("exception_name"));
		// With the server stopped, the connection itself fails, which should give "Request for
		// feedback failed."
		server.stop(0);
		assertFailedLoadShows("Request for feedback failed.");
	}

	@Test
	public void startBeforeInitReinitialisesFromSavedAppIdOrCloses() throws Exception {
		// With no SDK and no saved app id, the screen should finish cancelled without starting a
		// load.
		uninitialiseSdk();
		FeedbackListActivity closed = start("bug", null).get();
		assertTrue(closed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		assertNull(closed.feedbackTask);

		Bundle saved = new Bundle();
		// A saved app id under this key should reinitialise the SDK, and the load should then be
		// sent with that id.
		saved.putString("com.crittercism.prefs.appId", "app-2");
		FeedbackListActivity reinitialised = start("bug", saved).get();
		awaitLoad(reinitialised);
		assertEquals("app-2", Crittercism.a().f());
		assertEquals("app-2", listRequests.get(0).getString("app_id"));
		assertEquals(BY_VOTES, titles(reinitialised));
	}

	@Test
	public void recreatedScreenGetsBackItsState() throws Exception {
		ActivityController<FeedbackListActivity> controller = start("question", null);
		awaitLoad(controller.get());
		controller.get().setConstraint("export");
		controller.get().setCurrentPage(3);
		controller.get().removeFilter = true;
		Bundle saved = new Bundle();
		// State is saved, and the SDK is then cleared, so the recreated screen must restore both
		// from the bundle.
		controller.pause().stop().saveInstanceState(saved).destroy();
		uninitialiseSdk();

		// A null category makes the screen take "question" from the saved state.
		FeedbackListActivity recreated = start(null, saved).get();
		awaitLoad(recreated);
		assertEquals("question", recreated.pageCategory);
		assertEquals("export", recreated.getConstraint());
		assertEquals(3, recreated.getCurrentPage());
		assertTrue(recreated.removeFilter);
		assertEquals("app-1", Crittercism.a().f());
		assertEquals(Arrays.asList("How to export?"), titles(recreated));

		// An intent category that differs from the saved one drops the saved constraint and page,
		// so the page falls back to 1.
		FeedbackListActivity otherCategory = start("idea", saved).get();
		assertEquals("idea", otherCategory.pageCategory);
		assertEquals("", otherCategory.getConstraint());
		assertEquals(1, otherCategory.getCurrentPage());

		// Saving while the load still waits, as when the user opens another screen, leaves it running.
		gated = true;
		ActivityController<FeedbackListActivity> left = start("bug", null);
		// The load is still waiting when state is saved; it must finish and fill the list after
		// the restart.
		left.pause().stop().saveInstanceState(new Bundle());
		replyGate.countDown();
		left.restart().start().resume();
		awaitLoad(left.get());
		assertEquals(BY_VOTES, titles(left.get()));
	}

	// Where updateUserChange inserts: before, between, after and over an equal id
	@Test
	public void userChangesStaySortedOnePerIdAndPersistPerCategory() throws Exception {
		ActivityController<FeedbackListActivity> controller = start("bug", null);
		FeedbackListActivity activity = controller.get();
		awaitLoad(activity);
		// The ids land before, between and after earlier ones. The second "c" comes at index 6, so
		// it replaces the first and keeps votedUp 6 at sorted position 2.
		String[] ids = {"c", "e", "a", "d", "b", "f", "c"};
		for (int i = 0; i < ids.length; i++) {
			deliver(activity, Activity.RESULT_OK, "NewFeedbackItemDetailsActivity", "{'feedbackId':'" + ids[i] + "','votedUp':" + i + "}", false);
		}
		// A change without a feedbackId is not recorded; the list stays at six ids.
		deliver(activity, Activity.RESULT_OK, "NewFeedbackItemDetailsActivity", "{'votedUp':1}", false);
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), changeIds(activity.userChanges));
		assertEquals(6, ((JSONObject) activity.userChanges.get(2)).getInt("votedUp"));
		controller.pause().stop().destroy();

		FeedbackListActivity again = loaded("bug");
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), changeIds(again.userChanges));
		assertTrue(loaded("idea").userChanges.isEmpty());
	}

	@Test
	public void createdItemJoinsBothOrdersAndEmptyResultOnlyResetsRemoveFilter() throws Exception {
		FeedbackListActivity activity = loaded("bug");
		// An empty create result should only turn removeFilter off and leave the list as it was.
		activity.removeFilter = true;
		deliver(activity, Activity.RESULT_OK, "NewFeedbackCreateActivity", "{'empty':true}", false);
		assertFalse(activity.removeFilter);
		assertEquals(BY_VOTES, titles(activity));

		// With 7 votes, the new item sits between 9 and 5. As the newest date (2026-06), it comes
		// first in date order.
		deliver(activity, Activity.RESULT_OK, "NewFeedbackCreateActivity",
				"{'empty':false,'feedback':{'title':'New one','category':'bug','voted_up':7,'date':'2026-06-01 10:00:00'}}", false);
		assertEquals(Arrays.asList("Login fails", "New one", "Crash on save", "Slow save"), titles(activity));
		((ViewGroup) activity.findViewById(1)).getChildAt(1).performClick();
		assertEquals(Arrays.asList("New one", "Slow save", "Crash on save", "Login fails"), titles(activity));
	}

	@Test
	public void detailsResultUpdatesTheCurrentItemAndIsRecorded() throws Exception {
		FeedbackListActivity activity = loaded("bug");
		// A details result carrying a full feedback object replaces the current item; 20 votes
		// move Slow save to the top.
		activity.currentItem = item(activity, "Slow save");
		deliver(activity, Activity.RESULT_OK, "NewFeedbackItemDetailsActivity",
				"{'feedbackId':'s1','feedback':{'title':'Slow save','category':'bug','voted_up':20,'date':'2026-03-01 10:00:00','thread':[]}}", false);
		assertEquals(Arrays.asList("Slow save", "Login fails", "Crash on save"), titles(activity));

		activity.currentItem = item(activity, "Crash on save");
		// With no feedback object, the vote count (30) and comments are applied to the current
		// item, and the comment is appended to its thread. Recorded changes stay sorted: c1 before
		// s1.
		deliver(activity, Activity.RESULT_OK, "NewFeedbackItemDetailsActivity",
				"{'feedbackId':'c1','userComments':[{'comment':'me too'}],'toggleSwitchHasChanged':true,'votedUp':30}", false);
		l changed = item(activity, "Crash on save");
		assertEquals(30, changed.g());
		assertEquals("me too", changed.b().getJSONArray("thread").getJSONObject(0).getString("comment"));
		assertEquals(Arrays.asList("Crash on save", "Slow save", "Login fails"), titles(activity));
		assertEquals(Arrays.asList("c1", "s1"), changeIds(activity.userChanges));
	}

	@Test
	public void lostConnectionInDetailsClosesCancelsAndRecords() throws Exception {
		// The load is held, so the internet-failure result arrives mid-load; the screen should
		// close cancelled, drop its task and still record x1.
		gated = true;
		FeedbackListActivity activity = start("bug", null).get();
		deliver(activity, Activity.RESULT_CANCELED, "NewFeedbackItemDetailsActivity", "{'feedbackId':'x1'}", true);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(activity.feedbackTask);
		assertEquals(Arrays.asList("x1"), changeIds(activity.userChanges));
	}

	@Test
	public void exceptionReporterSendsTheErrorWithTheAppId() throws Exception {
		FeedbackListActivity activity = loaded("bug");
		// Running on the test thread makes the post finish before the asserts; the stack trace
		// therefore includes this test method's name.
		activity.new ExceptionReporter(new IllegalStateException("boom")).run();
		JSONObject report = reports.get(0);
		assertEquals("app-1", report.getString("app_id"));
		assertEquals(IllegalStateException.class.getName(), report.getString("exception_name"));
		assertEquals("boom", report.getString("exception_reason"));
		assertTrue(report.getString("stack_trace").contains("exceptionReporterSendsTheErrorWithTheAppId"));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeTakesTheSmallerTitleBar() throws Exception {
		FeedbackListActivity activity = loaded("bug");
		// Landscape should set the title bar (view 19) to 30 dp converted to pixels.
		assertEquals(Crittercism.a().a(30), activity.findViewById(19).getLayoutParams().height);
	}

	@Test
	public void sortsPutTheRightHandItemFirstOnTies() throws Exception {
		// Both items tie on votes and date, and both sorts should put the right-hand one, "y",
		// first.
		FeedbackListActivity activity = loaded("idea");
		Vector items = new Vector();
		items.add(l.a(new JSONObject("{'title':'x','category':'idea','voted_up':2,'date':'2026-01-01 00:00:00'}")));
		items.add(l.a(new JSONObject("{'title':'y','category':'idea','voted_up':2,'date':'2026-01-01 00:00:00'}")));
		assertEquals("y", ((l) activity.mergeSortByVotes(items).get(0)).d());
		assertEquals("y", ((l) activity.mergeSortByDate(items).get(0)).d());
	}

	@Test
	public void itemsWithoutTitleCategoryOrReadableDateAreRejected() {
		// One item lacks a title, one lacks a category, and one has an unreadable date; each must
		// make l.a throw JSONException.
		for (String json : new String[] {"{'category':'bug','date':'2026-01-01 00:00:00'}",
				"{'title':'t','date':'2026-01-01 00:00:00'}", "{'title':'t','category':'bug','date':'yesterday'}"}) {
			try {
				l.a(new JSONObject(json));
				fail("accepted " + json);
			} catch (JSONException expected) {
			}
		}
	}
}

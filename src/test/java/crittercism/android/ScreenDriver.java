package crittercism.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the feedback list screen as Android does and reads what it shows. */
final class ScreenDriver {

	private ScreenDriver() {
	}

	/** Starts the screen with the given category extra (none when null) and saved state. */
	static ActivityController<FeedbackListActivity> start(String category, Bundle savedState) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackListActivity.class);
		if (category != null) {
			intent.putExtra("feedbackCategory", category);
		}
		ActivityController<FeedbackListActivity> controller = Robolectric.buildActivity(FeedbackListActivity.class, intent);
		return savedState == null ? controller.setup() : controller.setup(savedState);
	}

	/** Waits for the load task, then runs its onPostExecute and what it posts on the main thread. */
	static void awaitLoad(FeedbackListActivity activity) throws Exception {
		activity.feedbackTask.get(20, TimeUnit.SECONDS);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(FeedbackListActivity activity) {
		return ((TextView) ((ViewGroup) activity.findViewById(19)).getChildAt(0)).getText().toString();
	}

	static List<String> rows(FeedbackListActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(41)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	/** The open dialog's message, or null when none is showing. */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	static void pressDialogOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
	}
}

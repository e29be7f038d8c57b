package crittercism.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.crittercism.app.Crittercism;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the app's part (Crittercism.init) and Android's part (starts the screen), then
 * prints what the screen shows. Left out of a plain mvn test; run it with
 * mvn test -Dtest=FeedbackListExample -DappId=demo-app -Dcategory=bug -Dcrittercism.url=http://localhost:8765
 * and optionally -Dfilter=TEXT (typed into the header's box) and -Dorder=date (the order button pressed).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackListExample {

	@Test
	public void show() throws Exception {
		Crittercism.init(RuntimeEnvironment.getApplication(), System.getProperty("appId", "demo-app"));
		FeedbackListActivity activity = ScreenDriver.start(System.getProperty("category", "bug"), null).get();
		ScreenDriver.awaitLoad(activity);
		ViewGroup header = (ViewGroup) activity.findViewById(1);
		if (System.getProperty("filter") != null) {
			((EditText) header.getChildAt(0)).setText(System.getProperty("filter"));
		}
		if ("date".equals(System.getProperty("order"))) {
			header.getChildAt(1).performClick();
		}
		System.out.println("== " + ScreenDriver.title(activity) + "  [" + ((android.widget.Button) header.getChildAt(1)).getText() + "]");
		String message = ScreenDriver.dialogMessage();
		if (message != null) {
			System.out.println("dialog: " + message);
			ScreenDriver.pressDialogOk();
			System.out.println("after OK: screen closed " + activity.isFinishing()
					+ ", result code " + shadowOf(activity).getResultCode());
			return;
		}
		for (String row : ScreenDriver.rows(activity)) {
			System.out.println("  " + row);
		}
	}
}

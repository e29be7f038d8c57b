/*
 * Builds the feedback list screen's header and fills its list. A filter box and an order button
 * sit in a horizontal header; each change to either redraws the list through refreshListView. When
 * a load finishes, onFeedbackLoaded keeps the items and builds both sorted orders on success, or
 * signals an error dialog through the handler. refreshListView takes the vote or date order, keeps
 * titles containing the constraint (ignoring case), and shows the result in view 41 while hiding
 * view 48, which is visible while loading.
 */
package crittercism.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The feedback list screen that Android starts: a header with a filter box and an order button
 * above the list that GenericFeedbackListActivity lays out.
 */
public class FeedbackListActivity extends GenericFeedbackListActivity {

	/**
	 * False means vote order, which matches the button's starting text "Most votes".
	 */
	private boolean newestFirst = false;
	private EditText filterText = null;
	private Button orderButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the superclass's onCreate runs, so anything that reads activeInstance during
		// it already sees this screen.
		activeInstance = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume may have read a saved constraint back; the box shows it.
		if (this.filterText != null && this.getConstraint() != null) {
			this.filterText.setText(this.getConstraint());
		}
	}

	@Override
	protected View createContentView() {
		LinearLayout header = new LinearLayout(this);
		header.setId(1);
		header.setOrientation(LinearLayout.HORIZONTAL);

		this.filterText = new EditText(this);
		this.filterText.setHint("Filter");
		this.filterText.setText(this.getConstraint());
		this.filterText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Setting the box to the current constraint, as onResume and createContentView do,
				// also fires this watcher; the equality check keeps that from causing a needless
				// redraw.
				if (!s.toString().equals(getConstraint())) {
					setConstraint(s.toString());
					refreshListView(removeFilter);
				}
			}
		});
		// Width 0 with weight 1 gives the box all the width the order button leaves.
		header.addView(this.filterText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		this.orderButton = new Button(this);
		this.orderButton.setText("Most votes");
		this.orderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newestFirst = !newestFirst;
				orderButton.setText(newestFirst ? "Newest" : "Most votes");
				refreshListView(removeFilter);
			}
		});
		header.addView(this.orderButton);
		return header;
	}

	@Override
	protected void refreshListView(boolean removeFilter) {
		Vector items = this.newestFirst ? this.feedbacksByDate : this.feedbacksByVotes;
		String constraint = this.getConstraint();
		// Filtering applies only when removeFilter is off and the constraint is non-empty;
		// constraint "SAVE" keeps "Crash on save" and "Slow save" because both sides are
		// lower-cased.
		boolean filter = !removeFilter && constraint != null && !constraint.isEmpty();
		ArrayList<String> rows = new ArrayList<String>();
		for (Object item : items) {
			l feedback = (l) item;
			if (!filter || feedback.d().toLowerCase().contains(constraint.toLowerCase())) {
				// Gives rows such as "Login fails  (9 votes, 2025-12-01 10:00:00)"; the two spaces
				// before "(" are what tests split the title on.
				rows.add(feedback.d() + "  (" + feedback.g() + " votes, " + feedback.j() + ")");
			}
		}
		ListView listView = this.findViewById(41);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		listView.setVisibility(View.VISIBLE);
		this.findViewById(48).setVisibility(View.GONE);
	}

	@Override
	protected void onFeedbackLoaded(Vector feedbackVector, Exception ex) {
		if (ex == null) {
			this.feedbackItems = feedbackVector;
			this.feedbacksByVotes = mergeSortByVotes(this.feedbackItems);
			this.feedbacksByDate = mergeSortByDate(this.feedbackItems);
			refreshListView(this.removeFilter);
		} else if (ex instanceof IOException) {
			// IO failures get the no-connection dialog. Any other failure gets the general error
			// dialog and is reported on a new thread, because the report is a blocking HTTP post.
			this.handler.sendEmptyMessage(2); // SHOW_NO_INTERNET_ALERT_DIALOG
		} else {
			this.handler.sendEmptyMessage(5); // SHOW_OTHER_ERROR_ALERT_DIALOG
			new Thread(new ExceptionReporter(ex)).start();
		}
	}
}

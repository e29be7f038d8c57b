/*
 * A base Android screen that loads a list of feedback items for one category ("bug", "question" or
 * "idea") and keeps that list in step with changes the user makes on the screens it starts.
 * onCreate restores saved state, builds the layout and starts a FeedbackLoadTask. The task's
 * result reaches the subclass through onFeedbackLoaded, or raises a timeout dialog through the
 * Handler. onActivityResult folds edits returned by child screens into feedbackItems, rebuilds the
 * date- and vote-sorted copies and asks the subclass to refresh. The user's changes are kept
 * sorted by feedbackId in userChanges and are written to SharedPreferences per category on pause
 * and read back on resume.
 */
package crittercism.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains generic operations for displaying a list of community feedback items
 *
 */
public abstract class GenericFeedbackListActivity extends Activity {
	
	// Field members 
	
	protected Vector feedbackItems = new Vector();
	/**
	 * Vote-ordered copy of feedbackItems, rebuilt with mergeSortByVotes each time an item is added
	 * or replaced; feedbacksByDate below is the date-ordered copy built the same way.
	 */
	public Vector feedbacksByVotes = new Vector();
	public Vector feedbacksByDate = new Vector();
	
	public String pageCategory = new String();
	
	/**
	 * Kept in ascending feedbackId order by updateUserChange, because findFeedbackIndex
	 * binary-searches it; it is saved to and loaded from SharedPreferences as one JSON array per
	 * category.
	 */
	public Vector userChanges = new Vector(); // vector of JsonObjects that represents recent changes
											  // made by the user  
	
	// The following are used for pagination
	public int currentPage = 1;
	/**
	 * True from onCreate until onResume or onActivityResult first clears it; while true,
	 * onActivityResult does not touch feedbackItems and only reloads the saved user changes.
	 */
	private boolean loadingFeedback = false;
	
	/**
	 * The item whose j() value onActivityResult matches against feedbackItems when a details
	 * screen returns; its b() JSON is the old state compared with the returned one.
	 */
	public l currentItem = new l();
	
	/**
	 * The running load, kept so onActivityResult and onDestroy can cancel it.
	 */
	protected FeedbackLoadTask feedbackTask = null;
	
	private String constraint = null;
	public boolean removeFilter = false;
	
	/**
	 * Set when a child screen reports a failed connection, so onResume then leaves loadingFeedback
	 * set and skips reloading user changes.
	 */
	private boolean internetFailed = false;
	
	/**
	 * Created in generateRemainderOfLayout; the Handler hides it before showing any error dialog,
	 * and onPause hides it too.
	 */
	private ProgressBar progressBar = null;
	
	
	/**
	 * This class is used to asynchronously load and display feedback items on the main screen.
	 *
	 */
	public final class FeedbackLoadTask extends AsyncTask {
		/**
		 * Holds any exception thrown while sending the request; onPostExecute passes it on to
		 * onFeedbackLoaded.
		 */
		private Exception exception;
		/**
		 * True only when the response had "success" equal to 1; together with exception it picks
		 * the path taken in onPostExecute.
		 */
		private boolean hasResponse = false;
		
		/**
		 * Only parsed items whose f() equals this value are returned, so one task serves one
		 * category.
		 */
		private String category;
		
		public FeedbackLoadTask(String category) {
			this.category = category;
		}
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			return fetchFeedbackItems();
		}
		
		/**
		 * Runs on the background thread, so it touches no views; it always returns a Vector, empty
		 * when the request failed or nothing matched.
		 */
		private Vector fetchFeedbackItems() {
			// Declared variables
			JSONObject jsonResponse = null;
			JSONArray jsonArray = new JSONArray();
			// Reset before every request so a failure leaves it false.
			this.hasResponse = false;
			Vector feedbackVector = new Vector();
			l feedbackItem = null;
			
			// Try retrieving list of feedback items
			try {
				JSONObject requestParams = new JSONObject();
				JSONObject requestData = new JSONObject();
				// The request carries the f.d.d value as "requestUrl" and an empty "requestData"
				// object.
				requestParams.put("requestUrl",
				f.d.d);
				requestParams.put("requestData",requestData);
				jsonResponse = Crittercism.a().a(requestParams);
				if (jsonResponse != null) {
					if (jsonResponse.has("success")) {
						// Any other "success" value, or a missing key, leaves hasResponse false
						// and the array empty.
						if (jsonResponse.getInt("success") == 1) {
							this.hasResponse = true;
							jsonArray = jsonResponse.getJSONArray("feedback");
						}
					}
				}
			} catch (Exception ex) {
				this.exception = ex;
			}
			
			if (this.hasResponse) {
				// Cycle through feedback items and parse them
				for (int i = 0; i < jsonArray.length(); i ++) {
					try {
						// An entry that fails to parse, or whose f() throws, is dropped on its own
						// without ending the loop.
						feedbackItem = l.a(jsonArray.getJSONObject(i));
						if (feedbackItem.f().equals(this.category)) {
							feedbackVector.add(feedbackItem);
						}
					} catch (Exception ex) {
					}
				}
			}
			
			return feedbackVector;
		}
		
		@Override
		public void onPostExecute(Object result) {
			Vector feedbackItems = (Vector)result;
			// No exception and no success response means the request came back without success,
			// which shows the timeout dialog (message 8) instead of calling the subclass.
			if ((this.exception == null) && !this.hasResponse) {
				// If a response failed and no exception occurred, display alert to user 
				handler.sendEmptyMessage(8);
			} else {
				// Reached both on success and when the request threw, so the subclass must check
				// ex; after an exception the vector is empty.
				onFeedbackLoaded(feedbackItems, this.exception);
			}
		}
		
	}
	
	// Handler classes
	
	/**
	 * This class is used to report exceptions through Crittercism
	 *
	 */
	public final class ExceptionReporter implements Runnable {
		Exception exception = null;
		public ExceptionReporter(Exception the_exception) {
			this.exception = the_exception;
		}
		/**
		 * Swallows any failure from the report call, so reporting never throws back into the
		 * thread that runs it.
		 */
		public final void run() {
	        // Report Exception
	        try {Crittercism.a().a(exception);} catch(Exception e) {}
	    }
	};
	
	/**
	 * An asynchronous response handler for displaying alert messages to users
	 */
	protected Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
        	// Messages are ignored while no active instance is set, since every dialog is shown or
        	// dismissed through it.
        	if (GenericFeedbackListActivity.activeInstance == null) {
        		return;
        	}
            // Each show message (2, 5, 8) records its dialog id in dialogState and shows dialog 1,
            // 4 or 7; the matching hide message (3, 6, 9) resets dialogState to 0 and dismisses
            // the same id. Exceptions, such as dismissing a dialog that was never shown, are
            // swallowed.
            switch (msg.what) {
	            case 3: // HIDE_NO_INTERNET_ALERT_DIALOG
	            	try {
	            		GenericFeedbackListActivity.dialogState = 0;
	            		GenericFeedbackListActivity.activeInstance.dismissDialog(1);
	            	} catch (Exception ex) {
	            	}
	            	break;
	            case 2: // SHOW_NO_INTERNET_ALERT_DIALOG
	            	try {
	            		// The spinner is hidden first so it does not keep turning behind the error
	            		// dialog.
	            		if (GenericFeedbackListActivity.this.progressBar != null) {
	            			GenericFeedbackListActivity.this.progressBar.setVisibility(View.GONE);
	            		}
	            		GenericFeedbackListActivity.dialogState = 1;
	            		GenericFeedbackListActivity.activeInstance.showDialog(1);
	            	} catch (Exception ex) {
	            	}
	            	break;
	            case 6: // HIDE_OTHER_ERROR_ALERT_DIALOG
	            	try {
	            		GenericFeedbackListActivity.dialogState = 0;
	            		GenericFeedbackListActivity.activeInstance.dismissDialog(4);
	            	} catch (Exception ex) {
	            	}
	            	break;
	            case 5: // SHOW_OTHER_ERROR_ALERT_DIALOG
	            	try {
	            		if (GenericFeedbackListActivity.this.progressBar != null) {
	            			GenericFeedbackListActivity.this.progressBar.setVisibility(View.GONE);
	            		}
	            		GenericFeedbackListActivity.dialogState = 4;
	            		GenericFeedbackListActivity.activeInstance.showDialog(4);
	            	} catch (Exception ex) {
	            	}
	            	break;
	            case 9: // HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG
	            	try {
	            		GenericFeedbackListActivity.dialogState = 0;
	            		GenericFeedbackListActivity.activeInstance.dismissDialog(7);
	            	} catch (Exception ex) {
	            	}
	            	break;
	            case 8: // SHOW_CONNECTION_TIMEOUT_ALERT_DIALOG
	            	try {
	            		if (GenericFeedbackListActivity.this.progressBar != null) {
	            			GenericFeedbackListActivity.this.progressBar.setVisibility(View.GONE);
	            		}
	            		GenericFeedbackListActivity.dialogState = 7;
	            		GenericFeedbackListActivity.activeInstance.showDialog(7);
	            	} catch (Exception ex) {
	            	}
	            	break;
            }
        }
    };
    
    /**
     * 
     * @return
     * 		The dialog to display to the user.
     */
    protected Dialog onCreateDialog(int id) {
        // Ids 1, 4 and 7 match the ids the Handler shows; each dialog's OK button sends the
        // matching hide message, then ends this activity with RESULT_CANCELED.
        switch(id) {
            case 1:
            	 return new AlertDialog.Builder(GenericFeedbackListActivity.activeInstance)
                     .setMessage("Request for feedback failed.  Please make sure your device is connected to the Internet, and try again later.")
                     .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                          	// The hide goes through the Handler so dialogState is reset along with
                          	// the dismissal.
                          	try {handler.sendEmptyMessage(3); /* HIDE_NO_INTERNET_ALERT_DIALOG */} catch (Exception ex) {}
                          	GenericFeedbackListActivity.this.setResult(RESULT_CANCELED);
                          	GenericFeedbackListActivity.this.finish();
                          }
                     })
                     .create();
            case 4:
           	 return new AlertDialog.Builder(GenericFeedbackListActivity.activeInstance)
                    .setMessage("Error requesting feedback!  Please try again later.")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                         	try {handler.sendEmptyMessage(6); /* HIDE_OTHER_ERROR_ALERT_DIALOG */} catch (Exception ex) {}
                         	GenericFeedbackListActivity.this.setResult(RESULT_CANCELED);
                         	GenericFeedbackListActivity.this.finish();
                         }
                    })
                    .create();
            case 7:
              	 return new AlertDialog.Builder(GenericFeedbackListActivity.activeInstance)
                       .setMessage("Connection timed out!  Please try again later.")
                       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	try {handler.sendEmptyMessage(9); /* HIDE_CONNECTION_TIMEOUT_ALERT_DIALOG */} catch (Exception ex) {}
                            	GenericFeedbackListActivity.this.setResult(RESULT_CANCELED);
                            	GenericFeedbackListActivity.this.finish();
                            }
                       })
                       .create();
            // Any other id yields no dialog.
            default:
                return null;
        }
    }
    
	/**
	 * Called after every change to feedbackItems, once both sorted copies have been rebuilt, with
	 * removeFilter as the argument.
	 */
	protected abstract void refreshListView(boolean filter);
	protected abstract View createContentView();
	
	/**
	 * Receives the task's filtered items; ex is non-null when the request threw.
	 */
	protected abstract void onFeedbackLoaded(Vector feedbackVector, Exception ex);
	
	
	/**
	 * Called when the activity is first created
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The intent extra wins; the saved category is used only when the intent has none.
		this.pageCategory = this.getIntent().getStringExtra("feedbackCategory");
		// Ensure that the user's keyboard doesn't pop up when entering this activity
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Restore saved state if the activity is being recreated
		String appId = new String();
		// All saved keys except the category and app id carry the category as a suffix, so each
		// category keeps its own constraint, page and filter flag.
		if (savedInstanceState != null) {
			try {
				if (this.pageCategory == null) {
					this.pageCategory = savedInstanceState.getString("com.crittercism.prefs.currentPageCategory");
				}
				this.setConstraint(savedInstanceState.getString("com.crittercism.prefs.currentConstraint_" + this.pageCategory));
				if (this.getConstraint() == null) {
					this.setConstraint(new String());
				}
				this.currentPage = savedInstanceState.getInt("com.crittercism.prefs.currentPage_" + this.pageCategory, 1);
				this.removeFilter = savedInstanceState.getBoolean("com.crittercism.prefs.removeFilter_" + this.pageCategory, false);
				appId = savedInstanceState.getString("com.crittercism.prefs.appId");
				// For "bug" the bundle is cleared after its values have been read.
				if (this.pageCategory.equals("bug")) {
					savedInstanceState.clear();
				}
			} catch (Exception ex) {
				// Any failure while restoring falls back to the "bug" category on page 1 with an
				// empty constraint and the filter on.
				this.pageCategory = "bug";
				this.setConstraint(new String());
				this.currentPage = 1;
				this.removeFilter = false;
			}
		}
		
		// When the library instance is gone, it is rebuilt from the app id saved in
		// onSaveInstanceState; with no saved id the screen closes, because later steps call into
		// the library.
		if (Crittercism.a() == null) {
			Log.i("Crittercism", "Re-initializing Crittercism...");
			if (!appId.equals("")) {
				Crittercism.init(this.getApplicationContext(), appId);
			} else {
				try {
					this.setResult(RESULT_CANCELED);
					this.finish();
				} catch (Exception e) {
					this.finish();
				}
				return;
			}
		}
		
		// A result of -1 from a(30) ends the screen with RESULT_CANCELED; finish() is retried bare
		// if setResult throws.
		if (Crittercism.a().a(30) == -1) {
			try {
				this.setResult(RESULT_CANCELED);
				this.finish();
			} catch (Exception e) {
				this.finish();
			}
		}
		
		// This layout will contain all visible components of the view
		RelativeLayout wrapperLayout = this.generateLayout();
		setContentView(wrapperLayout);
		
		// Set before the load starts, so onActivityResult and onResume treat this as a fresh load.
		loadingFeedback = true;
		this.internetFailed = false;
		this.feedbackTask = new FeedbackLoadTask(this.pageCategory);
		// The task runs off the UI thread and reports back in onPostExecute; the layout has to
		// exist first, since the Handler and subclass use its views.
		this.feedbackTask.execute();
		
	}
	
	/**
	 * Builds the title bar and attaches the remainder of the layout below it.
	 */
	private RelativeLayout generateLayout() {
		// The outer layout fills the window; the title bar and the body are stacked inside it.
		RelativeLayout wrapperLayout = new RelativeLayout(this);
		wrapperLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Title bar
		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setId(19);
		// Crittercism.i() picks the smaller title bar height (a(30) instead of a(60)) and text
		// size (a(20) instead of a(30)).
		if (Crittercism.i()) {
			titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Crittercism.a().a(30)));
		} else {
			titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Crittercism.a().a(60)));
		}
		titleBar.setBackgroundColor(Color.BLACK);
		TextView titleText = new TextView(this);
		titleText.setTextColor(Color.WHITE);
		if (Crittercism.i()) {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Crittercism.a().a(20));
		} else {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Crittercism.a().a(30));
		}
		// A category other than the three known ones leaves the title empty.
		if (this.pageCategory.equals("bug")) {
			titleText.setText("Report an Issue");
		} else if (this.pageCategory.equals("question")) {
			titleText.setText("Ask a Question");
		} else if (this.pageCategory.equals("idea")) {
			titleText.setText("Share an Idea");
		}
		RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText.setLayoutParams(titleTextParams);
		titleBar.addView(titleText);
		wrapperLayout.addView(titleBar);
		
		wrapperLayout.addView(this.generateRemainderOfLayout());
		return wrapperLayout;
	}
	
	/**
	 * Builds the area below the title bar: the content view, the feedback list and the progress bar.
	 */
	private RelativeLayout generateRemainderOfLayout() {
		RelativeLayout bodyLayout = new RelativeLayout(this);
		// Background colour depends on the feedback category
		if (this.pageCategory.equals("bug")) {
			bodyLayout.setBackgroundColor(Color.RED);
		} else if (this.pageCategory.equals("question")) {
			bodyLayout.setBackgroundColor(-14977861);
		} else if (this.pageCategory.equals("idea")) {
			bodyLayout.setBackgroundColor(Color.YELLOW);
		}
		RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Id 19 is the title bar, so the body always sits directly under it.
		bodyParams.addRule(RelativeLayout.BELOW, 19);
		bodyLayout.setLayoutParams(bodyParams);
		
		RelativeLayout listLayout = new RelativeLayout(this);
		listLayout.setBackgroundColor(-6710887);
		// The list panel is as wide as the screen minus a(15) and is pinned to the right edge,
		// leaving a strip of the body's category colour on the left.
		RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(this.getResources().getDisplayMetrics().widthPixels - Crittercism.a().a(15), ViewGroup.LayoutParams.MATCH_PARENT);
		listLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		listLayout.setLayoutParams(listLayoutParams);
		listLayout.addView(this.createContentView());
		
		ListView listView = new ListView(this);
		listView.setTextFilterEnabled(true);
		RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Placed below the view with id 1 in the same panel.
		listViewParams.addRule(RelativeLayout.BELOW, 1);
		listView.setLayoutParams(listViewParams);
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.LTGRAY, Color.WHITE}));
		listView.setSoundEffectsEnabled(false);
		listView.setFocusable(true);
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.setVerticalFadingEdgeEnabled(false);
		// Starts hidden while the spinner shows; ids 41 and 48 are the handles for the list and
		// the spinner.
		listView.setVisibility(View.INVISIBLE);
		listView.setId(41);
		listLayout.addView(listView);
		
		// Spinner shown while feedback is loading
		this.progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.progressBar.setLayoutParams(progressBarParams);
		this.progressBar.setId(48);
		listLayout.addView(this.progressBar);
		
		bodyLayout.addView(listLayout);
		// Added after the list panel, so it is drawn over it where the two overlap.
		bodyLayout.addView(o.a(this));
		return bodyLayout;
	}
	
	/**
	 * Merges what a child screen sends back (extras "activity", "internetFail" and "userChanges")
	 * into the list and into the saved user changes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A child that returns no intent changes nothing, and loadingFeedback stays as it was.
		if (data == null) {
			return;
		}
		
		String previousActivityClassName = new String();
		JSONObject updatedFeedback = new JSONObject();
		boolean userPressedInternetRetry = false;
		
		try {
			previousActivityClassName = data.getStringExtra("activity");
			userPressedInternetRetry = data.getBooleanExtra("internetFail", false);
			// If any extra cannot be read, or "userChanges" is not valid JSON, all three values
			// fall back to defaults together, so a bad payload is handled like an empty one.
			updatedFeedback = new JSONObject(data.getStringExtra("userChanges"));
		} catch (JSONException ex) {
			previousActivityClassName = new String();
			userPressedInternetRetry = false;
			updatedFeedback = new JSONObject();
		} catch (Exception ex) {
			previousActivityClassName = new String();
			userPressedInternetRetry = false;
			updatedFeedback = new JSONObject();
		}
		
		
		// A canceled child that reports a connection failure closes this screen too, after saving
		// any details change and stopping the pending load.
		if (resultCode == RESULT_CANCELED && userPressedInternetRetry) {
			this.internetFailed = true;
			if (previousActivityClassName.equals("NewFeedbackItemDetailsActivity")) {
				loadUserChanges();
				updateUserChange(updatedFeedback);
			}
			// The task reference is dropped only once the cancel is confirmed or cancel threw.
			if (this.feedbackTask != null) {
				try {
					this.feedbackTask.cancel(true);
					if (this.feedbackTask.isCancelled()) {
						this.feedbackTask = null;
					}
				} catch (Exception ex) {
					this.feedbackTask = null;
				}
			}
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		} else {
			// While the first load is still pending, the saved changes are reloaded before this
			// result is merged into them.
			if (this.loadingFeedback) {
				loadUserChanges();
			}
		}
		
		if (previousActivityClassName.equals("NewFeedbackCreateActivity")) {
			try {
				// An "empty" reply means nothing was created; the early return also skips the
				// reset of loadingFeedback at the end of this method.
				if (updatedFeedback.getBoolean("empty")) {
					// Set the filter to false because no feedback has been created just yet
					removeFilter = false;
					return;
				}
				JSONObject feedbackFromServer = updatedFeedback.getJSONObject("feedback");
				l feedbackItemFromServer = l.a(feedbackFromServer);
				// The new item is added only after the first load is done; both sorted copies are
				// rebuilt from scratch and the subclass redraws.
				if (!this.loadingFeedback) {
					feedbackItems.add(feedbackItemFromServer);
					feedbacksByDate = mergeSortByDate(feedbackItems);
					feedbacksByVotes = mergeSortByVotes(feedbackItems);
					refreshListView(removeFilter);
				}
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		} else if (previousActivityClassName.equals("NewFeedbackItemDetailsActivity")) {
			try {
				if (!this.loadingFeedback) {
					// Parse JSONObject returned as intent data
					if (updatedFeedback.has("feedback")) {
						// Response may contain an update to the current feedback item
						JSONObject oldFeedback = currentItem.b();
						// The item is replaced only if the vote count or thread length changed.
						// For example, old voted_up 3 and new 4 replaces it, while both 3 with two
						// thread entries each leaves the list alone. A missing key counts as 0 or
						// an empty thread.
						JSONObject newFeedback = updatedFeedback.getJSONObject("feedback");
						int oldVotesUp = 0;
						int newVotesUp = 0;
						if (oldFeedback.has("voted_up")) {
							oldVotesUp = oldFeedback.getInt("voted_up");
						}
						if (newFeedback.has("voted_up")) {
							newVotesUp = newFeedback.getInt("voted_up");
						}
						JSONArray oldThreadArray = new JSONArray();
						JSONArray newThreadArray = new JSONArray();
						if (oldFeedback.has("thread")) {
							oldThreadArray = oldFeedback.getJSONArray("thread");
						}
						if (newFeedback.has("thread")) {
							newThreadArray = newFeedback.getJSONArray("thread");
						}
						if (newVotesUp != oldVotesUp || newThreadArray.length() != oldThreadArray.length()) {
							l feedbackItemFromServer = l.a(newFeedback);
							// Every entry whose j() equals the current item's is replaced, not
							// just the first.
							for (int j = 0; j < feedbackItems.size(); j ++) {
								if (( (l)feedbackItems.get(j) ).j().equals(currentItem.j())) {
									feedbackItems.set(j, feedbackItemFromServer);
								}
							}
							feedbacksByDate = mergeSortByDate(feedbackItems);
							feedbacksByVotes = mergeSortByVotes(feedbackItems);
							refreshListView(removeFilter);
						}
					} else if (updatedFeedback.has("userComments") || updatedFeedback.has("toggleSwitchHasChanged")) {
						// Response contained a new user comment from the current feedback item
						// or the user changed the "vote on this feedback item"
						JSONObject oldFeedback = currentItem.b();
						if (updatedFeedback.has("userComments")) {
							// New comments are appended to the current item's own thread array,
							// which is written back into its JSON; a missing "thread" throws and
							// skips the rest of this branch, including updateUserChange.
							JSONArray oldThreadArray = oldFeedback.getJSONArray("thread");
							JSONArray userCommentsArray = updatedFeedback.getJSONArray("userComments");
							for (int j = 0; j < userCommentsArray.length(); j ++) {
								oldThreadArray.put(userCommentsArray.getJSONObject(j));
							}
							oldFeedback.put("thread", oldThreadArray);
						}
						l feedbackItem = l.a(oldFeedback);
						// The vote value is applied only when the switch really changed, reading
						// it from "votedUp".
						if (updatedFeedback.has("toggleSwitchHasChanged")) {
							if (updatedFeedback.getBoolean("toggleSwitchHasChanged")) {
								feedbackItem.a(updatedFeedback.getInt("votedUp"));
							}
						}
						for (int j = 0; j < feedbackItems.size(); j ++) {
							if (( (l)feedbackItems.get(j) ).j().equals(currentItem.j())) {
								feedbackItems.set(j, feedbackItem);
							}
						}
						feedbacksByDate = mergeSortByDate(feedbackItems);
						feedbacksByVotes = mergeSortByVotes(feedbackItems);
						refreshListView(removeFilter);
					}
				}
				// Runs even while loading, so the details result is kept in userChanges either
				// way; it needs a "feedbackId" in the reply.
				updateUserChange(updatedFeedback);
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
		
		// After any result that reaches this point, the screen no longer counts as freshly
		// loading.
		if (this.loadingFeedback) {
			this.loadingFeedback = false;
		}
	}
	
	/**
	 * On the first resume after onCreate, the flag is cleared and the changes saved by an earlier
	 * pause are loaded; after a connection failure neither happens.
	 */
	protected void onResume() {
		super.onResume();
		if (this.loadingFeedback) {
			// Restore the user's saved changes
			if (!this.internetFailed) {
				this.loadingFeedback = false;
				loadUserChanges();
			}
		}
	}
	
	/**
	 * Saves before super.onPause so the changes are written on every pause.
	 */
	protected void onPause() {
		if (this.progressBar != null) {
			this.progressBar.setVisibility(View.GONE);
		}
		saveUserChanges();
		super.onPause();
	}
	
	protected void onDestroy() {
		// A load still running for a destroyed screen is cancelled, so its result shows no dialog.
		if (this.feedbackTask != null) {
			this.feedbackTask.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Stores what onCreate reads back, including the library's app id so the library can be
	 * re-initialised after the process is recreated.
	 */
	public void onSaveInstanceState(Bundle outState) {
		String appId = new String();
		if (Crittercism.a() != null) {
			try {
				appId = Crittercism.a().f();
			} catch (Exception ex) {
				appId = "";
			}
		}
		outState.putString("com.crittercism.prefs.currentPageCategory", this.pageCategory);
		outState.putString("com.crittercism.prefs.currentConstraint_" + this.pageCategory, this.getConstraint());
		outState.putInt("com.crittercism.prefs.currentPage_" + this.pageCategory, this.currentPage);
		outState.putBoolean("com.crittercism.prefs.removeFilter_" + this.pageCategory, this.removeFilter);
		// A missing app id is stored as an empty string.
		if (appId != null) {
			outState.putString("com.crittercism.prefs.appId", appId);
		} else {
			outState.putString("com.crittercism.prefs.appId", "");
		}
	}
	
	// Methods that don't require implementation by a subclass:
	
	// Methods for storing and retrieval of user changes to SharedPreferences
	private void loadUserChanges() {
		// The same preferences file holds every category, with keys told apart by the category
		// suffix.
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences("com.crittercism.prefs", MODE_PRIVATE);
		// Cleared first, so loaded entries replace the list rather than add to it. The default is
		// an empty JSON array; entries read before a parse failure stay, and the constraint is
		// then left as it was.
		this.userChanges.clear();
		JSONArray userChangesJsonArray = new JSONArray();
		try {
			String userChangesJsonArrayString = settings.getString("com.crittercism.prefs.userChangesJsonArray_" + this.pageCategory, userChangesJsonArray.toString());
			userChangesJsonArray = new JSONArray(userChangesJsonArrayString);
			for (int i = 0; i < userChangesJsonArray.length(); i ++) {
				userChanges.add(userChangesJsonArray.getJSONObject(i));
			}
			// A missing constraint becomes an empty string.
			this.setConstraint(settings.getString("com.crittercism.prefs.currentConstraint_" + this.pageCategory, ""));
		} catch (JSONException e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes userChanges, in its sorted order, as one JSON array string, and the constraint, under
	 * keys suffixed with the category; a failed commit is swallowed, so the caller cannot tell if
	 * the save worked.
	 */
	private void saveUserChanges() {
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences("com.crittercism.prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			// The old keys are removed in the same edit before the new values are put, so one
			// commit replaces both.
			editor.remove("com.crittercism.prefs.userChangesJsonArray_" + this.pageCategory);
			editor.remove("com.crittercism.prefs.currentConstraint_" + this.pageCategory);
			JSONArray userChangesJsonArray = new JSONArray();
			for (int i = 0; i < this.userChanges.size(); i ++) {
				userChangesJsonArray.put(this.userChanges.get(i));
			}
			editor.putString("com.crittercism.prefs.userChangesJsonArray_" + this.pageCategory, userChangesJsonArray.toString());
			editor.putString("com.crittercism.prefs.currentConstraint_" + this.pageCategory, this.getConstraint());
			// commit() writes synchronously and returns false on failure, which ends up in the
			// catch below.
			if (!editor.commit()) {
				throw new Exception();
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Recursive top-down merge sort that leaves its input untouched. Halves are copied out of v,
	 * so [a,b,c] splits into [a] and [b,c].
	 */
	protected final Vector mergeSortByDate(Vector v) {
		if (v.isEmpty()) {
			return new Vector();
		}
		// A one-item input is returned as the same Vector instance, not a copy.
		if (v.size() == 1) {
			return v;
		} else {
			int size = v.size();
			Vector left = new Vector(v.subList(0, size/2));
			Vector right = new Vector(v.subList(size/2, size));
			return mergeByDate(mergeSortByDate(left), mergeSortByDate(right));
		}
	}
	
	/**
	 * Merges two lists that are each already ordered, taking the left item first only when its
	 * converted j() value is strictly after the right's; equal values take the right item first.
	 * The result runs from latest to earliest under after().
	 */
	private static Vector mergeByDate(Vector left, Vector right) {
		Vector temp = new Vector();
		// i counts output slots while j and k walk left and right; once one side is used up, the
		// rest of the other side is copied.
		for (int i = 0, j = 0, k = 0; i < left.size() + right.size(); i ++) {
			if (j == left.size()) {
				temp.add(i, right.get(k));
				k ++;
			}
			else if (k == right.size()) {
				temp.add(i, left.get(j));
				j ++;
			}
			else if (Crittercism.a( ((l)left.get(j)).j() ).after(Crittercism.a( ((l)right.get(k)).j() ))) {
				temp.add(i, left.get(j));
				j ++;
			}
			else {
				temp.add(i, right.get(k));
				k ++;
			}
		}
		return temp;
	}
	
	/**
	 * Same split-and-merge sort as mergeSortByDate, ordered by g() instead.
	 */
	protected final Vector mergeSortByVotes(Vector v) {
		if (v.isEmpty()) {
			return new Vector();
		}
		if (v.size() == 1) {
			return v;
		} else {
			int size = v.size();
			Vector left = new Vector(v.subList(0, size/2));
			Vector right = new Vector(v.subList(size/2, size));
			return mergeByVotes(mergeSortByVotes(left), mergeSortByVotes(right));
		}
	}
	
	/**
	 * Larger g() goes first; for equal values the right item goes first. For example, left [5,2]
	 * and right [3] merge to [5,3,2].
	 */
	private static Vector mergeByVotes(Vector left, Vector right) {
		Vector temp = new Vector();
		for (int i = 0, j = 0, k = 0; i < left.size() + right.size(); i ++) {
			if (j == left.size()) {
				temp.add(i, right.get(k));
				k ++;
			}
			else if (k == right.size()) {
				temp.add(i, left.get(j));
				j ++;
			}
			else if (( (l)left.get(j) ).g() > ( (l)right.get(k) ).g()) {
				// Strictly greater is needed to take from the left.
				temp.add(i, left.get(j));
				j ++;
			}
			else {
				temp.add(i, right.get(k));
				k ++;
			}
		}
		return temp;
	}
	
	/**
	 * Binary search over userChanges, which must be in ascending feedbackId order. Returns the
	 * index of a match, or the neighbouring index where the id belongs, which updateUserChange
	 * then compares against to pick before or after. Returns -1 if a probed entry has no
	 * feedbackId.
	 */
	public final int findFeedbackIndex(String feedbackId) {
		// use binary string search to find the appropriate feedback item
		String probedId = new String();
		int leftBound = 0;
		// For an empty list this is -1, the loop is skipped and 0 is returned; updateUserChange
		// avoids this case by appending directly.
		int rightBound = this.userChanges.size() - 1;
		while (leftBound < rightBound) {
			// Narrow the window until two adjacent entries remain. For example, with ids [a,c,e]
			// and search d, the middle entry c is below d, so leftBound becomes 1.
			if (rightBound - leftBound > 1) {
				int middle = (leftBound + rightBound) / 2;
				try {
					probedId = ((JSONObject)this.userChanges.get(middle)).getString("feedbackId");
				} catch (Exception ex) {
					return -1;
				}
				if (probedId.equals(feedbackId)) {
					return middle;
				} else if (probedId.compareTo(feedbackId) > 0) {
					// probedId comes after feedbackId in alphabetical order,
					// therefore we search the left half.
					rightBound = middle;
				} else {
					// Likewise, we search the right half.
					leftBound = middle;
				}
			} else {
				// With two entries left, only the right one is probed. Continuing the example, e
				// is above d, so leftBound 1 is returned and d is later inserted after c.
				try {
					probedId = ((JSONObject)this.userChanges.get(rightBound)).getString("feedbackId");
				} catch (Exception ex) {
					return -1;
				}
				if (probedId.equals(feedbackId)) {
					return rightBound;
				} else if (probedId.compareTo(feedbackId) < 0) {
					// feedbackId belongs after probedId
					return rightBound;
				} else {
					return leftBound;
				}
			}
		}
		
		// Also reached for a single-entry list, where index 0 is returned without any probe.
		return leftBound;
	}
	
	/**
	 * Inserts or replaces data in userChanges so that ascending feedbackId order is kept. Input
	 * without a feedbackId is ignored via the JSONException catch, and a -1 from the search also
	 * leaves the list unchanged.
	 */
	private void updateUserChange(JSONObject data) {
		try {
			String feedbackId_data = data.getString("feedbackId");
			// Binary search needs at least one entry; an empty list simply takes the item.
			if (this.userChanges.size() > 0) {
				int feedbackIndex = this.findFeedbackIndex(feedbackId_data);
				// An equal id replaces that entry, so each feedbackId appears once; otherwise the
				// item goes before or after the returned neighbour depending on how the two ids
				// compare.
				if (feedbackIndex >= 0) {
					if ( ((JSONObject)userChanges.get(feedbackIndex)).getString("feedbackId").equals(data.getString("feedbackId")) ) {
						// Replace the changed feedback item with this version
						this.userChanges.remove(feedbackIndex);
						this.userChanges.add(feedbackIndex, data);
					} else if ( ((JSONObject)userChanges.get(feedbackIndex)).getString("feedbackId").compareTo(data.getString("feedbackId")) > 0 ) {
						// Insert the changed feedback item directly before the feedback item at this index
						this.userChanges.add(feedbackIndex, data);
					} else {
						// Insert the changed feedback item directly after the feedback item at this index
						this.userChanges.add(feedbackIndex + 1, data);
					}
				}
			} else {
				// The first entry needs no ordering.
				this.userChanges.add(data);
			}
		} catch (JSONException e) {
		}
	}
	
	
	// Accessors
	
	public final int getCurrentPage() {
		return this.currentPage;
	}
	
	public final void setCurrentPage(int page) {
		this.currentPage = page;
	}
	
	public final void setConstraint(String constraint_str) {
		this.constraint = constraint_str;
	}
	
	public final String getConstraint() {
		return this.constraint;
	}
	
	
	// Static fields
	protected static GenericFeedbackListActivity activeInstance = null;
	
	// Id of the dialog currently shown, 0 if none
	protected static int dialogState = 0;
	
}

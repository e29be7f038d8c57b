package crittercism.android;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feedback item, held as the service's JSON object.
 */
public class l {

	private final JSONObject feedback;

	public l() {
		this(new JSONObject());
	}

	private l(JSONObject feedback) {
		this.feedback = feedback;
	}

	/** The item; throws when its title, category or date is missing or its date can't be read. */
	public static l a(JSONObject feedback) throws JSONException {
		feedback.getString("title");
		feedback.getString("category");
		if (Crittercism.a(feedback.getString("date")) == null) {
			throw new JSONException("Unreadable date: " + feedback.getString("date"));
		}
		return new l(feedback);
	}

	/** The item's own JSON object, not a copy. */
	public JSONObject b() {
		return this.feedback;
	}

	public String d() {
		return this.feedback.optString("title");
	}

	public String f() {
		return this.feedback.optString("category");
	}

	public int g() {
		return this.feedback.optInt("voted_up");
	}

	public String j() {
		return this.feedback.optString("date");
	}

	public String k() {
		return this.feedback.optString("issue_subcategory");
	}

	/** Sets the vote count. */
	public void a(int votedUp) throws JSONException {
		this.feedback.put("voted_up", votedUp);
	}
}

package crittercism.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;

/**
 * Placeholder art: the last view laid into the screen's body is one solid dark square.
 */
public final class o {

	public static View a(Context context) {
		View view = new View(context);
		view.setBackgroundColor(Color.DKGRAY);
		int size = Crittercism.a().a(15);
		view.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
		return view;
	}
}

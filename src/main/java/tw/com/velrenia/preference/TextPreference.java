package tw.com.velrenia.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A settings row that only shows text: its title and, below it, the summary (for example the
 * installed map version). It stores no value, and the summary is shown in full on as many lines
 * as it needs.
 */
public class TextPreference extends Preference {

	public TextPreference(Context context) {
		super(context);
		init();
	}

	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setPersistent(false);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null) {
			summary.setSingleLine(false);
			summary.setMaxLines(Integer.MAX_VALUE);
		}
	}
}

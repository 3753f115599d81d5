package com.jaltatec.blesports;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the secondary screens. Their layouts hold the back title bar (layout back_title_bar: a
 * back button btn_back and a title tv_title); the back button finishes the screen.
 */
public abstract class BackTitleBarActivity extends Activity {

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View backBtn = findViewById(R.id.btn_back);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	public void setTitleString(int resId) {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(resId);
	}
}

/*
 * Shows a web page in a back-title-bar screen, taking both the title text and the address from the
 * starting intent's extras.
 */
package com.jaltatec.blesports.about;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;

/**
 * Shows the page of the "url" extra under the "title" extra.
 */
public class WebviewActivity extends BackTitleBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView also wires the back button through BackTitleBarActivity.onContentChanged,
		// so the views below only exist after it.
		setContentView(R.layout.webview);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
	}
}

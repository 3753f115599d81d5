/*
 * A login screen. The button checks both fields locally, then gives them to a fresh CheckLogin,
 * which a LoginTask runs in the background. The task's onPostExecute turns the sync result into
 * either closing the screen or a toast. CheckLogin supplies the SyncTemplate hooks: the URI, a
 * request body holding USER_ID and USER_PWD, and saveDownData, which stores the typed pair through
 * LoginConfig.
 */
package com.jaltatec.blesports.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.sync.SyncTemplate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the user id and password, has the server check them and only then keeps them in
 * LoginConfig. Both fields are required.
 */
public class LoginActivity extends BackTitleBarActivity {
	private EditText userIdEt;
	private EditText userPwdEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitleString(R.string.login_title);

		userIdEt = (EditText) findViewById(R.id.et_user_id);
		userPwdEt = (EditText) findViewById(R.id.et_user_pwd);
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
	}

	private void doLogin() {
		// The id is trimmed but the password is sent exactly as typed, so a password of spaces
		// passes the empty check below.
		String userId = userIdEt.getText().toString().trim();
		String userPwd = userPwdEt.getText().toString();
		// Checked after the trim, so an id of only spaces counts as empty.
		if (userId.length() == 0) {
			Toast.makeText(this, R.string.login_empty_user_id, Toast.LENGTH_SHORT).show();
			return;
		}
		if (userPwd.length() == 0) {
			Toast.makeText(this, R.string.login_empty_user_pwd, Toast.LENGTH_SHORT).show();
			return;
		}

		// A new task is built on every click, since an AsyncTask instance can be executed only
		// once.
		new LoginTask(new CheckLogin(userId, userPwd)).execute();
	}

	/**
	 * Runs the check off the main thread; null stands for a network failure.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		private final CheckLogin check;

		LoginTask(CheckLogin check) {
			this.check = check;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return check.sync();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == null) {
				Toast.makeText(LoginActivity.this, R.string.network_abnormal, Toast.LENGTH_SHORT).show();
			} else if (result == SyncTemplate.SYNC_SUCCESS) {
				finish();
			} else if (result == SyncTemplate.SYNC_USER_ID_NOT_EXIST) {
				Toast.makeText(LoginActivity.this, R.string.login_user_not_exist, Toast.LENGTH_SHORT).show();
			} else {
				// Any non-null code other than the two above lands here, so an unknown code also
				// reads as a wrong password.
				Toast.makeText(LoginActivity.this, R.string.login_user_pwd_wrong, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts the id and password to /user/login. The server answers result 0 for a right pair, and
	 * only then are they kept.
	 */
	private static class CheckLogin extends SyncTemplate {
		private final String userId;
		private final String userPwd;

		CheckLogin(String userId, String userPwd) {
			this.userId = userId;
			this.userPwd = userPwd;
		}

		@Override
		protected String getSyncUri() {
			return "/user/login";
		}

		@Override
		protected void saveDownData(JSONObject jsonResult) {
			// The reply is not read; only the pair typed on this screen is stored.
			LoginConfig.save(userId, userPwd);
		}

		@Override
		protected JSONObject getUpData() throws JSONException {
			JSONObject all = new JSONObject();
			all.put(USER_ID, userId);
			all.put(USER_PWD, userPwd);
			return all;
		}
	}
}

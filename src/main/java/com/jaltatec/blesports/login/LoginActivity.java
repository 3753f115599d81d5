package com.jaltatec.blesports.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;

/**
 * Asks for the user id and password and keeps them in LoginConfig. Both fields are required.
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
		String userId = userIdEt.getText().toString().trim();
		String userPwd = userPwdEt.getText().toString();
		if (userId.length() == 0) {
			Toast.makeText(this, R.string.login_empty_user_id, Toast.LENGTH_SHORT).show();
			return;
		}
		if (userPwd.length() == 0) {
			Toast.makeText(this, R.string.login_empty_user_pwd, Toast.LENGTH_SHORT).show();
			return;
		}

		LoginConfig.save(userId, userPwd);
		finish();
	}
}

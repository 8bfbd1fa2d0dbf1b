/*
 * Activation screen: login reads the username and password fields and hands them to
 * LoginDetails.testConnection, together with this activity, the ServerCheck field and the flag
 * true. Its public void methods that take a View match the signature Android requires for onClick
 * handlers named in a layout.
 */
package com.obleria.code;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.utility.ServerTest;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

public class Activation extends OrmLiteBaseActivity<InspectionDatabaseHelper>  {
	boolean fromPreferences;
	ServerTest ServerCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation);

	}
	public void login(View v) {
		LoginDetails.testConnection(ServerCheck,this,((EditText) findViewById(R.id.et_UN)).getText().toString(),((EditText) findViewById(R.id.et_PW)).getText().toString(), null, true);
	}
	public void ClickHandlerKeyboard(View v)
	{
		InspectionActivity.ClickHandlerKeyboard(this, v);
	}

}

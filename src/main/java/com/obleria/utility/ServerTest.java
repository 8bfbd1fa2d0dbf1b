package com.obleria.utility;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.obleria.R;
import com.obleria.code.InspectionActivity;
import com.obleria.code.LoginDetails;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.SQLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs the connection check, version fetch, main-service login, assigned-server lookup and second
 * login off the UI thread. onPostExecute compares the returned string against the translated
 * words, and subclasses supply the success and retry callbacks.
 */
public abstract class ServerTest extends AsyncTask<Boolean, Void, String>
{
	//Translated result words
	private static String OK = "", FAIL = "";
	//Retry counters
	public static byte retries = 0;
	/**
	 * retries is static, so the count is shared by every instance. It resets to 0 only once
	 * MAX_RETRIES is reached. With 3, a failing run gets two retries and then shows the error on
	 * the third failure.
	 */
	static byte MAX_RETRIES = 3; // How many times we will allow this to run before giving up, will rerun if failed to connect
	private boolean handleHandledErrors = false; // If you set to true will handle errors that it knows about, if false users must deal with the errors
	private String ERROR_INCORRECT = "", ERROR_LOCKED = "", ERROR_UNAPPROVED = "";
	//Classes
	private OrmLiteBaseActivity<InspectionDatabaseHelper> Activity; // The calling activity, used for resources, the database helper and dialogs
	private ProgressDialog PD; // A spinning progress dialog we show to the user
	//Strings
	protected String ConnectionResult = ""; // The result of our connection test
	protected String LoginResult = ""; // The result of login test
	protected String DatabaseResult = ""; // The result of the login check against the assigned server
	public String Username = InspectionActivity.USER_NAME, Password = InspectionActivity.USER_PASSWORD; // Username and Password
	
	public ServerTest(OrmLiteBaseActivity<InspectionDatabaseHelper> A, boolean b)
	{
		//You should hand in "this" Activity from your caller, the progress dialog is shown on it
		Activity = A;
		// When set this to true handles known errors itself
		handleHandledErrors = b;
		//Get our translatable words
		OK = Activity.getResources().getString(R.string.words_ok);
		// OK and FAIL are static and rewritten by each constructor. Every result below is matched
		// against these translated words, so a result equal to one of them is treated as that
		// outcome.
		FAIL = Activity.getResources().getString(R.string.words_failed);
		//Get our translatable error words
		ERROR_LOCKED = Activity.getResources().getString(R.string.error_login_locked);
		ERROR_UNAPPROVED = Activity.getResources().getString(R.string.error_login_unapproved);
		ERROR_INCORRECT = Activity.getResources().getString(R.string.error_login_incorrect);
		//Set up our dialog
		PD = new ProgressDialog(Activity);
	}
	
	@Override
	protected void onPreExecute()
	{ //Set up and show the progress dialog
		PD.setMessage(Activity.getResources().getString(R.string.words_connecting) + "...");
		PD.setOnDismissListener(new DialogInterface.OnDismissListener()
		{ //Cancels the task when the dialog is dismissed
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if(InspectionActivity.IS_DEV == true)
					Log.i("Testing", "In ServerCheck onDismiss of ProgressDialog");
				// If the task is cancelled, AsyncTask skips onPostExecute. cancel(true) can also
				// interrupt the closing sleep in doInBackground.
				cancel(true);
			}
		});
		PD.show();
	}
	
	@Override
	protected String doInBackground(Boolean... args0)
	{
		// s ends up holding the result of the last step that ran: connection, login or address
		// lookup.
		String s = "";
		ConnectionResult = CheckConection();
		if(!this.isCancelled())
		{
			s = ConnectionResult;
			// Failures in the version fetch are only logged and never change the result.
			if(s.equals(OK)) // We have a connection
			{
				// Get server version and update DB
				// Start Building query
				SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_VERSION);
				// Insert parameters, names must match the web service
				request.addProperty("UN", Username);
				request.addProperty("PW", Password);
				// Client platform
				request.addProperty("Type", "And");
				// Build envelope
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpsTransportSE httpTransport = new HttpsTransportSE("ws1.service-host.example", 443, "/Service.asmx", 60000);
				try
				{
					httpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_VERSION, envelope);
					String ver = envelope.getResponse().toString();
					// "Login Failed" is the service's rejection reply; any other reply is stored
					// as the version.
					if(!ver.equals("Login Failed"))
					{
						try{
							Dao<Settings, Object> settingsDao = Activity.getHelper().getSettingsDao();
							// Clear the stored version
							DeleteBuilder<Settings, Object> deleteBuilder = settingsDao.deleteBuilder();
							// Deleting before create keeps a single "Ver" row in Settings.
							deleteBuilder.where().eq("Setting", "Ver");
							settingsDao.delete(deleteBuilder.prepare());
							Settings setting = new Settings();
							setting.Setting = "Ver";
							setting.Value = ver;
							settingsDao.create(setting);
						}catch (SQLException e){e.printStackTrace();}
					}
				}catch (IOException e){e.printStackTrace();
				}catch (XmlPullParserException e){e.printStackTrace(); }
				LoginResult = CheckLogin(true);
				if(!this.isCancelled())
				{
					s = LoginResult;
					if(s.equals(OK)) // Login was good, we know are using the main server so get our server address
					{
						s = GetServerAddress();
						// The second login runs only when an address came back and it differs from
						// the main service host. DatabaseResult is otherwise left as it was.
						if(!this.isCancelled() && s.equals(OK) && !ConnectionsTable.ServerAddress.equals("ws1.service-host.example") )
						{ // Only run check login if we got an address back and not connecting on the main address
							DatabaseResult = CheckLogin(false);
							if(this.isCancelled())
								DatabaseResult = FAIL;
						}
					}
				}
				else
					LoginResult = FAIL;
			}
		}
		else
			ConnectionResult = FAIL;
		
		//Short pause before returning the result
		try{Thread.sleep(1500);} catch (InterruptedException e){e.printStackTrace();}
		
		// DatabaseResult is not part of s; callers read it from the field.
		return s; // The result is handed to onPostExecute
	}
	
	@Override // Post the result on screen to let the user know if we have connected to the server OK
	protected void onPostExecute(String s)
	{
		if(InspectionActivity.IS_DEV == true)
			Log.i("Testing", "ServerTest - In onPostExecute");
		if(!this.isCancelled())
		{
			// Anything outside the known set is an exception text, a server-response error or the
			// no-credentials message, and all of these go through the retry path. On the
			// LoginDetails screen itself, the no-credentials message is retried instead of
			// reopening that screen.
			if(!s.equals(OK) && !s.equals(FAIL) && !s.equals(ERROR_INCORRECT) && !s.equals(ERROR_LOCKED) && !s.equals(ERROR_UNAPPROVED))
			{ // Any error that you leave the implimentor to handle
				if(!Activity.getClass().getName().equals("com.obleria.code.LoginDetails") && s.equals(Activity.getResources().getString(R.string.error_login_no_data)))
				{ // If the error is no username or password send the user to the login screen
					if(PD.isShowing())
						PD.dismiss();
					ErrorDialog ED = new ErrorDialog();
					
					ED.CloseListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							Activity.startActivityForResult(new Intent(Activity, LoginDetails.class), 0);
						}
					};
					ED.showErrorDialog(Activity, s);
				}
				else
				{
					retries++;
					if(retries < MAX_RETRIES)
					{
						try
						{Thread.sleep(500);}
						catch (InterruptedException e) {e.printStackTrace();}
						// Dismiss the connection dialog before retrying
						if(PD.isShowing())
							PD.dismiss();
						onRetry();
					}
					else
					{
						if(PD.isShowing())
							PD.dismiss();
						retries = 0;
						new ErrorDialog(Activity, s);
					}
				}
			}
			else if(handleHandledErrors == true)
			{ //Errors that we can look up the code handle meaningfully
				// Checked in order: connection failure is retried, then the login failure, locked
				// and unapproved results each show their own dialog, and anything else counts as
				// success.
				if(ConnectionResult.equals(FAIL))
				{ //Error with internet connecting
					retries++;
					if(retries < MAX_RETRIES)
					{
						try{Thread.sleep(500);}catch (InterruptedException e){e.printStackTrace();}
						// Dismiss the connection dialog before retrying
						if(PD.isShowing())
							PD.dismiss();
						onRetry();
					}
					else
					{
						if(PD.isShowing())
							PD.dismiss();
						retries = 0;
						new ErrorDialog(Activity, Activity.getResources().getString(R.string.error_connection_unknown_host_exception));
					}
				}
				else if(LoginResult.equals(FAIL))
				{ // Invalid Login details
					if(PD.isShowing())
						PD.dismiss();
					new ErrorDialog(Activity, ERROR_INCORRECT);
				}
				else if(LoginResult.equals(ERROR_LOCKED))
				{ // LockedOut
					if(PD.isShowing())
						PD.dismiss();
					new ErrorDialog(Activity, ERROR_LOCKED);
				}
				else if(LoginResult.equals(ERROR_UNAPPROVED))
				{ // UnApproved
					if(PD.isShowing())
						PD.dismiss();
					new ErrorDialog(Activity, ERROR_UNAPPROVED);
				}
				else
				{ // Else ALL GOOD!
					if(PD.isShowing())
						PD.dismiss();
					onSuccessfulOperation();
				}
			}
			else
			{ //Known errors are left to the caller
				// With handleHandledErrors false, even FAIL results reach onSuccessfulOperation.
				// The caller must inspect ConnectionResult and LoginResult itself.
				if(PD.isShowing())
					PD.dismiss();
				onSuccessfulOperation();
			}
		}
	}
	
	// Abstract callbacks the caller implements: one for success and one for a retry
	public abstract void onSuccessfulOperation();
	public abstract void onRetry();
	
	// Test Connection
	private String CheckConection()
	{
		// Any HTTP response, including an error status, counts as connected; only a thrown
		// exception gives FAIL.
		String result = OK; //Assume we have a connection then test
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet httpGet = new HttpGet(); //Run a web server ping
			httpGet.setURI(new URI(ConnectionsTable.WEBSITE_CONNECTIONCHECK));
			httpClient.execute(httpGet); 
		}
		catch (UnknownHostException e)
		{e.printStackTrace(); result = FAIL;}
		catch (URISyntaxException e)
		{e.printStackTrace(); result = FAIL;}
		catch (ClientProtocolException e)
		{e.printStackTrace(); result = FAIL;}
		catch (IOException e)
		{e.printStackTrace(); result = FAIL;}
		finally
		{httpClient.getConnectionManager().shutdown();}
		// Return the result of out test, this can now be echoed to the user screen
		return result;
	}
	
	// Validates the login details against the main licence service or the assigned server
	public String CheckLogin(boolean mainServer)
	{
		// Returns OK, FAIL, ERROR_LOCKED, ERROR_UNAPPROVED, the server-response error, an
		// exception's text or the no-login-data message. Both credentials must be non-empty before
		// any call is made.
		String result = OK; //Assume we have a connection then test
		if(Username.length() > 0 && Password.length() > 0)
		{ // If our Username and Password stored we have some to make the call
			// Start Building query
			String methodToRun = result;
			// The assigned server uses the plain validate method. The main service uses the
			// licence method, or the subscription method when isWA is set.
			if(mainServer == false)
				methodToRun = ConnectionsTable.WEBSITE_METHOD_VALIDATE_LOGIN;
			else if(InspectionActivity.isWA == false)
				methodToRun = ConnectionsTable.WEBSITE_METHOD_VALIDATE_LOGIN_LICENCE;
			else
				methodToRun = ConnectionsTable.WEBSITE_METHOD_VALIDATE_LOGIN_SUB;
			SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, methodToRun);
			// Insert parameters, names must match the web service
			request.addProperty("UN", Username);
			request.addProperty("PW", Password);
			
			/* Special Code to Cope with Licencing */
			if (mainServer)
			{
				// Builds e.g. {"ID":"42","Name":"Tab1","Platform":"Android"}. The ID entry is left
				// out when no device id is held.
				StringBuilder sb = new StringBuilder();
				sb.append("{");
				
				if (InspectionActivity.LICENCE_DEVICE_ID != null && InspectionActivity.LICENCE_DEVICE_ID.length() > 0)
					sb.append("\"ID\":\""+ InspectionActivity.LICENCE_DEVICE_ID +"\",");
				sb.append("\"Name\":\"" + InspectionActivity.LICENCE_DEVICE_NAME + "\",");
				sb.append("\"Platform\":\"" + InspectionActivity.LICENCE_DEVICE_PLATFORM + "\"}");
				request.addProperty("DeviceLicenceInformation", sb.toString());
			}
			/* End Special Code to Cope with Licencing */
			
			// Build envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpsTransportSE httpTransport = new HttpsTransportSE("ws1.service-host.example", 443, "/Service.asmx", 60000);
			try
			{ // Send to server
				httpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + methodToRun, envelope);
				// Process returned string
				String ResultString;
				// The subscription-method reply is an object: property 0 is the status and
				// property 1 is the subscription level.
				if(InspectionActivity.isWA == true && mainServer == true)
				{
					SoapObject ResultObject = (SoapObject) envelope.getResponse();
					// Check Return Result
					ResultString = ResultObject.getPropertyAsString(0);
				}
				else
				{
					SoapPrimitive ResultSP = (SoapPrimitive) envelope.getResponse();
					// Check Return Result
					ResultString = ResultSP.toString();
				}
				// A reply of "ID:42" stores "42", dropping the 3-character prefix, as DeviceID,
				// and is then treated as "OK". The code inserts when no id is held in memory and
				// updates otherwise.
				if(ResultString.startsWith("ID:"))
				{ // Connected
					SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
					ContentValues values = new ContentValues(1);
					values.put("Setting", "DeviceID");
					values.put("Value", ResultString.toString().substring(3));
					if(InspectionActivity.LICENCE_DEVICE_ID == null)
						db.insert("Settings", null, values);
					else
						db.update("Settings", values, "Setting = 'DeviceID'", null);
					//Save the value in Global space too
					InspectionActivity.LICENCE_DEVICE_ID = values.getAsString("Value");
					
					db.close();
					ResultString = "OK";
				}
				
				// "OK" and any unrecognised reply leave result as OK.
				if (ResultString.equals("Failed"))
					result = FAIL;
				else if (ResultString.equals("LockedOut"))
					result = ERROR_LOCKED;
				else if (ResultString.equals("UnApproved"))
					result = ERROR_UNAPPROVED;
				// Check if we have a WA app or not, if we do we need to read the return sub level and save it to the DB
				if(InspectionActivity.isWA == true &&  mainServer == true && ResultString.equals("OK"))
				{ // Get result back
					SoapObject ResultObject = (SoapObject) envelope.getResponse();
					// Save result level to DB
					SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
					ContentValues values = new ContentValues(1);
					values.put("Setting", "SubscriptionLevel");
					values.put("Value", ResultObject.getPropertyAsString(1));
					// SUB_LEVEL of -1 means no SubscriptionLevel row has been saved yet, so the
					// code inserts instead of updating.
					if(InspectionActivity.SUB_LEVEL == -1)
						db.insert("Settings", null, values);
					else
						db.update("Settings", values, "Setting = 'SubscriptionLevel'", null);
					//Save the value in Global space too
					InspectionActivity.SUB_LEVEL = values.getAsByte("Value");
					
					db.close();
				}
			}catch(XmlPullParserException e)
			{
				e.printStackTrace();
				result = Activity.getResources().getString(R.string.error_connection_server_response); }
			catch (Exception e)
			{
				e.printStackTrace();
				// The exception text becomes the result, which onPostExecute treats as an unknown
				// error and retries.
				result = e.toString(); }
		}
		else
			result = Activity.getResources().getString(R.string.error_login_no_data);
		// Return the result of out test, this can now be echoed to the user screen
		return result;
	}
	
	// User Details send and server responds with the address of the assigned server
	public String GetServerAddress()
	{
		String result = OK; //Assume we have a connection then test
		if(Username.length() > 0 && Password.length() > 0)
		{ // If our Username and Password stored we have some to make the call
			// Start Building query
			SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GETSERVERADDRESS);
			// Insert parameters, names must match the web service
			request.addProperty("UN", Username);
			request.addProperty("PW", Password);
			// Build envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpsTransportSE httpTransport = new HttpsTransportSE("ws1.service-host.example", 443, "/Service.asmx", 60000);
			try
			{
				httpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GETSERVERADDRESS, envelope);
				// Process returned string
				SoapPrimitive ResultString = (SoapPrimitive) envelope.getResponse();
				// If the task was cancelled after the call, the address is not applied and result
				// stays OK. The caller checks isCancelled again.
				if(!isCancelled())
				{
					if(ResultString != null)
					{ // Have no null
						// Assign server address
						ConnectionsTable.setServerAddress(ResultString.toString());
						if(InspectionActivity.IS_DEV == true)
							Log.i("Testing", ConnectionsTable.ServerAddress);
					}
					else
						result = FAIL; // No server address
				}
			}catch(XmlPullParserException e)
			{
				e.printStackTrace();
				result = Activity.getResources().getString(R.string.error_connection_server_response); }
			catch (Exception e)
			{
				e.printStackTrace();
				result = e.toString(); }
		}
		else
			result = Activity.getResources().getString(R.string.error_login_no_data);
		// Return the result of out test, this can now be echoed to the user screen
		return result;
	}
}

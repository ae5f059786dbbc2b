/*
 * Login screen that sends the email and password to the login URL and, on success, stores the
 * session and the user's property list before opening HomeActivity. onResume skips the form and
 * goes straight to HomeActivity when a token and username are already stored. login posts the form
 * asynchronously with OkHttp, and both network outcomes go through loginCallback, which parses the
 * JSON reply and writes each value with App.setString under fixed keys, with the property entries
 * under keys indexed from 0. startHomeActivity copies any notification title and message extras to
 * the new intent and finishes this activity. The register and forgot-password buttons open their
 * pages in BaseWebViewActivity.
 */
package com.brivolio.brivolio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class LoginActivity extends BaseActivity {

    EditText emailField;
    EditText passwordField;


    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_login );

        try {

            Button loginButton = (Button) findViewById( R.id.loginButton );
            Button registerButton = (Button) findViewById( R.id.registerButton );
            Button forgotPasswordButton = (Button) findViewById( R.id.forgotPasswordButton );

            emailField = (EditText) findViewById( R.id.emailField );
            passwordField = (EditText) findViewById( R.id.passwordField );

            loginButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick ( View v ) {
                    loginClicked( v );
                }
            } );
            registerButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick ( View v ) {
                    registerButtonClicked();
                }
            } );
            forgotPasswordButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick ( View v ) {
                    forgotPasswordClicked();
                }
            } );

            // A missing font asset throws here and is reported through the catch below.
            Typeface typeface = Typeface.createFromAsset( getAssets(), "fonts/Righteous-Regular.otf" );
            TextView appTitleTextView = (TextView) findViewById( R.id.appNameTextView );
            appTitleTextView.setTypeface( typeface );

        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }

    }

    @Override
    public void onResume () {
        super.onResume();

        //  If user token and username exist then switch to home activity.
        String currentToken = App.getString( this, "KEY_TOKEN", null );
        String currentUsername = App.getString( this, "KEY_USERNAME", null );
        if ( currentToken != null && currentUsername != null ) {
            startHomeActivity();
        } else {
            // The FCM token is also updated when no session exists and the login form stays shown.
            updateFCMToken( true );
        }

    }

    private void startHomeActivity () {
        try {

            Intent intent = new Intent( this, HomeActivity.class );

            // Notification extras are moved, not copied: taken off this intent and put on the
            // HomeActivity intent.
            String notification_title = (String) getIntent().getSerializableExtra( "notification_title" );
            String notification_message = (String) getIntent().getSerializableExtra( "notification_message" );

            if ( notification_title != null ) {
                getIntent().removeExtra( "notification_title" );
                intent.putExtra( "notification_title", notification_title );
            }

            if ( notification_message != null ) {
                getIntent().removeExtra( "notification_message" );
                intent.putExtra( "notification_message", notification_message );
            }

            // Brings an existing HomeActivity forward and clears activities above it; finish then
            // removes the login screen from the back stack.
            intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
            finish();
        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }
    }

    public void loginClicked ( View v ) {
        login();
    }

    private void login () {
        try {

            // The email field value is sent as both username and email.
            String username = emailField.getText().toString();

            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            String urlStr = App.URL_LOGIN;

            OkHttpClient client = App.makeOkHttpClient();

            FormBody formParams = new FormBody.Builder()
                    .add( "username", username )
                    .add( "email", email )
                    .add( "password", password )
                    .build();

            // Shown before the request is queued; each callback dismisses it before the result is
            // handled.
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog( this );

            Request request = new Request.Builder()
                    .url( urlStr )
                    .post(formParams)
                    .cacheControl( CacheControl.FORCE_NETWORK )
                    .build();

            // enqueue returns at once; OkHttp runs the callbacks on one of its own background
            // threads, not the UI thread.
            client.newCall( request ).enqueue( new Callback() {
                @Override
                public void onFailure ( Call call, IOException exception ) {
                    progressDialog.dismiss();
                    loginCallback( call, null, exception );
                }

                @Override
                public void onResponse ( Call call, Response response ) throws IOException {
                    progressDialog.dismiss();
                    loginCallback( call, response, null );
                }
            } );

        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }
    }

    /**
     * Rethrowing a network failure sends it to the same catch as parse errors, so
     * App.handleException reports both.
     */
    private void loginCallback ( Call call, Response response, IOException exception ) {
        try {

            if ( exception != null ) {
                throw exception;
            }

            String responseStr = response.body().string();

            App.logInfo( "responseStr length=" + responseStr.length() );

            JSONObject object = new JSONObject( responseStr );
            // Required key: if success is missing, getString throws and the catch reports it.
            String success = object.getString( "success" );

            String message = null;

            if ( object.has( "message" ) ) {
                message = object.getString( "message" );
            }

            // Any value other than "Y" fails, and the alert shows the server message, which is
            // null if the reply had none.
            if ( "Y".equals( success ) ) {

                String token = null;

                if ( object.has( "token" ) ) {
                    token = object.getString( "token" );
                }

                if ( token != null ) {
                    String email = emailField.getText().toString();
                    String fullname = JSONUtils.getString( object, "fullname" );
                    String profileImgStr = JSONUtils.getString( object, "img" );
                    App.setString( this, "KEY_FULLNAME", fullname );
                    // KEY_USERNAME and KEY_TOKEN are the two keys onResume checks to skip the
                    // login form.
                    App.setString( this, "KEY_USERNAME", email );
                    App.setString( this, "KEY_EMAIL", email );

                    // The password field is a view, so it is cleared on the UI thread instead of
                    // this callback thread.
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run () {
                            passwordField.setText( "" );
                        }
                    } );

                    App.setString( this, "KEY_TOKEN", token );
                    App.setString( this, "KEY_PROFILE_IMG", profileImgStr );

                    // isadmin is required on success; "1" reads the "properties" array, any other
                    // value reads "residences".
                    String isAdmin = object.getString( "isadmin" );

                    if ( isAdmin.equals( "1" ) ) {

                        App.setString( this, "KEY_ISADMIN", isAdmin );

                        JSONArray properties = null;

                        if ( object.has( "properties" ) ) {
                            properties = object.getJSONArray( "properties" );
                        }

                        // A missing array gives a count of 0 and the loop below stores nothing.
                        int propertyCount = ( properties != null ) ? properties.length() : 0;

                        App.logInfo( "properties.length()=" + propertyCount );

                        // Example: two entries store KEY_PROPERTY_ID_INDEX0 and
                        // KEY_PROPERTY_ID_INDEX1 (with matching code and name keys), then
                        // KEY_PROPERTY_COUNT "2" and KEY_CURRENT_PROPERTY "0", which selects the
                        // first entry.
                        for ( int i = 0; properties != null && i < properties.length(); i++ ) {
                            JSONObject propertyObject = properties.getJSONObject( i );
                            App.setString( this, "KEY_PROPERTY_ID_INDEX" + i, propertyObject.getString( "propertyid" ) );
                            App.setString( this, "KEY_PROPERTY_CODE_INDEX" + i, propertyObject.getString( "condocode" ) );
                            App.setString( this, "KEY_PROPERTY_NAME_INDEX" + i, propertyObject.getString( "name" ) );
                        }

                        App.setString( this, "KEY_PROPERTY_COUNT", propertyCount + "" );
                        App.setString( this, "KEY_CURRENT_PROPERTY", "0" );

                    } else {

                        JSONArray residences = null;

                        // Stores null for KEY_ISADMIN, so the admin setting from an earlier login
                        // does not carry over.
                        App.setString( this, "KEY_ISADMIN", null );

                        if ( object.has( "residences" ) ) {
                            residences = object.getJSONArray( "residences" );
                        }

                        int residenceCount = ( residences != null ) ? residences.length() : 0;

                        App.logInfo( "residences.length()=" + residenceCount );

                        // Same indexed keys as the admin branch, so later code reads one list
                        // whichever array it came from.
                        for ( int i = 0; residences != null && i < residences.length(); i++ ) {
                            JSONObject propertyObject = residences.getJSONObject( i );
                            App.setString( this, "KEY_PROPERTY_ID_INDEX" + i, propertyObject.getString( "propertyid" ) );
                            App.setString( this, "KEY_PROPERTY_CODE_INDEX" + i, propertyObject.getString( "condocode" ) );
                            App.setString( this, "KEY_PROPERTY_NAME_INDEX" + i, propertyObject.getString( "name" ) );
                        }

                        App.setString( this, "KEY_PROPERTY_COUNT", residenceCount + "" );
                        App.setString( this, "KEY_CURRENT_PROPERTY", "0" );

                    }

                    // Runs only after all the keys above are stored, so HomeActivity finds the
                    // session and the current property.
                    startHomeActivity();
                } else {
                    UIUtils.alert( this, "Login Failed", "Server did not return token" );
                }
            } else {
                UIUtils.alert( this, "Login Failed", message );
            }

        } catch( Exception ex ) {
            App.handleException( this, ex );
        }
    }

    public void registerButtonClicked () {
        try {

            // Failures opening the page are reported through App.handleException rather than
            // thrown.
            BaseWebViewActivity.startBaseWebViewActivity( this, App.URL_REGISTER, "Register", true, true );

        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }
    }

    public void forgotPasswordClicked () {
        try {

            BaseWebViewActivity.startBaseWebViewActivity( this, App.URL_FORGOT_PASSWORD, "Forgot Password", true, true );

        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }
    }

	@Override
	public void onNewIntent ( Intent intent ) {
		super.onNewIntent( intent );
		App.logInfo( "onNewIntent called in " + getClass() );
		// Stored so that onResume forwards this notification's extras, not the old intent's.
		setIntent( intent );
	}

}

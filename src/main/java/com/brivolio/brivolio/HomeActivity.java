/*
 * Shows two tabs, a bulletin and resident forms, each in its own WebView, whose URLs carry the
 * stored username, token and current property id. onCreate wires the tab buttons, loads the
 * bulletin tab and sets up the settings button. onResume registers this instance with App, applies
 * any tab named by a notification extra, reloads the forms page if the property changed since it
 * was loaded, and then updates the FCM token. Tab clicks and notification intents all go through
 * handleTabClick, which reads the button selection and two per-tab flags to decide whether a tab
 * must reload. residenceChanged clears the flag of the hidden tab so it reloads when it is next
 * shown.
 */
package com.brivolio.brivolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.brivolio.brivolio.beans.PropertyResidence;

import org.dalvelor.UIUtils;

public class HomeActivity extends BaseActivity {

    /**
     * Values matched without regard to case against the "notificationtype" intent extra.
     */
    public static final String NOTIFICATION_TYPE_BULLETIN = "bulletin";
    public static final String NOTIFICATION_TYPE_FORMS = "forms";

    Button bulletinButton;
    Button formsButton;

    /**
     * Each WebView is looked up and configured on its first setup call, so it stays null until its
     * tab has loaded once.
     */
    WebView bulletinWebView;
    WebView residentFormsWebView;

    ImageButton settingsButton;

    ProgressBar progressBar;

    String bulletinURL;
    String residentFormsURL;

    /**
     * Property id the forms page was last loaded for: null before any forms load, and "" when no
     * current property exists.
     */
    String lastPropertyID = null;

    /**
     * Whether each tab's page is loaded for the current residence; bulletin starts true because
     * onCreate loads it, forms starts false so the first switch to forms loads it.
     */
    boolean newsVisibleBefore = true;
    boolean formsVisibleBefore = false;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_home );

        try {

            setCommonToolbar( "Alfred", false, false );

            progressBar = (ProgressBar) findViewById( R.id.progressBar );

            setupBottomButtons();

            setupBulletinWebView();

            setupSettingsButton();

        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        App.logInfo( "HomeActivity onResume()" );

        App.homeActivity = this;

        //  Check intent.
        checkAndHandleNotificationIntent();

        // formsButton stays null if onCreate failed before setupBottomButtons ran, so this check
        // avoids a crash on resume.
        if ( formsButton != null && formsButton.isSelected() ) {

            PropertyResidence currentProperty = App.getCurrentProperty( this );
            String currentPropertyID = ( currentProperty != null ) ? currentProperty.getId() : "";

            // Example: forms loaded for property "12", the residence becomes "15" while away, so
            // on resume "12" differs from "15" and the page reloads.
            if ( lastPropertyID == null || ( ! lastPropertyID.equals( currentPropertyID ) ) ) {
                //  Property changed since the forms were loaded. Reload.
                setupResidentFormsWebView();
            }

        }

        // Runs on every resume, after the notification tab switch and the forms reload check.
        updateFCMToken( true );

    }

    void setupBottomButtons () {

        bulletinButton = (Button) findViewById( R.id.bulletinButton );
        formsButton = (Button) findViewById( R.id.formsButton );

        bulletinButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                handleTabClick( bulletinButton );
            }
        } );
        formsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                handleTabClick( formsButton );
            }
        } );

        // Bulletin starts selected, matching newsVisibleBefore, so clicking bulletin right away
        // counts as clicking the selected tab and reloads it.
        bulletinButton.setSelected( true );

    }

    /**
     * Clicking the tab that is already selected reloads it. Switching to the other tab loads it
     * only the first time, or after a residence change. Otherwise that tab's existing page is
     * shown as it was left. The selection flags are set after the reload test, so the test sees
     * the state from before the click.
     */
    void handleTabClick ( Button clickedButton ) {

        if ( clickedButton == bulletinButton ) {

            if ( bulletinButton.isSelected() || ( ! newsVisibleBefore ) ) {
                setupBulletinWebView();
            }

            bulletinButton.setSelected( true );
            formsButton.setSelected( false );

            App.setViewVisible( bulletinWebView, true );
            App.setViewVisible( residentFormsWebView, false );

            newsVisibleBefore = true;

        } else if ( clickedButton == formsButton ) {

            if ( formsButton.isSelected() || ( ! formsVisibleBefore ) ) {
                setupResidentFormsWebView();
            }

            bulletinButton.setSelected( false );
            formsButton.setSelected( true );

            App.setViewVisible( bulletinWebView, false );
            App.setViewVisible( residentFormsWebView, true );

            formsVisibleBefore = true;

        }

    }

    void setupBulletinWebView () {

        try {

            String currentUsername = App.getString( this, "KEY_USERNAME", null );
            String currentToken = App.getString( this, "KEY_TOKEN", null );
            PropertyResidence currentProperty = App.getCurrentProperty( this );
            String currentPropertyID = ( currentProperty != null ) ? currentProperty.getId() : "";

            // Username and token are URL-encoded; the property id is appended as it is, and is
            // empty when no property is current.
            bulletinURL = App.URL_NEWSLIST + "?username=" + UIUtils.urlencode( currentUsername ) + "&token=" + UIUtils.urlencode( currentToken ) + "&propertyid=" + currentPropertyID;

            // First call only: JavaScript on, fully transparent background, and a
            // HomeWebViewClient that hides the shared progress bar when a page finishes.
            if ( bulletinWebView == null ) {

                bulletinWebView = (WebView) findViewById( R.id.bulletinWebView );
                bulletinWebView.getSettings().setJavaScriptEnabled( true );
                bulletinWebView.setBackgroundColor( 0x00000000 );
                bulletinWebView.setWebViewClient( new HomeWebViewClient( this ) );

            }

            // Blanks the old page so it isn't shown while the new one loads.
            HomeWebViewClient.clearWebView( bulletinWebView );

            progressBar.setVisibility( View.VISIBLE );

            // Only the loaded URL goes through addTimeToURL; bulletinURL keeps the URL without it.
            String urlToLoad = App.addTimeToURL( bulletinURL );

            bulletinWebView.loadUrl( urlToLoad );

        } catch ( Exception ex ) {
            // Failures are logged and shown in an alert, not rethrown, so the tab stays usable.
            App.logError( "setupMyCollectionWebView() failed: " + ex.getMessage(), ex );
            UIUtils.alert( this, "setupMyCollectionWebView() failed", ex.getMessage() );
        }

    }

    void setupResidentFormsWebView () {

        try {

            String currentUsername = App.getString( this, "KEY_USERNAME", null );
            String currentToken = App.getString( this, "KEY_TOKEN", null );
            PropertyResidence currentProperty = App.getCurrentProperty( this );
            String currentPropertyID = ( currentProperty != null ) ? currentProperty.getId() : "";

            // Recorded before the load so onResume can compare it with the then-current property.
            lastPropertyID = currentPropertyID;

            // Same query as the bulletin URL, plus platform=android.
            residentFormsURL = App.URL_RESIDENT_FORMS
                    + "?username=" + UIUtils.urlencode( currentUsername )
                    + "&token=" + UIUtils.urlencode( currentToken )
                    + "&propertyid=" + currentPropertyID
                    + "&platform=android";

            App.logInfo( "residentFormsURL loading for propertyid=" + currentPropertyID );

            if ( residentFormsWebView == null ) {

                residentFormsWebView = (WebView) findViewById( R.id.residentFormsWebView );
                residentFormsWebView.getSettings().setJavaScriptEnabled( true );
                residentFormsWebView.setBackgroundColor( 0x00000000 );
                residentFormsWebView.setWebViewClient( new HomeWebViewClient( this ) );

            }

            HomeWebViewClient.clearWebView( residentFormsWebView );

            progressBar.setVisibility( View.VISIBLE );

            String urlToLoad = App.addTimeToURL( residentFormsURL );

            residentFormsWebView.loadUrl( urlToLoad );

        } catch ( Exception ex ) {
            App.logError( "setupMyCollectionWebView() failed: " + ex.getMessage(), ex );
            UIUtils.alert( this, "setupMyCollectionWebView() failed", ex.getMessage() );
        }

    }

    void setupSettingsButton () {
        try {
            settingsButton = (ImageButton) findViewById( R.id.settingsButton );
            settingsButton.setVisibility( View.VISIBLE );
            settingsButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick ( View v ) {
                    showSettings();
                }
            } );
        } catch ( Exception ex ) {
            App.handleException( this, ex );
        }
    }

    void showSettings () {
        Intent intent = new Intent( this, SettingsActivity.class );
        startActivity( intent );
		slideInFromRightTransition();
    }

    @Override
    public void residenceChanged () {
        super.residenceChanged();
        // Only the selected tab is reloaded for the new residence; the other is reloaded when it
        // is next shown.
        if ( bulletinButton.isSelected() ) {
            // Clearing the flag makes handleTabClick reload forms on the next switch to that tab.
            formsVisibleBefore = false;
            setupBulletinWebView();
            App.setViewVisible( bulletinWebView, true );
            App.setViewVisible( residentFormsWebView, false );
        } else if ( formsButton.isSelected() ) {
            // Same for the bulletin tab when forms is the selected one.
            newsVisibleBefore = false;
            setupResidentFormsWebView();
            App.setViewVisible( bulletinWebView, false );
            App.setViewVisible( residentFormsWebView, true );
        }
    }

    @Override
    protected void onNewIntent ( Intent newIntent ) {
        super.onNewIntent( newIntent );

        App.logInfo( "onNewIntent called for class " + getClass() );

        // Stores the new intent so the following onResume reads this notification's extras in
        // checkAndHandleNotificationIntent.
        setIntent( newIntent );
    }

    /**
     * Switches to the tab named by the "notificationtype" extra, ignoring case. No extras, or any
     * other value, leaves the tabs unchanged. The extra is removed once handled, so a later resume
     * does not repeat the switch.
     */
    void checkAndHandleNotificationIntent () {

        App.logInfo( "checkAndHandleNotificationIntent() called in class " + getClass() );

        try {

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            if ( bundle == null ) {
                return;
            }

            String notificationType = bundle.getString( "notificationtype" );

            App.logInfo( "notificationtype=" + notificationType );
            // Removed before the switch so the extra is gone even if handleTabClick throws.
            intent.removeExtra( "notificationtype" );

            // Calling equalsIgnoreCase on the constant lets a missing extra (null) fall through
            // without an exception.
            if ( NOTIFICATION_TYPE_BULLETIN.equalsIgnoreCase( notificationType ) ) {
                handleTabClick( bulletinButton );
            } else if ( NOTIFICATION_TYPE_FORMS.equalsIgnoreCase( notificationType ) ) {
                handleTabClick( formsButton );
            }

        } catch ( Exception ex ) {
            App.logError( "checkAndHandleNotificationIntent() failed: " + ex.getMessage(), ex );
            App.handleException( this, ex );
        }
    }

}

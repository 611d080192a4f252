/*
 * Builds an About dialog that shows the app's icon, name and version, the EULA text read from a
 * raw resource and, for some licensing setups, the license status and device serial number.
 * onCreateView inflates the view and stores its root in mCurrentDialog, which onStart, the
 * broadcast receiver and updateLicenseInfo later read, so onCreateView must run before onStart.
 * The update button starts a license check and shows a progress dialog. The activation-change
 * broadcast then closes that dialog, redraws the license info and speaks the new status. The
 * receiver is registered in onStart and unregistered in onStop.
 */
package es.cylatro.android.lib.accessibility.util;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleOpenSourceLicensesDialog;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.activation.ActivationEngine;

import java.io.InputStream;

public class AccessibilityAboutDialog extends AccessibleDialog {
	private static final String DIALOG_ABOUT_SCREEN = "fragment_about_screen";
	/**
	 * A new receiver is created on each onStart, and onStop unregisters that same instance, so the
	 * two calls stay paired.
	 */
	private BroadcastReceiver licenseReceiver = null;
	/**
	 * Shared by the update button, the receiver and onStop; each one cancels or dismisses it and
	 * sets it to null, so at most one progress dialog is kept.
	 */
	private ProgressDialog progressDialog = null;
	private SpeechClient speechClient = null;
	/**
	 * Root of the inflated layout, kept so later callbacks can find child views after onCreateView
	 * has returned.
	 */
	private View mCurrentDialog = null;
	private AccessibleOpenSourceLicensesDialog openSourceDlg = null;
	private BrailleClient brailleClient = null;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container ,Bundle savedInstanceState ) {		
		View currentDialog = null;
		super.createAccessibleDialog( inflater , container , savedInstanceState );
		
		currentDialog = inflater.inflate( R.layout.accessibility_about_dialog , container );
		mCurrentDialog = currentDialog;
		super.setTitle(getString(R.string.access_about_quickmenuoption));
		
		// speechClient may be null, and every later use checks for that before speaking.
		speechClient = parentActivity.getSpeechClient();
		
		// Any exception in this block, such as a missing resource or a package lookup failure, is
		// only logged, and the partly filled view is still returned.
		try {
			/** Read license */ 			
			String sLicenseText = "";
			InputStream is = getContext().getResources().openRawResource( R.raw.eula );
			
			// Reads the stream in chunks sized by available() until it reports no more bytes,
			// decoding each chunk with the platform default charset and appending it.
			while ( is.available() > 0 ) {
				byte[] rawBytes;
				String eulaContent;
				rawBytes = new byte[ is.available() ];
				is.read( rawBytes );
				eulaContent = new String( rawBytes );
				sLicenseText += eulaContent;
			}
			EditText editLicense = ( EditText ) currentDialog.findViewById( R.id.access_about_eula );
			editLicense.setText( sLicenseText );

			PackageManager pkgManager = getActivity().getPackageManager();
			String pkgName = getActivity().getPackageName();
			PackageInfo pkgInfo = pkgManager.getPackageInfo( pkgName , 0 );		
			
			/** Set the application's icon */
			ImageView appIcon = (ImageView) currentDialog.findViewById( R.id.access_about_icon );
			appIcon.setImageDrawable( pkgManager.getApplicationIcon( pkgName ) );
			
			/** Set the application's name */
			TextView appName = (TextView) currentDialog.findViewById( R.id.access_about_appname );
			appName.setText( pkgManager.getApplicationLabel( getContext().getApplicationInfo() ) );
			
			/** Set the application's version */
			TextView appVersion = (TextView) currentDialog.findViewById( R.id.access_about_version );
			appVersion.setText( pkgInfo.versionName );					
			
			/** Update license info */
			updateLicenseInfo( currentDialog );			
			
			Button btnClose = ( Button ) currentDialog.findViewById( R.id.access_about_close );
			
			btnClose.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {				
					dismiss();
				}
			});	
						
			Button btnOpenSourceLicenses = ( Button ) currentDialog.findViewById( R.id.access_about_opensource );
			// The open-source licenses button is always hidden here.
			btnOpenSourceLicenses.setVisibility( View.GONE );
		}
		catch ( Exception ex ) {
			Log.e( "EDIT" , "AccessibilityAboutDialog EXCEPTION: " + ex );
		}		
		return currentDialog;		
	}
	
	private void showOpenSourceDialog() {
		final FragmentManager fm = getActivity().getSupportFragmentManager();		
				
		openSourceDlg = new AccessibleOpenSourceLicensesDialog();							 		
		openSourceDlg.show( fm , DIALOG_ABOUT_SCREEN );		
	}
	
	@Override
	public void onStart() {
		// Acts only on the activation-change action; other intents and null intents are ignored.
		licenseReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive( Context context, Intent intent ) {				
				if ( intent != null &&
					 intent.getAction().equals( "es.cylatro.android.ACTIVATION_CHANGE_ACTION" ) ) {	
					
					if ( progressDialog != null ) {
						progressDialog.cancel();
						progressDialog = null;
					}
					
					if ( mCurrentDialog != null ) {
						updateLicenseInfo( mCurrentDialog );
					}
					else {
						Log.e( "AboutDialog" , "Cannot update license info, view not available" );
					}

					if ( speechClient != null ) {
						// Stopping first keeps the new status from overlapping a prompt that is
						// still playing.
						speechClient.stop( 20 );
						// Stop and speak use the same value 20 as the update button's prompt.
						TextView txtLicStatus = ( TextView ) mCurrentDialog.findViewById( R.id.access_about_licensestatus );					
						speechClient.speak( 20 , txtLicStatus.getText().toString() );						
					}		
				}					
			}
		};
		
		// The filter matches only the action the receiver checks for.
		getContext().registerReceiver( licenseReceiver , new IntentFilter("es.cylatro.android.ACTIVATION_CHANGE_ACTION" ) );		
	
		
		// Depends on mCurrentDialog, which was set in onCreateView.
		EditText eula = ( EditText ) mCurrentDialog.findViewById( R.id.access_about_eula );
		setFocusOnShow( eula );
		
		super.onStart();		
	}

	@Override
	public void onStop() {
		if ( progressDialog != null ) {
			progressDialog.cancel();
			progressDialog = null;
		}
		
		getContext().unregisterReceiver( licenseReceiver );

		super.onStop();
	}
	
	private void updateLicenseInfo( View currentDialog ) {
		final String sSerialNumerPrompt;
		final String sLicenseDaysPrompt;
		final String sLicenseExpiredPrompt;
		final String sFullLicense;
		final String sLicenseNotRegistered;
		final String sLicenseNotAvailable;
		
		Log.e( "LicenseChecker" , "updateLicenseInfo on About dialog!" );	
		
		// This block stays hidden when the activity is not an AccessibleActivity, when there is no
		// activation engine, or when the licensing type is not ePartnerCommunity.
		final View layoutLicInfo = ( View ) currentDialog.findViewById( R.id.LayoutLicenseInfo );
		
		if ( !( getActivity() instanceof AccessibleActivity ) ) {
			layoutLicInfo.setVisibility( View.GONE );	
			return;
		}
		
		// set the license status
		final ActivationEngine aEngine = ( ( AccessibleActivity ) getActivity() ).getAccessibleActivityUtil().getActivationEngine();
		if( aEngine == null ||  aEngine.getLicensingType() != ActivationEngine.LicensingType.ePartnerCommunity )  {
			layoutLicInfo.setVisibility( View.GONE );
			return;
		}

		// Refreshed before the status, days and serial number are read, so the text matches the
		// engine's latest data.
		aEngine.refreshActivationInfo();
		
		final TextView txtLicStatus = (TextView ) currentDialog.findViewById( R.id.access_about_licensestatus );
		final TextView txtSerialNumber = ( TextView ) currentDialog.findViewById( R.id.access_about_serialnumber );
		final Button btnUpdateLicenseInfo = ( Button ) currentDialog.findViewById( R.id.access_about_updatelicense );
		
		// Only dealer products get the manual update button.
		if ( aEngine.isDealerProduct() == false )
		{
			btnUpdateLicenseInfo.setVisibility( View.GONE );		
		}
		else
		{
			btnUpdateLicenseInfo.setVisibility( View.VISIBLE );
			btnUpdateLicenseInfo.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick( View v ) {
					// show a progress dialog and check license				
					aEngine.setFoceLicenseUpdate( true );
					aEngine.setQueryLicenseOnly( true );
					( ( AccessibleActivity ) getActivity() ).getAccessibleActivityUtil().startLicenseCheck();					
					
					// Any earlier progress dialog is removed before a new one is shown, so
					// repeated taps do not stack dialogs.
					if ( progressDialog != null ) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					String sUpdatePrompt = getContext().getString( R.string.access_about_updatelicenseprompt );
					// An indeterminate dialog with an empty title; it stays open until the
					// broadcast or onStop cancels it.
					progressDialog = ProgressDialog.show( getContext() , "" , sUpdatePrompt , true );						
				
					if ( speechClient != null ) {
						speechClient.stop( 20 );						
						speechClient.speak( 20 , sUpdatePrompt );						
					}					
				}
			});
		}
				
		sSerialNumerPrompt = getContext().getString( R.string.access_about_serialnumberprompt );
		sLicenseDaysPrompt = getContext().getString( R.string.access_about_licensedaysprompt );
		sLicenseExpiredPrompt = getContext().getString( R.string.access_about_licenseexpired );
		sFullLicense = getContext().getString( R.string.access_about_licensefull );
		sLicenseNotRegistered = getContext().getString( R.string.access_about_licensenotregistered );
		sLicenseNotAvailable = getString( R.string.access_about_serialnumerunavailable );
		
		// Demo status is checked before full status. For a demo license, 3 days left shows the
		// days prompt followed by " 3", and 0 or fewer days shows the expired prompt. If neither
		// demo nor full applies, the not-registered text is shown.
		if ( aEngine.isDemoLicense() == true )
		{
			final int iDaysLeft = aEngine.getDemoDaysLeft();
			
			if( iDaysLeft <= 0 )
				txtLicStatus.setText( sLicenseExpiredPrompt );
			else
				txtLicStatus.setText( sLicenseDaysPrompt + " " + iDaysLeft );
		}
		else if ( aEngine.isFullLicense() == true )
			txtLicStatus.setText( sFullLicense );
		else
			txtLicStatus.setText( sLicenseNotRegistered );
		
		// If there is no serial number, the unavailable string is shown instead of the prompt.
		final String sSerNumTxt = aEngine.getDeviceSerialNumber();
		
		if( sSerNumTxt != null )
			txtSerialNumber.setText( sSerialNumerPrompt + " " + sSerNumTxt );
		else
			txtSerialNumber.setText( sLicenseNotAvailable );
	}
}

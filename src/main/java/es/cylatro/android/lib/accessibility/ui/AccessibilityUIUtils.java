package es.cylatro.android.lib.accessibility.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

import java.lang.reflect.Method;

public class AccessibilityUIUtils {
	/**
	 * Function to translate coordinates according to view rotation angle
	 * 
	 * @param ptInOriginalCoor Point in original coordinate space
	 * @param iScreenWidth Screen width
	 * @param iScreenHeight Screen height
	 * @param angle Current angle for which this coordinates are referred
	 * @return The given coordinate referred to the angle parameter
	 */
	static public Point TranslatePoint( Point ptInOriginalCoor , int iScreenWidth , int iScreenHeight , int angle )
	{
		Point ptFinal;

		// Angles other than 0, 90, 180 and 270 give an unchanged copy. Every branch builds a new
		// Point, so the argument is never modified.
		if ( angle == 0 )
		{
			ptFinal = new Point( ptInOriginalCoor.x , ptInOriginalCoor.y );
		}
		else if ( angle == 90 )
		{
			// Example with width 480, height 800 and point (100, 50): 90 gives (750, 100), 180
			// gives (380, 750), 270 gives (50, 380).
			ptFinal = new Point( iScreenHeight - ptInOriginalCoor.y , ptInOriginalCoor.x );
		}
		else if ( angle == 180 )
		{
			ptFinal = new Point( iScreenWidth - ptInOriginalCoor.x , iScreenHeight - ptInOriginalCoor.y );
		}
		else if ( angle == 270 )
		{
			ptFinal = new Point( ptInOriginalCoor.y , iScreenWidth - ptInOriginalCoor.x );
		}
		else
		{
			ptFinal = new Point( ptInOriginalCoor );
		}

		return ptFinal;
	}

	/**
	 * Function to show the notification bar
	 * @param context Context to use to show the notification bar
	 * @return  Whether or not the notification bar could be shown
	 */
	static public boolean showNotificationBar( Context context )
	{
		Object service;
		try
		{
			// StatusBarManager is reached by reflection. The method is "expand" before API 17 and
			// "expandNotificationsPanel" from 17 on.
			if( Build.VERSION.SDK_INT < 17 )
			{
				service = context.getSystemService( "statusbar" );
				Class<?> statusbarManager = Class.forName( "android.app.StatusBarManager" );
				Method expand = statusbarManager.getMethod( "expand" );
				expand.invoke( service );
			}
			else
			{
				service = context.getSystemService( "statusbar" );
				Class<?> statusbarManager = Class.forName( "android.app.StatusBarManager" );
				Method expand = statusbarManager.getMethod( "expandNotificationsPanel" );
				expand.invoke( service );
			}
			return true;
		}
		catch( Exception e )
		{
			// Any failure, from a missing class or method to the invoked call throwing, ends here
			// and yields false.
			Log.d( "SR" , "showNotificationBar Exception! : " + e.getMessage() );
		}

		return false;
	}
	
	/**
	 * Invalidate the given accessibility event, so that the class name and the content description are not
	 * spoken by TalkBack.
	 * 
	 * @param accEvent Accessibility event to invalidate
	 */
	private static void invalidateAccessibilityEvent( AccessibilityEvent accEvent )
	{
		if( accEvent == null )
			return;
		
		// Set the className to null
		accEvent.setClassName( null );
		accEvent.setContentDescription( null );
	}
	
	/**
	 * This function checks the following possibilities:
	 * - If another system accessibility touch service is active, return false.
	 * - If the application is self voiced, the event is invalidated so it is not reported by TalkBack.
	 * 
	 * @param context Application context.
	 * @param accEvent Event to process
	 * @return True if the argument event must be considered to be processed, false otherwise 
	 */
	public static boolean doDefaultPopulateAccessibilityEvent( Context context , AccessibilityEvent accEvent )
	{
		boolean bAccessibilityEventHandled = false;
		
		// This check comes first. With another accessibility touch service active the event is
		// left untouched and false is returned, even for a self-voiced app.
		if( AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) )
		{	
			return bAccessibilityEventHandled;
		}
		
		if( AccessibilityApplicationBase.isSelfVoicedApp(context) )
		{
			invalidateAccessibilityEvent( accEvent );		
			// True only when the event was cleared here.
			bAccessibilityEventHandled = true;			
		}				
		
		return bAccessibilityEventHandled;
	}
	
}

/*
 * Activity that only forwards onCreate to AccessibleStandardActivity and adds no behaviour of its
 * own.
 */
package es.cylatro.android.lib.accessibility.nfc;

import android.os.Bundle;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;

public class MANFCActivity extends AccessibleStandardActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
}

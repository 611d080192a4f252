/*
 * Injects synthetic key and text input by starting one worker thread per request, and each thread
 * sends its events through Instrumentation. All workers hold the shared injectLock, so only one
 * injection runs at a time. Each raises the input manager's bypass flag only while its send runs.
 * The navigation and gesture methods take no action here: the moves return false and the taps only
 * log an error.
 */
package es.cylatro.android.lib.accessibility.manager;

import android.app.Instrumentation;
import android.util.Log;

public class AccessibilityInputSimulatorDefault implements AccessibilityInputSimulator
{
	/**
	 * May be null; every worker checks it before touching the bypass flag, so injection still
	 * happens without a manager.
	 */
	private AccessibilityInputManager inputManager = null;
	/**
	 * The three worker types share this lock. Holding it across raise-flag, send and clear-flag
	 * stops a second request from clearing the flag while the first is still sending.
	 */
	private final Object injectLock = new Object();
	
	public AccessibilityInputSimulatorDefault(AccessibilityInputManager inputManager)
	{
		this.inputManager = inputManager;
	}
	
	@Override
	public boolean moveToTop()
	{
		return false;
	}

	@Override
	public boolean moveToBottom()
	{
		return false;
	}

	@Override
	public boolean toggleNavigationMode()
	{
		return false;
	}

	@Override
	public void onAccessibleSingleTap()
	{
		Log.e("EDIT", "Shouldn't be using this method");
	}

	@Override
	public void onAccessibleDoubleTap()
	{
		Log.e("EDIT", "Shouldn't be using this method");
	}

	@Override
	public void onAccessibleTripleTap()
	{
		Log.e("EDIT", "Shouldn't be using this method");
	}

	@Override
	public void onAccessibleLongPress(int delay)
	{
		Log.e("EDIT", "Shouldn't be using this method");
	}

	@Override
	public void simulateKey(final int keyCode)
	{
		// 0 is KeyEvent.KEYCODE_UNKNOWN, so such a request starts no thread at all.
		if (keyCode == 0)
			return;
		// The synchronous send runs off the caller's thread so the caller does not wait for
		// delivery. Rapid calls are not guaranteed to go out in call order, because waiting
		// threads take injectLock in no fixed order.
		new KeySimulatorThread(keyCode, true).start();
	}

	@Override
	public void simulateChar(final char c)
	{
		new CharacterSimulatorThread(c, true).start();
	}

	@Override
	public void simulateString(final String str)
	{
		new StringSimulatorThread(str, true).start();
	}
	
	final class KeySimulatorThread extends Thread implements Runnable
	{
		private int code = 0;
		private boolean bypass = true;
		
		KeySimulatorThread(int code, boolean bypass)
		{
			this.code = code;
			this.bypass = bypass;
		}
		
		public void run()
		{
			synchronized (injectLock)
			{
				try
				{
					Instrumentation instrumentation = new Instrumentation();
					if (bypass && inputManager != null)
						inputManager.setBypassKeyEvents(true);
					instrumentation.sendKeyDownUpSync(this.code);
				}
				catch(Exception e)
				{
					Log.e("EDIT", "KeySimulatorThread EXCEPTION " + e);
				}
				finally
				{
					if (bypass && inputManager != null)
						inputManager.setBypassKeyEvents(false);
				}
			}
		}
	}

	final class CharacterSimulatorThread extends Thread implements Runnable
	{
		private char code = 0;
		private boolean bypass = true;
		
		CharacterSimulatorThread(char code, boolean bypass)
		{
			this.code = code;
			this.bypass = bypass;
		}
		
		public void run()
		{
			synchronized (injectLock)
			{
				try
				{
					Instrumentation instrumentation = new Instrumentation();
					if (bypass && inputManager != null)
						inputManager.setBypassKeyEvents(true);
					// Concatenation turns the char into a one-character string, e.g. 'a' becomes
					// "a", because sendStringSync takes text rather than a char.
					instrumentation.sendStringSync("" + code);
				}
				catch(Exception e)
				{
					Log.e("EDIT", "CharacterSimulatorThread EXCEPTION " + e);
				}
				finally
				{
					if (bypass && inputManager != null)
						inputManager.setBypassKeyEvents(false);
				}
			}
		}
	}
	
	final class StringSimulatorThread extends Thread implements Runnable
	{
		private String str;
		private boolean bypass = true;
		
		StringSimulatorThread(String str, boolean bypass)
		{
			this.str = str;
			this.bypass = bypass;
		}
		
		public void run()
		{
			synchronized (injectLock)
			{
				try
				{
					Instrumentation instrumentation = new Instrumentation();
					if (bypass && inputManager != null)
						inputManager.setBypassKeyEvents(true);
					instrumentation.sendStringSync(this.str);
				}
				catch(Exception e)
				{
					Log.e("EDIT", "StringSimulatorThread EXCEPTION " + e);
				}
				finally
				{
					if (bypass && inputManager != null)
						inputManager.setBypassKeyEvents(false);
				}
			}
		}
	}
}

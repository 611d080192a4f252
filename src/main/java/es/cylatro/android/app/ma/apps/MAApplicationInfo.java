package es.cylatro.android.app.ma.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Class that contains needed information to present an application in the list. Application icon
 * and title. Also, an intent is created from package name and class name to launch application when
 * selected.
 *
 */
class MAApplicationInfo {

	/**
	 * Application title
	 */
	CharSequence title;

	/**
	 * Intent used to launch application
	 */
	Intent intent;

	/**
	 * Application icon
	 */
	Drawable icon;

	/**
	 * When true, the list adapter does not set the row icon. Defaults to false.
	 */
	boolean filtered;

	/**
	 * Set application intent setting package name and class name and configuring intent to
	 * launch. Ready to be used into application list view.
	 *
	 * @param className
	 *            Activity to launch
	 * @param launchFlags
	 *            Start flags.
	 */
	final void setActivity(ComponentName className, int launchFlags) {
		// Builds an explicit MAIN/LAUNCHER intent. setFlags replaces any earlier flags instead of
		// adding to them.
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof MAApplicationInfo)) {
			return false;
		}

		final MAApplicationInfo that = (MAApplicationInfo) o;
		// Equal when title and activity class name match. The package is not compared. Both
		// objects need a non-null title and an intent with a component.
		return title.equals(that.title)
				&& intent.getComponent().getClassName()
						.equals(that.intent.getComponent().getClassName());
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result;
		result = (title != null ? title.hashCode() : 0);
		// Uses the same fields as equals so equal objects hash alike. The intent must have a
		// component.
		String className = intent.getComponent().getClassName();
		result = 31 * result + (className != null ? className.hashCode() : 0);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Requires a non-null title.
		return title.toString();
	}
}

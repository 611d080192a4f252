/*
 * A grid view for the calendar that adds nothing to AccessibleGridView beyond the constructor used
 * when it is inflated from a layout.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.util.AttributeSet;

import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

public class MACalendarAccessibleGridView extends AccessibleGridView {

    public MACalendarAccessibleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

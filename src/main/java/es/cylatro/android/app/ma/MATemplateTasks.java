/*
 * Stores a Context and an AccessibleActivityUtil, both supplied at construction, in private fields
 * for its start-task check method to use.
 */
package es.cylatro.android.app.ma;

import android.content.Context;

import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

public class MATemplateTasks
{
    private AccessibleActivityUtil accessibleActivityUtil = null;
    private Context activity = null;

    public MATemplateTasks(Context activity, AccessibleActivityUtil accessibleActivityUtil)
    {
        this.accessibleActivityUtil = accessibleActivityUtil;
        this.activity = activity;
    }

    public void checkStartTasksTemplate()
    {

    }

}

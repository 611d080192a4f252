package es.cylatro.android.lib.accessibility.activity;

/**
 * The accessibility tasks service.
 * This service notifies the registered listener to perform accessibility-related actions
 */
public class AccessibilityTasksService {

    /**
     * Created lazily on the first getInstance() call; every later call returns that same object.
     */
    private static AccessibilityTasksService instance = null;

    public interface AccessibilityTaskListener {

        /**
         * It notifies the registered listener of actions to execute.
         *
         * @param cmdId the identifier of the action to execute
         * @return true if the command was properly executed, false otherwise
         */
        public boolean doAccessibilityTask(int cmdId);

    }

    private AccessibilityTaskListener listener = null;

    protected AccessibilityTasksService() {
    }

    public static AccessibilityTasksService getInstance() {
        if (instance == null) {
            instance = new AccessibilityTasksService();
        }
        return instance;
    }

    /**
     * Holds a single listener, so each call replaces the previous one. Passing null clears it and
     * makes doAccTask() return false.
     */
    public void setListeners(AccessibilityTaskListener listener) {
        this.listener = listener;
    }

    /**
     * The identifier for the task related to finding the option "Show system notifications" in a preferences screen.
     */
    public static final int SHOW_SYSTEM_NOTIFICATIONS = 1;

    /**
     * It makes a call to the registered listener for performing a task.
     *
     * @param cmdId the identifier of the task to perform by the listener
     * @return true if the command was properly executed, false otherwise
     */
    public boolean doAccTask(int cmdId) {
        // With no listener registered, the task is reported as not executed rather than raising an
        // error.
        if (listener != null) {
            return listener.doAccessibilityTask(cmdId);
        }
        return false;
    }

}

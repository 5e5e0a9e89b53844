package com.vmware.vide.target.api;

/**
 * Interface to get an event from a list of tasks that may occur, from either helper or
 * the main thread. ITarget Mgr Implementations are free to implement this whichever
 * way they see fit to get events to listeners in proper threads.  Since the main interface
 * methods init() and cleanup() are run in main thread or workspace progress monitor,
 * some handling may be redundant, or unneeded.
 */
public interface ITargetManagerInitListener {

   /**
    * This enum is passed with the event.  The event is typically a broadcast to
    * all listeners, so it's up to them to act accordingly to event
    */
   public final static int INIT_PHASE_ALL         = 0;
   /**
    * Intermediate phases. A listener may receive these before INIT_PHASE_ALL, which alone marks
    * initialization as finished.
    */
   public final static int INIT_PHASE_MODEL       = 1;
   /**
    * Plain int values, so listeners should compare against these constants rather than rely on
    * numeric order.
    */
   public final static int INIT_PHASE_INITIALIZER = 2;

   /**
    * Callback that a major task has been completed, so that other listeners
    * may take action.
    * @param eventType   different phases of completion.  Anything but INIT_PHASE_ALL indicates a
    *                    non-terminal state and still has completion work left to do.
    */
   public void phaseComplete(int eventType);
}

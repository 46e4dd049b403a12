package org.seldenix.node.background;

/**
 * Represents a repetitive job in the background.  Implementations should not
 * block indefinitely when performing a unit.
 */
public abstract class BackgroundJob {
    private boolean running;
    
    /** Internal implementation for custom initialisation behaviour */
    protected abstract void doInitialize(DataManager manager);

    /**
     * Perform a single unit.
     */
    public abstract void performUnit();
    
    /** Initialize the instance with a data store.  Fails if the job is
     * currently running.
     * 
     * @param dataManager The data manager to be used by the job
     */
    final void initialize(DataManager dataManager) {
        // Only code in this package can initialise a job, since this method is package-private and
        // final, and it is refused while the running flag is set.
        if (running) throw new IllegalStateException("Job is currently running");
        // The subclass hook runs only after the running check has passed.
        doInitialize(dataManager);
    }
    
    /** Perform any necessary initialisation before being added to a thread */
    public void start() {
        // Subclasses overriding this should call it to keep the running check.
        if (running) throw new IllegalStateException("Job is currently running");
        
    }
    
    /**
     * Indicate that the job is to be removed.  May or may not be called.
     */
    public void stop() {
        if (!running) return;
    }
}

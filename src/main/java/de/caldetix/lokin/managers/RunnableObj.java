package de.caldetix.lokin.managers;

/**
 * Runnable holder with a flag telling whether it is in process
 * */
public class RunnableObj {
    public Runnable mRunnable;
    public boolean inProcess;

    /**
     * wrap a runnable, not yet in process
     *
     * @param r add runnable object
     * */
    public RunnableObj(Runnable r) {
        this.mRunnable = r;
        // Every holder starts out not in process. Callers set the public flag themselves.
        this.inProcess = false;
    }
}

package elbelor.etc;

/**
 * Listener of a long running job (file loading, MPR building).
 */
public interface ProgressListener {
    /** the job begins */
    void beg();
    /**
     * progress of the job
     * @param fraction 0.0 ~ 1.0
     * @return true when the progress was handled
     */
    boolean run(double fraction);
    /** the job ended with its result */
    void succeeded(Object result);
    /** the job failed */
    void failed(String reason);
    /** the job was cancelled */
    void cancelled();
    /** a message for the user */
    void information(String msg);
}

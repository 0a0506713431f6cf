package nz.co.meldavia.android.service;

/**
 * A process that long-running work polls to find out whether it should give up early.
 */
public interface JSAStoppableProcess {

    /**
     * @return true once the process has been stopped (e.g. its task cancelled), false otherwise.
     */
    boolean isStopped();

}

// Stand-in for the platform library's SynchroInterface: one synchronization job that
// SynchronizationTask runs in the background.
package com.dynseolibrary.platform;

public interface SynchroInterface {

    boolean authorizeSynchro();

    void doSynchro(int initialStep) throws Exception;

    void onSynchroSuccess(int step);

    void onError(int failure);

    /**
     * Thrown by doSynchro when the server has nothing to send.
     */
    class NoResourcesToGetException extends Exception {
        public NoResourcesToGetException() {
            super();
        }
    }
}

// Stand-in for the platform library's SynchroFinishInterface: the screen told about a
// synchronization's steps, progress and end.
package com.dynseolibrary.platform;

public interface SynchroFinishInterface {

    void onStepFinish(int step);

    void onSynchroFinish(int result);

    void setSynchroProgress(int progress);

    void onError();
}

// Stand-in for the common library's SynchronizationData: the app's data synchronization job.
package com.teltano.stimart.common.models;

import com.dynseolibrary.platform.SynchroInterface;

public interface SynchronizationData extends SynchroInterface {
}

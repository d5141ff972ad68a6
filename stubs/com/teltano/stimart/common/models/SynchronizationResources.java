// Stand-in for the common library's SynchronizationResources: the app's resource download job.
package com.teltano.stimart.common.models;

import com.dynseolibrary.platform.SynchroInterface;

public interface SynchronizationResources extends SynchroInterface {
}

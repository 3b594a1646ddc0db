// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.ContainerHolder
// (play-services-tagmanager is not served), with only the members the app calls.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

/** The result of loading a container: its status and, when loaded, the container. */
public interface ContainerHolder extends Result {

    interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    Container getContainer();

    void setContainerAvailableListener(ContainerAvailableListener listener);
}

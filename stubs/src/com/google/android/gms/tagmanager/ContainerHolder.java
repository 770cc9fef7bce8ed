// Stand-in for Google Tag Manager's container holder: tells its listener, on the main looper,
// that its container is available.
package com.google.android.gms.tagmanager;

import android.os.Handler;
import android.os.Looper;

public class ContainerHolder {
    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Container container;

    public ContainerHolder(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainerAvailableListener(final ContainerAvailableListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onContainerAvailable(ContainerHolder.this, container.getContainerId());
            }
        });
    }
}

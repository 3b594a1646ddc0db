// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager
// (play-services-tagmanager is not served), with only the members the app calls. It fetches
// nothing: containers come from the app's bundled default container resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Loads containers and owns the data layer. */
public class TagManager {

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
        dataLayer.verbose = enableVerboseLogging;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /**
     * No fresh container can be fetched here, so the result is the default container of the raw
     * resource: a success when the resource opens, an error status without container otherwise.
     */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        try {
            InputStream in = context.getResources().openRawResource(defaultContainerResourceId);
            in.close();
            return new LoadedContainer(new Container(), Status.RESULT_SUCCESS);
        } catch (Resources.NotFoundException | IOException e) {
            return new LoadedContainer(null, new Status(CommonStatusCodes.ERROR, "Container " + containerId + " not loaded: " + e));
        }
    }

    /** A holder whose result is ready at once; callbacks run on the main thread. */
    private static class LoadedContainer extends PendingResult<ContainerHolder> implements ContainerHolder {

        private final Container container;
        private final Status status;
        private volatile boolean canceled;

        LoadedContainer(Container container, Status status) {
            this.container = container;
            this.status = status;
        }

        @Override
        public Container getContainer() {
            return container;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** The listener would hear of a refreshed container, which never comes here. */
        @Override
        public void setContainerAvailableListener(ContainerAvailableListener listener) {
        }

        @Override
        public ContainerHolder await() {
            return this;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return this;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(LoadedContainer.this);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}

package com.garvatix.ifx.util;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Holds the tag manager container holder that GtmUtils loads at start-up, so the loaded container
 * stays referenced for the life of the process.
 */
public class ContainerHolderSingleton {

    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }

    public static void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }
}

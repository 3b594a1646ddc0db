package com.garvatix.ifx.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds the annotation that marks the byte a fragment's handleException receives: the code of
 * the request domain that failed, as the controller passes it.
 */
public class BaseFragment {

    /**
     * Source-retention marker, checked by no tool at run time; any byte is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExceptionTypes {}
}

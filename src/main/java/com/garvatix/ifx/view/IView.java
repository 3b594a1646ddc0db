/*
 * Minimal view contract that exposes only the enabled-state toggle.
 */
package com.garvatix.ifx.view;

public interface IView {
    void setEnabled(boolean enabled);
}

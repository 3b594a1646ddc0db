/*
 * Contract for a fragment to write its state into a Bundle.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;

public interface FragmentStateSaver {
	void saveState(Bundle savedState);
}

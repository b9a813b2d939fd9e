package org.solvavel.drom.ru;

import android.os.Bundle;

/**
 * Callback contract that is handed a single Android Bundle to act on.
 */
public interface BundleHandler {

	void handle(Bundle bundle);
}

// Stand-in for the code-scanner library (not served): the focus mode, asked once when the preview starts.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    /**
     * Only SAFE here; the library also has CONTINUOUS.
     */
    SAFE
}

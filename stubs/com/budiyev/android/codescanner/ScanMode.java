// Stand-in for the code-scanner library (not served): SINGLE stops the preview at the first code found.
package com.budiyev.android.codescanner;

public enum ScanMode {
    /**
     * Only SINGLE here; the library also offers CONTINUOUS and PREVIEW.
     */
    SINGLE
}

// Stand-in for the code-scanner library (not served): told of each code decoded.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}

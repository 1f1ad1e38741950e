/*
 * Process-wide static holders the activities share: the single WebView, a Context and the last
 * visited link. All stay null until set; MainActivity sets the WebView and the context in
 * onCreate, and the other classes only read them.
 */
package es.renleza.doblondeoro;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

public class GadminAPP extends Application {

    public static WebView webView;
    private static Context mContext;
    private static String lastLinkVisited;

    public static String getLastLinkVisited() {
        return lastLinkVisited;
    }

    public static void setLastLinkVisited(String lastLinkVisited) {
        GadminAPP.lastLinkVisited = lastLinkVisited;
    }

    public static Context getContext(){
        return GadminAPP.mContext;
    }

    public static void setContext(Context context){
        GadminAPP.mContext = context;
    }
}

/*
 * Plain holder for the values the WebView reports when a download starts.
 */
package es.renleza.doblondeoro;

/**
 * Class for getting file download information
 */

class DownloadAppParams{
    public String url;
    public String userAgent;
    public String contentDisposition;
    public String mimeType;
    public long contentLength;
}

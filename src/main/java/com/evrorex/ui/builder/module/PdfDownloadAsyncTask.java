/*
 * Downloads a PDF to a local path and then shows it in the PDF reader layout in place of the web
 * view. downloadFile returns that path, or null on any failure. It reuses an existing current copy
 * unless the config setting "shouldRedownloadPdfs" asks for a fresh download. onPostExecute takes
 * a non-null result as the local file name, opens it as a Document and hands it to the PDFReader.
 * For multi-page files it links the reader and the thumbnail strip so each follows the other's
 * page, then switches the detail fragment to full screen.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.animation.ABAnimations;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ProgressListener;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

public class PdfDownloadAsyncTask extends FileDownloadAsyncTask {
    public PdfDownloadAsyncTask(BaseActivity activity, String url, OnEndProgressCallBackListener endProgressCallBackListener) {
        // The base download task always gets the ".pdf" extension here, so callers pass only the
        // activity, url and end-of-progress listener.
        super(activity, url, ".pdf", endProgressCallBackListener);
    }

    @Override
    public String downloadFile(Context c, String url, ProgressListener pl) {
        String p = null;
        try {
            // The local target path comes from the url plus this task's extension, and is the same
            // whether the file is reused or fetched.
            String path = ShareHelper.getDownloadedPath(c, url, this.getExtension());

            // True only when the setting's text equals "true" in any case; a missing key gives
            // null, and equalsIgnoreCase(null) is false, so the default is to reuse. A non-String
            // value fails the cast and lands in the catch, returning null.
            boolean redownload = "true".equalsIgnoreCase((String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("shouldRedownloadPdfs"));

            // A current local copy is reused unless redownload is set; with no current copy the
            // file is always fetched.
            if (ShareHelper.fileExistsAndCurrent(path)) {
                if (redownload) {
                    AnalyticsHelper.logDownload(c, url);
                    p = IOHelper.saveFile(c, url, path, pl);
                    AnalyticsHelper.logEvent(this.getBaseActivity(), "Document", "Saved", this.getUrl());

                    // If the forced redownload returns null, the path is not returned here;
                    // control falls through to the existing copy below, so a failed refresh still
                    // shows the old file.
                    if(p != null){
                        return p;
                    }
                }
                else if(pl != null){
                    // With no download the listener is told 100 percent at once, so any progress
                    // display completes.
                    pl.progressUpdate(100);
                }
                // fall back to the existing local copy
                p = path;
            } else {
                // Both analytics calls run before saveFile, so a download that then fails or
                // throws is still logged as saved.
                AnalyticsHelper.logDownload(c, url);
                AnalyticsHelper.logEvent(this.getBaseActivity(), "Document", "Saved", this.getUrl());
                p = IOHelper.saveFile(c, url, path, pl);
            }


        } catch (Exception ex) {
            // Every exception, including from analytics or config lookups, ends with a null path,
            // which onPostExecute treats as nothing to show.
            Log.e("downloadFile", ex.getMessage(), ex);
            p = null;
        }
        return p;
    }

    @TargetApi(11)
    @Override
    protected void onPostExecute(Object result) {
        // The base task's end-of-task handling runs first, whatever the result.
        super.onPostExecute(result);
        if (result != null) {
            String fileName = (String) result;

            // Without this layout nothing is shown and the "Opened" event is not logged.
            View pdfLayout = this.getBaseActivity().findViewById(R.id.pdfLayout); // static ui element
            if (pdfLayout != null) {

                final PDFReader pdfViewer = (PDFReader) pdfLayout.findViewById(R.id.PDFView);
                final PDFThumbView thumbs = (PDFThumbView) pdfLayout.findViewById(R.id.thumbs);
                thumbs.setBackgroundColor(0); // transparent

                WebView webview = (WebView) this.getBaseActivity().findViewById(R.id.webview);

                if (pdfLayout != null) {
                    if (ABAnimations.FADE_IN != null) {
                        pdfLayout.startAnimation(ABAnimations.FADE_IN);
                    }

                    pdfLayout.setVisibility(View.VISIBLE);
                }

                if (webview != null) {
                    webview.setVisibility(View.GONE);
                }

                // Note here that pdfViewer.PDFOpen can't actually "open" an actual pdf file. It means using PDFDoc.Open to open pdf from local,
                // then call PDFReader.PDFOpen to fill a doc for displaying (and searching).
                final Document doc = new Document();
                // A non-zero return from Open is treated as failure: the document is closed, the
                // PDF layout hidden and the web view restored, skipping full screen and analytics.
                if (doc.Open(fileName, null) != 0) {
                    doc.Close();
                    pdfLayout.setVisibility(View.GONE);
                    if (webview != null) {
                        webview.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Of the listener's callbacks only page changes are acted on; the rest are empty.
                pdfViewer.PDFOpen(doc, false, new PDFReader.PDFReaderListener() {

                    @Override
                    public void OnSelectEnd(String str) {
                    }

                    @Override
                    public void OnPageChanged(int pageno) {
                        // keep the thumbnail strip on the current page
                        thumbs.thumbGotoPage(pageno);
                    }

                    @Override
                    public void OnOpenURI(String uri) {
                    }

                    @Override
                    public void OnOpenSound(int[] paras, String path) {
                    }

                    @Override
                    public void OnOpenMovie(String path) {
                    }

                    @Override
                    public void OnOpenAttachment(String path) {
                    }

                    @Override
                    public void OnOpen3D(String path) {
                    }

                    @Override
                    public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {
                    }

                });

                // The thumbnail strip is opened only for documents with two or more pages; a
                // single page hides it.
                if (pdfViewer.PDFGetDoc().GetPageCount() > 1) {
                    if (ABAnimations.FADE_IN != null) {
                        thumbs.startAnimation(ABAnimations.FADE_IN);
                    }

                    thumbs.setVisibility(View.VISIBLE);
                    thumbs.thumbOpen(pdfViewer.PDFGetDoc(), new PDFViewThumb.PDFThumbListener() {
                        public void OnPageClicked(int pageno) {

                            // Tapping a thumbnail moves the reader, closing the loop with
                            // OnPageChanged above.
                            pdfViewer.PDFGotoPage(pageno); //goes to page

                        }
                    });
                } else {
                    thumbs.setVisibility(View.GONE);
                }

                // Only when a detail fragment exists is it made full screen, orientation reapplied
                // and the options menu invalidated so the action bar is rebuilt for the new state.
                GenericDetailFragment currentFragment = (GenericDetailFragment) ActionBarBuilder.getInstance().getDetailFragment(this.getBaseActivity());
                if (currentFragment != null) {
                    currentFragment.setFullScreen(true);
                    ActionBarBuilder.getInstance().handleOrientation(this.getBaseActivity(), true);
                    this.getBaseActivity().invalidateOptionsMenu();
                }

                AnalyticsHelper.logEvent(this.getBaseActivity(), "Document", "Opened", this.getUrl());
            }
        }
    }
}

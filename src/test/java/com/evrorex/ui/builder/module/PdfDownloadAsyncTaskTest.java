/*
 * Requests the guide-pdf module from the home screen, idles for the download, and then checks that
 * the PDF layout replaces the web view, that the reader holds a two-page document, and that the
 * thumbnail strip has one child per page and turns to a page when one is clicked.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PDF viewing: a module whose page is a PDF opens the app's viewer with a thumbnail per page.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloadAsyncTaskTest {

	private HttpServer server;

	@After
	public void stopServer() {
		// The null check lets teardown run even when the test fails before it assigns the server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void pdfModuleOpensTheViewerWithThumbnails() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		RequestProcessor.getInstance().request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId("guide-pdf"), SLNavigationLocation.unknown));
		// Idles for the download and the opening of the document before any view is read.
		idle(3000);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
		PDFReader reader = (PDFReader) activity.findViewById(R.id.PDFView);
		assertEquals(2, reader.PDFGetDoc().GetPageCount());
		PDFThumbView thumbs = (PDFThumbView) activity.findViewById(R.id.thumbs);
		// The thumbnails sit inside the first child of PDFThumbView, one per page, so two pages
		// give two children.
		ViewGroup strip = (ViewGroup) thumbs.getChildAt(0);
		assertEquals(2, strip.getChildCount());

		// a tap on the second thumbnail turns the viewer to page 2
		strip.getChildAt(1).performClick();
		// Pages are counted from zero, so the second page reads 1.
		assertEquals(1, reader.PDFGetCurrPage());
	}
}

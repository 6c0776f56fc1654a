/*
 * Stand-in for the Radaee PDF library's com.radaee.reader.PDFReader view: shows one page of an
 * opened Document at a time (rendered by Apache PDFBox), goes to a page on request, and tells the
 * listener of page changes. A tap on the right or left half turns to the next or previous page.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

public class PDFReader extends ImageView {

	public interface PDFReaderListener {
		void OnSelectEnd(String str);

		void OnPageChanged(int pageno);

		void OnOpenURI(String uri);

		void OnOpenSound(int[] paras, String path);

		void OnOpenMovie(String path);

		void OnOpenAttachment(String path);

		void OnOpen3D(String path);

		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
	}

	private static final int DEFAULT_WIDTH = 800;

	private Document doc;
	private PDFReaderListener listener;
	private int pageno = -1;

	public PDFReader(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void PDFOpen(Document doc, boolean paging, PDFReaderListener listener) {
		this.doc = doc;
		this.listener = listener;
		pageno = -1;
		PDFGotoPage(0);
	}

	public Document PDFGetDoc() {
		return doc;
	}

	public int PDFGetCurrPage() {
		return pageno;
	}

	public void PDFGotoPage(int pageno) {
		if (doc == null || pageno < 0 || pageno >= doc.GetPageCount() || pageno == this.pageno) {
			return;
		}
		Bitmap page = doc.RenderPage(pageno, getWidth() > 0 ? getWidth() : DEFAULT_WIDTH);
		setImageBitmap(page);
		this.pageno = pageno;
		if (listener != null) {
			listener.OnPageChanged(pageno);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (doc != null && event.getAction() == MotionEvent.ACTION_UP) {
			PDFGotoPage(event.getX() > getWidth() / 2f ? pageno + 1 : pageno - 1);
		}
		return true;
	}
}

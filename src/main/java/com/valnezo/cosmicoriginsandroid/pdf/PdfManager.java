/*
 * Serializes PDF page rendering. getPageBitmap opens a document reference, queues a PendingRequest
 * and sends it when nothing is running; onPageBitmapReady completes the running request's future
 * and sends the next one. At most one request is sent at a time, tracked in _current, and every
 * method that touches _queue or _current holds this object's monitor. Cancelling a future, whether
 * done by a caller or by releaseResources, reaches onCancelled through a listener.
 */
package com.valnezo.cosmicoriginsandroid.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.adobe.reader.PdfLibrary;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.valnezo.cosmicoriginsandroid.content.AbstractRenderer;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.image.PdfBitmap;
import com.valnezo.cosmicoriginsandroid.model.Article;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one way into the PDF renderer. Page requests from all renderers are queued here and sent to
 * their documents one at a time, since a document takes one request at a time and the renderer
 * has a single worker thread. The library is started on the first request.
 */
@Singleton
public class PdfManager implements IPdfDocumentAdviseSink
{
    private final Context _context;
    /**
     * Created on the first getPageBitmap call and kept afterwards, even across releaseResources.
     */
    private PdfLibrary _pdfLibrary = null;

    /**
     * Waiting requests in arrival order; the running request is held in _current instead of here.
     */
    private final LinkedList<PendingRequest> _queue = new LinkedList<PendingRequest>();
    private PendingRequest _current = null;
    /**
     * Each request takes the next token, starting at 1, so an answer can be matched to the request
     * it belongs to.
     */
    private int _nextToken = 1;

    @Inject
    public PdfManager(Context context)
    {
        _context = context;
    }

    /**
     * Builds the renderer of one PDF page for one view (see RendererFactory.rendererForPdfAsset).
     */
    public AbstractRenderer createRenderer(Article article, PdfAsset asset, boolean isOverlay, boolean isViewportScalable)
    {
        return new PdfPageRenderer(this, asset, isOverlay, isViewportScalable);
    }

    /**
     * Asks for a page of a PDF file drawn at pageWidth x pageHeight pixels, cut to region (null for
     * the whole page), on a transparent background or on white. The future fails when the file
     * cannot be drawn; cancelling it withdraws the request. The caller owns the bitmap and
     * releases it.
     */
    public synchronized ListenableFuture<PdfBitmap> getPageBitmap(String filePath, int pageIndex, int pageWidth, int pageHeight, Rect region, boolean transparent)
    {
        if (_pdfLibrary == null)
        {
            _pdfLibrary = new PdfLibrary(_context);
        }

        // Each call asks the library for a document, and the new PendingRequest owns that
        // reference until releasePdfDocument.
        final PdfDocument document = _pdfLibrary.newPdfDocument(filePath);
        if (document == null)
        {
            return Futures.immediateFailedFuture(new IOException("The PDF renderer is not available"));
        }
        // Attaches this manager as the sink, so the document's answers arrive at
        // onPageBitmapReady.
        document.attachSink(this);

        final PendingRequest pending = new PendingRequest(document, new PdfPageBitmapRequest(_nextToken++, pageIndex, pageWidth, pageHeight, region, transparent));
        // directExecutor runs the listener on the thread that cancels, and onCancelled then takes
        // this monitor itself.
        pending.future.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                if (pending.future.isCancelled())
                {
                    onCancelled(pending);
                }
            }
        }, MoreExecutors.directExecutor());

        _queue.add(pending);
        // Sent at once when nothing is running; otherwise the request waits behind those already
        // queued.
        sendNextRequest();
        return pending.future;
    }

    /**
     * Withdraws every request and lets the library close its documents. The library itself stays
     * up for later requests.
     */
    public void releaseResources()
    {
        // The requests are copied under the lock and cancelled outside it, so other listeners on
        // those futures do not run while this monitor is held.
        List<PendingRequest> withdrawn = new ArrayList<PendingRequest>();
        synchronized (this)
        {
            withdrawn.addAll(_queue);
            if (_current != null)
            {
                withdrawn.add(_current);
            }
        }

        // Each cancellation takes its request out through onCancelled.
        for (PendingRequest pending : withdrawn)
        {
            // With false no thread is interrupted; onCancelled stops the running request at its
            // document instead.
            pending.future.cancel(false);
        }

        synchronized (this)
        {
            if (_pdfLibrary != null)
            {
                _pdfLibrary.releaseResources();
            }
        }
    }

    /**
     * Lets the library close the document of filePath once no page of it is shown any more: when
     * it is the library's current document and no request is waiting, the library drops it now,
     * so the next request for that path opens a fresh document. Otherwise the next request to
     * another document releases it.
     */
    public synchronized void releaseDocument(String filePath)
    {
        if (_pdfLibrary != null && _current == null && _queue.isEmpty())
        {
            PdfDocument current = _pdfLibrary.getCurrentPdf();
            // For example, once the last request for a path has been answered, releasing that path
            // frees its document, while releasing any other path does nothing.
            if (current != null && current.getFilePath().equals(filePath))
            {
                _pdfLibrary.releaseResources();
            }
        }
    }

    /**
     * Called on the renderer's worker thread. An answer to a request already withdrawn is dropped.
     */
    @Override
    public void onPageBitmapReady(int token, int pageIndex, Bitmap bmp, Rect region)
    {
        PendingRequest answered = null;
        synchronized (this)
        {
            // The token must match the running request. For example, if request 1 is cancelled
            // while running and request 2 is then sent, a late answer with token 1 finds _current
            // holding token 2 and is dropped.
            if (_current != null && _current.request.getToken() == token)
            {
                answered = _current;
                _current = null;
                // The cache of a document is trimmed once no more pages are waiting.
                if (_queue.isEmpty())
                {
                    answered.document.trimCache(answered.document.getPageView().getDocViewManager());
                }
                _pdfLibrary.releasePdfDocument(answered.document);
                sendNextRequest();
            }
        }

        // The future is completed outside the lock, since its listeners may take locks of their
        // own.
        if (answered == null)
        {
            // Nobody waits for this bitmap, so it is recycled here to free its memory.
            if (bmp != null)
            {
                bmp.recycle();
            }
        }
        else if (bmp == null)
        {
            // A null bitmap fails the future, with the page and the file named in the message.
            answered.future.setException(new IOException("Page " + pageIndex + " of " + answered.document.getFilePath() + " could not be drawn"));
        }
        else
        {
            PdfBitmap bitmap = new PdfBitmap(bmp);
            // set returns false when the future was cancelled after the request was answered; the
            // wrapper is then released, since no caller will take it.
            if (!answered.future.set(bitmap))
            {
                bitmap.release();
            }
        }
    }

    private synchronized void onCancelled(PendingRequest pending)
    {
        // A queued request only needs its document reference dropped. The running request must
        // also be cancelled at its document before the next one is sent. A request already
        // answered is in neither place and is left alone.
        if (_queue.remove(pending))
        {
            _pdfLibrary.releasePdfDocument(pending.document);
        }
        else if (_current == pending)
        {
            DpsLog.v(DpsLogCategory.PDF, "PdfManager: cancelling page %d of %s", pending.request.getPageIndex(), pending.document.getFilePath());
            _current = null;
            pending.document.cancelGetPageBitmap();
            _pdfLibrary.releasePdfDocument(pending.document);
            sendNextRequest();
        }
    }

    private void sendNextRequest()
    {
        if (_current == null && !_queue.isEmpty())
        {
            _current = _queue.removeFirst();
            _current.document.getPageBitmap(_current.request);
        }
    }

    /**
     * A queued or running request, holding one reference on its document until it is answered or
     * withdrawn.
     */
    private static final class PendingRequest
    {
        final PdfDocument document;
        final PdfPageBitmapRequest request;
        final SettableFuture<PdfBitmap> future = SettableFuture.create();

        PendingRequest(PdfDocument document, PdfPageBitmapRequest request)
        {
            this.document = document;
            this.request = request;
        }
    }
}

/*
 * Stand-in, for Robolectric only: a page of Android's PdfRenderer (see ShadowPdfRenderer), whose
 * size and pixels come from Apache PDFBox.
 */
package fr.syvator.dzigenerator.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle mediaBox() {
        return renderer.document.getPage(index).getMediaBox();
    }

    /** Width in points, 72 to the inch. */
    @Implementation
    protected int getWidth() {
        return (int) mediaBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) mediaBox().getHeight();
    }

    /** Draws the page, scaled to the whole bitmap, over what the bitmap holds. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // destClip, transform and renderMode go unused here; Android's render applies them and
        // fits the page to the bitmap only when both are null.
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        // PDFBox clears to the background first: transparent keeps the bitmap's pixels under the page.
        graphics.setBackground(new Color(0, true));
        new PDFRenderer(renderer.document).renderPageToGraphics(index,
                graphics, width / mediaBox().getWidth(), height / mediaBox().getHeight());
        graphics.dispose();
        int[] pixels = page.getRGB(0, 0, width, height, null, 0, width);
        new Canvas(destination).drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
    }

    /** A page holds nothing of its own: the document closes with the renderer. */
    @Implementation
    protected void close() {
    }
}

/*
 * Base activity for screens that build PDF reports with the com.lowagie library. It holds a set of
 * report fonts, all derived from a 12-point Times-Roman base, a page-event helper that prints a
 * page number, and a helper that turns a drawable resource into PNG bytes. Watermark reads and
 * increments the enclosing activity's pageNumberForPDF, so the page count belongs to the activity
 * instance: it starts at 1 and only goes up.
 */
package no.melnebex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

import harmony.java.awt.Color;

public class BaseReportActivity extends BaseHSEQActivity {

	// Prints the running page number at the bottom of each page
	public class Watermark extends PdfPageEventHelper {
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				// Drawn on the content layer under the page so it sits behind page content,
				// centred at x 290 and 18 points above the bottom edge.
				ColumnText.showTextAligned(writer.getDirectContentUnder(),
						Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "", boldFont12),
						290, 18, 0);
				// Incremented after drawing, so the first page shows 1, the second 2.
				pageNumberForPDF++;
			} catch (Exception e) {
				// A failure is only logged, and the counter is then not advanced for that page.
				e.printStackTrace();
			}

		}

	}

	protected final static Font baseFont = FontFactory.getFont("Times-Roman",
			12, Font.NORMAL);
	/**
	 * Copies family and size from the base, so only the style changes.
	 */
	protected final static Font baseBoldFont = new Font(baseFont.getFamily(),
			baseFont.getSize(), Font.BOLD);

	/**
	 * Instance fields, not static, so each activity gets its own Font objects; all share the
	 * Times-Roman family.
	 */
	protected final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22,
			baseBoldFont.getStyle());

	protected final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16,
			baseBoldFont.getStyle());

	protected final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12,
			baseBoldFont.getStyle());
	
	protected final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle());

	protected final Font font10 = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	protected final Font font8 = new Font(baseFont.getFamily(), 8,
			baseFont.getStyle());
	protected final Font font5 = new Font(baseFont.getFamily(), 5,
			baseFont.getStyle());
	
	protected final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle(), Color.RED);

	protected final Font fontBlue = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle(), Color.BLUE);

	protected final Font fontRed = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle(), Color.RED);
	
	/**
	 * Shared with the inner Watermark, which increments it once per finished page.
	 */
	protected int pageNumberForPDF = 1 ;

	protected static ByteArrayOutputStream getImageStream(Resources res,
			int resId) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		Bitmap image = BitmapFactory.decodeResource(res,
				resId);

		// PNG is lossless, so the quality argument 100 has no effect; if the resource cannot be
		// decoded, decodeResource returns null and this call throws.
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}

}

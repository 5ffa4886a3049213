/*
 * Loads TrueType fonts from the fonts folder under the module home and sizes them to 10 points.
 * When loading fails, it logs the error and falls back to a logical JDK font of matching style.
 * The SERIF_* fields are built once at class load from createJavaFont, with the other sizes
 * derived from that result. changeChartFonts pushes those four fonts into a JFree chart theme.
 * Every file-based factory except createTahomaFont builds its path through createFontFromFile.
 */
package org.cyberix.qms.tools;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.Par;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;

public class FontTools {

	/**
	 * Despite its name, this holds the Lucida Sans file font or the SansSerif fallback at 10
	 * points. It must stay declared first, because static fields initialize in textual order and
	 * the three below derive from it.
	 */
	public static Font SERIF_10 = createJavaFont();
	/**
	 * deriveFont(int, float) sets style and size in one step, so 18 widens to 18.0f and the result
	 * is bold at 18 points.
	 */
	public static Font SERIF_BOLD_18 = SERIF_10.deriveFont(Font.BOLD, 18);
	public static Font SERIF_12 = SERIF_10.deriveFont(12f);
	public static Font SERIF_9 = SERIF_10.deriveFont(9f);
   
    public static Font createTahomaFont() {
    	Font tahoma;
    	try {
    		String fontPath = Convert.concatObj(Par.MODULE_HOME, "resources", File.separator , "fonts", File.separator, "tahoma.ttf");
	        // Font.createFont yields a font of size 1, which is why the next line derives the
	        // 10-point face.
	        tahoma = Font.createFont(Font.TRUETYPE_FONT, new File(fontPath));
	        return tahoma.deriveFont(Font.PLAIN, 10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font tahoma.ttf");
	    	return Font.getFont("Serif");
	    } 
    }
    
    public static Font createJavaFont() {
    	try {
	        // A missing file raises IOException and a malformed one raises FontFormatException;
	        // both land in the catch, so callers never see an exception.
	        return createFontFromFile("LucidaSansRegular.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font SansSerif.ttf");
	    	return new Font("SansSerif", Font.PLAIN, 10);
	    } 
    }

    public static Font createSansSerifFont10() {
    	try {
	        return createFontFromFile("SansSerif.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font SansSerif.ttf");
	    	return new Font("SansSerif", Font.PLAIN, 10);
	    } 
    }
    
    /**
     * Each Droid and Noto factory pairs a style-specific file with a Serif fallback of the same
     * style. deriveFont(float) changes only the size, so the loaded font keeps whatever style the
     * file itself defines.
     */
    public static Font createDroidSerifPlain10() {
    	try {
	        return createFontFromFile("DroidSerifRegular.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font DroidSerifRegular.ttf");
	    	return new Font("Serif", Font.PLAIN, 10);
	    } 
    }
    
    public static Font createDroidSerifBold10() {
    	try {
	        return createFontFromFile("DroidSerifBold.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font DroidSerifBold.ttf");
	    	return new Font("Serif", Font.BOLD, 10);
	    } 
    }
    
    public static Font createDroidSerifItalic10() {
    	try {
	        return createFontFromFile("DroidSerifItalic.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font DroidSerifItalic.ttf");
	    	return new Font("Serif", Font.ITALIC, 10);
	    } 
    }
    
    public static Font createDroidSerifBoldItalic10() {
    	try {
	        return createFontFromFile("DroidSerifBoldItalic.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font DroidSerifBoldItalic.ttf");
	    	return new Font("Serif", Font.BOLD | Font.ITALIC, 10);
	    } 
    }
    
    public static Font createNotoSerifPlain10() {
    	try {
	        return createFontFromFile("NotoSerifRegular.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font NotoSerifRegular.ttf");
	    	return new Font("Serif", Font.PLAIN, 10);
	    } 
    }
    
    public static Font createNotoSerifBold10() {
    	try {
	        return createFontFromFile("NotoSerifBold.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font NotoSerifBold.ttf");
	    	return new Font("Serif", Font.BOLD, 10);
	    } 
    }
    
    public static Font createNotoSerifItalic10() {
    	try {
	        return createFontFromFile("NotoSerifItalic.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font NotoSerifItalic.ttf");
	    	return new Font("Serif", Font.ITALIC, 10);
	    } 
    }
    
    public static Font createNotoSerifBoldItalic10() {
    	try {
	        return createFontFromFile("NotoSerifBoldItalic.ttf").deriveFont(10.0f);
	    } catch (Exception e) {
	    	LogWriter.l.error(e, "Failed to load font NotoSerifBoldItalic.ttf");
	    	return new Font("Serif", Font.BOLD | Font.ITALIC, 10);
	    } 
    }
    
    /**
     * The file is read from disk on every call with no caching, so each factory call returns a new
     * Font object.
     */
    private static Font createFontFromFile(String fileName)
			throws IOException, FontFormatException {
		String fontPath = Convert.concatObj(Par.MODULE_HOME, "resources", File.separator, "fonts", File.separator, fileName);
		return Font.createFont(Font.TRUETYPE_FONT, new File(fontPath));
	}
    
    @SuppressWarnings("unused")
	private static Font deriveLetterSpacing(Font sourceFont, double letterSpacing) {
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
		attributes.put(TextAttribute.TRACKING, letterSpacing);
		return sourceFont.deriveFont(attributes);
	}

    /**
	 *	Applies the shared SERIF_* fonts to the chart through a JFree theme
	 */
	public static void changeChartFonts(JFreeChart chart) {
		// createJFreeTheme is declared as returning ChartTheme, so the cast is needed to reach the
		// font setters. A fresh theme is built per call, so applying it also resets the chart's
		// other styling to JFree defaults.
		StandardChartTheme chartTheme = (StandardChartTheme)StandardChartTheme.createJFreeTheme();
        chartTheme.setExtraLargeFont(FontTools.SERIF_BOLD_18);
        chartTheme.setLargeFont(FontTools.SERIF_12);
        chartTheme.setRegularFont(FontTools.SERIF_10);
        chartTheme.setSmallFont(FontTools.SERIF_9);
        // apply styles only the titles, plot and legend present at this moment, so elements added
        // to the chart afterwards do not receive these fonts.
        chartTheme.apply(chart);
	}
}

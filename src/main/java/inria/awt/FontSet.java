package inria.awt;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.PrintStream;

/** utility class to manage the font set used for the interface (legends, buttons,...) */
public class FontSet {

   /**
    * All six fonts are built lazily and cached; every setter that changes the family or a size
    * must null them so the next getter rebuilds them.
    */
   static private Font big = null;
   static private Font bigBold = null;
   static private int bigSize = 14;

   static private Font normalBold = null;
   static private Font normal = null;
   static private int normalSize = 12;

   static private Font small = null;
   static private Font smallBold = null;
   static private int smallSize = 10;

   static private String fontName = "Dialog";

   /** set system wide font family used for user interface labels */
   public static void setFontName(String s) {
      // Any family name is accepted; null or unknown names are passed straight to the Font
      // constructor when the next getter runs.
      fontName = s;
      big = null;
      bigBold = null;
      normal = null;
      normalBold = null;
      small = null;
      smallBold = null;
   }

   /** get system wide font family used for user interface labels */
   public static String getFontName() { return fontName; }

   /** sets system wide font size used for user interface labels (big sizes
       will be normalSize+2 and small size is normalSize-2) */
   public static void setFontSize(int newSize) {
      // Sizes outside 6..24 are ignored silently, so small size stays at least 4 and big size at
      // most 26.
      if(newSize < 6 || newSize > 24)
         return;
      normalSize = newSize;
      // Sizes derive from the normal size, for example 12 gives small 10 and big 14.
      smallSize = normalSize-2;
      bigSize = normalSize+2;
      big = null;
      bigBold = null;
      normal = null;
      normalBold = null;
      small = null;
      smallBold = null;
   }

   /** get system wide font size used for user interface labels */
   public static int getFontSize() { return normalSize; }

   /** return large font with current fontSize+2 */
   public static Font getBigFont() {
      if (big == null) big = new Font(fontName, Font.PLAIN, bigSize);
      return big;
   }

   /** return large bold font with current fontSize+2 */
   public static Font getBigBoldFont() {
      if (bigBold == null) bigBold = new Font(fontName, Font.BOLD, bigSize);
      return bigBold;
   }

   /** return normal font according to current fontSize */
   public static Font getFont() {
      if (normal == null) normal = new Font(fontName, Font.PLAIN, normalSize);
      return normal;
   }

   /** return normal bold font according to current fontSize */
   public static Font getBoldFont() {
      if (normalBold == null) normalBold = new Font(fontName, Font.BOLD, normalSize);
      return normalBold;
   }

   /** return small font with current fontSize-2 */
   public static Font getSmallFont() {
      if (small == null) small = new Font(fontName, Font.PLAIN, smallSize);
      return small;
   }

   /** return small bold font with current fontSize-2 */
   public static Font getSmallBoldFont() {
      if (smallBold == null) smallBold = new Font(fontName, Font.BOLD, smallSize);
      return smallBold;
   }

   /** return pre-defined font with given size (if possible) */
   public static Font getFont(int size) {
      // Only the three current sizes map to cached fonts; any other size returns null, so callers
      // must handle null.
      if (size == bigSize) return getBigFont();
      if (size == normalSize) return getFont();
      if (size == smallSize) return getSmallFont();
      return null;
   }

   /** return pre-defined bold font with given size (if possible) */
   public static Font getBoldFont(int size) {
      if (size == bigSize) return getBigBoldFont();
      if (size == normalSize) return getBoldFont();
      if (size == smallSize) return getSmallBoldFont();
      return null;
   }

   /** return available fonts on given platform */
   public static String[] getAvailableFonts() {
      // Both this and printFonts use the deprecated Toolkit font list, which holds only the
      // logical font names.
      return Toolkit.getDefaultToolkit().getFontList();
   }

   /** print out available fonts on given platform to specified output stream */
   public static void printFonts(PrintStream out) {
      String[] fonts = Toolkit.getDefaultToolkit().getFontList();
      out.println("Available fonts:");
      for (int i=0; i<fonts.length; i++) {
	 out.println(fonts[i]);
      }
   }
}

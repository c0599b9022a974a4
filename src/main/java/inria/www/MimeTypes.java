/*
 * Maps file extensions to MIME types and back using one static list, filled once by the static
 * initializer in insertion order. Every lookup is a linear scan that returns the first match, so
 * the order of addType calls decides ties. For example, "tex" is listed for both
 * application/x-latex and application/x-tex, and lookupType("tex") returns application/x-latex.
 * Unknown extensions give "content/unknown", and unknown types give an empty extension.
 */
package inria.www;

import java.util.Vector;

public class MimeTypes 
{
    private static Vector types = new Vector();

    /**
     * Extensions compare case-insensitively, so "JPG" gives image/jpeg; a null extension matches
     * nothing and gives "content/unknown".
     */
    public static String lookupType(String ext) {
	for(int i=0; i < types.size(); i++) {
	    MimeType type = (MimeType) types.elementAt(i);
	    if(type.extension().equalsIgnoreCase(ext))
		return type.type();
	}
	return "content/unknown";
    }

    /**
     * Matches on the prefix of the given type, so a value with parameters such as "text/html;
     * charset=utf-8" still gives "html", the first extension listed for text/html.
     */
    public static String lookupExtension(String type) {
	for(int i=0; i < types.size(); i++) {
	    MimeType mftype = (MimeType) types.elementAt(i);
	    if(type.startsWith(mftype.type()))
		return mftype.extension();
	}
	return "";
    }

    /**
     * True when the matchType of any registered entry accepts the type; the matching rule itself
     * lives in MimeType.
     */
    public static boolean accept(String type) {
	for(int i=0; i < types.size(); i++) {
	    MimeType mftype = (MimeType) types.elementAt(i);
	    if(mftype.matchType(type))
		return true;
	}
	return false;
    }

    private static void addType(String type, String extension)
    {
	MimeType mport = new MimeType(type, extension);
	types.addElement(mport);
    }

    static {
	// Order matters here. For types with several extensions, lookupExtension returns the first one
	// added, such as "jpeg" for image/jpeg and "mpeg" for video/mpeg.
	addType("application/x-compressed", "gz");
	addType("application/x-compressed", "tgz");
	addType("application/x-compressed", "Z");
	addType("application/octet-stream", "bin");
	addType("application/octet-stream", "exe");
	addType("application/octet-stream", "class");
	addType("application/oda", "oda");
	addType("application/pdf", "pdf");
	addType("application/postscript", "ai");
	addType("application/postscript", "eps");
	addType("application/postscript", "ps");
	addType("application/rtf", "rtf");
	addType("application/x-mif", "mif");
	addType("application/x-csh", "csh");
	addType("application/x-dvi", "dvi");
	addType("application/x-hdf", "hdf");
	addType("application/x-latex", "latex");
	addType("application/x-latex", "tex");
	addType("application/x-netcdf", "nc");
	addType("application/x-netcdf", "cdf");
	addType("application/x-sh", "sh");
	addType("application/x-tcl", "tcl");
	addType("application/x-tex", "tex");
	addType("application/x-texinfo", "texinfo");
	addType("application/x-texinfo", "texi");
	addType("application/x-troff", "t");
	addType("application/x-troff", "tr");
	addType("application/x-troff", "roff");
	addType("application/x-troff-man", "man");
	addType("application/x-troff-me", "me");
	addType("application/x-troff-ms", "ms");
	addType("application/x-wais-source", "src");
	addType("application/zip", "zip");
	addType("application/x-bcpio", "bcpio");
	addType("application/x-cpio", "cpio");
	addType("application/x-gtar", "gtar");
	addType("application/x-shar", "shar");
	addType("application/x-sv4cpio", "sv4cpio");
	addType("application/x-sv4crc", "sv4crc");
	addType("application/x-tar", "tar");
	addType("application/x-jar", "jar");
	addType("application/x-ustar", "ustar");
	addType("application/x-patch", "patch");
	addType("audio/basic", "au");
	addType("audio/basic", "snd");
	addType("audio/x-aiff", "aif");
	addType("audio/x-aiff", "aiff");
	addType("audio/x-aiff", "aifc");
	addType("audio/x-wav", "wav");
	addType("audio/x-sf", "sf");
	addType("image/gif", "gif");
	addType("image/ief", "ief");
	addType("image/jpeg", "jpeg");
	addType("image/jpeg", "jpg");
	addType("image/jpeg", "jpe");
	addType("image/tiff", "tiff");
	addType("image/tiff", "tif");
	addType("image/png", "png");
	addType("image/x-portable-anymap", "pnm");
	addType("image/x-portable-bitmap", "pbm");
	addType("image/x-portable-graymap", "pgm");
	addType("image/x-portable-pixmap", "ppm");
	addType("image/x-rgb", "rgb");
	addType("image/x-xbitmap", "xbm");
	addType("image/x-xpixmap", "xpm");
	addType("image/x-xwindowdump", "xwd");
	addType("text/css", "css");
	addType("text/html", "html");
	addType("text/html", "htm");
	addType("text/plain", "txt");
	addType("text/richtext", "rtx");
	addType("text/tab-separated-values", "tsv");
	addType("text/x-setext", "etx");
	addType("video/mpeg", "mpeg");
	addType("video/mpeg", "mpg");
	addType("video/mpeg", "mpe");
	addType("video/quicktime", "qt");
	addType("video/quicktime", "mov");
	addType("video/x-msvideo", "avi");
	addType("video/x-sgi-movie", "movie");
    }
}

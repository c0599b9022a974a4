package inria.www;

/**
 * A MIME type and one extension of its files.
 */
class MimeType {
    private String type;
    private String extension;

    MimeType(String type, String extension) {
	this.type = type;
	this.extension = extension;
    }

    String type() {
	return type;
    }

    String extension() {
	return extension;
    }

    /**
     * True when the type of t, without its parameters, is this one; "x/*"
     * matches every type of x.
     */
    boolean matchType(String t) {
	return HttpReplyHeader.typeMatches(t, type);
    }
}

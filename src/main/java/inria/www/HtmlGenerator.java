/*
 * Accumulates an HTML page in a buffer and serves it as a text/html reply. appendHeader is called
 * first, since it opens the document and records the title.
 */
package inria.www;

import inria.util.ByteBuffer;

public class HtmlGenerator extends HttpReplyHeader
{
    private String title;

    public HtmlGenerator()
    {
	setContentType("text/html");
    }

    private StringBuffer content = new StringBuffer();
	
    public void append(String str) {
	content.append(str);
    }

    public void appendHeader(String title)
    {
	this.title = title;
	content.append("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD>\n");
	content.append("<BODY>\n");
    }

    public void appendTail()
    {
	content.append("\n</BODY></HTML>\n");
    }

    public String getTitle()
    {
	return title;
    }

    public String toString()
    {
	return content.toString();
    }

    public ByteBuffer getHttpHeader()
    {
	// The length is the character count of the buffer at the moment the header is built, so it
	// reflects all content appended so far.
	setContentLength(content.length());
	return super.getHttpHeader(200);
    }
}

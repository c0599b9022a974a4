/*
 * Tests WebPool, the file cache behind it, reply headers and document signing, using pages from
 * PageServer or local files. A WebPool caches into a directory, and the tests open a new pool or
 * FileCacheManager on the same directory to check what was saved. Scope is installed as the system
 * identity scope, so a signer can be named while only a public key is known.
 */
package inria.www;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Pages fetched into the web cache, which is found again on disk.
 */
public class WebPoolTest {
    /**
     * The title holds a CR LF, which title() must return as two spaces; the page embeds one image
     * and links to one other page.
     */
    static final String Page = "<HTML><HEAD><TITLE>A\r\ntest page</TITLE></HEAD>\n"
	+ "<BODY><IMG SRC=\"img/logo.gif\"><A HREF=\"other.html\">x</A></BODY></HTML>\n";

    @Test
    public void pageAndImageAreCachedAndFoundAgainAfterARestart() throws Exception {
	PageServer web = new PageServer();
	web.put("/dir/page.html", "text/html", Page.getBytes());
	web.put("/dir/img/logo.gif", "image/gif", new byte[] { 'G', 'I', 'F', '8', '9', 'a' });
	String dir = Files.createTempDirectory("cache").toString();
	WebPool pool = new WebPool(dir);
	String img = web.url("/dir/img/logo.gif");
	// Fetching the image before the page checks that the later page still marks it as embedded.
	assertNotNull(pool.fetch(img, null, true));
	WebFrame page = pool.fetch(web.url("/dir/page.html"), null, true);
	assertNotNull(page);
	assertEquals("A  test page", page.title());
	// Only the image is nested; the link to other.html is neither in nested() nor fetched.
	assertEquals(1, page.nested().size());
	assertEquals(img, page.nested().elementAt(0));
	assertTrue("the image came first, yet is embedded in the page", pool.lookupCached(img).embedded);
	pool.terminate();

	// A new pool on the same directory must find both entries, with their length, type, date and
	// title read back from disk.
	WebPool again = new WebPool(dir);
	WebFrame p = again.lookupCached(web.url("/dir/page.html"));
	assertNotNull(p);
	assertTrue(p.isTextHtmlType());
	assertEquals(Page.length(), p.getContentLength());
	assertEquals(PageServer.LastModified, p.getLastModified());
	assertEquals("A  test page", p.title());
	WebFrame i = again.lookupCached(img);
	assertTrue(i.typeMatches("image/*"));
	assertEquals(6, i.getContentLength());
	assertEquals("HTTP", again.getSource(img));
	assertNull(again.lookupCached(web.url("/dir/other.html")));
	web.stop();
    }

    @Test
    public void fileUrlIsCachedAndAReloadGetsNotModified() throws Exception {
	File f = File.createTempFile("doc", ".txt");
	FileOutputStream out = new FileOutputStream(f);
	out.write("some text".getBytes());
	out.close();
	WebPool pool = new WebPool(Files.createTempDirectory("cache").toString());
	// For a file URL the type follows the extension and the length comes from the file.
	WebFrame doc = pool.fetch(f.toURI().toURL().toString(), null, true);
	assertNotNull(doc);
	assertTrue(doc.typeMatches("text/plain"));
	assertEquals(9, doc.getContentLength());
	ByteArrayOutputStream reply = new ByteArrayOutputStream();
	// The file has not changed, so reload writes a 304 with no Content-Length and returns false.
	assertFalse(pool.reload(doc, reply, true));
	assertTrue(reply.toString(), reply.toString().startsWith("HTTP/1.0 304 Not Modified\r\n"));
	assertTrue(reply.toString().indexOf("Content-Length") < 0);
    }

    @Test
    public void ifModifiedSinceReachesTheServerAndItsAnswerIsRelayed() throws Exception {
	PageServer web = new PageServer();
	web.put("/a.html", "text/html", Page.getBytes());
	WebPool pool = new WebPool(Files.createTempDirectory("cache").toString());
	WebFrame page = pool.fetch(web.url("/a.html"), null, true);
	ByteArrayOutputStream reply = new ByteArrayOutputStream();
	// The reload sends If-Modified-Since with the cached date; PageServer answers 304, and the
	// pool passes that on while keeping its 200 copy.
	assertFalse(pool.reload(page, reply, true));
	assertTrue(reply.toString(), reply.toString().startsWith("HTTP/1.0 304 Not Modified\r\n"));
	assertEquals("the cached page stays", 200, pool.lookupCached(web.url("/a.html")).getStatus());
	// a missing page gives the error page, its URL shown as text, and nothing cached
	reply.reset();
	// PageServer answers 404 for this path; the pool returns null, writes a 400 reply and escapes
	// the '<' in the URL it shows.
	assertNull(pool.fetch(web.url("/none.html?a<b"), reply, true));
	assertTrue(reply.toString().startsWith("HTTP/1.0 400"));
	assertTrue(reply.toString(), reply.toString().indexOf("none.html?a&lt;b") > 0);
	assertTrue(reply.toString().indexOf("a<b") < 0);
	web.stop();
    }

    @Test
    public void aTagThatStartsInTheLastByteOfTheBufferIsRead() throws Exception {
	String head = "<HTML><HEAD><TITLE>Long</TITLE></HEAD><BODY>";
	StringBuffer page = new StringBuffer(head);
	// The 44-character head plus padding to 3999 characters puts the image tag's '<' at offset
	// 3999.
	while (page.length() < 3999)
	    page.append('x');
	page.append("<IMG SRC=\"b.gif\"></BODY></HTML>");
	File f = File.createTempFile("long", ".html");
	Files.write(f.toPath(), page.toString().getBytes());
	WebPool pool = new WebPool(Files.createTempDirectory("cache").toString());
	WebFrame doc = pool.fetch(f.toURI().toURL().toString(), null, true);
	assertEquals("Long", doc.title());
	assertEquals(1, doc.nested().size());
	assertTrue((String) doc.nested().elementAt(0), ((String) doc.nested().elementAt(0)).endsWith("/b.gif"));
    }

    @Test
    public void theCacheIndexKeepsLongLinesTextAndEntriesMadeInOneMillisecond() throws Exception {
	String dir = Files.createTempDirectory("cache").toString();
	inria.cache.FileCacheManager cache = new inria.cache.FileCacheManager(dir);
	String[] keys = new String[6];
	// The note mixes a non-ASCII char with over 550 characters, so the index must keep long values
	// and non-ASCII text.
	StringBuffer note = new StringBuffer("caf\u00e9 ");
	while (note.length() < 550)
	    note.append('x');
	for (int i = 0; i < keys.length; i++) {
	    // names longer than 32 characters are stored under a time stamp
	    keys[i] = "http://site/dir/a-document-with-a-long-name-number-" + i + ".html";
	    // The six entries are made in quick succession, so several may share a time stamp, yet
	    // each must stay a separate entry.
	    cache.create(keys[i]);
	    cache.setUserData(keys[i], note + " " + i);
	    java.io.OutputStream out = cache.outputStream(keys[i]);
	    out.write(("document " + i).getBytes());
	    out.close();
	}
	// Entries are completed only after all of them are written, and then the index is saved for a
	// new manager to read.
	for (int i = 0; i < keys.length; i++)
	    cache.complete(keys[i]);
	cache.saveIndexes();

	inria.cache.FileCacheManager again = new inria.cache.FileCacheManager(dir);
	for (int i = 0; i < keys.length; i++) {
	    assertEquals(note + " " + i, again.getUserData(keys[i]));
	    assertEquals("document " + i, new String(again.inputStream(keys[i]).readAllBytes()));
	}
    }

    @Test
    public void replyHeaderRules() {
	HttpReplyHeader h = new HttpReplyHeader();
	h.setContentType("Text/HTML; charset=utf-8");
	assertTrue(h.isTextHtmlType());
	assertTrue(h.typeMatches("text/*"));
	assertFalse(h.typeMatches("text/plain"));
	h.setContentLength(12);
	h.setLocation("http://elsewhere/");
	// getHttpHeader(302) writes the given status and the Location header without changing the
	// stored status of 200.
	String moved = h.getHttpHeader(302).toString();
	assertTrue(moved, moved.startsWith("HTTP/1.0 302 Moved Temporarily\r\n"));
	assertTrue(moved.indexOf("Location: http://elsewhere/\r\n") > 0);
	assertTrue(moved.indexOf("Content-Length: 12\r\n") > 0);
	assertEquals("the status stays", 200, h.getStatus());
	// The plain header has no Location and ends with the blank line that closes an HTTP header.
	assertTrue(h.getHttpHeader().toString().indexOf("Location") < 0);
	assertTrue(h.getHttpHeader().toString().endsWith("\r\n\r\n"));
	assertEquals("application/x-hdf", MimeTypes.lookupType("hdf"));
	assertEquals("content/unknown", MimeTypes.lookupType(null));
	assertTrue(MimeTypes.accept("image/*"));
	h.fixHeader("/no/such/file");
	assertEquals(404, h.getStatus());
    }

    /**
     * The system identity scope, which this JDK lacks, with the identities given to it.
     */
    static class Scope extends IdentityScope {
	/**
	 * Identities are keyed by name; lookup by public key always gives null.
	 */
	Hashtable ids = new Hashtable();
	Scope() { super("test"); }
	/**
	 * setSystemScope is protected in IdentityScope, so the subclass exposes it.
	 */
	static void install(Scope s) { setSystemScope(s); }
	public int size() { return ids.size(); }
	public Identity getIdentity(String name) { return (Identity) ids.get(name); }
	public Identity getIdentity(PublicKey key) { return null; }
	public void addIdentity(Identity id) { ids.put(id.getName(), id); }
	public void removeIdentity(Identity id) { ids.remove(id.getName()); }
	public Enumeration identities() { return ids.elements(); }
    }

    @Test
    public void aPublicKeyAloneVerifiesASignedDocumentAndRefusesAChangedOne() throws Exception {
	KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	Scope scope = new Scope();
	Scope.install(scope);
	// publisher gets only the public key; no private key is given to the pool at any point.
	new Identity("publisher", scope) { }.setPublicKey(keys.getPublic());
	File f = File.createTempFile("signed", ".txt");
	Files.write(f.toPath(), "signed text".getBytes());
	WebPool pool = new WebPool(Files.createTempDirectory("cache").toString());
	pool.setSigner("publisher");
	// The scope is removed right after setSigner, so isSignerOK shows that the pool kept the
	// identity it found.
	Scope.install(null);
	assertTrue(pool.isSignerOK());
	WebFrame doc = pool.fetch(f.toURI().toURL().toString(), null, true);
	pool.sign(doc);
	// sign needs a private key, so it leaves the signature null; the test then signs the text
	// itself with SHA1withRSA.
	assertNull("signed with no private key", doc.getSignature());
	Signature sig = Signature.getInstance("SHA1withRSA");
	sig.initSign(keys.getPrivate());
	sig.update("signed text".getBytes());
	doc.setSignature(sig.sign());
	assertTrue(pool.verifySignature(doc));
	// Overwriting the cached file makes the check fail, so verifySignature reads the cached copy.
	Files.write(new File(pool.getCacheFile(doc.getURL())).toPath(), "forged text".getBytes());
	assertFalse(pool.verifySignature(doc));
    }
}

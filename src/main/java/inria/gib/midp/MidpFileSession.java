/*
 * Keeps a session's nested file lists (MidpAttributeList trees grouped by document base, directory
 * and file name) in step with a WebPool cache. Outgoing requests are built from cached frames,
 * pruned of uncached or already-fresh entries, stripped to allowed attribute IDs and split to fit
 * the MTU. Incoming packets go through preprocess, which turns their options into a reply header
 * and opens a temporary frame, then through postprocess once the data has arrived, which checks
 * length and signature, completes the frame in the pool and asks the handler for any missing
 * nested resources. Path helpers find, create or remove directory and file entries inside a
 * document base's list.
 */
package inria.gib.midp;

import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class MidpFileSession extends Midp {
	/**
	 * Cache consulted and updated by every lookup and transfer step; the constructor rejects null,
	 * so no method checks it again.
	 */
	protected WebPool wpool;

	/**
	 * Optional UI and fetch callback; every use below is guarded by a null check, so a session
	 * without a handler still caches resources.
	 */
	protected MidpEventHandler handler;

	/**
	 * Modes passed to processWrapper; reallyProcess picks its per-file behaviour from these
	 * values.
	 */
	protected static final int RemoveCached = 1;

	protected static final int RemoveBeingCached = 2;

	protected static final int RemoveNotCached = 3;

	protected static final int DoAction = 4;

	public MidpFileSession(WebPool wpool, MidpEventHandler handler)
			throws MidpException {
		setPayload(80);
		if (wpool == null)
			throw new MidpException("null cache manager");
		this.wpool = wpool;
		this.handler = handler;
	}

	/**
	 * Builds a reply header from a received packet's top-level attributes, reading only direct
	 * MidpAttribute children. It returns null both for an empty list and for a header lacking a
	 * content type, a URL or a positive content length, so callers treat null as "not a usable
	 * file".
	 */
	protected static HttpReplyHeader convert(MidpAttributeList options) {
		Vector v = options.getAttributes();
		if (v.size() == 0)
			return null;
		HttpReplyHeader header = new HttpReplyHeader();
		// Walking backwards means that when an ID appears twice, the earlier attribute is applied
		// last and its value wins.
		for (int j = v.size() - 1; j >= 0; j--) {
			Object o = v.elementAt(j);
			if (!(o instanceof MidpAttribute))
				continue;
			MidpAttribute attr = (MidpAttribute) o;
			switch (attr.getID()) {
			case 16384: // content length
				header.setContentLength(attr.intValue());
				break;
			case 32770: // content type
				header.setContentType(attr.getValue(), 0, attr.getValueLength());
				break;
			case 32768: // full URL
				// With a null docBase, getURL returns the full-URL attribute's string unchanged
				// even when java.net.URL rejects it, so any string stored there becomes the header
				// URL.
				header.setURL(getURL(null, options));
				break;
			case 16390: // last modified, in seconds
				// The wire value is in seconds and the header keeps milliseconds, so 1700 becomes
				// 1700000.
				header.setLastModified(attr.longValue() * 1000);
				break;
			case 32776: // signature
				header.setSignature(attr.getValue());
				break;
			case 8192: // status
				header.setStatus(attr.intValue());
				break;
			}
		}
		// A header passed back from here always has a type, a URL and a length of at least 1.
		if (header.getContentType() == null || header.getURL() == null
				|| header.getContentLength() <= 0)
			return null;
		return header;
	}

	/**
	 * Get the URL from packet's options: the full URL if it is a valid URL,
	 * otherwise the relative URL resolved against docBase.
	 * 
	 * @param docBase
	 *            document base, may be null
	 * @param options
	 *            packet's options
	 * @return the full URL
	 */
	public static String getURL(String docBase, MidpAttributeList options) {
		MidpAttribute attr;
		String url = null;

		attr = options.getAttribute(32768);
		if (attr != null) {
			url = attr.stringValue();
			if (url == null)
				return null;
			// The URL constructor is used only as a validity test; a rejected string is not
			// discarded but falls through and is resolved against docBase below.
			try {
				new URL(url);
				return url;
			} catch (MalformedURLException e) {
			}
		} else if ((attr = options
				.getAttribute(32775)) != null) {
			url = attr.stringValue();
		}

		// Reached with the relative name (ID 32775) when no full URL is present, or with a
		// malformed full URL. Null is returned only when neither attribute gives a string.
		if (url == null)
			return null;
		return fullURL(docBase, url);
	}

	protected static String fullURL(String docBase, String url) {
		if (docBase == null)
			return url;
		if (docBase.endsWith("/")) {
			if (url.startsWith("/"))
				return docBase + url.substring(1);
			else
				return docBase + url;
		} else {
			if (url.startsWith("/"))
				return docBase + url;
			else
				return docBase + "/" + url;
		}
	}

	/**
	 * Process the cached resources whose action attribute asks for more
	 * action.
	 * 
	 * @param options
	 *            attribute list
	 */
	protected void doAction(MidpAttributeList options) {
		processWrapper(options, DoAction);
	}

	/**
	 * Remove those resources not cached
	 * 
	 * @param options
	 *            attribute list
	 */
	protected void removeNotCached(MidpAttributeList options) {
		processWrapper(options, RemoveNotCached);
	}

	/**
	 * Remove those resources not newer than cached copy
	 * 
	 * @param options
	 *            attribute list
	 */
	protected void removeCached(MidpAttributeList options) {
		processWrapper(options, RemoveCached);
	}

	/**
	 * Remove those resources being cached
	 * 
	 * @param options
	 *            attribute list
	 */
	protected void removeBeingCached(MidpAttributeList options) {
		processWrapper(options, RemoveBeingCached);
	}

	/**
	 * Adds source's files into options, document base by document base. A source carrying its own
	 * base (ID 32769) is merged as one group. Otherwise each nested list with a base is merged on
	 * its own, and nested lists without one are skipped. A base not yet in options is appended
	 * whole.
	 */
	protected static void merge(MidpAttributeList options,
			MidpAttributeList source) {
		MidpAttribute attr = source
				.getAttribute(32769);

		if (attr == null) {
			Vector v = source.getAttributes();
			for (int j = 0; j < v.size(); j++) {
				Object o = v.elementAt(j);
				if (!(o instanceof MidpAttributeList))
					continue;

				MidpAttributeList list = (MidpAttributeList) o;
				attr = list.getAttribute(32769);
				if (attr == null)
					continue;

				MidpAttributeList provider = getDocBase(options, attr
						.stringValue());
				if (provider != null)
					mergeFiles(provider, list);
				else
					options.addAttributes(list);
			}
		} else {
			MidpAttributeList provider = getDocBase(options, attr.stringValue());
			if (provider != null)
				mergeFiles(provider, source);
			else
				options.addAttributes(source);
		}
	}

	/**
	 * Recursive merge for one document base. Directory lists are merged into the matching
	 * directory, or appended whole when there is none. A file is added only if containFileName
	 * finds no entry with that name anywhere under options.
	 */
	protected static void mergeFiles(MidpAttributeList options,
			MidpAttributeList source) {
		MidpAttribute attr;

		Vector v = source.getAttributes();
		MidpAttributeList list;

		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);

			if (o instanceof MidpAttributeList) {
				list = (MidpAttributeList) o;

				attr = list.getAttribute(32779);
				if (attr != null) {
					MidpAttributeList dir = getDir(options, attr.stringValue());
					if (dir == null) {
						options.addAttributes(list);
					} else
						mergeFiles(dir, list);
					continue;
				}
				attr = list.getAttribute(32775);
				if (attr != null && !containFileName(options, attr.stringValue()))
					options.addAttributes(list);
				continue;
			} else
				attr = (MidpAttribute) o;

			if (attr != null && attr.getID() == 32775) {
				if (!containFileName(options, attr.stringValue()))
					options.addAttribute(attr);
			}
		}
	}

	/**
	 * Removes from options every file that source lists, with the same document-base grouping as
	 * merge. A base missing from options is ignored rather than created.
	 */
	protected static void remove(MidpAttributeList options,
			MidpAttributeList source) {
		MidpAttribute attr = source
				.getAttribute(32769);

		if (attr == null) {
			Vector v = source.getAttributes();
			for (int j = v.size() - 1; j >= 0; j--) {
				Object o = v.elementAt(j);

				if (!(o instanceof MidpAttributeList))
					continue;

				MidpAttributeList list = (MidpAttributeList) o;
				attr = list.getAttribute(32769);
				if (attr == null)
					continue;

				MidpAttributeList user = getDocBase(options, attr.stringValue());
				if (user != null)
					removeFiles(user, list);
			}
		} else {
			MidpAttributeList user = getDocBase(options, attr.stringValue());
			if (user != null)
				removeFiles(user, source);
		}
	}

	/**
	 * Directories absent from options are skipped instead of created. A file found at either level
	 * is removed by name through removeFile.
	 */
	protected static void removeFiles(MidpAttributeList options,
			MidpAttributeList source) {
		MidpAttribute attr;

		Vector v = source.getAttributes();

		for (int i = v.size() - 1; i >= 0; i--) {
			Object o = v.elementAt(i);

			if (o instanceof MidpAttributeList) {
				MidpAttributeList list = (MidpAttributeList) o;

				attr = list.getAttribute(32779);
				if (attr != null) {
					MidpAttributeList dir = getDir(options, attr.stringValue());
					if (dir != null)
						removeFiles(dir, list);
					continue;
				}
				attr = list.getAttribute(32775);
			} else
				attr = (MidpAttribute) o;

			if (attr != null && attr.getID() == 32775)
				removeFile(options, attr.stringValue());
		}
	}

	/**
	 * Removes, at every depth, the nested lists that hold no file.
	 */
	protected static void clean(MidpAttributeList list) {
		Vector v = list.getAttributes();

		for (int i = (v.size() - 1); i >= 0; i--) {
			Object o = v.elementAt(i);

			if (o instanceof MidpAttributeList) {
				MidpAttributeList l = (MidpAttributeList) o;
				// Children are cleaned before their own parent is tested, so a directory that
				// becomes empty in this pass is dropped too. The top-level list itself is never
				// removed.
				clean(l);
				if (!isValid(l))
					v.removeElement(o);
			}
		}
	}

	/**
	 * Check if the attribute list has file. If there is file, return true,
	 * otherwise, return false.
	 * 
	 * @param list
	 *            the attribute list to be checked
	 * @return false for no file, true for file existence
	 */
	public static boolean isValid(MidpAttributeList list) {
		if (list.getAttribute(32768) != null)
			return true;
		if (list.getAttribute(32775) != null)
			return true;

		Vector v = list.getAttributes();

		// Only nested lists are searched further, so a file at any depth keeps every list above it
		// valid.
		for (int i = (v.size() - 1); i >= 0; i--) {
			Object o = v.elementAt(i);
			if (o instanceof MidpAttributeList) {
				if (isValid((MidpAttributeList) o))
					return true;
			}
		}
		return false;
	}

	/**
	 * Describes a frame as attributes in the same IDs that convert reads. If addNested is set,
	 * each nested URL that is already cached also gets its own sub-list with URL, length, type and
	 * last-modified. Nested URLs not in the cache are skipped.
	 */
	protected MidpAttributeList formatHeader(WebFrame frame, boolean addNested) {
		MidpAttributeList options = new MidpAttributeList();
		MidpAttribute attr;

		attr = new MidpAttribute(32768);
		attr.setValue(frame.getURL().getBytes(), 0, frame.getURL().length());
		options.addAttribute(attr);

		attr = new MidpAttribute(16384);
		attr.setValue(frame.getContentLength());
		options.addAttribute(attr);

		attr = new MidpAttribute(32770);
		attr.setValue(frame.getContentType());
		options.addAttribute(attr);

		// Status is sent only when it differs from 200, so a missing status attribute means 200 to
		// the receiver.
		if (frame.getStatus() != 200) {
			attr = new MidpAttribute(8192);
			attr.setValue(frame.getStatus());
			options.addAttribute(attr);
		}

		// Last-modified goes out in whole seconds (for example, 1700999 ms becomes 1700) and is
		// left out when it is unknown (zero or negative).
		if (frame.getLastModified() > 0) {
			attr = new MidpAttribute(16390);
			attr.setValue(frame.getLastModified() / 1000);
			options.addAttribute(attr);
		}

		if (frame.getSignature() != null) {
			attr = new MidpAttribute(32776);
			attr.setValue(frame.getSignature(), 0, frame.getSignature().length);
			options.addAttribute(attr);
		}

		// The action is announced only for top-level frames with a nonzero action; embedded frames
		// never carry ID 4.
		if (!frame.embedded && frame.action != 0) {
			attr = new MidpAttribute(4);
			attr.setValue(frame.action);
			options.addAttribute(attr);
		}
		if (!addNested)
			return options;

		MidpAttributeList file;
		MidpAttribute fullURL, size, ctype, lastm;
		HttpReplyHeader h;
		String url;

		Vector v = frame.nested();

		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				url = (String) v.elementAt(i);

				h = wpool.lookupCached(url);
				if (h == null)
					continue;

				file = new MidpAttributeList();

				fullURL = new MidpAttribute(32768);
				fullURL.setValue(h.getURL().getBytes(), 0, h.getURL().length());
				file.addAttribute(fullURL);

				size = new MidpAttribute(16384);
				size.setValue(h.getContentLength());
				file.addAttribute(size);

				ctype = new MidpAttribute(32770);
				ctype.setValue(h.getContentType());
				file.addAttribute(ctype);

				// Unlike the top-level frame, nested entries always carry last-modified, even when
				// it is zero.
				lastm = new MidpAttribute(16390);
				lastm.setValue(h.getLastModified() / 1000);
				file.addAttribute(lastm);

				options.addAttributes(file);
			}
		}
		return options;
	}

	/**
	 * Clean the list and send a copy holding only the allowed attributes,
	 * split over several packets if needed.
	 */

	public void sendRequest(MidpAttributeList options, int type) {
		// Cleaning first drops directory and base lists that earlier pruning emptied, so a request
		// with no files left sends nothing.
		clean(options);

		if (!isValid(options))
			return;
		// The clone is what gets pruned by checkAttributes and sent.
		MidpAttributeList optcpy = (MidpAttributeList) options.clone();
		checkAttributes(optcpy);
		sendPacket(optcpy, type);
	}

	/**
	 * Sends options as one packet when the encoded length fits within MTU minus 12 bytes.
	 * Otherwise it splits the list and sends each part through this same method, so every part is
	 * split again until it fits.
	 */
	protected void sendPacket(MidpAttributeList options, int type) {

		if (options.encodedLength() <= (MTU - 12)) {
			try {
				switch (type) {
				case 1:
				case 2:
				case 3:
				// Only types 1, 2, 3, 5 and 6 produce a packet. Any other type is dropped without
				// a log entry, and failures are logged, not thrown.
				case 5:
				case 6:
					MidpPacket p = new MidpPacket();
					p.type = type;
					p.source = whoami;
					p.options = options;
					p.payload = payload;
					sendPacket(p);
					break;
				default:
				}
			} catch (MidpException e) {
				Logger.error(this, "failed to send Midp packet", e);
			}
			return;
		}

		// split shrinks options in place and returns the files it took out, so the first recursive
		// send uses the smaller list.
		MidpAttributeList next = split(options);

		sendPacket(options, type);

		if (next != null && next.size() > 0) {
			sendPacket(next, type);
		}
	}

	/**
	 * Returns null when options already fits. Otherwise it removes file URLs from options until
	 * the list fits, then returns a list holding the removed files under the same base and
	 * directory entries.
	 */
	protected MidpAttributeList split(MidpAttributeList options) {
		if (options.encodedLength() <= (MTU - 12))
			return null;

		MidpAttributeList left = (MidpAttributeList) options.clone();
		Vector v = getURLs(options);
		// URLs are taken off from the end of getURLs' depth-first order. For example, with u1 to
		// u5, if dropping u5 and u4 is enough, options keeps u1 to u3 and the returned list gets
		// u4 and u5.
		for (int i = v.size() - 1; i >= 0; i--) {
			removeURL(options, (String) v.elementAt(i));
			if (options.encodedLength() <= MTU - 12)
				break;
		}
		clean(options);
		// left began as a clone of the full list, so removing everything options still holds
		// leaves exactly the files that were taken out.
		remove(left, options);
		return left;
	}

	/**
	 * Keeps only the listed attribute IDs, recursing into nested lists. Length (16384), type
	 * (32770) and status (8192) are not listed, so formatHeader's header fields never leave
	 * through sendRequest.
	 */
	protected static void checkAttributes(MidpAttributeList options) {
		Vector v = options.getAttributes();
		for (int i = (v.size() - 1); i >= 0; i--) {
			Object o = v.elementAt(i);
			if (o instanceof MidpAttribute) {
				MidpAttribute attr = (MidpAttribute) o;
				switch (attr.getID()) {
				case 4:
				case 16387:
				case 16388:
				case 16390:
				case 16393:
				case 16394:
				case 16395:
				case 32768:
				case 32769:
				case 32775:
				case 32776:
				case 32777:
				case 32778:
				case 32779:
					break;
				default:
					options.removeAttribute(attr.getID());
					break;
				}
			} else if (o instanceof MidpAttributeList)
				checkAttributes((MidpAttributeList) o);
		}
	}

	/**
	 * check the file attributes and store needed file if requested.
	 */
	protected WebFrame preprocess(MidpPacket p) {
		MidpAttributeList options = p.options;
		// Only one incoming frame per sender is kept; a leftover from an earlier transfer is
		// failed before the new one starts.
		WebFrame old = wpool.lookup(p.source);

		if (old != null) {
			Logger.error(this, "last frame not cleaned");
			wpool.failed(old);
		}

		HttpReplyHeader h = convert(options);
		if (h == null) {
			Logger.error(this, "invalid MIDP options");
			return null;
		}

		// The temporary frame is keyed by sender, which is how the lookup above finds a leftover
		// frame.
		old = wpool.createTmp(h, p.source);

		old.setHeader(h);
		MidpAttribute R = options.getAttribute(4);
		if (R != null)
			old.action = R.intValue();

		// Output is prepared only when the pool wants this resource and the packet carries data.
		// The frame is returned either way, so postprocess still runs for skipped files.
		if (old.needSave() && (p.datalen > 0)) {
			wpool.saveSource(old, p.source.getAddress().getHostAddress());
			wpool.initializeOutput(old);
			R = options.getAttribute(32776);
			if (R != null)
				old.setSignature(R.getValue());
			if (handler != null) {
				handler.showStatus("Receiving " + old.getURL());
				handler.showBusy(0);
			}
		}
		return old;
	}

	/**
	 * Finishes a transfer begun by preprocess. A saved body whose length differs from the header's
	 * length is failed. Otherwise the frame is completed into the cache, its signature is verified
	 * when the pool has a signer, its nested resources are requested and the handler is told.
	 */
	protected void postprocess(WebFrame frame) {
		if (handler != null)
			handler.showBusy(-1);

		boolean needSave = frame.needSave();
		String url = frame.getURL();

		if (needSave && (frame.saveLength != frame.getContentLength())) {
			wpool.failed(frame);
			Logger.error(this, "length error " + frame.saveLength + "/"
					+ frame.getContentLength() + " " + frame.getURL());
			return;
		}
		// Action and source are read before complete because the frame is then fetched again from
		// the cache, and those two fields are copied onto that cached frame.
		int action = frame.action;

		MidpEntity entity = (MidpEntity) frame.getSource();
		wpool.complete(frame);
		frame = wpool.lookupCached(url);
		if (frame == null) {
			Logger.error(this, url + " is not cached - strange");
			return;
		}

		if (needSave) {
			// verify the signature
			if (wpool.isSignerOK()) {
				if (frame.getSignature() == null) {
					wpool.removeEntry(url);
					Logger.error(this, "no signature, dropped " + url);
					return;
				}
				if (handler != null)
					handler.showStatus("verify signature " + url);
				if (!wpool.verifySignature(frame)) {
					wpool.removeEntry(url);
					Logger.error(this, "signature not match, dropped " + url);
					return;
				} else if (handler != null)
					handler.showStatus("signature ok");
			}
			if (handler != null)
				handler.showStatus("Reception done");
		} else {
			if (Logger.debug)
				Logger.debug(this, "ignore " + url);
		}
		// This runs both for saved and for ignored resources, so a resource already cached still
		// gets its receive time, source and action updated.
		frame.lastReceiveTime(System.currentTimeMillis());
		frame.setSource(entity);
		frame.action = action;
		fetchNested(frame);

		if ((needSave || action != 0) && (handler != null)) {
			handler.processResource(frame, entity);
		}
	}

	/**
	 * Ask for the nested resources of an HTML frame that are not cached yet.
	 * 
	 * @param frame
	 *            the requester's frame
	 */
	protected void fetchNested(WebFrame frame) {
		// Works only on HTML frames whose nested resources are not all known to be cached;
		// checkNested may set that flag, which ends the work early.
		if (!frame.isTextHtmlType() || frame.nestedInCache)
			return;

		wpool.checkNested(frame);
		if (frame.nestedInCache)
			return;
		Vector v = frame.nested();
		if (v == null || v.size() == 0)
			return;

		MidpAttributeList requester = new MidpAttributeList();
		String url;

		// addURL groups the missing URLs by document base and directory, giving the same tree
		// shape that getURLs and processWrapper read.
		for (int i = v.size() - 1; i >= 0; i--) {
			url = (String) v.elementAt(i);
			if (!wpool.isCached(url)) {
				addURL(requester, url);
			}
		}
		if (handler != null)
			handler.fetchResources(requester, (MidpEntity) frame.getSource());
	}

	/**
	 * Runs the frame version for each URL in the list that is cached; uncached URLs are skipped.
	 */
	protected void fetchNested(MidpAttributeList list) {
		Vector v = getURLs(list);
		for (int j = v.size() - 1; j >= 0; j--) {
			String url = (String) v.elementAt(j);
			WebFrame f = wpool.lookupCached(url);
			if (f != null)
				fetchNested(f);
		}
	}

	public boolean validate(MidpAttributeList options) {
		return true;
	}

	/**
	 * Finds or creates the file entry for url and returns it. A new document-base list is appended
	 * when none matches the URL root. Returns null when Utilities.getURLRoot gives no root.
	 */
	public static MidpAttributeList addURL(MidpAttributeList list, String url) {
		String base = Utilities.getURLRoot(url);
		if (base == null)
			return null;

		MidpAttributeList docBase = getDocBase(list, base);

		if (docBase == null) {
			docBase = new MidpAttributeList();
			MidpAttribute docAttr = new MidpAttribute(32769);
			docAttr.setValue(base.getBytes(), 0, base.length());
			docBase.addAttribute(docAttr);
			list.addAttributes(docBase);
		}
		// The part after the root is handled as a path inside the base. For example, if the root
		// is R, the text after R's length is split into directories and a file name.
		return lookupFile(docBase, url.substring(base.length()));
	}

	public static void removeURL(MidpAttributeList list, String url) {
		String base = Utilities.getURLRoot(url);
		if (base == null)
			return;

		MidpAttributeList docBase = getDocBase(list, base);
		if (docBase != null)
			removeFile(docBase, url.substring(base.length()));
	}

	/**
	 * Splits the path at its last slash. For example, "img/a.gif" looks in directory "img" for
	 * "a.gif", "/a.gif" and "a.gif" look in docBase itself, and a lone "/" stays "/". A trailing
	 * slash as in "img/" leaves the name "/".
	 */
	protected static void removeFile(MidpAttributeList docBase, String file) {
		MidpAttributeList dir;
		MidpAttribute attr;

		String path = null;
		int last = file.lastIndexOf('/');

		if (last > 0) {
			// lookupDir creates missing directories, so removing an absent file can still add
			// empty directory lists.
			dir = lookupDir(docBase, file.substring(0, last));
			if (last < (file.length() - 1))
				path = file.substring(last + 1);
			else
				path = file.substring(last);
		} else {
			dir = docBase;
			if (last == 0) {
				if (file.length() > 1)
					path = file.substring(1);
				else
					path = file;
			} else
				path = file;
		}
		Vector v = dir.getAttributes();
		Object o;

		// Only the first match from the end is removed; a nested list goes if its name appears
		// anywhere inside it.
		for (int i = (v.size() - 1); i >= 0; i--) {
			o = v.elementAt(i);
			if (o instanceof MidpAttributeList) {
				if (containFileName((MidpAttributeList) o, path)) {
					dir.remove(o);
					return;
				}
			} else {
				attr = (MidpAttribute) o;
				if (attr.getID() == 32775) {
					if (attr.stringValue().equals(path)) {
						dir.remove(o);
						return;
					}
				}
			}
		}
	}

	/**
	 * Path splitting follows removeFile. If the file is missing, an entry holding only its name is
	 * created.
	 */
	protected static MidpAttributeList lookupFile(MidpAttributeList docBase,
			String file) {
		MidpAttributeList dir, list;
		MidpAttribute attr;

		String path = null;
		int last = file.lastIndexOf('/');

		if (last > 0) {
			dir = lookupDir(docBase, file.substring(0, last));
			if (last < (file.length() - 1))
				path = file.substring(last + 1);
			else
				path = file.substring(last);
		} else {
			dir = docBase;
			if (last == 0) {
				if (file.length() == 1)
					path = file;
				else
					path = file.substring(1);
			} else
				path = file;
		}

		Vector v = dir.getAttributes();
		Object o;

		for (int i = (v.size() - 1); i >= 0; i--) {
			o = v.elementAt(i);
			if (o instanceof MidpAttributeList) {
				list = (MidpAttributeList) o;
				if (containFileName(list, path)) {
					return list;
				}
			} else {
				attr = (MidpAttribute) o;
				if (attr.getID() == 32775) {
					if (path.equals(attr.stringValue())) {
						// A bare name attribute sits directly in dir, so dir is the list that
						// holds that file's other attributes.
						return dir;
					}
				}
			}
		}
		// No such file exist, add it
		list = new MidpAttributeList();
		attr = new MidpAttribute(32775);
		attr.setValue(path.getBytes(), 0, path.length());
		list.addAttribute(attr);
		dir.addAttributes(list);
		return list;
	}

	protected static MidpAttributeList lookupDir(MidpAttributeList docBase,
			String dirs) {
		MidpAttributeList dir = docBase;
		MidpAttributeList subdir;
		MidpAttribute attr;

		// StringTokenizer skips empty segments, so "a//b/" walks only "a" then "b". Each level is
		// found by name or created and appended.
		StringTokenizer st = new StringTokenizer(dirs, "/");
		String d;

		while (st.hasMoreTokens()) {
			d = st.nextToken();
			subdir = null;
			Vector v = dir.getAttributes();
			Object o;
			for (int i = (v.size() - 1); i >= 0; i--) {
				o = v.elementAt(i);
				if (o instanceof MidpAttributeList) {
					if (containDirName((MidpAttributeList) o, d)) {
						subdir = (MidpAttributeList) o;
						break;
					}
				}
			}
			if (subdir == null) {
				// No such dirctory exist, add it
				subdir = new MidpAttributeList();
				attr = new MidpAttribute(32779);
				attr.setValue(d.getBytes(), 0, d.length());
				subdir.addAttribute(attr);
				dir.addAttributes(subdir);
			}
			dir = subdir;
		}
		return dir;
	}

	/**
	 * Callers pass one directory name from an ID 32779 attribute, so this searches the direct
	 * children of docBase. Unlike lookupDir it never creates a list and returns null when nothing
	 * matches.
	 */
	protected static MidpAttributeList getDir(MidpAttributeList docBase,
			String dirs) {
		MidpAttributeList dir = docBase;

		StringTokenizer st = new StringTokenizer(dirs, "/");
		String d;

		while (st.hasMoreTokens()) {
			d = st.nextToken();

			Vector v = dir.getAttributes();
			Object o;
			for (int i = v.size() - 1; i >= 0; i--) {
				o = v.elementAt(i);
				if (o instanceof MidpAttributeList) {
					if (containDirName((MidpAttributeList) o, d)) {
						return (MidpAttributeList) o;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Look up the file list of one document.
	 * 
	 * @param options
	 *            attribute list
	 * @param docBase
	 *            document base
	 * @return file list of one document
	 */
	protected static MidpAttributeList getDocBase(MidpAttributeList options,
			String docBase) {
		MidpAttributeList list;
		Object o;

		// The base may be carried by options itself or by one of its direct children; deeper
		// levels are not searched.
		if (containDocBase(options, docBase))
			return options;

		Vector v = options.getAttributes();

		for (int i = v.size() - 1; i >= 0; i--) {
			o = v.elementAt(i);
			if (o instanceof MidpAttributeList) {
				list = (MidpAttributeList) o;
				if (containDocBase(list, docBase)) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Get the internal attribute.
	 * 
	 * @param options
	 *            the file list.
	 * @param internalAttr
	 *            the specified attribute.
	 * @param file
	 *            the file path.
	 * @return the internal attribute.
	 */
	protected static MidpAttribute getAttributeFromId(MidpAttributeList options, int internalAttr,
			String file) {

		MidpAttributeList dir, list;
		MidpAttribute attr;

		String path = null;
		int last = file.lastIndexOf('/');

		// Resolves the file as lookupFile does, including creating missing directories, but
		// returns null instead of adding a file entry.
		if (last > 0) {
			dir = lookupDir(options, file.substring(0, last));
			if (last < (file.length() - 1))
				path = file.substring(last + 1);
			else
				path = file.substring(last);
		} else {
			dir = options;
			if (last == 0) {
				if (file.length() > 1)
					path = file.substring(1);
				else
					path = file;
			} else
				path = file;
		}

		Vector v = dir.getAttributes();
		Object o;

		for (int i = (v.size() - 1); i >= 0; i--) {
			o = v.elementAt(i);
			if (o instanceof MidpAttributeList) {
				list = (MidpAttributeList) o;
				if (containFileName(list, path)) {
					return list.getAttribute(internalAttr);
				}
			} else {
				attr = (MidpAttribute) o;
				if (attr.getID() == 32775) {
					if (attr.stringValue().equals(path)) {
						return dir.getAttribute(internalAttr);
					}
				}
			}
		}
		return null;
	}

	protected static boolean containDirName(MidpAttributeList options,
			String dirName) {
		MidpAttribute attr = options
				.getAttribute(32779);
		if (attr != null) {
			if (dirName.equals(attr.stringValue()))
				return true;
		}
		return false;
	}

	/**
	 * Matches the name at any depth, not only among direct entries, so two files with the same
	 * name in different directories count as a match.
	 */
	protected static boolean containFileName(MidpAttributeList options,
			String fileName) {
		MidpAttribute attr = options
				.getAttribute(32775);
		if (attr != null) {
			if (fileName.equals(attr.stringValue()))
				return true;
		}

		Vector v = options.getAttributes();

		for (int i = v.size() - 1; i >= 0; i--) {
			Object o = v.elementAt(i);
			if (o instanceof MidpAttributeList) {
				if (containFileName((MidpAttributeList) o, fileName))
					return true;
			}
		}
		return false;
	}

	protected static boolean containDocBase(MidpAttributeList list,
			String docBase) {
		MidpAttribute attr;

		attr = list.getAttribute(32769);
		if (attr != null) {
			if (docBase.equals(attr.stringValue()))
				return true;
		}
		return false;
	}

	/**
	 * Applies one mode to every file under each document base. Nested lists without a base are
	 * searched recursively, and attributes outside any base group are ignored.
	 */
	protected void processWrapper(MidpAttributeList list, int how) {
		MidpAttribute attr = list
				.getAttribute(32769);
		Object o;

		if (attr != null) {
			reallyProcess(attr.stringValue(), list, how);
		} else {
			Vector v = list.getAttributes();

			for (int j = v.size() - 1; j >= 0; j--) {
				o = v.elementAt(j);

				if (!(o instanceof MidpAttributeList))
					continue;

				MidpAttributeList l = (MidpAttributeList) o;

				attr = l.getAttribute(32769);
				if (attr == null) {
					processWrapper(l, how);
					continue;
				}

				reallyProcess(attr.stringValue(), l, how);
			}
		}
	}

	/**
	 * really process the whole attribute list.
	 */
	protected void reallyProcess(String docBase, MidpAttributeList options,
			int how) {
		MidpAttribute attr;
		Vector v = options.getAttributes();
		Object o;
		MidpAttributeList list = options;

		for (int j = v.size() - 1; j >= 0; j--) {
			o = v.elementAt(j);
			// Reset on each pass because the previous element may have pointed options at a nested
			// file list.
			options = list;

			if (o instanceof MidpAttributeList) {
				// for this entry, work on the nested list holding the file
				options = (MidpAttributeList) o;
				attr = options.getAttribute(32779);

				if (attr == null) {
					attr = options.getAttribute(32775);
				} else {
					String dir;
					if (docBase == null) {
						dir = "/" + attr.stringValue();
					} else if (docBase.endsWith("/"))
						dir = docBase + attr.stringValue();
					else
						dir = docBase + "/" + attr.stringValue();
					reallyProcess(dir, options, how);
					continue;
				}
			} else
				attr = (MidpAttribute) o;

			if (attr == null || attr.getID() != 32775)
				continue;
			String path = fullURL(docBase, attr.stringValue());
			HttpReplyHeader h;
			switch (how) {
			case RemoveCached:
				h = wpool.lookupCached(path);
				if (h != null) {
					MidpAttribute lastMod = options
							.getAttribute(16390);

					// Compared in whole seconds. For example, an incoming 1000 against a cached
					// 1000500 ms gives 1000 ≤ 1000, so the name is removed. A missing incoming
					// value always removes it.
					if ((lastMod == null)
							|| (lastMod.longValue() <= (h.getLastModified() / 1000)))
						options.remove(attr);
				}
				break;
			case RemoveBeingCached:
				if (wpool.isBeingCached(path))
					options.remove(attr);
				break;
			case RemoveNotCached:
				if (!wpool.isCached(path)) {
					if (Logger.debug)
						Logger.debug(this, "Not cached " + path);
					// Removing the name attribute leaves that file's list without ID 32775, so a
					// later clean drops it unless it also holds a full URL.
					options.remove(attr);
				}
				break;
			case DoAction:

				WebFrame frame = wpool.lookupCached(path);

				if (frame != null) {
					MidpAttribute actAttr = options
							.getAttribute(4);
					// Only action value 5 triggers the handler here; any other action on a cached
					// resource is left alone.
					if ((actAttr != null)
							&& (actAttr.intValue() == 5)
							&& frame != null && handler != null) {
						handler.processResource(frame, (MidpEntity) frame
								.getSource());
					}
				}
				break;
			}
		}
	}

	/**
	 * Check the completion of the file list
	 */
	public boolean isComplete(MidpAttributeList list) {
		// Uses the same grouping as processWrapper. It returns true only when every listed file is
		// cached, and a list with no files counts as complete.
		MidpAttribute attr = list
				.getAttribute(32769);

		if (attr != null) {
			return isComplete(attr.stringValue(), list);
		} else {
			Vector v = list.getAttributes();
			Object o;

			for (int j = v.size() - 1; j >= 0; j--) {
				o = v.elementAt(j);
				if (!(o instanceof MidpAttributeList))
					continue;
				MidpAttributeList l = (MidpAttributeList) o;
				attr = l.getAttribute(32769);
				if (attr == null) {
					if (!isComplete(l))
						return false;
				} else {
					if (!isComplete(attr.stringValue(), l))
						return false;
				}
			}
			return true;
		}
	}

	/**
	 * Really check the completion of the file list
	 */
	protected boolean isComplete(String docBase, MidpAttributeList list) {
		// Directory paths are built as in reallyProcess. It stops at the first file that is not
		// cached.
		MidpAttribute attr;
		Vector v = list.getAttributes();
		Object o;

		for (int j = v.size() - 1; j >= 0; j--) {
			o = v.elementAt(j);

			if (o instanceof MidpAttributeList) {
				MidpAttributeList file = (MidpAttributeList) o;
				attr = file.getAttribute(32779);

				if (attr == null) {
					attr = file.getAttribute(32775);
				} else {
					String dir;
					if (docBase == null) {
						dir = "/" + attr.stringValue();
					} else if (docBase.endsWith("/"))
						dir = docBase + attr.stringValue();
					else
						dir = docBase + "/" + attr.stringValue();
					if (!isComplete(dir, file))
						return false;
					continue;
				}
			} else {
				attr = (MidpAttribute) o;
			}

			if (attr == null || attr.getID() != 32775)
				continue;
			String path = fullURL(docBase, attr.stringValue());

			if (!wpool.isCached(path))
				return false;
		}
		return true;
	}

	/** get all the URLs from the packet's options */
	public static Vector getURLs(MidpAttributeList options) {
		// Returns the files' full URLs in depth-first order; split relies on this order to drop
		// files from the end.
		Vector v = new Vector();

		getURLs(v, options, null);
		return v;
	}

	protected static void getURLs(Vector v, MidpAttributeList list,
			String docBase) {
		MidpAttributeList file;
		MidpAttribute attr;

		// A list's own base overrides the one inherited from above, so each document-base group
		// resolves against its own root.
		attr = list.getAttribute(32769);
		if (attr != null)
			docBase = attr.stringValue();

		Vector fileList = list.getAttributes();

		for (int i = 0; i < fileList.size(); i++) {
			Object o = fileList.elementAt(i);
			if (o instanceof MidpAttributeList) {
				file = (MidpAttributeList) o;
				// With no base yet, nested lists are searched as they are, and a file found this
				// way is returned as its bare name.
				if (docBase == null) {
					getURLs(v, file, docBase);
					continue;
				}
				attr = file.getAttribute(32779);
				if (attr != null) {
					String dir;
					if (docBase.endsWith("/"))
						dir = docBase + attr.stringValue();
					else
						dir = docBase + "/" + attr.stringValue();
					getURLs(v, file, dir);
					continue;
				}
				attr = file.getAttribute(32775);
			} else
				attr = (MidpAttribute) o;

			if (attr == null || attr.getID() != 32775)
				continue;
			String url = attr.stringValue();
			if (url != null) {
				if (docBase != null) {
					if (docBase.endsWith("/")) {
						if (url.startsWith("/"))
							url = docBase + url.substring(1);
						else
							url = docBase + url;
					} else {
						if (url.startsWith("/"))
							url = docBase + url;
						else
							url = docBase + "/" + url;
					}
				}
				v.addElement(url);
			}
		}
	}
}

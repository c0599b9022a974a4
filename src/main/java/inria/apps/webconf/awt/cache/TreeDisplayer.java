package inria.apps.webconf.awt.cache;

import inria.awt.TreeViewer;
import inria.util.Tree;
import inria.util.Utilities;
import inria.www.TocGenerator;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.util.StringTokenizer;
import java.util.Vector;

//
// Create a tree element for a url network object and print any
// necessary tree to symbolize the path of the object in the apropriate
// tree.
//
public class TreeDisplayer
       extends TreeViewer
{
    WebPool wpool;
    TocGenerator converter;
    private boolean showEmbedded = true;

    //
    // Create the main tree root and the TOC generator.
    //
    public TreeDisplayer (WebPool pool) {
	super(new Tree("root"));
	wpool = pool;
	converter = new TocGenerator(wpool);
    }

    //
    // Rebuild the tree from the table of contents of the cache.
    //
    public void generateTree() {
	// Rebuilds the cache table of contents first; with an empty table every existing node is
	// dropped.
	converter.generateToc(showEmbedded);
	Vector toc = converter.getToc();
	if (toc == null || toc.size() <= 0) {
	    tree.clear();
	    return;
	}

	Vector children = tree.children();
	// Clean invalid subtrees
	if (children != null) {
	    for (int i = children.size() - 1; i >= 0; i--) {
		Tree t = (Tree) children.elementAt(i);
		if (clean(t) == false)
		    children.removeElement(t);
	    }
	}
    
	for (int i = 0; i < toc.size(); i++) {
	    WebFrame w = (WebFrame) toc.elementAt(i);
	    String wurl = w.getURL();
	    String root = Utilities.getURLRoot(wurl);
	    Tree t = lookupRoot(tree, root);
	    if (t == null) {
		t = new Tree(root);
		tree.append(t);
	    }

	    // Path after the URL root; a bare root URL gets only its root node.
	    String url = wurl.substring(root.length());
	    if (url == null || url.length() == 0) 
		continue;

	    Tree tt = createPath(t, url);
	    // Marks the node as a cached object.
	    tt.setType(1);
	}
    }
    
    /**
     * Returns true when the subtree still holds at least one cached leaf, pruning dead children as
     * it goes. The index is stepped back after each removal so the next child is not skipped.
     */
    private boolean clean(Tree tree) {
	boolean valid = false;
	Vector children = tree.children();
	if (children != null) {
	    for (int i = 0; i < children.size(); i++) {
		Tree child = (Tree) children.elementAt(i);
		if (clean(child) == true)
		    valid = true;
		else {
		    tree.remove(child);
		    i--;
		}
	    }

	    return valid;
	}

	// Leaf in the tree. Get URL and contact cache to verify.

	StringBuffer url = new StringBuffer();
	url.append(tree.toString());

	// Joins path segments the same way CacheFrame.getURL does, so the URL matches the key in the
	// pool.
	Tree temp = tree.getParent();
	while (temp.getParent() != null) {
	    if (!temp.toString().endsWith("/")) {
		if (!url.toString().startsWith("/")) {
		    if (url.length() > 0) {
			url.insert(0, "/");
		    }
		}
	    }
	    url.insert(0, temp.toString());
	    temp = temp.getParent();
	}

	// This subtree is still valid.
	if (wpool.isCached(url.toString()) == true) {
	    return true;
	}

	return valid;
    }
    
    //
    // Find the URL root tree inside the current tree.
    //
    private Tree lookupRoot(Tree t, String url) {
	Vector children = t.children();
	if (children == null)
	    return null;
    
	for (int i = 0; i < children.size(); i++) {
	    Tree o = (Tree) children.elementAt(i);
	    if (o.getNode().toString().equals(url)) {
		return o;
	    }
	}
	return null;
    }
  
    //
    // Take the url accoring to the root and split it in subtrees and create
    // a path in the tree for that url.
    //
    private Tree createPath(Tree t, String url) {
	// A lone "/" is kept as its own child node rather than tokenized away.
	if (url.equals("/")) {
	    return lookup(t, url);
	}
	else {
	    Tree temp = t;
	    StringTokenizer tokens = new StringTokenizer(url, "/");
	    while (tokens.hasMoreTokens()) {
		temp = lookup(temp, tokens.nextToken());
	    }
  
	    // A trailing slash becomes an extra "/" child, so "a/" and "a" map to different nodes.
	    if (url.endsWith("/"))
		return lookup(temp, "/");
	    else 
		return temp;
	}
      
    }
  
    //
    // Lookup tree s inside tree t and if not found, create it return the
    // reference to that tree.
    //
    private Tree lookup(Tree t, String s) {
	// Returns the first child whose text equals s, or appends a new one, so repeated paths share
	// nodes.
	Vector children = t.children();
	Tree temp;
	if (children != null) {
	    for (int i = 0; i < children.size(); i++) {
		temp = (Tree) children.elementAt(i);
		if (temp.getNode().toString().equals(s)) {
		    return temp;
		}
	    }
	}

	temp = new Tree(s);
	t.append(temp);
	return temp;
    }

}

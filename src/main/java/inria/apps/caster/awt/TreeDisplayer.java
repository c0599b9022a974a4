/*
 * Shows one channel's table of contents as a tree of URLs under a fixed "root" node. The levels
 * below it are the channel node, one node per URL root, then one node per path segment, with
 * type-1 leaves for each page. updateIndex rebuilds the tree from the channel's TOC. It first
 * prunes every branch whose leaves are no longer cached, then adds paths for each TOC entry.
 * getSelectedURL and clean turn a node back into a URL by joining the labels from the URL-root
 * level down to that node.
 */
package inria.apps.caster.awt;

import inria.awt.TreeViewer;
import inria.gib.awt.ChannelTOC;
import inria.gib.file.FileChannelServer;
import inria.util.Tree;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.util.StringTokenizer;
import java.util.Vector;

public class TreeDisplayer extends TreeViewer {

  private FileChannelServer chan;
  private ChannelTOC toc;
  private int curIndex = -1;
  private boolean showEmbedded = false;

  public TreeDisplayer () {
    super(new Tree("root"));
  }

  /**
   * Only a different channel triggers a rebuild; passing the same one again does nothing.
   */
  public void setChannel(FileChannelServer cs) {
    if (chan != cs) {
      chan = cs;
      updateIndex();
    }
  }

  public void updateIndex() {
    if (chan == null) return;
    Tree channelTree;
    // The first call creates the channel node as the root's only child and opens it; later calls
    // reuse the root's first child.
    if (tree.isEmpty()) {
      channelTree = new Tree(chan);
      tree.append(channelTree);
      channelTree.open();
    }
    else {
      channelTree = (Tree) tree.children().elementAt(0);
    }
    generateTree(channelTree);
    repaint();
  }

  public void generateTree(Tree channelTree) {
    Vector v = chan.getTOC(true);
    // A null or empty TOC clears everything under the channel node.
    if (v == null || v.size() <= 0) {
      channelTree.clear();
      return;
    }
    
    Vector children = channelTree.children();
    if (children != null) {
      // Walks backwards so removing a child does not shift the ones still to visit.
      for (int i = children.size() - 1; i >= 0; i --) {
	Tree t = (Tree) children.elementAt(i);
	if (! clean(t)) children.removeElement(t);
      }
    }

    for (int i = 0; i < v.size(); i++) {
      String url = ((WebFrame)v.elementAt(i)).getURL();
      String dir = Utilities.getURLRoot(url);
      Tree hostRoot = lookupRoot(channelTree, dir);
      if (hostRoot == null) {
	hostRoot = new Tree(dir);
	channelTree.append(hostRoot);
      }
      // The part of the URL after its root becomes the path of nodes. An empty remainder adds only
      // the URL-root node and no leaf.
      String file = url.substring(dir.length());
      if (file != null && file.length() != 0) {
	Tree leaf = createPath(hostRoot, file); 
	leaf.setType(1);
      }
    }
  }

  /**
   * Returns true if the subtree should stay. A node with children survives only if at least one
   * child survives, and failing children are removed as it goes, with i stepped back to revisit
   * the shifted slot. A node with a non-null but empty child list therefore returns false. A node
   * whose children are null is a leaf and is kept only if the channel reports its rebuilt URL as
   * cached.
   */
  private boolean clean(Tree tree) {
    Vector children = tree.children();
    boolean g = false;
    if (children != null) {
      for (int i = 0; i < children.size(); i ++) {
	Tree leaf = (Tree) children.elementAt(i);
	if (! clean(leaf)) {
	  tree.remove(leaf);
	  i --;
	}
	else g = true;
      }
    }
    else {
      StringBuffer sb = new StringBuffer();
      sb.append(tree.toString());
      Tree parent = tree.getParent();

      // Stops below the channel node, so the URL starts at the URL-root label. Example: the labels
      // "h/", "a", "b.html" give "b.html", then "a/b.html", then "h/a/b.html", with no slash added
      // after a label that already ends in "/".
      while (parent.getParent() != null && parent.getParent().getParent() != null) {
	if (! parent.toString().endsWith("/") && 
	    !sb.toString().startsWith("/") && sb.length() > 0) 
	  sb.insert(0, "/");
	sb.insert(0, parent.toString());
	parent = parent.getParent();
      }
     
      if (chan.isCached(sb.toString())) 
	g = true;
    }
    return g;
  }

  private Tree lookupChannel(FileChannelServer cs) {
    Vector children = tree.children();
    if (children == null) return null;
    for (int i = 0; i < children.size(); i ++) {
      Tree t = (Tree) children.elementAt(i);
      if (t.getNode() == cs) return t;
    }
    return null;
  }
    
  private Tree lookupRoot(Tree root, String host) {
    Vector children = root.children();
    if (children == null) return null;
    for (int i = 0; i < children.size(); i ++) {
      Tree t = (Tree) children.elementAt(i);
      if (t.getNode().toString().equals(host)) return t;
    }
    return null;
  }

    /**
     * Finds or creates one node per "/"-separated segment; StringTokenizer skips empty tokens, so
     * "a//b" maps like "a/b". A trailing slash adds a "/" child. For example, "a/b/" ends at the
     * node path a → b → "/", and the bare path "/" maps to a single "/" child.
     */
    private Tree createPath(Tree root, String path){
	if (path.equals("/")) {
	    return lookup(root, path);
	}

	StringTokenizer stok = new StringTokenizer(path, "/");
	Tree tmp = root;
	while (stok.hasMoreTokens()) {
	    String name = stok.nextToken();
	    tmp = lookup(tmp, name);
	}
	if (path.endsWith("/")) {
	    tmp = lookup(tmp, "/");
	}
	return tmp;
    }

  /**
   * Returns the first child whose label equals id, or appends a new child with that label, so
   * repeated paths share nodes.
   */
  private Tree lookup(Tree parent, String id) {
    Vector children = parent.children();
    if (children != null) {
      for (int i = 0; i < children.size(); i ++) {
	Tree t = (Tree) children.elementAt(i);
	if (t.getNode().toString().equals(id)) {
	  return t;
	}
      }
    }

    Tree node = new Tree(id);
    parent.append(node);
    return node;
  }


  /**
   * Uses the same label join as clean, starting from the selected node. Selecting the channel node
   * or the root yields an empty string; with no selection it returns null.
   */
  public String getSelectedURL() {
    Tree seltree = getSelected();
    if (seltree == null) return null;
    StringBuffer sb = new StringBuffer();
    Tree parent = seltree;

    while (parent.getParent() != null && parent.getParent().getParent() != null) {
      if (! parent.toString().endsWith("/") && 
	  !sb.toString().startsWith("/") && sb.length() > 0) 
	sb.insert(0, "/");
      sb.insert(0, parent.toString());
      parent = parent.getParent();
    }
    
    return sb.toString();
  }
}

/*
 * Shows the subscribed file channels as a tree with one child of the root per channel client.
 * Under each client sits one node per URL root, and below that one node per path segment down to
 * the objects. updateList syncs the tree with the manager: it drops channels that are gone, adds
 * new ones, and regenerates each channel's subtree from its table of contents. showSubscribedList
 * does that only while the tree is still empty.
 */
package inria.apps.tuner.awt;

import inria.awt.TreeViewer;
import inria.gib.awt.ChannelTOC;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannelClient;
import inria.util.Tree;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.util.StringTokenizer;
import java.util.Vector;

public class TreeDisplayer extends TreeViewer {
   private ChannelClientManager chanman;
   private ChannelTOC toc;
   private int curIndex = -1;
   private Vector channels;
   private boolean showEmbedded = false;

   public TreeDisplayer(ChannelClientManager chanman) {
      super(new Tree("root"));
      this.chanman = chanman;
   }   

   public void showSubscribedList() {
      // Later calls only repaint, so changes after the first build need an explicit updateList.
      if (tree.isEmpty()) {
	 updateList();
      }
      repaint();
   }

   public void updateList() {
      channels = chanman.getFileChannelClients();

      // remove deleted channels from the tree
      Vector kids = tree.children();
      if (kids != null) {
	 // Walking from the end keeps the remaining indices valid whether or not removing a child
	 // shrinks kids.
	 for (int i = kids.size() - 1; i >= 0; i--) {
	    Tree child = (Tree) kids.elementAt(i);
	    boolean nofile = true;
	    for (int j = 0; j < channels.size(); j++) {
	       FileChannelClient client = (FileChannelClient)
		  channels.elementAt(j);
	       // Matching is by identity, so a distinct but equal client object counts as gone.
	       if (client == child.getNode()) {
		  nofile = false;
		  break;
	       }
	    }
	    if (nofile) {
	       tree.remove(child);
	    }
	 }
      }

      // add the data to the trees
      for (int i = 0; i < channels.size(); i++) {
	 FileChannelClient client = (FileChannelClient)
	    channels.elementAt(i);
	 Tree node = lookupChannel(client);
	 if (node == null) {
	    node = new Tree(client);
	    tree.append(node);
	 }
	 generateTree(client, node);
      }
   }

   public void generateTree(FileChannelClient client, Tree node) {
      // Contents are always fetched with embedded objects included, and a null or empty result
      // empties the whole channel node.
      Vector toc = client.getTOC(true);
      if (toc == null || toc.size()<=0) {
	 node.clear();
	 return;
      }

      Vector kids = node.children();
      if (kids != null) {
	 // remove deleted object
	 for (int i = kids.size()-1; i >= 0; i--) {
	    Tree child = (Tree) kids.elementAt(i);
	    if (!clean(child)) {
	       kids.removeElement(child);
	    }
	 }
      } 

      for (int j = 0; j < toc.size(); j++) {
	 WebFrame frame = (WebFrame) toc.elementAt(j);
	 String url = frame.getURL();
	 String root = Utilities.getURLRoot(url);
	 Tree rootNode = lookupRoot(node, root);
	 if (rootNode == null) {
	    rootNode = new Tree(root);
	    node.append(rootNode);
	 }
	 // leaf is the URL with its first root.length() characters cut off, and an empty leaf leaves
	 // only the root node.
	 String leaf = url.substring(root.length());
	 if (leaf != null && leaf.length() != 0) {
	    // Only the last node of the path gets type 1; intermediate segment nodes are left
	    // untouched.
	    createPath(rootNode, leaf).setType(1);
	 }
      }
   }

   /**
    * Returns whether the subtree still holds a cached object. An inner node survives if any child
    * survives, and children that fail are removed. A leaf survives if the path rebuilt from its
    * ancestors is cached by the owning channel.
    */
   private boolean clean(Tree node) {
      Vector kids = node.children();
      if (kids != null) {
	 boolean ret = false;
	 for (int i = 0; i < kids.size(); i++) {
	    Tree child = (Tree) kids.elementAt(i);
	    if (clean(child) == true) {
	       ret = true;
	    } else {
	       node.remove(child);
	       // Stepping i back revisits slot i, which after the removal holds the next child.
	       i--;
	    }
	 }
	 return ret;
      } else {
	 StringBuffer path = new StringBuffer();
	 path.append(node.toString());

	 // build the path
	 Tree parent = node.getParent();
	 // The loop stops once parent is the channel node, whose parent is the tree root. For a leaf
	 // "b.html" under "a" under root "R" the path becomes "R/a/b.html", and a "/" leaf under "a"
	 // gives "a/".
	 while (parent.getParent() != null &&
		parent.getParent().getParent() != null) {
	    if (!parent.toString().endsWith("/") &&
		!path.toString().startsWith("/") && path.length()>0) {
	       path.insert(0, "/");
	    }
	    path.insert(0, parent.toString());
	    parent = parent.getParent();
	 }

	 // does the channel owning the node has the object?
	 FileChannelClient client = (FileChannelClient) parent.getNode();
	 if (client.isCached(path.toString())) {
	    return true;
	 } else {
	    return false;
	 }
      }
   }

   private Tree lookupChannel(FileChannelClient client) {
      Vector kids = tree.children();
      if (kids == null) {
	 return null;
      }
      for (int i = 0; i < kids.size(); i++) {
	 Tree child = (Tree)kids.elementAt(i);
	 // Channel nodes are matched to clients by identity.
	 if (child.getNode() == client) {
	    return child;
	 }
      }
      return null;
   }

   private Tree lookupRoot(Tree node, String root) {
      Vector kids = node.children();
      if (kids == null) {
	 return null;
      }
      for (int i = 0; i < kids.size(); i++) {
	 Tree child = (Tree)kids.elementAt(i);
	 // URL roots are matched by the string form of each child's node.
	 if (child.getNode().toString().equals(root)) {
	    return child;
	 }
      }
      return null;
   }

   /**
    * Example: "/a/b/" yields tokens a and b, then one more "/" child, giving a → b → "/". A path
    * of exactly "/" yields a single "/" child, and StringTokenizer skips the empty pieces between
    * doubled slashes.
    */
   private Tree createPath(Tree node, String path) {
      if (path.equals("/")) {
	 return lookup(node, path);
      }

      StringTokenizer stok = new StringTokenizer(path, "/");
      while (stok.hasMoreTokens()) {
	 node = lookup(node, stok.nextToken());
      }
      // a trailing '/' is significative => one more child
      if (path.endsWith("/")) {
	 node = lookup(node, "/");
      }

      return node;
   }

   /**
    * Reuses the child whose node string equals the name, or appends a new one, so repeated paths
    * share nodes instead of duplicating them.
    */
   private Tree lookup(Tree node, String path) {
      Vector kids = node.children();
      if (kids != null) {
	 for (int i = 0; i < kids.size(); i++) {
	    Tree child = (Tree) kids.elementAt(i);
	    if (child.getNode().toString().equals(path)) {
	       return child;
	    }
	 }
      }

      Tree child = new Tree(path);
      node.append(child);
      return child;
   }
}

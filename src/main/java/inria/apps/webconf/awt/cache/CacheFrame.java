/*
 * Shows the web pool's cache as a tree of URLs and lets the user clear, delete or inspect entries.
 * The two menus call back into quit, clear, delete and properties. Delete and properties rebuild a
 * URL from the selected node by walking up to the root, then ask the pool to remove or look up
 * that URL. A node the pool holds as a cached frame opens an item dialog, any other node a
 * container dialog with its leaf count and summed content lengths. Clearing rebuilds the whole
 * tree from the pool, while a single delete prunes just the selected node.
 */
package inria.apps.webconf.awt.cache;

import inria.awt.FontSet;
import inria.util.Tree;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.awt.Color;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

public class CacheFrame
  extends Frame
  implements ActionListener, WindowListener {  
    
  WebPool wpool;
  CacheFileMenu  filem;
  CacheEditMenu  editm;
  TreeDisplayer tree;

  public CacheFrame(WebPool wpool ) {
    super("WebConf Cache");

    addWindowListener(this);
    setBackground(Color.lightGray);
  
    this.wpool = wpool;

    createMenuBar();

    tree = new TreeDisplayer(this.wpool);
    add(tree);
    pack();
    // pack() runs first so the tree is laid out, then a fixed size chosen by font size replaces
    // the packed size.
    if (FontSet.getFontSize() > 10) {
      setSize(400,390);
    } else {
      setSize(360,370);
    }
    show();
  }

 private void createMenuBar() {
   MenuBar mb = new MenuBar();
   mb.setFont(FontSet.getFont());
  
   filem = new CacheFileMenu( this);
   mb.add(filem);

   editm = new CacheEditMenu( this);
   mb.add(editm);

   setMenuBar(mb);
 }

 public void quit() {
   setVisible(false);
 }

 public void clear() {
   wpool.clearCache();
   refreshWindow();
 }

 public void delete() {
   // With nothing selected this does nothing; otherwise the path is built by the same rule as
   // getURL.
   Tree t = tree.getSelected();
   if (t == null)
     return;
   StringBuffer buffer = new StringBuffer();
   Tree temp = t;
   while( temp.getParent() != null) {
     if (!temp.toString().endsWith("/")) {
       if (!buffer.toString().startsWith("/")) {
         if (buffer.length() > 0)
           buffer.insert(0,"/");
       }
     }
       buffer.insert(0,temp.toString());
       temp = temp.getParent();
     }
   // Selecting the root gives an empty path, so the root is never removed.
   if (buffer.length() > 0) {
     // A leaf removes one entry; an inner node passes its URL to clearCache(String). The node is
     // then cut from the tree and repainted, without regenerating the tree from the pool.
     if(t.isLeaf())
       wpool.removeEntry(buffer.toString() );
     else
       wpool.clearCache(buffer.toString());   
     t.getParent().remove(t);
     tree.repaint();
   }
 }

 public void properties() {
   Tree treeSelection = tree.getSelected();
   if (treeSelection == null)
     return;
   String url = getURL(treeSelection);
   WebFrame property = wpool.lookupCached(url);
   if (property != null)
     placePopWindow(new ItemProperties(this, property, wpool.getSource(url)));
   else {
     // When the pool has no frame for this URL, the node is treated as a container and its subtree
     // is summarised recursively.
     int size = numberOfLeaves(treeSelection);
     int bytes = bytes(treeSelection);
     placePopWindow(new Container( this, treeSelection.toString(), size,
                                   bytes));
   }
 }

 /**
  * Sums getContentLength of each leaf in the subtree that the pool still has cached; leaves it
  * cannot find add nothing.
  */
 protected int bytes( Tree tree ) {
   Vector children = tree.children();
   int count = 0;
   if (children != null) {   
     for (int i = 0; i < children.size(); i++) {
       Tree t = (Tree) children.elementAt(i);
       if (t.isLeaf()) {
         String url = getURL(t);
         HttpReplyHeader h = wpool.lookupCached(url);		
         if (h != null) 
           count += h.getContentLength();
       }
       else 
         count += bytes( t );       
     }
   }
   return count;
 }

 /**
  * Counts leaves under the node, not the node itself, so a node with no children gives 0.
  */
 protected int numberOfLeaves( Tree tree ) {
   Vector children = tree.children();
   int count = 0;
   if (children != null) {   
     for (int i = 0; i < children.size(); i++) {
       Tree t = (Tree) children.elementAt(i);
       if (t.isLeaf())
         count++;
       else 
         count += numberOfLeaves( t );       
     }
   }
   return count;
 }

 protected String getURL(Tree tree ) {
   Tree temp = tree;
   StringBuffer url = new StringBuffer();
   while( temp.getParent() != null) {
     if (!temp.toString().endsWith("/")) {
       if (!url.toString().startsWith("/")) {
         if (url.length() > 0)
           url.insert(0,"/");
       }
     }
     url.insert(0, temp.toString());
     temp = temp.getParent();
   }
   return url.toString();
 }

 public synchronized void refreshWindow() {
   tree.generateTree();
   tree.repaint();
 }

 /**
  * Places the popup at the frame's top-left corner, moved to no less than (20,20) so it stays on
  * screen.
  */
 public void placePopWindow(Window win) {
   Rectangle  rect = getBounds();
   if (rect.x < 20) rect.x=20;
   if (rect.y < 20) rect.y=20;
   win.setLocation(rect.x,rect.y);
   win.pack();
   win.show();
 }

  //---------- Event handling
  public void windowOpened(WindowEvent e) {}
  /**
   * Closing the window hides it, as the Close menu item does.
   */
  public void windowClosing(WindowEvent e) { quit(); }
  public void windowClosed(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}
  public void actionPerformed(ActionEvent e) {}

}

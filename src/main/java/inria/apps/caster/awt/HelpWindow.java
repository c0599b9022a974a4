/*
 * Shows a non-modal dialog with fixed, read-only help text above a Dismiss button that hides and
 * disposes it.
 */
package inria.apps.caster.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpWindow extends Dialog implements ActionListener {

  Button      dismiss;

  public HelpWindow (Frame frame) {

    super (frame, "Caster Help", false);

    setLayout (new BorderLayout ());
    // Zero rows and columns let the layout size the area. With scrollbars disabled, text beyond
    // the visible area cannot be scrolled to.
    TextArea status = new TextArea("", 0, 0, TextArea.SCROLLBARS_NONE);
    status.setEditable(false);
    add ("North", status);

    dismiss = new Button("Dismiss");
    add ("South", dismiss);
    dismiss.addActionListener(this);
    status.append("WebCaster-2.8b6 - Copyright ExampleLab, 1997/1998.\n\n");
    status.append("For more help information, please go to\n\n");
    status.append("   http://docs.example/doc/index.html\n\n");
    status.append("Bugs and suggestions could be sent to support@docs.example\n");
  }


  public void actionPerformed (ActionEvent e) {
    if (e.getSource() instanceof Button) {

      Button b = (Button) e.getSource();
      if (b == dismiss) {
        // Disposing releases the native window. The help menu builds a new dialog for each
        // request, so none is reused.
        setVisible (false);
        dispose ();
        return;
      }
    }
  }

  /**
   * Replaces the dialog's insets with fixed margins, 30 pixels at the top and 10 on the other
   * sides, whatever the window decorations report.
   */
  public Insets getInsets() {
    return new Insets(30, 10, 10, 10);
  }
}

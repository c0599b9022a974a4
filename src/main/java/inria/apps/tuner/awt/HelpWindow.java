/*
 * Non-modal help dialog that shows fixed, read-only text in a scrolling area. A Dismiss button
 * hides and disposes it, so a new window is built each time help is opened.
 */
package inria.apps.tuner.awt;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpWindow extends Dialog implements ActionListener {
    Button dismiss;
  
  public HelpWindow(Frame parent) {
    super(parent, "Tuner Help", false);
    GridBagLayout layout=new GridBagLayout();
    setLayout(layout);
    GridBagConstraints constraints=new GridBagConstraints();
    constraints.fill=GridBagConstraints.BOTH;
    constraints.weightx=1.0;
    constraints.weighty=1.0;
    
    TextArea help=new TextArea("", 15, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
    help.setEditable(false);

    help.append("WebTuner-2.8b6 - Copyright Example Lab, 1997/1998.\n\n");
    help.append("To receive information, one should explicitly subscribe to the channels\n");
    help.append("of interest.\n\n");
    help.append("To view received information, please use a Web browser and load \n");
    // Built from the localhost.name and localport system properties when the window is created.
    // HttpConfigPanel.ok() updates localport, so the text shows the port that was current then, or
    // "null" if the property is unset.
    help.append("http://"+System.getProperty("localhost.name")+":"+System.getProperty("localport")+"/.\n\n"); 
    help.append("For more help information, please go to\n\n");
    help.append("   http://docs.tuner.example/doc/index.html\n\n");
    help.append("Bugs and suggestions could be sent to support@tuner.example\n");
    
    
    dismiss=new Button("Dismiss");
    dismiss.addActionListener(this);

    constraints.gridwidth=GridBagConstraints.REMAINDER;
    layout.setConstraints(help, constraints);
    add(help);
    // Only the text area takes extra vertical space; the button keeps its height.
    constraints.weighty=0.0;
    layout.setConstraints(dismiss, constraints);
    add(dismiss);
  }
  
  public void actionPerformed(ActionEvent e) {
    if (!(e.getSource() instanceof Button))
      return;
    
    if ((Button)e.getSource()==dismiss) {
      setVisible(false);
      dispose();
    }
  }
  
  /**
   * Fixed margins, with a larger top margin.
   */
  public Insets getInsets() {
    return(new Insets(30, 10, 10, 10));
  }
}

package inria.apps.tuner.awt;

import inria.gib.awt.ChannelSelector;
import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelException;

import java.awt.event.ActionEvent;

/**
 * A channel selector that subscribes to the channel
 * chosen by the user.
 */
public class FileChannelSelector extends ChannelSelector {

	// The window that owns this selector.
	GUI parent;

	// constructs a selector for the given parent
	// window over the given Channel Manager
	public FileChannelSelector(GUI gui, ChannelClientManager chanman) {
		super(chanman);
		parent = gui;
	}

	// Called when the User has chosen a channel.
	public void actionPerformed(ActionEvent e) {
		subscribeSelected();
	}

	// Subscribe to the channel selected by the user.
	public void subscribeSelected() {
		// A negative index means nothing is selected, so the call does nothing.
		int slot = chanlist.getSelectedIndex();
		if (slot < 0)
			return;

		// Subscription is by list position, so the list must stay in manager order.
		try {
			((ChannelClientManager) chanman).subscribe(slot);
		}
		catch (ChannelException ce) {
			// A failed subscribe is reported in a popup rather than being passed on to the caller.
			MessageDialog m = new MessageDialog(parent, "Error",
						    new String[] {
						    	"ChannelException",
						    	ce.getMessage()
						    });
			parent.placePopWindow(m);
		}
	}
}

/*
 * A form panel for creating or editing a file-based channel announcement: it lays out attribute
 * editors and choices in a grid, fills them from a channel, and on OK copies them back, validates
 * the result and registers new channels. createNewChannel or editChannel must run before OK, since
 * both set the currentChan and mode that ok() relies on; they differ in whether group and port can
 * be edited. showChannel maps channel values onto widgets, ok() maps them back field by field and
 * reports any refusal through parent.showStatus. Cancel drops the channel and resets the mode, and
 * a successful OK or Cancel returns the GUI to view mode 0.
 */
package inria.apps.caster.awt;

import inria.awt.AttributeChoice;
import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.awt.MessageDialog;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelRegistry;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelServer;
import inria.net.sap.SapException;
import inria.net.sap.SapMedia;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.UnknownHostException;

public class ChannelEditor extends Panel implements MouseListener, ActionListener {

    ChannelServerManager chanman;
    GUI parent;
    IconLabel title;
    
    AttributeEditor channame;
    AttributeEditor publisher;
    AttributeEditor url;
    AttributeEditor logo;
    AttributeEditor email;
    AttributeEditor phone;
    AttributeEditor group;
    AttributeEditor port;
    AttributeEditor band;
    AttributeChoice hidden;
    AttributeChoice scope;
    /**
     * ok() compares the selected scope text to these exact strings to choose TTL 15, 63 or 127, so
     * each label must stay in step with the TTL it maps to.
     */
    static String scopeSite = "Local (ttl 15)";
    static String scopeRegion = "Region (ttl 63)";
    static String scopeWorld = "World (ttl 127)";
    AttributeChoice signerID;
    AttributeChoice pubKey;
    /**
     * Entry 0 of both key choices; ok() tests the selected text against it by equality to decide
     * whether to store null.
     */
    static String noKey = "None";
    static String uriKey = "URL";
    static String promptKey = "Prompt";

    AttributeChoice subscription;
    AttributeChoice category;
    AttributeChoice audience;

    TextArea descrip;

    /**
     * Text shown in the dialog opened by mouseReleased.
     */
    String info;

    Color bgColor;
    
    Panel buttons;
    Button ok;
    Button dismiss;

    public static final int EDIT_MODE = 1;
    public static final int CREATE_MODE = 2;

    /**
     * Holds -1 until createNewChannel or editChannel sets one of the two constants above.
     */
    int mode = -1;

    FileChannelServer currentChan;

    public ChannelEditor(GUI parent, ChannelServerManager chanman) {

	this.parent = parent;
	this.chanman = chanman;
	
	setFont(FontSet.getFont());

	GridBagLayout gridbag = new GridBagLayout();
	setLayout(gridbag);
	
	GridBagConstraints c = new GridBagConstraints();

	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;

	title = new IconLabel("No name");
	title.setIcon(chanman.getDefaultLogo());
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(title,c);

	// Label width taken from "Public Key:" plus 4 pixels, shared by the left-column fields so
	// their labels line up.
	int fw = getFontMetrics(getFont()).stringWidth("Public Key:") + 4;

	channame = new AttributeEditor("Ch. Name:",fw);
	// Rows are built in pairs: gridwidth 1 places a field in the left column and REMAINDER ends
	// the row. The one constraints object is reused, so each setting, weightx included, carries
	// over to later widgets until it is set again.
	c.gridwidth = 1;
	c.weightx = 1.0;
	gridbag.setConstraints(channame,c);
	add(channame);
	channame.addActionListener(this);

	email = new AttributeEditor("Email:",40);
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(email,c);	
	add(email);

	publisher = new AttributeEditor("Publisher:",fw);
	c.gridwidth = 1;
	gridbag.setConstraints(publisher,c);
	add(publisher);

	phone = new AttributeEditor("Phone:",40);
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(phone,c);	
	add(phone);

	url = new AttributeEditor("URL:",fw);
	c.gridwidth = 1;
	gridbag.setConstraints(url,c);
	add(url);

	logo = new AttributeEditor("Logo:",40);
	c.gridwidth = 1;
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(logo,c);	
	add(logo);
	logo.addActionListener(this);

	// Category defaults to whichever registry entry matches "Test" case-insensitively; with no
	// match the choice keeps its initial selection.
	category = new AttributeChoice("Category:",fw,true);
	for (int i = 0; i < ChannelRegistry.category.length; i++) {
	    category.addChoice(ChannelRegistry.category[i],i);
	    if (ChannelRegistry.category[i].equalsIgnoreCase("Test")) {
		category.setChoice(i);
	    }
	}
	c.gridwidth = 1;
	gridbag.setConstraints(category,c);	
	add(category);

	hidden = new AttributeChoice("Hide:",40,false);
	hidden.addChoice("No",0);
	hidden.addChoice("Yes",1);
	c.gridwidth = 1;
	c.weightx = 0.5;
	gridbag.setConstraints(hidden,c);	
	add(hidden);

	band = new AttributeEditor("kbits/s:");
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.5;
	gridbag.setConstraints(band,c);	
	add(band);

	audience = new AttributeChoice("Audience:",fw,true);
	for (int i = 0; i < ChannelRegistry.audience.length; i++) {
	    audience.addChoice(ChannelRegistry.audience[i],i);
	}
	c.weightx = 1.0;
	c.gridwidth = 1;
	gridbag.setConstraints(audience,c);	
	add(audience);

	group = new AttributeEditor("Group:",40);
	c.gridwidth = 1;
	c.weightx = 0.7;
	gridbag.setConstraints(group,c);	
	add(group);

	port = new AttributeEditor("Port:");
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.3;
	gridbag.setConstraints(port,c);	
	add(port);

	subscription = new AttributeChoice("Subscript.:",fw,false);
	for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
	    subscription.addChoice(ChannelRegistry.subscription[i],i);
	}	
	c.weightx = 1.0;
	c.gridwidth = 1;
	gridbag.setConstraints(subscription,c);	
	add(subscription);

	scope = new AttributeChoice("Scope:",40,true);
	scope.addChoice(scopeSite,0);
	scope.addChoice(scopeRegion,1);
	scope.addChoice(scopeWorld,2);
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(scope,c);	
	add(scope);

	pubKey = new AttributeChoice("Public Key:",fw,true);
	pubKey.addChoice(noKey,0);
	pubKey.addChoice(uriKey,1);
	pubKey.addChoice(promptKey,2);
	
	c.gridwidth = 1;
	gridbag.setConstraints(pubKey,c);	
	add(pubKey);

	// Only "None" is offered; showChannel selects index 1 with the signer text when a channel
	// carries one.
	signerID = new AttributeChoice("Signer:",40,true);
	signerID.addChoice(noKey,0);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.4;
	gridbag.setConstraints(signerID,c);	
	add(signerID);

	Label l1 = new Label("Description:");
	l1.setFont(FontSet.getFont());
	// These insets carry over to the description area and the button row, since neither resets
	// them.
	c.insets = new Insets(4,10,0,0);
	c.weightx = 1.0;
	gridbag.setConstraints(l1,c);
	add(l1);

	descrip = new TextArea("",5,30,TextArea.SCROLLBARS_NONE);
	descrip.setFont(FontSet.getFont());
	c.weighty = 1.0;
	c.insets = new Insets(0,10,0,0);
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(descrip,c);
	add(descrip);

	buttons = new Panel();
	buttons.setLayout(new FlowLayout());
	// Weighty goes back to 0 so that the description area alone takes spare vertical space.
	c.weighty = 0.0;
	gridbag.setConstraints(buttons,c);
	add(buttons);

	ok = new Button("  OK  ");
	ok.setFont(FontSet.getFont());
	ok.addActionListener(this);
	buttons.add(ok);

	dismiss = new Button("Cancel");
	dismiss.setFont(FontSet.getFont());
	dismiss.addActionListener(this);
	buttons.add(dismiss);

    }


    public int getMode() {
	return mode;
    }


    public void createNewChannel() {

	// The new channel comes from the manager and is not registered until ok() succeeds in create
	// mode.
	currentChan = chanman.newFileChannelServer();
	showChannel(currentChan);
	mode = CREATE_MODE;

	group.setEditable(true);
	port.setEditable(true);

    }


    /**
     * Group and port are locked while editing, so an existing channel keeps its address and port.
     */
    public void editChannel(FileChannelServer currentChan) {

	this.currentChan = currentChan;
	showChannel(this.currentChan);
	mode = EDIT_MODE;

	group.setEditable(false);
	port.setEditable(false);

    }


    public void showChannel(Channel chan) {

	publisher.setValue(chan.getPublisher());

	if (chan.getName() != null) {
	    channame.setValue(chan.getName());
	    title.setLabel(chan.getName());
	}
	else {
	    channame.setValue("");
	    title.setLabel("");
	}

	String logoFile = null;

	// Prefers the cached copy of the channel's logo, falling back to the manager's default when
	// the channel has no logo or no cached file.
	if (chan.getLogo() != null) {
	    logoFile = chanman.getCacheFile(chan.getLogo());
	}
	if (logoFile == null) {
	    logoFile = chanman.getDefaultLogo();
	}
	title.setIcon(logoFile);

	descrip.setText("");

	if (chan.getInfo() != null) {
	    descrip.append(chan.getInfo());
	}

	if (chan.getURL() != null) {
	    url.setValue(chan.getURL());
	}
	else {
	    url.setValue("");
	}

	// Only the first email and phone entries are shown; ok() replaces the whole list with the
	// single edited value.
	if (chan.getEmail() != null && chan.getEmail().size() > 0) {
	    email.setValue((String) chan.getEmail().elementAt(0));
	}
	else {
	    email.setValue("");
	}

	if (chan.getPhone() != null && chan.getPhone().size() > 0) {
	    phone.setValue((String) chan.getPhone().elementAt(0));
	}
	else {
	    phone.setValue("");
	}

	if (chan.getLogo() != null) {
	    logo.setValue(chan.getLogo());
	}
	else {
	    logo.setValue("");
	}

	// Takes the first media entry as a SapMedia, so the channel needs at least one media element
	// of that type.
	SapMedia m = (SapMedia) chan.getMedia().elementAt(0);

	// The media's own address wins over the session address; when both are missing the group field
	// is emptied.
	if (m.getAddress() != null) {
	    group.setValue(m.getAddress().getHostAddress());
	}
	else if (chan.getSessionAddress() != null) {
	    group.setValue(chan.getSessionAddress().getHostAddress());
	}
	else {
	    group.setValue("");
	}

	if (m.getPort() > 0) {
	    port.setValue(Integer.toString(m.getPort()));
	}
	else {
	    port.setValue("");
	}

	if (m.getBandwidth() > 0) {
	    band.setValue(Integer.toString(m.getBandwidth()));
	}
	else {
	    band.setValue("");
	}

	// The three preset TTLs select their entries; any other TTL, for example 31, selects index 3
	// and writes "31" as the specified value.
	if (m.getTTL() == 127) {
	    scope.setChoice(2);
	}
	else if (m.getTTL() == 63) {
	    scope.setChoice(1);
	}
	else if (m.getTTL() == 15) {
	    scope.setChoice(0);
	}
	else {
	    scope.setChoice(3);
	    scope.setSpecified(Integer.toString(m.getTTL()));
	}

	if (chan.isHidden() == true) {
	    hidden.setChoice(1);
	}
	else {
	    hidden.setChoice(0);
	}

	if (chan.getEncryptionKey() != null) {
	    // A stored key selects index 3 and shows the key text as the specified value.
	    pubKey.setChoice(3);
	    pubKey.setSpecified(chan.getEncryptionKey());
	}
	else {
	    pubKey.setChoice(0);
	}

	if (chan.getSignerID() != null) {
	    signerID.setChoice(1);
	    signerID.setSpecified(chan.getSignerID());
	}
	else {
	    signerID.setChoice(0);
	}

	if (chan.getSubscription() != null) {
	    subscription.setChoice(chan.getSubscription());
	}
	else {
	    subscription.setChoice(0);
	}

	if (chan.getAudience() != null) {
	    audience.setChoice(chan.getAudience());
	}
	else {
	    audience.setChoice(0);
	}

	if (chan.getCategory() != null) {
	    category.setChoice(chan.getCategory());
	}
	else {
	    category.setChoice("Test");
	}

    }


    public Insets getInsets() {
	return new Insets(4,2,2,2);
    }

    public void mouseClicked(MouseEvent evt) {

    }


    public void mousePressed(MouseEvent evt) {

    }


    public void mouseReleased(MouseEvent evt) {

	// find frame parent

	Component c = getParent();
	// The search starts above the direct parent and needs a Frame ancestor there, since getParent
	// returns null at the top and the next step would fail.
	do {
	    c = c.getParent();
	} while (!(c instanceof Frame));

	MessageDialog md = new MessageDialog((Frame) c,"Channel Description",info);
	md.pack();
	md.setVisible(true);

    }


    public void mouseEntered(MouseEvent evt) {

    }


    public void mouseExited(MouseEvent evt) {

    }


    public void actionPerformed(ActionEvent evt) {

	if (evt.getSource() instanceof Button) {

	    if (evt.getSource() == ok) {
		// A form that ok() refuses stays shown with its status; switching would clear it.
		if (ok())
		    parent.setViewMode(0);
	    }
	    else if (evt.getSource() == dismiss) {
		// The channel is dropped before the view switches, so reopening the editor requires
		// createNewChannel or editChannel.
		dismiss();
		parent.setViewMode(0);
	    }

	}
	else if (evt.getSource() instanceof TextField) {

	    // Enter in the name or logo field, the two fields this panel listens to, refreshes the
	    // title; a logo value with no cached file leaves the old icon.
	    title.setLabel(channame.getValue());
	    String logofile = chanman.getCacheFile(logo.getValue());

	    if (logofile != null) {
		title.setIcon(logofile);
	    }

	}

    }


    /**
     * Fields are written into the channel one by one, so a validation error that returns early
     * leaves the earlier fields already changed.
     * @return false when a field is refused.
     */
    private boolean ok() {

	// copy the edited fields into the current channel

	currentChan.setName(channame.getValue());

	// Blank publisher, URL and logo fields keep the channel's earlier values, so these fields
	// cannot be cleared by emptying them.
	if (publisher.getValue() != null && publisher.getValue().length() > 0) {
	    currentChan.setPublisher(publisher.getValue());
	}

	if (url.getValue() != null && url.getValue().length() > 0) {
	  currentChan.setURL(url.getValue());
	}

	if (logo.getValue() != null && logo.getValue().length() > 0) {
	    currentChan.setLogo(logo.getValue());
	}

	// The email list is emptied and given the one value in the field; a blank field leaves the
	// list untouched.
	if (email.getValue() != null && email.getValue().length() > 0) {
	    if (currentChan.getEmail() != null) {
		currentChan.getEmail().removeAllElements();
	    }
	    currentChan.addEmail(email.getValue());
	}

	if (phone.getValue() != null && phone.getValue().length() > 0) {
	    if (currentChan.getPhone() != null) {
		currentChan.getPhone().removeAllElements();
	    }
	    currentChan.addPhone(phone.getValue());
	}

	try {
	    currentChan.setAddress(group.getValue());
	}
        catch (UnknownHostException e) {
	    parent.showStatus("bad network address");
	    return false;
	}

	int i;

	try {
	    // An empty port fails parsing and reports "should be integer"; a parsed value must be 1 to
	    // 65535, so 70000 is refused.
	    i = Integer.parseInt(port.getValue());
	}
	catch (NumberFormatException e) {
	    parent.showStatus("bad port number - should be integer");
	    return false;
	}

	if (i > 0 && i <= 65535) {
	    currentChan.setPort(i);
	}
	else {
	    parent.showStatus("bad port value - out of range");
	    return false;
	}

	// Bandwidth is optional: blank skips it, while non-numeric text such as "64k" is refused.
	if (band.getValue() != null && band.getValue().length() > 0) {
	    try {
		i = Integer.parseInt(band.getValue());
		currentChan.setBandwidth(i);
	    }
	    catch (NumberFormatException e) {
		parent.showStatus("bad bandwidth value");
		return false;
	    }
	}

	if (hidden.getChoice().equalsIgnoreCase("No")) {
	    currentChan.hide(false);
	}
	else {
	    currentChan.hide(true);
	}

	if (category.isSpecified()) {
	    currentChan.setCategory(category.getSpecified());
	}
	else {
	    currentChan.setCategory(category.getChoice());
	}

	if (audience.isSpecified()) {
	    currentChan.setAudience(audience.getSpecified());
	}
	else {
	    currentChan.setAudience(audience.getChoice());
	}

	currentChan.setSubscription(subscription.getChoice());

	// A non-preset scope takes its TTL from the specified text, which must lie between 1 and 255;
	// "300" or "0" is refused.
	if (scope.getChoice().equals(scopeSite)) {
	    currentChan.setScope(15);
	}
	else if (scope.getChoice().equals(scopeRegion)) {
	    currentChan.setScope(63);
	}
	else if (scope.getChoice().equals(scopeWorld)) {
	    currentChan.setScope(127);
	}
	else {

	    try {
		i = Integer.parseInt(scope.getSpecified());
	    }
	    catch (NumberFormatException e) {
		parent.showStatus("bad TTL - not an integer");
		return false;
	    }

	    if (i > 0 && i < 256) {
		currentChan.setScope(i);
	    }
	    else {
		parent.showStatus("bad TTL value - out of range");
		return false;
	    }

	}

	currentChan.setInfo(descrip.getText());

	// Any choice other than "None" stores the specified text as the key, so it is stored even when
	// that text is empty.
	if (!pubKey.getChoice().equals(noKey)) {

	    currentChan.setEncryptionKey(pubKey.getSpecified());

	}
	else {
	    currentChan.setEncryptionKey(null);
	}

	if (!signerID.getChoice().equals(noKey)) {
	    currentChan.setSignerID(signerID.getSpecified());
	}
	else {
	    currentChan.setSignerID(null);
	}

	try {
	    currentChan.checkValid();
	}
	catch (SapException e) {
	    // Shows only the text after the first colon of the exception's string form; a string like
	    // "SapException: missing name" shows " missing name", and one with no colon shows the
	    // generic message.
	    int j = e.toString().indexOf(':');
	    if (j > 0) {
		parent.showStatus(e.toString().substring(j+1));
		return false;
	    }
	    else {
		parent.showStatus("incorrect channel parameters");
		return false;
	    }
	}	    

	// A newly created channel is registered once, then the editor switches to edit mode so that a
	// second OK will not create it again.
	// The manager may register the channel as another class (a software upgrade channel), which the
	// editor then keeps editing.
	if (mode == CREATE_MODE) {
	    currentChan = chanman.createChannel(currentChan);
	    parent.showStatus("channel creation successful");
	    editChannel(currentChan);

	    return true;
	}
	else {
	    // In edit mode the channel object was already changed in place above, so only the status
	    // is reported here.
	    parent.showStatus("channel modified");

	    return true;
	}

    }



    public void undo() {
	// Refills the form from the current channel, dropping unsaved edits; values that an earlier
	// refused OK already wrote are not rolled back.
	showChannel(currentChan);
    }

    private void dismiss() {

	currentChan = null;
	// currentChan becomes null here, so ok() must not run until createNewChannel or editChannel
	// sets a channel again.
	mode = CREATE_MODE;

    }

}

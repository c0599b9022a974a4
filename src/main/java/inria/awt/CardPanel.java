package inria.awt;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

/** A CardPanel has two areas: the top area fixed and the bottom
*area a Panel of compenents that can be switched.
*
* The tabs can be placed on the top area or the bottom area
*/
public class CardPanel extends BorderedPanel implements MouseListener {
	/**
	 * choices grows by increments slots each time it is full.
	 */
	CardChoice choices[];
	int count;
	int increments = 4;
	int current = -1;
	Panel cardPanel; /// the panel that contains cards
	CardLayout layout; ////  the layou for the cardpanel
	int iconHeight = 40;
	int iconWidth = 50;
	int choiceHeight = iconHeight + 4;
	int buttonHeight,  buttonY;
	int hspace = 6;
	CardEventListener listener;
	AnimatedIcon1 icon;
	boolean isTop = true;


/**  Construct the cardPlane.
* The icon  is placed at the right part, and the buttons
*  at the top part. The first param is the initial number of cards.
* The second param is the url of the gif image used as the icon.
* if the url is null, no icon is displayed.
*/ 
	public CardPanel(int size, URL url) {
		this(size, url,  true);
	}

/** The same as the previous constructor.
* Top specified where we put the buttons.
*/
	public CardPanel(int size, boolean top) {
		this(size, null,  top);
	}

	private CardPanel(int size, URL url, boolean top)  {
		super (NoBorder);
		isTop = top;
		setFont(FontSet.getFont());
		choices = new CardChoice[size];

		buttonHeight = getFontMetrics(getFont()).getHeight();
		// Tab height is 5/3 of the font line height; for example, a 15-pixel line gives 25.
		buttonHeight = 5*buttonHeight/3;
		if (isTop) 
			choiceHeight = iconHeight+4;
		else 
			choiceHeight = buttonHeight+4;
		// Tabs sit at the bottom of the choice strip. With top tabs and 25-pixel buttons, buttonY
		// is 44 - 25 = 19.
		buttonY = choiceHeight-buttonHeight;

// Allocate the card layout to swith from card A to card B
		layout = new CardLayout();

// Create the card panel  
		cardPanel = new Panel();	
		cardPanel.setLayout(layout);
		
// The complete layouts------------------------------------------------
	GridBagLayout gridbag = new GridBagLayout();
	setLayout(gridbag);
	GridBagConstraints gbc = new GridBagConstraints();
						
// Add the top icon
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.weightx = 0; 
	gbc.weighty = 0; 
	// Without an icon URL, only 2 pixels of padding are used, which keeps the top row narrow.
	if (url != null)
		gbc.ipadx = iconWidth;
	else
		gbc.ipadx = 2;

	icon = new AnimatedIcon1(iconWidth, iconHeight, true);
	if (isTop) {
		icon.setSource(url);
		icon.animate(false);
// icon is higher than text ----------------------------
		gbc.ipady = iconHeight-8;	
	}
	else gbc.ipady = buttonHeight-8;
	gbc.anchor = GridBagConstraints.EAST;
	gridbag.setConstraints(icon, gbc);
	add(icon);

// The panel contaning cards
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0; 
	gbc.weighty = 1.0; 
	gbc.insets = new Insets(4,4,4,4);  // pane inset
	gridbag.setConstraints(cardPanel, gbc);
	add(cardPanel);

	addMouseListener(this);
	}

/** Set the card event listener for getting called when the user 
* clicks a tab and the switch is in progress
*/
	public void setCardEventListener(CardEventListener clistener) {
		listener = clistener;
	}

	public void paint(Graphics g) {	
		paintChoice (g);
	// Draw left, bottom and right side
		Dimension size = getSize(); 
		g.setColor(getBackground());
		// The card frame starts just below the tabs.
		int y =  buttonY+buttonHeight;
		int h = size.height-y-1;
		if (isTop)
			g.draw3DRect(1, y,size.width-2, h, true);
		else
			g.draw3DRect(1, y,size.width-4, h, false);

	// Underline the current one
		if (current != -1 )
			g.fillRect(choices[current].x+1, choices[current].y+choices[current].h, choices[current].w-1, 2);
		super.paint(g);
	}

	private void paintChoice (Graphics g) {
		// The tab text baseline sits at 7/10 of the tab height.
		int tx, ty= 7*buttonHeight/10;
		for (int i=0;i<count; i++) {
			tx = hspace;
			if ( i == current) 
				g.setColor(Color.white);
			else {
				if (choices[i].state) 
					g.setColor(Color.black);
				else 
					g.setColor(Color.gray);
			}
			g.drawString(choices[i].text, choices[i].x+tx, choices[i].y+ty);
			g.setColor(getBackground());
			g.draw3DRect(choices[i].x, choices[i].y, choices[i].w-1, choices[i].h, true);
		}
	}

/** Add a card to the desired card panel with a text to describe it.
* Returns the index of the new card.
*/
	public int addCard(Component card, String text) {
		expand();
		choices[count] = new CardChoice();
		choices[count].text = text;
		choices[count].state = true;
		if (count == 0) 
			choices[count].x = 4;
		else 
			choices[count].x = choices[count-1].x + choices[count-1].w;
		choices[count].w = getFontMetrics(getFont()).stringWidth(text) + 2*hspace;
		choices[count].y = buttonY;
		choices[count].h = buttonHeight;
		choices[count].card = card;
		// A card already added under another tab is not added again to the CardLayout. The new tab
		// shows it under the first tab's name.
		int i=0;
		while ((i<count) && (choices[i].card != card)) 
			i++;
		if ((i<count)) {
			choices[count].tag = choices[i].text;
		} 
		else {
			choices[count].tag = choices[count].text;
			cardPanel.add(card, choices[count].text);
		}
		choices[count].card = card;
		// Returns the new index, then counts the tab.
		return count++; 
	}

/** Set the state ( true or false) of the index
*/
	public void setState(int index, boolean state) {
		if ((index<count) && (index>=0))
			choices[index].state = state;
	}

/** Switch to i card
*/
	public void switchCard(int i) {
		if (i < count) {
			// The listener can stop the switch before anything changes; switched is called only
			// after the new card is shown.
			if ((listener != null) && !listener.switchable(i))
				return;
			current = i;
			layout.show(cardPanel,choices[current].tag);
			choices[current].card.invalidate(); /// force to update the size
			repaint();
			if (listener != null)
				listener.switched(current);
		}
	}

/** Expand the array of choices when it is full
*/
	private void expand() {
		if (count == choices.length) {
			CardChoice nt[] = new CardChoice[choices.length+increments];
			for (int i=0; i< count; i++) {
				nt[i] = choices[i];
			}
			choices = nt;
		}
	}
	
/** For animated the icon
*/
	public void showStatus(boolean a) {
		if (icon != null) {
			icon.animate(a); 
		}
	}

	public void mouseClicked(MouseEvent e) {
		int active= -1;
		for (int i=0; i< count; i++) {
			// Disabled tabs ignore clicks, and the first tab containing the point wins.
			if (choices[i].state && choices[i].inside(e.getX(), e.getY())) { 
						active = i;
						break;
				}
		}
		if (active != -1) {
			// Clicking the current tab does nothing.
			if (active != current)
				switchCard(active);
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}

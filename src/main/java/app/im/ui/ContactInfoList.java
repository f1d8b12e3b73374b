/*
 * Shows a list of contacts, one row per attribute set passed to addItems, each with a status icon
 * from the roster's icon array. The items vector keeps the StanzaAttributes in row order, so a
 * selected row index reads its attributes directly, and getInfoText turns the selected entry into
 * a text block.
 */
package app.im.ui;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import jabber.core.StanzaAttributes;

public class ContactInfoList extends List{

	private Vector items;
	private int fieldIndex=0;
	private int valueIndex=0;
	private String[] infoKeys={"email","nick","first","last","status","authreq"};
	private Colibry owner;
	private Image[] icons;
	
	/**
	 * Needs owner.roster to exist already, since the icon array is read from it here.
	 */
	public ContactInfoList(String title,Colibry owner){
		super(title,Choice.IMPLICIT);
		items=new Vector();
		this.icons=owner.roster.getIcons();
		this.owner=owner;
	}

	public StanzaAttributes getSelectedInfo(){
		int index=getSelectedIndex();
		if(index!=-1)
			return ((StanzaAttributes)items.elementAt(index));
		return null;
	}
	
	/**
	 * Needs a selected row. Gives the JID user on the first line, then one "key: value" line for
	 * each entry of infoKeys, in that order.
	 */
	public String getInfoText(){
		StringBuffer json=new StringBuffer("");
		json.append(getSelectedInfo().getJidUser());
		json.append('\n');
		for(int i=0;i<infoKeys.length;i++){
			json.append(infoKeys[i]);
			json.append(": ");
			json.append(getSelectedInfo().getAttribute(infoKeys[i]));
			json.append('\n');
		}
		return json.toString();
	}


	public synchronized void addItems(Vector newItems){
		if((newItems==null)||(newItems.size()<1)){return;}
		StanzaAttributes attr;
		if(items==null)
			items=new Vector();
		int s1=newItems.size();
		for(int i=0;i<s1;i++){
			attr=(StanzaAttributes)newItems.elementAt(i);
			items.addElement(attr);
			// authreq "yes" takes precedence over the status icon; any status but online shows offline.
			if(attr.getAttribute("authreq").equals("yes"))
				append(attr.getJidUser(),icons[RosterList.STATUS_UNAVAILABLE]);
			else
				if(attr.getAttribute("status").equals("online"))
					append(attr.getJidUser(),icons[RosterList.STATUS_ONLINE]);
				else
					append(attr.getJidUser(),icons[RosterList.STATUS_OFFLINE]);
		}
		attr=null;
	}
}

/*
 * Keeps the roster screen. contacts holds the RosterItem objects and contactIndex maps each list
 * row to a position in contacts, so the two must change together. Presence stanzas enter through
 * handlePresence, which works out a status code, finds or creates the contact and calls
 * updateContact to move its row. updateContact and rebuildList place rows in three blocks: online
 * contacts in the first onlineCount rows, then subscribed offline ones, then the rest. The title
 * starts with two flag characters, then "(online/total)" and a status suffix, edited by
 * updateTitle, setTitleAlert and setTitleUnread.
 */
package app.im.ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import jabber.core.Attribute;
import jabber.core.JidUtils;
import jabber.core.Rosterable;
import jabber.core.RosterItem;
import jabber.stanza.PresenceStanza;

public class RosterList extends List implements Rosterable{
	
	private Colibry owner;
	private Image groupMsgIcon=null;
	private boolean flagged;
	private int groupMode;
	public String titleText;
	public String lastMessageFrom;
	
	private TitleBlinker updater;

	public Vector contacts=new Vector();
	// list positions mapped to indexes in contacts
	public Vector contactIndex=new Vector();

	private boolean showOffline=true;
	private int savedIndex=0; 
	private boolean busy;
	/**
	 * Number of rows in the leading online block; updateContact inserts subscribed offline rows at
	 * this position.
	 */
	private int onlineCount=0;
	
	/**
	 * Starts false and rebuildList sets it true; while false, contacts coming online raise no
	 * sound or blinking.
	 */
	public boolean notifyNew;
	
	// status codes also index the icon array
	public static int STATUS_ONLINE=0;
	public static int STATUS_CHAT=1;
	public static int STATUS_AWAY=2;
	public static int STATUS_XA=3;
	public static int STATUS_DND=4;
	/**
	 * Order matters: codes below this one count as online and codes above it as offline throughout
	 * this class; this code itself marks a contact with unread messages.
	 */
	public static int STATUS_AVAILABLE=5;
	public static int STATUS_OFFLINE=6;
	public static int STATUS_UNAVAILABLE=7;

	private Image[] icons;
	
	public RosterList(String title,Colibry owner){
	super(title,Choice.IMPLICIT);
	this.owner=owner;
	this.notifyNew=false;
	icons = new Image[9];
	this.updater=new TitleBlinker(this);
	// The first two characters are the unread and alert flags that updateTitle carries over.
	titleText=new String("_0/0.");
		// A failed load ends the try, leaving that icon and every one after it, including
		// groupMsgIcon, null.
		try {
			icons[STATUS_UNAVAILABLE]=Image.createImage("/images/unav.png");
			icons[STATUS_DND]=Image.createImage("/images/dnd.png");
			icons[STATUS_OFFLINE]=Image.createImage("/images/offline.png");
			icons[STATUS_ONLINE]=Image.createImage("/images/online.png");
			icons[STATUS_AVAILABLE]=Image.createImage("/images/msg.png");
			icons[STATUS_AWAY]=Image.createImage("/images/away.png");
			icons[STATUS_CHAT]=Image.createImage("/images/chat.png");
			icons[STATUS_XA]=Image.createImage("/images/na.png");
			groupMsgIcon=Image.createImage("/images/groupmsg.png");
		} catch (IOException e) {
	}	
		System.gc();
	}
	
	public synchronized void clearRoster(){
		try {
			deleteAll();
			contacts.removeAllElements();
			contactIndex.removeAllElements();
			onlineCount=0;
		}catch(Exception e){
		}
	}
	
	public RosterItem getSelectedContact(){
		int index=getSelectedIndex();
		if(index!=-1){
			int real=((Integer)contactIndex.elementAt(index)).intValue();
			return ((RosterItem)contacts.elementAt(real));
		}
		return null;
	}
	
	public String getSelectedJid() {
		try{
			int index=getSelectedIndex();
			if(index!=-1){
				int real=((Integer)contactIndex.elementAt(index)).intValue();
				return ((RosterItem)contacts.elementAt(real)).getJid();
			}
			return null;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Matches the bare JID, so a full JID with a resource finds its bare-JID entry. Returns the
	 * first match, or -1 if none.
	 */
	public int findContactIndex(String JID){
		int items=contacts.size();
		for (int c=0;c<items;c++){
			if (JidUtils.normalize(JID).equals(((RosterItem)contacts.elementAt(c)).getBareJid()))
				return c;
		}
		return -1;
	}
	
	/**
	 * Takes an index into contacts, not a row number; the row, if shown, keeps its icon and gets
	 * the new name.
	 */
	public void updateContactName(int contactIndex,String newName){
		((RosterItem)contacts.elementAt(contactIndex)).setNickname(newName);
		int index=this.contactIndex.indexOf(new Integer(contactIndex));
		if (index!=-1){
			set(index,newName,getImage(index));
		}
	}

	/**
	 * Matches the hash of the normalized JID against each item's stored hash; the first match
	 * decides, true only for subscription codes 1 or 3.
	 */
	public boolean hasSubscription(String from){
		int itemsCount=contacts.size();
		int hash=JidUtils.normalize(from).hashCode();
		for(int i=0;i<itemsCount;i++){
			RosterItem tmp=(RosterItem)contacts.elementAt(i);
			int subscr=tmp.getSubscription();
			if(hash==tmp.getHash()){
				if(((subscr==3)||(subscr==1)))
					return true;
				else
					return false;
			}
		}
		return false;
	}

	public void reset(){
		setGroupMode(0);
		titleText="_0/0.";
		// With 3 of 5 contacts online this titles the list "_0(3/5) ": the two flags come from
		// "_0/0." and the space is the suffix.
		updateTitle(" ");
	}

	/**
	 * A RosterItem made for an unknown JID is returned but not added to contacts; the caller must
	 * add it.
	 */
	public synchronized RosterItem getOrCreateContact( String from ){
		int itemsCount=contacts.size();
		int hash=JidUtils.normalize(from).hashCode();
		for(int i=0;i<itemsCount;i++){
			RosterItem tmp=(RosterItem)contacts.elementAt(i);
			if(hash==tmp.getHash()){
				return tmp;
			}
		}
		return new RosterItem(from);
	}

	public void appendItem(String item,int mode,boolean flag){
		append(item,icons[mode]);
	}

	public void setItem(int i,String item,int mode,boolean flag){
		set(i,item,icons[mode]);
	}

	public void insertItem(int i,String item,int mode,boolean flag){
		insert(i,item,icons[mode]);
	}

/**
 * Moves one contact's row for a status change from oldStatus to newStatus, where realIndex is its
 * position in contacts. The selected row is remembered by real index so the selection survives
 * rows being inserted above it.
 */
public synchronized void  updateContact(RosterItem contact,int realIndex,int oldStatus,int newStatus){
	
		boolean pending=contact.hasNewItems();
		boolean flag=(contact.getItemCount()>0);
		int selectedRealIndex=-1;
		int index=contactIndex.indexOf(new Integer(realIndex));
			if(this.getSelectedIndex()==index){
				selectedRealIndex=realIndex;
			}
		
		// A contact with no row gets one first, so the removal steps below always have a row to
		// work on.
		if(index==-1){ 
			appendItem(contact.getDisplayName(),newStatus,flag);
			index=(size()-1);
			contactIndex.addElement(new Integer(realIndex));
		}
		
		if(index!=-1){ 
			// The row is removed when the contact crosses between online and offline, or switches
			// between the two offline codes, so it can be reinserted in the right block; within
			// one block it stays and is only updated.
			if( ( (oldStatus<STATUS_AVAILABLE) && (newStatus>STATUS_AVAILABLE) ) || ( (oldStatus>STATUS_AVAILABLE) && (newStatus<STATUS_AVAILABLE) ) ) {
				contactIndex.removeElementAt(index);
				delete(index);
			}else if ( (oldStatus>STATUS_AVAILABLE) && (newStatus>STATUS_AVAILABLE) && (oldStatus!=newStatus) ){
				contactIndex.removeElementAt(index);
				delete(index);
				}
			// An online old status is taken out of the count here and added back below if the new
			// one is online, so online-to-online leaves onlineCount unchanged.
			if (oldStatus<STATUS_AVAILABLE){onlineCount--;}
			if (onlineCount<0){onlineCount=0;}
		}

		if((contact.getUserName()!=null)&&(newStatus<STATUS_AVAILABLE) ){
			onlineCount++;
			if(pending){newStatus=STATUS_AVAILABLE;}
			if(oldStatus<STATUS_AVAILABLE){
				setItem(index,contact.getDisplayName(),newStatus,flag);
			}else{
				
				// A contact coming online goes to the top row. Example: with 2 online, the row 4
				// contact going from OFFLINE to AWAY is deleted, then inserted at row 0, and
				// onlineCount becomes 3.
				insertItem(0,contact.getDisplayName(),newStatus,flag);
				
				contactIndex.insertElementAt(new Integer(realIndex),0);
				if (notifyNew){
					try {owner.notifier.playMessageAlert();}catch(Exception e){}
					System.gc();
					
					lastMessageFrom=contact.getDisplayName();
					updater.setBlinking(true);

				}
			}
		}else if(newStatus==STATUS_OFFLINE){
				// With showOffline off and no unread messages, an offline contact keeps no row.
				if( showOffline || pending){
					if(pending){newStatus=STATUS_AVAILABLE;}
					
				if ( (oldStatus==STATUS_OFFLINE) && (index!=-1) ){
					setItem(index,contact.getDisplayName(),newStatus,flag);
				}else{
					// Subscribed offline contacts go at row onlineCount, right after the online
					// block: with 2 online, a contact going from AWAY to OFFLINE loses its row,
					// the count drops to 1, and the row is reinserted at 1.
					insertItem(onlineCount,contact.getDisplayName(),newStatus,flag);
					contactIndex.insertElementAt(new Integer(realIndex),onlineCount);}
				}
		}else if(newStatus==STATUS_UNAVAILABLE){
			if(showOffline || pending){
				if(pending){newStatus=STATUS_AVAILABLE;}
				
				if ( (oldStatus==STATUS_UNAVAILABLE) && (index!=-1) ){
					setItem(index,contact.getDisplayName(),newStatus,flag);
				}else{
					appendItem(contact.getDisplayName(),newStatus,flag);
					contactIndex.addElement(new Integer(realIndex));}
			}
		}
		
		updateTitle("");
		
		if (selectedRealIndex!=-1 && contactIndex.indexOf(new Integer(selectedRealIndex))!=-1){
			setSelectedIndex(contactIndex.indexOf(new Integer(selectedRealIndex)),true);
		}
}
	
/**
 * "user@host/phone" gives "phone"; null or a JID without '/' gives null.
 */
public static String getResource( String jid ){
	if( jid == null ) return null;
	int ix = jid.indexOf( '/' );
	if( ix == -1 ) return null;
	return jid.substring( ix+1 );
}
	
/**
 * No type or "available" gives STATUS_ONLINE, refined by a show child; "unavailable" gives
 * STATUS_OFFLINE; any other type returns with nothing changed.
 */
public synchronized void handlePresence(PresenceStanza pres){
	int newStatus;
	
	String from=pres.getAttribute("from");
	
	int priority=0; 
	String type=pres.getAttribute("type");
	if( (type!=null)&&(!type.equals("available")) ){
		if(type.equals("unavailable"))
			newStatus=STATUS_OFFLINE;
		else 
			return;
	}else{
		newStatus=STATUS_ONLINE;
	}
	String show="";
	// A bad priority number throws inside this try, which also skips the show mapping, so the
	// status stays the one taken from the type.
	try{
		Vector child=pres.getChildren();
		if(child!=null){
			int s=child.size();
			for(int i=0;i<s;i++){
				Attribute tmp=(Attribute)child.elementAt(i);
				if(tmp.getTagName().equals("show"))
					show=tmp.getText();
				else	
					if(tmp.getTagName().equals("priority"))
						priority=Integer.parseInt(tmp.getText());
			}
		}
		
		if(show.equals("away")) newStatus=STATUS_AWAY;
		else	if (show.equals("xa")) newStatus=STATUS_XA;
			else	if (show.equals("chat")) newStatus=STATUS_CHAT;
				else	if(show.equals("dnd")) newStatus=STATUS_DND;
	}catch(Exception e){}

	int itemsCount=contacts.size();
	
	// Contacts are found by the hash of the normalized JID, so all resources of one account share
	// one entry; index ends equal to itemsCount when none matches.
	int hash=JidUtils.normalize(from).hashCode();
	int index=0;
	RosterItem contact=null;
	for(;index<itemsCount;index++){
		contact=( (RosterItem)contacts.elementAt(index));
		if(hash==contact.getHash()) break;
	}
	if(index==itemsCount){ 
		// A sender without '@' gets no entry; only the title's unread flag follows whether it is
		// online.
		if (from.indexOf('@') == -1 ) {
		setTitleUnread(newStatus < STATUS_AVAILABLE);
			return;
		}
		contact=new RosterItem(from);
		int subscr=contact.getSubscription();
		// Offline becomes STATUS_UNAVAILABLE unless the subscription code is 1 or 3, matching
		// rebuildList's third block.
		if( (newStatus==STATUS_OFFLINE) && (!(subscr==3)) && (!(subscr==1)) )
			newStatus=STATUS_UNAVAILABLE;
		// The stored status must be read with avatarIndex(-1) before avatarIndex(newStatus)
		// overwrites it, since updateContact needs both.
		int oldStatus=contact.avatarIndex(-1);
		
		contact.avatarIndex(newStatus);
		contact.setJid( getResource( from ) );
		contact.setPriority(priority);
		contacts.addElement(contact);
		updateContact(contact,(contacts.size()-1),oldStatus,newStatus);
		return;
	}else if(index!=-1){
		int subscr=contact.getSubscription();
		if( (newStatus==STATUS_OFFLINE) && (!(subscr==3)) && (!(subscr==1)) )
			newStatus=STATUS_UNAVAILABLE;

		// Presence from another resource with a priority lower than the stored one is ignored, so
		// the highest-priority resource wins; the resource shown, or any once offline, always applies.
		if(contact.getPriority()<=priority || String.valueOf(getResource(from)).equals(getResource(contact.getJid()))
				|| contact.avatarIndex(-1)>STATUS_AVAILABLE){

		contact.setPriority(priority);
		contact.setJid( getResource( from ) );
		
		int oldStatus=contact.avatarIndex(-1);
		contact.avatarIndex(newStatus);
		updateContact(contact,index,oldStatus, newStatus );
		}
	}
}
	
/**
 * Rebuilds every row in three passes over contacts: online ones, then offline with subscription 1
 * or 3, then the remaining offline ones; contacts with a null user name get no row. onlineCount is
 * the row count after the first pass.
 */
public synchronized void rebuildList(){
		deleteAll();	
		if (contacts==null){
			appendItem("Roster empty.\nUse JAJC for add contact!",-1,false);
			return;
		}
		RosterItem contact;
		int type=-1;
		boolean flag;
		int count=contacts.size();
		contactIndex.removeAllElements();
		for (int i=0;i<count;i++){
			contact=((RosterItem)contacts.elementAt(i));
			type=contact.avatarIndex(-1);
			if((contact.getUserName()!=null)&&(type<STATUS_AVAILABLE)){ 
				if(contact.hasNewItems()){
					type=STATUS_AVAILABLE;
				}
				flag=(contact.getItemCount()>0);
				appendItem(contact.getDisplayName(),type,flag);
				contactIndex.addElement(new Integer(i));
			}
		}
		onlineCount=this.size();
		updateTitle("");
		for (int i=0;i<count;i++){
			contact=((RosterItem)contacts.elementAt(i));
			type=contact.avatarIndex(-1);
			int subscr=contact.getSubscription();
			boolean offline=(type>STATUS_AVAILABLE);
			if( (contact.getUserName()!=null) && (offline) && (subscr==3 || subscr==1 ) ){
				if(showOffline||contact.hasNewItems()){
				 	if(contact.hasNewItems()){type=STATUS_AVAILABLE;}
					flag=(contact.getItemCount()>0);
					appendItem(contact.getDisplayName(),type,flag);
					contactIndex.addElement(new Integer(i));
				}
				// The stored status is rewritten even for hidden contacts, so later presence
				// updates compare against the block they belong to.
				contact.avatarIndex(STATUS_OFFLINE);
			}
		}
		for (int i=0;i<count;i++){
			contact=((RosterItem)contacts.elementAt(i));
			type=contact.avatarIndex(-1);
			int subscr=contact.getSubscription();
			boolean offline=(type>STATUS_AVAILABLE);
			if( (contact.getUserName()!=null) && (offline) && (subscr!=3) && (subscr!=1 ) ){
				if(showOffline||contact.hasNewItems()){
				 	if(contact.hasNewItems()){type=STATUS_AVAILABLE;}
					flag=(contact.getItemCount()>0);
					appendItem(contact.getDisplayName(),type,flag);
					contactIndex.addElement(new Integer(i));
				}
				contact.avatarIndex(STATUS_UNAVAILABLE);
			}
		}
		setNotifyNew(true);
	}
	
	/**
	 * Adds the contact to contacts if its bare JID is new, then shows or updates its row: with
	 * unread messages it gets the message icon and is selected, otherwise it gets its stored
	 * status icon. onlineCount and the title are not touched.
	 */
	public synchronized void addContact(RosterItem contact){
		int cindex;
		int lindex;
		cindex=findContactIndex(contact.getBareJid());
		if(cindex==-1){
			contacts.addElement(contact);
			cindex=(contacts.size()-1);
		}
		lindex=-1;
		lindex=contactIndex.indexOf(new Integer(cindex));
		if(contact.hasNewItems()){
			if(lindex==-1){
				contactIndex.addElement(new Integer(cindex));
				appendItem(contact.getDisplayName(),STATUS_AVAILABLE,(contact.getItemCount()>0));
				setSelectedIndex((size()-1),true);
			}else{
					setSelectedIndex(lindex,true);
					setItem(lindex,contact.getDisplayName(),STATUS_AVAILABLE,(contact.getItemCount()>0));
				}
		}else{
				int status=contact.avatarIndex(-1);
				if(lindex==-1){
					contactIndex.addElement(new Integer(cindex));
					appendItem(contact.getDisplayName(),status,(contact.getItemCount()>0));
				}else
				setItem(lindex,contact.getDisplayName(),status,(contact.getItemCount()>0));
			}
		}
	
	/**
	 * Takes an index into contacts. A contact with no row is left in contacts untouched.
	 */
	public synchronized void removeContact(int index){
		RosterItem contact=(RosterItem)contacts.elementAt(index);
		if(contact==null){return;}
		int status=contact.avatarIndex(-1);

		int lindex=contactIndex.indexOf(new Integer(index));
		if(lindex==-1){ return; }
		contactIndex.removeElementAt(lindex);
		delete(lindex);
		contacts.removeElementAt(index);
		// Later contacts moved down one place, and so must the rows' indexes.
		for (int i=0;i<contactIndex.size();i++){
			int real=((Integer)contactIndex.elementAt(i)).intValue();
			if (real>index){contactIndex.setElementAt(new Integer(real-1),i);}
		}
		if (status<STATUS_AVAILABLE){onlineCount--;}
		updateTitle("");
	}
	
	public int getSavedIndex(){
		return savedIndex;
	}
	
	public void setSavedIndex(int savedIndex){
		this.savedIndex=savedIndex;
	}
	
	public void setNotifyNew(boolean bNotify){
		notifyNew=bNotify;
	}
	
	public boolean isShowOffline(){
		return showOffline;
	}
	
	public void setShowOffline(boolean showOffline){
		this.showOffline=showOffline;
	}
	
	public void setBusy(boolean busy){
		this.busy=busy;
	}
	
	public boolean isBusy(){
		return busy;
	}
	/**
	 * Sets the second title character to '@' when value is true and '_' otherwise; titleText needs
	 * at least two characters.
	 */
	public void setTitleAlert(boolean value) {
		// titleText, as the shown title may be TitleBlinker's sender name
		StringBuffer buf = new StringBuffer(titleText);
		if(value)
			buf.setCharAt(1, '@');
		else
			buf.setCharAt(1, '_');
		this.setTitle(buf.toString());
		this.titleText = new String(buf.toString());
	}
	
	public void setTitleUnread(boolean value) {
		StringBuffer buf = new StringBuffer(titleText);
		if(value)
			buf.setCharAt(0, '*');
		else
			buf.setCharAt(0, '_');
		this.setTitle(buf.toString());
		this.titleText = new String(buf.toString());
	}

	public void setGroupMode(int value) {
		groupMode = value;
		setTitleAlert(flagged);
	}
	
	/**
	 * Keeps the two flag characters, or "O_" if titleText is empty, writes the current counts,
	 * then ex, or when ex is empty the old text after the first ')'. Example: titleText
	 * "*_(2/7)Away" with 3 online of 8 and ex "" gives "*_(3/8)Away".
	 */
	public void updateTitle(String ex){
		StringBuffer oldTitle = new StringBuffer(titleText);
		StringBuffer buf = new StringBuffer("");
		if(oldTitle.length() >0 ) {
			buf.append(oldTitle.charAt(0));
			buf.append(oldTitle.charAt(1));
		} else {
			buf.append('O');
			buf.append('_');
		}
		buf.append("(");
		buf.append((new Integer(onlineCount)).toString());
		buf.append("/");
		buf.append((new Integer(contacts.size())).toString());
		buf.append(")");
		if(ex.length()>0)
			buf.append(ex);
		else if(oldTitle.length() >0)
		{	String otl = oldTitle.toString();
			buf.append(otl.substring(otl.indexOf(')')+1));
		}
		else
			buf.append("????");
		this.setTitle(buf.toString());
		this.titleText = new String(buf.toString());
	}

	/**
	 * Shows the user's own status, a status code, after the counts in the title.
	 */
	public void setStatus(int status){
		// Code 5 maps to "", so updateTitle keeps the previous suffix; setStatus(2) shows "Away".
		String[] names={"Online","Chat","Away","NA","DND","","Offline","Invisible"};
		updateTitle(names[status]);
	}

	/**
	 * Returns the array itself, which ContactInfoList reads for its row icons.
	 */
	public Image[] getIcons() {
		return icons;
		}
	
	}

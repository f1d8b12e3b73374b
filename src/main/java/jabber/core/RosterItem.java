/*
 * Holds one roster contact: its JID, nickname, subscription level, avatar index, optional RSA keys
 * and the chat items exchanged with it. Each constructor resets the chat cursors and computes a
 * hash from the lowercased bare JID. setJid does not recompute the hash, and it does not need to,
 * because it keeps the bare part. Chat bookkeeping runs on three indices: addItem moves
 * lastAddedIndex on incoming items, setMaxIndex records how far the view has reached, and
 * hasNewItems compares the two.
 */
package jabber.core;

import app.chat.ChatItem;

import java.util.Vector;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class RosterItem {
	/**
	 * Chat history as ChatItem elements, kept in the order they were added.
	 */
	private Vector items;
	private RSAKeyParameters pgpKey;
	private RSAKeyParameters privateKey;
	/**
	 * selectedIndex is the item the view shows. lastAddedIndex is the position of the newest
	 * incoming item, and maxIndex is the highest position the view has marked. For the last two,
	 * -1 means none.
	 */
	private int selectedIndex;
	private int lastAddedIndex;
	private int maxIndex;
	private int priority;
	private String jid;
	private String nickname;
	/**
	 * Subscription level coded 0 none, 1 to, 2 from, 3 both, as set by setSubscription.
	 */
	private int subscription;
	/**
	 * Hash of the lowercased bare JID, so case and resource never change it.
	 */
	private int hash;

	/** Picture index */
	private int avatarIndex = 0;

	/** Create a new, "invalid" contact item */
	public RosterItem() {
		// With an empty JID, getUserName returns null and getDomain returns an empty string.
		items = new Vector();
		pgpKey = null;
		privateKey = null;
		selectedIndex = 0;
		lastAddedIndex = -1;
		maxIndex = -1;
		jid = "";
		nickname = "";
		avatarIndex = 7;
		subscription = 0;
		computeHash();
	}

	/** Create a new contact item */
	public RosterItem(String ujid, String unickname) {
		items = new Vector();
		pgpKey = null;
		privateKey = null;
		selectedIndex = 0;
		lastAddedIndex = -1;
		maxIndex = -1;
		jid = ujid;
		nickname = unickname;
		avatarIndex = 7;
		subscription = 0;
		computeHash();
	}

	public RosterItem(String njid, String nnickname, String nsubscription) {
		items = new Vector();
		pgpKey = null;
		privateKey = null;
		selectedIndex = 0;
		lastAddedIndex = -1;
		maxIndex = -1;
		jid = njid;
		nickname = nnickname;
		avatarIndex = 7;

		// A null subscription leaves level 0. Otherwise the text is parsed, which may also move
		// the avatar index from 7 to 6.
		if (nsubscription != null)
			setSubscription(new String(nsubscription));
		else
			subscription = 0;

		computeHash();
	}

	public RosterItem(String ujid) {
		items = new Vector();
		pgpKey = null;
		privateKey = null;
		selectedIndex = 0;
		lastAddedIndex = -1;
		maxIndex = -1;
		jid = ujid;
		// The nickname defaults to the lowercased part before '@', or to null for a server-only
		// address.
		nickname = getUserName();
		avatarIndex = 7;
		subscription = 0;
		computeHash();
	}

	public RSAKeyParameters getPgpKey() {
		return pgpKey;
	}

	public void setPgpKey(RSAKeyParameters npgpKey) {
		pgpKey = npgpKey;
	}

	public String getDomain() {
		int start = jid.indexOf('@') + 1;
		int end = jid.indexOf('/');

		if (end == -1)
			end = jid.length();

		return jid.substring(start, end).toLowerCase();
	}

	public String getJid() {
		return jid;
	}

	private void computeHash() {
		// jid must already be assigned, since the hash is taken from getBareJid.
		hash = getBareJid().hashCode();
	}

	public int getHash() {
		return hash;
	}

	public String getBareJid() {
		int end = jid.indexOf('/');
		// For example, "Ann@Host/Res" gives "ann@host".
		return end == -1 ? jid.toLowerCase() : jid.substring(0, end)
				.toLowerCase();
	}

	public String getNickname() {
		return nickname;
	}

	public String getDisplayName() {
		// A null or blank nickname falls back to the user part, which may itself be null.
		if (nickname == null)
			return getUserName();
		else if (nickname.trim().length() == 0)
			return getUserName();
		return nickname;
	}

	public String getSubscriptionName() {
		String ret = "none";

		if (subscription == 1)
			ret = "to";
		else if (subscription == 2)
			ret = "from";
		else if (subscription == 3)
			ret = "both";

		return ret;
	}

	public int getSubscription() {
		return subscription;
	}

	public void setSubscription(String nsubscription) {
		if (nsubscription == null)
			return;

		// Matching ignores case. Unknown text leaves the current level unchanged.
		String lower = nsubscription.toLowerCase();

		if (lower.equals("both"))
			subscription = 3;
		else if (lower.equals("to"))
			subscription = 1;
		else if (lower.equals("from"))
			subscription = 2;
		else if (lower.equals("from"))
			subscription = 2;
		else if (lower.equals("none"))
			subscription = 0;

		// Levels that include "to" (1 and 3) switch the avatar from 7 to 6, but only while it is
		// still 7.
		if (subscription == 3 || subscription == 1) {
			if (avatarIndex == 7)
				avatarIndex = 6;
		}
	}

	public int getNetworkType() {
		String pd = getDomain();

		// The lowercased domain is checked in order and the first substring match wins. Anything
		// else gives 0.
		if (pd.indexOf("icq.") != -1)
			return 1;
		else if (pd.indexOf("yahoo.") != -1)
			return 2;
		else if (pd.indexOf("msn.") != -1)
			return 3;
		else if (pd.indexOf("aim.") != -1)
			return 4;
		else
			return 0;
	}

	public String getUserName() {
		int end = jid.indexOf('@');
		return end == -1 ? null : jid.substring(0, end).toLowerCase();
	}

	public boolean isServerOnly() {
		return jid.indexOf('@') == -1 ? true : false;
	}

	public static boolean isServerAddress(String address) {
		return address.indexOf('@') == -1 ? true : false;
	}

	public void setJid(String res) {
		// Replaces any resource with res and lowercases the bare part. Because the bare part is
		// unchanged, the stored hash stays valid.
		jid = new StringBuffer(getBareJid()).append("/").append(res)
				.toString();
	}

	public void setPriority(int newPriority) {
		priority = newPriority;
	}

	public int getPriority() {
		return priority;
	}

	public void setNickname(String newNickname) {
		nickname = new String(newNickname);
	}

	public void addItem(String message, String stamp, String sender,
			int colour, boolean isIncoming) {
		// Every item goes into the history, but only incoming ones move lastAddedIndex, so sent
		// text never counts as new.
		ChatItem newItem = new ChatItem(message, stamp, sender, 0, colour,
				-1);
		items.addElement(newItem);

		if (isIncoming)
			lastAddedIndex = items.size() - 1;
	}

	public void clearItems() {
		// Returns all cursors to the state of a freshly built item.
		items.removeAllElements();
		lastAddedIndex = -1;
		maxIndex = -1;
		selectedIndex = 0;
	}

	public boolean hasNewItems() {
		// For example, lastAddedIndex 4 and maxIndex 2 means incoming items past the marked point
		// exist.
		return lastAddedIndex > maxIndex;
	}

	public void setSelectedLast(boolean isSet) {
		// Acts only when isSet is false and the list is non-empty, moving the selection to the
		// last item.
		if (!isSet && items.size() > 0)
			selectedIndex = items.size() - 1;
	}

	public void setMaxIndex(int valid) {
		// maxIndex only grows and ignores -1, while the selection always takes valid, even -1.
		if (maxIndex < valid && valid != -1)
			maxIndex = valid;

		selectedIndex = valid;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public ChatItem getItem(int index) {
		// Vector.elementAt throws for any index outside 0 to size minus 1.
		return (ChatItem) items.elementAt(index);
	}

	public int getItemCount() {
		return items.size();
	}

	public int avatarIndex(int index) {
		// Works as both getter and setter: a negative argument only reads, while 0 or more is
		// stored first.
		if (index > -1)
			avatarIndex = index;

		return avatarIndex;
	}
}

/*
 * Edits and sends one chat message to a contact. Sending needs openForContact to have run first,
 * since it records the screen to return to, the recipient's bare JID, the thread id and the
 * contact, and shows the commands that contact allows. Send and Send Encrypt build a
 * MessageStanza, hand it to owner.connection and log the plain text in the contact's history with
 * a formatTime stamp. Paste inserts owner.clipboard at the caret, and SendPubKey sends the user's
 * own RSA public key as an ASCII-armored OpenPGP block.
 */
package app.im.ui;

import jabber.core.Cipher;
import jabber.core.RosterItem;
import jabber.stanza.MessageStanza;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.RSAPublicBCPGKey;
import org.bouncycastle.bcpg.UserIDPacket;

public class MessageEditor extends TextBox implements CommandListener{
	
	private int pendingCount=0;
	private int sentCount=0;
	private Colibry owner=null;
	private Command cancelCommand;
	private Command sendCommand;
	private Command pasteCommand;
	private Command sendEncryptedCommand;
	private Command sendKeyCommand;
	private Displayable previous;
	private String toJid;
	private String threadId;
	private RosterItem contact;
	private Calendar calendar=Calendar.getInstance();
	
	public MessageEditor(String title,Colibry owner){
		super(title,"",1024,TextField.ANY);
		this.owner=owner;
		cancelCommand = new Command("Cancel", Command.EXIT, 99);
		sendCommand = new Command("Send", Command.OK, 95);
		sendEncryptedCommand = new Command("Send Encrypt", Command.OK, 94);
		pasteCommand = new Command("Paste", Command.OK, 97);
		sendKeyCommand = new Command("SendPubKey", Command.OK, 98);
		this.addCommand(sendCommand);
		this.addCommand(sendEncryptedCommand);
		this.addCommand(pasteCommand);
		this.addCommand(cancelCommand);
		this.addCommand(sendKeyCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command c,Displayable d){
		if(c==sendCommand||c==sendEncryptedCommand){
			String msg=getString();
			String to=this.toJid;
			MessageStanza stanza=null;
			
			if(c==sendEncryptedCommand){
				
				// Encrypted sending needs a known contact with a stored key; otherwise an error is
				// shown and the editor stays open.
				if (contact==null || contact.getPgpKey()==null){
					owner.display.setCurrent(new Alert("Error", "JID isn't found or it havn't RSA PubKey", null, AlertType.ERROR));
					return;
				}
				// The encrypted body is the Cipher.encode result passed through Cipher.escape, and
				// the contact's key goes into the stanza; the plain branch sends only the encoded
				// text.
				stanza =new MessageStanza(this.toJid,Cipher.escape(Cipher.encode(msg)),threadId,contact.getPgpKey());
			} else {
			stanza =new MessageStanza(this.toJid,Cipher.encode(msg),threadId);
			}
			// Sending needs a non-empty message and recipient. The screen returns to the previous
			// one unless sending fails.
			if((msg!=null)&&(to!=null)&&(msg.length()>0)&&(to.length()>0)){
				try{
					owner.connection.sendElement(stanza);
					if(contact!=null)
						{
						 // The history keeps the typed text, not the encoded body, stamped with
						 // date and time by formatTime(false).
						 contact.addItem(msg,formatTime(false),owner.ownContact.getDisplayName(),255,false);
						if(owner.chatScreen.getContact()!=null){
							// Both arrows are hidden, then each is shown again if there is a
							// neighbour: with 5 items and index 4 selected, next stays hidden and
							// previous shows.
							owner.chatScreen.setNextVisible(false);
							owner.chatScreen.setPrevVisible(false);
							if(owner.chatScreen.getContact().getSelectedIndex()<owner.chatScreen.getContact().getItemCount()-1)
								owner.chatScreen.setNextVisible(true);
							if(owner.chatScreen.getContact().getSelectedIndex()!=0)
								owner.chatScreen.setPrevVisible(true);
						}
					}
				}catch(Exception e){
					owner.display.setCurrent(new Alert("Error","Message isn't sent!",null,AlertType.ERROR));
					return;
				}
			}
				System.gc();
				owner.display.setCurrent(previous);
		}else if(c==cancelCommand){
			System.gc();
			owner.display.setCurrent(previous);
		}else if(c==pasteCommand){
			System.gc();

			insert(owner.clipboard,getCaretPosition());
		}else if(c==sendKeyCommand){
			System.gc();
			String to=this.toJid;
			if((to!=null)&&(to.length()>0)){
				try{
					ByteArrayOutputStream bytes=new ByteArrayOutputStream();
					OutputStream armor=new ArmoredOutputStream(bytes);
					BCPGOutputStream writer=new BCPGOutputStream(armor);
					// The block holds a public key packet built from the keyring's timestamp,
					// modulus and exponent, followed by a user ID packet carrying the user's own
					// bare JID.
					writer.writePacket(new PublicKeyPacket(PublicKeyAlgorithmTags.RSA_GENERAL,owner.pgpKeyring.getTimestamp(),new RSAPublicBCPGKey(owner.pgpKeyring.getPublicKey().getModulus(),owner.pgpKeyring.getPublicKey().getExponent())));
					writer.writePacket(new UserIDPacket((owner.ownContact.getBareJid())));
					// Closing the armor stream writes the armor checksum and end line, so it must
					// come before bytes.toByteArray() or the sent block is incomplete.
					armor.close();
					owner.connection.sendElement(new MessageStanza(this.toJid,new String(bytes.toByteArray()),"normal"));
					writer.close();
					bytes.close();
					owner.display.setCurrent(new Alert("PubKey", "RSA PubKey was sent", null, AlertType.CONFIRMATION));
				}catch(Exception e){
					owner.display.setCurrent(new Alert("Error", "Cann't send RSA PubKey", null, AlertType.ERROR));
				}
			}else{ 
				owner.display.setCurrent(new Alert("Error", "Cann't send RSA PubKey", null, AlertType.ERROR));
			}
		}
	}
	
	/**
	 * Left-pads with one zero below 10: 7 gives "07", 12 gives "12".
	 */
	public static String padTwoDigits(int num){
		if(num<10){return "0"+String.valueOf(num);}
			 else{return String.valueOf(num);}
	}
	
	/**
	 * Shifts the current time by owner.localGmtOffset hours before reading fields, so an offset of
	 * 3 adds 10,800,000 ms. Returns "HH:mm", such as "09:05", and when fromMySelf is false
	 * prefixes "dd.MM.yyyy "; MONTH counts from zero, hence the +1.
	 */
	public String formatTime(boolean fromMySelf){
		Date date=new Date();
		date.setTime(date.getTime()+(owner.localGmtOffset*60*60*1000));
		calendar.setTime(date);
		String result=null;
		System.gc();
		result=padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY))+":"+padTwoDigits(calendar.get(Calendar.MINUTE));
		if(!fromMySelf){
			result=padTwoDigits(calendar.get((Calendar.DAY_OF_MONTH)))+"."+padTwoDigits(calendar.get(Calendar.MONTH)+1)+"."+String.valueOf(calendar.get((Calendar.YEAR)))+" "+result;
		}
		return result;
	}
	
	/**
	 * Needs a non-null contact. Because one editor is reused, each call resets the return screen,
	 * recipient and text, adds Send Encrypt only when the contact has a key, and adds SendPubKey
	 * only when the user's keyring has a public key.
	 */
	public void openForContact(RosterItem contact,String initialText,String threadId){
		previous=owner.display.getCurrent();
		this.threadId=new String(threadId);
		this.contact=contact;
		setString(initialText);
		setTitle(contact.getDisplayName());
		toJid=new String(contact.getBareJid());
		try{
			if(this.contact.getPgpKey()!=null){
				this.addCommand(sendEncryptedCommand);
			}else{
				this.removeCommand(sendEncryptedCommand);
			}
			if(owner.pgpKeyring.getPublicKey()!=null){
				this.addCommand(sendKeyCommand);
			}else{
				this.removeCommand(sendKeyCommand);
			}
		}catch(Exception e){}
		owner.display.setCurrent(this);
	}
}

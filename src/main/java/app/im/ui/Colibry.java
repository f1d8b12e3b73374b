/*
 * MIDlet that acts as an XMPP instant-messaging client: it runs the application lifecycle, builds
 * the screens, handles every menu command and receives network events through the Connection
 * callbacks. Startup runs in order: startApp shows a PGP password prompt, and confirming it
 * unlocks the keyring and calls loadSettingsAndBuildRoster, which reads the stored settings and
 * account, builds the roster and login form and may connect at once. connect opens an
 * XmppConnection with this object as listener; onLoginSucceeded loads contacts and onStanza
 * dispatches IQ, message and presence stanzas by type and id. Command branches share one screen
 * stack, and static flags tell the callbacks which flow is running.
 */
package app.im.ui;

import app.pgp.keyring.PgpKeyring;
import app.util.HashUtil;

import jabber.core.Attribute;
import jabber.core.Connection;
import jabber.core.JidUtils;
import jabber.core.RosterItem;
import jabber.core.StanzaAttributes;
import jabber.core.XmppConnection;
import jabber.stanza.IqStanza;
import jabber.stanza.LoginStanza;
import jabber.stanza.MessageStanza;
import jabber.stanza.PresenceStanza;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/* ================================================================
   Colibry IM Client 
 ================================================================*/
public class Colibry extends MIDlet implements CommandListener, Connection{
/**
 * Set true by onLoginSucceeded and cleared on connection error or failure; the IQ handler uses it
 * to tell login and account-registration results, matched only while it is false, from gateway and
 * anti-spam results, matched only while it is true.
 */
private boolean loggingIn;
private boolean vibraEnabled;
public boolean ledsEnabled=false;

/******************************************************************
Jabber stuff
******************************************************************/
public JidUtils stanzaFactory;
/**
 * ownContact is rebuilt on each connect from loginName, serverName and the same resource the login
 * stanza sends, and its JID goes into the anti-spam requests; selectedContact is the target of the
 * unavailable presence sent on a groupchat conflict error.
 */
public RosterItem ownContact,selectedContact;
public XmppConnection connection;
public String loginName,clipboard;
/**
 * loginPassword is appended to the stream session id for the login digest; gatewayName is the
 * domain the last gateway registration query went to.
 */
private static String gatewayName,loginPassword;
public static String serverName,serverIp;
private static int serverPort=5222;
/**
 * registering switches sendLoginRequest to the account-registration request and is cleared when
 * registration ends or fails; connecting is true from connect until login succeeds and makes an IQ
 * error return to the login form; started makes startApp show the password prompt only on its
 * first call.
 */
private static boolean registering=false,connecting=false,started=false;
/**
 * Contact that was selected in the roster when openChat last ran.
 */
private static RosterItem pendingContact=null;
/**
 * Sender of the last subscribe presence; the Yes command on the subscription form answers this
 * address.
 */
private static String pendingSubscriber=null;
private boolean firstRun=true,autoLogin,gmtChanged=false;
public boolean spamFilterOn=false,antiSpam=false;
public int gmtOffset,localGmtOffset, messageCount, priority, soundIndex;
private SearchForm searchScreen;
private static boolean exitPending=false;
private static boolean antiSpamActive=false;
/**
 * Set by the Reconnect command; while set, onLoginSucceeded does not reload contacts and keys from
 * the record store.
 */
private static boolean reconnectPending=false;
/******************************************************************
Screens
******************************************************************/
public Display display;
public RosterList roster;
public MessageForm chatScreen;
/**
 * Bare JIDs of contacts that sent messages, each listed once; when it is empty on an incoming
 * message the roster title alert is switched on.
 */
public Vector chatPartners;
/**
 * Screens to return to, with the top at index 0; pushScreen records the screen shown at that
 * moment, so it must run before setCurrent switches away.
 */
private Vector screenStack;
/**
 * These forms and lists are created when missing and set to null after use, so the next opening
 * builds them again from current values.
 */
private static Form mainForm=null,settingsForm=null,searchForm=null;
private static ChoiceGroup savePasswordGroup,autoLoginGroup,
vibraGroup,antiSpamGroup,soundGroup,showGroup,ledsGroup;
private static List contactTypeList,statusList;
private static TextField userField,passField,serverField,ipField,chatServerField,
chatNickField,serverPortField,gmtField,localGmtField,priorityField;
private static ContactInfoList searchResultForm;
private static ContactForm contactEditForm;
private static RegisterForm newAccountForm;
private static NetworkForm gatewayForm;
private static SingleTextForm subscriptionForm;
public TextBox pgpPasswordBox;
/**
 * Parsed once from a base-16 string and handed out through getPublicExponent.
 */
private static BigInteger publicExponent=new BigInteger("11",16);
static BigInteger getPublicExponent(){
	return publicExponent;
	}

/******************************************************************
Audio stuff
******************************************************************/
public AlertPlayer notifier;
/**
 * Groupchat server and nickname from the settings; presences whose sender contains gsServer are
 * dropped while spamFilterOn is set.
 */
public String gsNick,gsServer;  //chat server
public MessageEditor chatOpener;
public PgpKeyring pgpKeyring;  //keys

/******************************************************************
UI Commands
******************************************************************/
private static Command 
loginCommand,	       contactsCommand,
cancelCommand,	       updateCommand,
loginFormCommand,      aboutCommand,
exitCommand,           groupchatCommand,
logoutCommand,	       cancelYesNoCommand,
addCommand,            cancelFormCommand,
infoCommand,	       statusCommand,
searchCommand, 	       setCommand,
addContactCommand,     editContactCommand,
yesCommand,
deleteContactCommand,  delPubKeyCommand,
historyCommand,	       showPubKeyCommand,
clearCommand, reAuthorizeCommand,
generateKeysCommand,
newAccountCommand,
settingsCommand,	joinCommand,sendCommand,
submitCommand,	cancelSearchCommand,
registerCommand,
cancelRegisterCommand, unusedCommand,
saveCommand,cancelSettingsCommand,
newGatewayCommand,reconnectCommand;

/**
 * Creates the Command objects shared by all screens. commandAction compares commands by reference,
 * so each must stay a single instance; the submit, register and settings commands are instead
 * created when their forms are built. Priority starts at 99 until stored settings replace it.
 */
public Colibry() {
	this.display=Display.getDisplay(this);
    Colibry.loginCommand = new Command("Login",Command.OK,1);
    Colibry.loginFormCommand = new Command("Login",Command.OK,1);
    Colibry.cancelCommand = new Command("Cancel",Command.CANCEL,2);
    Colibry.newGatewayCommand=new Command("New gateway",Command.SCREEN,40);
    Colibry.settingsCommand = new Command("Settings",Command.SCREEN,50);
    Colibry.logoutCommand=new Command("Logout",Command.SCREEN,60);
    Colibry.exitCommand = new Command("Exit",Command.SCREEN,99);
    Colibry.aboutCommand=new Command("About",Command.HELP,98);
    Colibry.contactsCommand=new Command("Contacts",Command.SCREEN,3);
    Colibry.historyCommand = new Command("History",Command.OK,10);
    Colibry.newAccountCommand=new Command("New account",Command.SCREEN,50);
    Colibry.addCommand=new Command("Add",Command.OK,1);
    Colibry.cancelFormCommand=new Command("Cancel",Command.CANCEL,2);
	Colibry.infoCommand = new Command("Info",Command.SCREEN,1);
    Colibry.statusCommand = new Command("Status",Command.SCREEN,3);
    Colibry.reAuthorizeCommand=new Command("ReAuthorize",Command.SCREEN,7);
    Colibry.addContactCommand=new Command("Add contact",Command.SCREEN,4);
    Colibry.editContactCommand=new Command("Edit contact",Command.SCREEN,5);
    Colibry.deleteContactCommand=new Command("Delete contact",Command.SCREEN,6);
	Colibry.groupchatCommand = new Command("Groupchat",Command.SCREEN,2);
    Colibry.updateCommand=new Command("Update",Command.SCREEN,10);
	Colibry.reconnectCommand=new Command("Reconnect",Command.SCREEN,56);
    Colibry.sendCommand = new Command("Send",Command.OK,1);
    Colibry.cancelSearchCommand=new Command("Cancel",Command.CANCEL,2);
    Colibry.yesCommand = new Command("Yes",Command.OK,1);
    Colibry.cancelYesNoCommand = new Command("Cancel",Command.CANCEL,2);
    Colibry.clearCommand = new Command("Clear",Command.CANCEL,2);
    Colibry.setCommand = new Command("Set",Command.SCREEN,1);
    Colibry.searchCommand = new Command("Search",Command.SCREEN,8);
    Colibry.joinCommand = new Command("Join",Command.OK,1);
    Colibry.delPubKeyCommand = new Command("DelPubKey",Command.SCREEN,8);
    Colibry.showPubKeyCommand = new Command("ShowPubKey",Command.SCREEN,8);
    Colibry.generateKeysCommand = new Command("Generate RSA Keys",Command.SCREEN,8);
    stanzaFactory=new JidUtils();
    notifier=new AlertPlayer(this);
	screenStack = new Vector();
    this.priority=99;
    }

/******************************************************************
UI methods
******************************************************************/
public void pushScreen(){
  	// Inserts at index 0, and popScreen also reads index 0, so screens come back last-in
  	// first-out.
  	screenStack.insertElementAt(Display.getDisplay(this).getCurrent(),0);
  	}
/**
 * Returns and removes the most recently pushed screen; with an empty stack it falls back to the
 * roster, which is still null before loadSettingsAndBuildRoster has run.
 */
private Displayable popScreen(){
    Displayable screen;
    if (screenStack.size() > 0){
       screen=(Displayable)screenStack.elementAt(0);
       screenStack.removeElementAt(0);
       }
    else screen = roster;
    	return screen;
    }
    /**
     * A fresh keyring is made on each call; the box's Yes and Cancel are handled in commandAction,
     * where the branch on d==pgpPasswordBox either unlocks the keyring or loads the key without a
     * password.
     */
    public synchronized void showPgpPasswordPrompt(){
    try{
    	pgpKeyring=new PgpKeyring();
    	pgpPasswordBox=new TextBox("PGPPassword","",255,TextField.PASSWORD);
    	pgpPasswordBox.addCommand(yesCommand);
    	pgpPasswordBox.addCommand(cancelYesNoCommand);
    	pgpPasswordBox.setCommandListener(this);
    	display.setCurrent(pgpPasswordBox);}
    catch(Exception e){}
    	}
    public synchronized void loadSettingsAndBuildRoster(){
    serverPort=5222;int 
    currentContactIndex=0;boolean 
    viewAllContacts=true;
    // Defaults are set before loading, so missing or unreadable settings leave port 5222, offset 0
    // and all contacts shown.
    gmtOffset=0;
    try{
		/**************************
		Load settings from device
		**************************/
		Hashtable settings=RecordStoreHelper.loadSettings(); 
		Thread.sleep(10L); 
		// Each key is cast as it is read; a missing key throws, the catch below swallows it, and
		// fields read before the failing key keep their loaded values while later ones keep their
		// defaults.
		if(settings!=null  && !(settings.isEmpty())){
	    	soundIndex=((Integer)settings.get("Sound")).intValue();
	    	ledsEnabled=((Boolean)settings.get("Leds")).booleanValue();
            viewAllContacts =((Boolean)settings.get("viewAll")).booleanValue();
            serverPort=((Integer)settings.get("serverPort")).intValue();
            autoLogin =((Boolean)settings.get("AutoLogin")).booleanValue();
            vibraEnabled =((Boolean)settings.get("Vibra")).booleanValue();
            gsServer =(String)settings.get("GSServ");
            gsNick =(String)settings.get("GSNick");
            gmtOffset =((Integer)settings.get("gmt")).intValue();
            localGmtOffset=((Integer)settings.get("gmtl")).intValue();
            antiSpamActive  = ((Boolean)settings.get("antispam")).booleanValue();
            priority=((Integer)settings.get("priority")).intValue();
            }
        // A stored sound index above 4 is reset to 0.
        if(soundIndex>4) soundIndex=0;
        }
    catch (Exception e) {}
    Hashtable account=null;try{
	/**************************
	Load account from device
	**************************/
    account=   RecordStoreHelper.loadAccount();
	// The account is loaded in its own try block, so broken settings do not stop stored
	// credentials from filling the login fields.
	if(account!=null && !(account.isEmpty())){
	 loginName    =   ((String)account.get("login")).toString();
	 loginPassword=   ((String)account.get("pass")).toString();
	 serverName   =   ((String)account.get("server")).toString();
	 serverIp     =   ((String)account.get("ip")).toString();
     }}
    catch(Exception e){}
    /*************************
    Build main menu
    *************************/
		roster=new RosterList("_0/0.",this);
        roster.setSavedIndex(currentContactIndex);
		roster.setShowOffline(viewAllContacts);
		roster.addCommand(infoCommand);
		roster.addCommand(addContactCommand);	
		roster.addCommand(searchCommand);	
		roster.addCommand(reAuthorizeCommand);
		roster.addCommand(statusCommand);
		roster.addCommand(editContactCommand);
		roster.addCommand(deleteContactCommand);
		roster.addCommand(updateCommand);
		roster.addCommand(reconnectCommand);
		roster.addCommand(newGatewayCommand);
		roster.addCommand(settingsCommand);
		roster.addCommand(logoutCommand);
		roster.addCommand(historyCommand);
		roster.addCommand(aboutCommand);
		roster.addCommand(exitCommand);	
		roster.addCommand(groupchatCommand);
		roster.addCommand(delPubKeyCommand);
		roster.addCommand(showPubKeyCommand);
		roster.addCommand(generateKeysCommand);
		roster.setCommandListener(this);
		chatPartners=new Vector();
	    chatOpener=new MessageEditor("",this);
    	chatScreen=new MessageForm(this);   
        // Applies the vibra flag and sound index just loaded.
        notifier.configure(vibraEnabled,true,soundIndex);
		
        // The login fields are pre-filled from the stored account; they must exist before
        // showLoginForm appends them.
        userField=new TextField("User *",loginName,32,TextField.ANY);
		passField=new TextField("Pass *",loginPassword,32,TextField.PASSWORD);
        serverField=new TextField("Server",serverName,32,TextField.ANY);
        ipField=new TextField("IP ",serverIp,32,TextField.ANY);
        // Auto login needs a non-empty stored name and password; showLoginForm then only makes
        // sure the form exists, and connect uses the stored values instead of reading the fields.
        if(autoLogin &&
    	    loginName!=null && loginPassword!=null &&
        	loginName.length()>0 && loginPassword.length()>0){
			showLoginForm();
        	connect();
        	}
        else{
          	// Cleared so showLoginForm fills and shows the form and connect reads the user's
          	// input.
          	autoLogin=false;
		    showLoginForm();
            }
    	}

public void startApp(){
// The first call starts the password prompt; later calls, after the application was paused, send
// presence with status index 0 and mark the roster online.
if(! started){
	started=true;
    showPgpPasswordPrompt();
    }
else{
        try{
            if(connection!=null){
                roster.setStatus(RosterList.STATUS_ONLINE);
                connection.sendElement(stanzaFactory.createPresence(0,priority));
                }
            }
        catch(Exception e){e.printStackTrace();}
        }
    }
/**
 * With autoLogin set only the form object is created; otherwise its items are removed and appended
 * again in a fixed order, so repeated calls do not duplicate fields. Adding a command a Form
 * already holds has no effect in MIDP, so commands are not doubled either.
 */
private synchronized void showLoginForm() {
	if (mainForm==null)
		mainForm = new Form("Colibry IM 6.1PGP");
if(!autoLogin){
	while (mainForm.size()>0)
		mainForm.delete(0);
    // The save-password choice is created once and starts checked.
    if (savePasswordGroup==null) {
		savePasswordGroup=new ChoiceGroup("Save password?",Choice.MULTIPLE);
		savePasswordGroup.append("yes",null);
		savePasswordGroup.setSelectedIndex(0,true); 
		}
	mainForm.addCommand(loginFormCommand);
	mainForm.addCommand(settingsCommand);
	mainForm.addCommand(aboutCommand);
	mainForm.addCommand(historyCommand);
	mainForm.addCommand(newAccountCommand);
	mainForm.addCommand(exitCommand);
	mainForm.setCommandListener(this);
	mainForm.append(userField);
	mainForm.append(passField);
	mainForm.append(serverField);
	mainForm.append(ipField);
	mainForm.append(savePasswordGroup);
	display.setCurrent(mainForm); }
    }
/**
 * Sends presence with status index 1, the Away entry of the status list, and marks the roster
 * away; startApp reverses this on resume.
 */
public void pauseApp(){
try{
    if(connection!=null){
        connection.sendElement(stanzaFactory.createPresence(1,priority));
        roster.setStatus(RosterList.STATUS_AWAY);
        }
    }
catch(Exception e){e.printStackTrace();}
}
/**
 * Sends the logout stanza before closing the stream; failures are only printed, so destruction
 * continues.
 */
public void destroyApp(boolean unconditional) {
try{
    if(connection!=null){
        connection.sendElement(stanzaFactory.createLogout());
        connection.closeStream();
        }
    }
catch(Exception e){e.printStackTrace();}
}

// XMPP Methods
public void sendLoginRequest(){
// With registering false it sends the login stanza; with it true it asks the server for the
// registration fields under id 1008, which onStanza answers by filling the account form.
try{
	if (!registering){
        mainForm.append("Login ...\n");
        // The password digest is SHA-1 over the stream session id followed by the password, so the
        // plain password is not sent; the resource matches the one connect uses for ownContact.
        StringBuffer digestBase=new StringBuffer(
            connection.getSessionId().concat(loginPassword));
		LoginStanza loginStanza=new LoginStanza(loginName, HashUtil.digest(
		                           digestBase,"SHA-1")		                           
		                           .toString(),"Colibry5");                        // client resource name
        connection.sendElement(loginStanza);
	}
	else connection.sendElement(stanzaFactory.createIqQuery(serverName,
                           "jabber:iq:register","1008"));
  }
catch(Exception e){e.printStackTrace();}
}

/**
 * Runs when the login result arrives. Setting loggingIn stops the login id from matching again;
 * the anti-spam setting is sent, and the roster is filled from the record store, with a roster
 * request to the server as fallback when that load throws.
 */
public void onLoginSucceeded(){
  try{
    loggingIn=true;connecting=false;
	connection.sendElement(stanzaFactory.createAntiSpamActivation(
				antiSpamActive,ownContact.getJid()));
	roster.reset();
    // Contacts are reloaded only when the roster is not marked busy: setBusy(true) below keeps it
    // marked until a connection error clears it, and a reconnect skips the reload as well.
    if(!reconnectPending && !(roster.isBusy())){
    try{
        RecordStoreHelper.loadContactChunks(this);
        // A failure reading stored keys is ignored so the contacts still show without keys.
        try{RecordStoreHelper.loadContactKeys(this);}         
        catch(Exception keye){}
        roster.rebuildList();
        }
    catch(Exception e){
        // Reached only when loading the chunks or rebuilding the list fails; the server's roster
        // answer then has to supply the contacts.
        connection.sendElement(stanzaFactory.createRosterGet());
        }
    }
    roster.setBusy(true);
    display.setCurrent(roster);
    // sent once the roster is current (setCurrent only queues it): a subscription request
    // waiting on the server comes with it and pushes the screen current then
    display.callSerially(new Runnable(){public void run(){
	try{connection.sendElement(stanzaFactory.createPresence(0,priority));}catch(Exception e){e.printStackTrace();}}}); }
  catch(Exception e){e.printStackTrace();}
}
/**
 * Dispatches on the stanza's class; every Exception is caught and printed, so none leaves this
 * method.
 */
public void onStanza(Attribute stanza){
try{
    if(stanza instanceof IqStanza){
        IqStanza iq=(IqStanza)stanza;Vector children=iq.getChildren();
        String type=stanza.getAttribute("type");
        String id=stanza.getAttribute("id");
        // Missing type or id become empty strings so the equals checks below cannot throw.
        if(id==null)id="";if(type==null)type="";
        // Results are matched by request id: 1000 counts as login success and 1002 as account
        // registration only while loggingIn is false, 1001 (gateway registration) and newas
        // (anti-spam) only once it is true.
        if(type.equals("result") && !(loggingIn) && id.equals("1000")){
            onLoginSucceeded();
            }
        else if(type.equals("result") && !(loggingIn) && id.equals("1002")){
            // Registration runs over its own connection, which is closed here; the user then logs
            // in through the login form.
            registering=false;connection.closeStream();
            display.setCurrent(new Alert("Registration OK",
              "You have a new account on " + serverName,null,AlertType.CONFIRMATION));
            }
		else if(type.equals("result") && (id.equals("1001")) && (loggingIn)){
            gatewayForm=null;
            display.setCurrent(new Alert("Gateway OK",
                "You have registered on " + gatewayName,null,AlertType.CONFIRMATION));
            }
		else if(type.equals("result") && (id.equals("newas")) && (loggingIn)){
				// Resends the anti-spam activation when the newas result arrives.
				connection.sendElement(stanzaFactory.createAntiSpamActivation(antiSpamActive,ownContact.getJid()));
				System.out.print(stanzaFactory.createAntiSpamActivation(antiSpamActive,ownContact.getJid()).toString());  
				}
		// This check is separate from the result chain above, so a result that matched there still
		// reaches the child loop in the else branch below.
		if(type.equals("error")){
			// Error code 501 on the groupchat browse request retries with a disco items query
			// under id gcdisco; 409 on either of those ids sends unavailable presence to the
			// selected contact and clears spamFilterOn.
			if(stanzaFactory.parseError(iq).get("code").equals("501") && id.equals("gcbrowse")){
				connection.sendElement(stanzaFactory.createIqQuery(gsServer,
	                   "http://jabber.org/protocol/disco#items","gcdisco"));
	                   }
	        else if(stanzaFactory.parseError(iq).get("code").equals("409") && 
	               (id.equals("gcbrowse") || id.equals("gcdisco"))){
	                PresenceStanza pr=new PresenceStanza();
	                pr.setAttribute("to",selectedContact.getBareJid());
	                pr.setAttribute("type","unavailable");
	                connection.sendElement(pr);
	                spamFilterOn=false;
                    }
	        else if(id.equals("antispam")){
	        	// An error on the antispam request is answered by asking for the anti-spam list.
	        	connection.sendElement(stanzaFactory.createAntiSpamList(ownContact.getJid()));
	        	}
	    else {
                // Other errors are shown until dismissed; a failure during connect returns to the
                // login form, and one during registration ends the registration flow.
                Alert alert=new Alert("Error",stanzaFactory.getErrorText(
		        	iq),null,AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                if(connecting==true){showLoginForm();connecting=false;}
                else if(registering==true)registering=false;
                display.setCurrent(alert);
                }}
            else if(children!=null){
				// Children are scanned in order, and the break after the first query element ends
				// the scan, so later children are skipped; vCard elements before it are still
				// handled.
				int size=children.size();
				for(int i=0;i<size;i++){
					Attribute child=(Attribute)children.elementAt(i);
					String tagName=child.getTagName();
					if(tagName.equals("query")){
				    	String ns=child.getAttribute("xmlns");
				    	if(ns!=null){
				    		// Roster answers only trigger garbage collection here.
				    		if(ns.equals("jabber:iq:roster"))System.gc();  
				    		else if(ns.equals("jabber:iq:search") && type.equals("result")){
				    		    // Search results get a new list pushed over the current screen;
				    		    // its Add, Info and Cancel commands are handled in commandAction.
				    		    searchResultForm=new ContactInfoList("Founded",this);
				    		    searchResultForm.addCommand(addCommand);
								searchResultForm.addCommand(infoCommand);
					    		searchResultForm.addCommand(cancelYesNoCommand);
					    		searchResultForm.setCommandListener(this);
					    		searchResultForm.addItems(stanzaFactory.parseSearchResults(iq));
								pushScreen();display.setCurrent(searchResultForm);}
                            else if(ns.equals("jabber:iq:register") && type.equals("result")){
							    // 1008 answers the field request from sendLoginRequest; if the
							    // account already exists registration ends, otherwise the form
							    // shows the server's fields and offers Register.
							    if(id.equals("1008")){
								    newAccountForm.loadSettings(stanzaFactory.parseRegisterFields(child));
									if(!newAccountForm.isRegistered()){
									    newAccountForm.rebuildFields();
                                        newAccountForm.addCommand(registerCommand);
                                        }
                                    else{
                                        registering=false;
                				   	    display.setCurrent(new Alert("Registration OK",
                                        "You have an account on " + serverName,null,AlertType.CONFIRMATION));
                                        }
				    		    }
					    		else if(id.equals("1007")){
									// 1007 answers the query sent by the New gateway command and
									// works like the account case.
									gatewayForm.loadSettings(stanzaFactory.parseRegisterFields(child));
									if(gatewayForm.isRegistered()){
									    display.setCurrent(new Alert("Registration OK",
									    "Gateway already registered",null,
									     AlertType.CONFIRMATION));
                                        }
    								else {
    								    gatewayForm.rebuildFields();
    								    gatewayForm.addCommand(registerCommand);
    								    }
				    		    }
					    	}
						    else if(ns.equals("jabber:iq:version") && type.equals("get")){
						    	// Version queries get a reply addressed to the sender and carrying
						    	// its id; a send failure is ignored.
						    	try{ connection.sendElement(
						    	     stanzaFactory.createVersionReply(
						    	     stanza.getAttribute("from"),
						    	     stanza.getAttribute("id")));
					    	     }
						    	catch(Exception ex){}
						    	}
				    		}break;
						}
					else if(tagName.equals("vCard")){
					try{
						Hashtable ht=stanzaFactory.parseVcard(iq,this);
						synchronized(ht){
							// The vCard's JID locates the contact; when it is found, its Nick
							// replaces the shown name.
							int ci=roster.findContactIndex(ht.get("JID").toString());
							if(ht.get("Nick").toString()!=null && ci!=-1)
							roster.updateContactName(ci,ht.get("Nick").toString()); 
				            System.gc();
					    	}
						} 
						catch(Exception ex){}
					     }
					}
                }
            }
        else if(stanza instanceof MessageStanza){
	    	// Groupchat messages are not handled in this branch.
	    	MessageStanza message=(MessageStanza)stanza;
	    	String type=message.getAttribute("type");
	    	if(type==null)type="";
	    	if(type==null || !(type.equals("groupchat"))){
	    		if(type==null || type.equals("error")){
					// Error messages show the error text as an undelivered notice that stays until
					// dismissed.
					Alert alert=new Alert(ownContact.getBareJid(),
                    "Undelivered: " + stanzaFactory.getErrorText(message),
                    null,null);
					alert.setTimeout(Alert.FOREVER);display.setCurrent(alert);
	    		}
                else{ 
		    		// The sender is looked up by its lowercased full from address;
		    		// getOrCreateContact supplies an entry for unknown senders.
		    		RosterItem contact = roster.getOrCreateContact(
		    		message.getAttribute("from").toLowerCase());
		    		// Server-only contacts get their text as an alert instead of in a chat
		    		// history.
		    		if(contact.isServerOnly()){
		    			Alert alert=new Alert(contact.getJid(),message.getBody(),
                        null,null);
						alert.setTimeout(Alert.FOREVER);display.setCurrent(alert);
	    		    	}
		    		else{
		    			String senderName = contact.getDisplayName();       
		    		    try{
                            // The notifier and the bookkeeping below sit in separate try blocks,
                            // so a failing notifier does not lose the message.
                            notifier.repeatAlert(); 
                            }
	                    catch(Exception ex){
	                    	ex.printStackTrace();
	                    }
	                    try{
                            // chatPartners is read before this sender is added, so the title alert
                            // and LED switch happen only for the first sender with unread
                            // messages.
                            if(chatPartners.size()<1){
                                roster.setTitleAlert(true);
                                if(ledsEnabled)AlertPlayer.setSilent(true);
                                }
                            if(chatPartners.indexOf(contact.getBareJid())==-1)
	                       	   chatPartners.addElement(contact.getBareJid());
                            // Whether unread items existed is read before the new one is added,
                            // then passed to setSelectedLast while the chat screen is not showing.
                            boolean newMessages = contact.hasNewItems();
                            boolean encrypted = message.isEncrypted();
		        		    // Encrypted bodies are decrypted with the keyring's private key before
		        		    // storing; the delay stamp is formatted with gmtOffset, and encrypted
		        		    // and plain lines get different values in the fifth argument.
		        		    contact.addItem(encrypted?
		        		    message.decryptBody(pgpKeyring.getPrivateKey(),this)
		        		    :message.getBody(),
                            message.formatDelayStamp(gmtOffset),
                            senderName,encrypted?0xff00ff:0xff0000,true);
		        		    if(display.getCurrent()!=chatScreen)
		        		    	contact.setSelectedLast(newMessages);
		        		    // When the open chat shows this contact, its navigation marks are
		        		    // recomputed: with 3 items and index 1 selected both next and previous
		        		    // show; at index 2 only previous shows.
		        		    if(chatScreen.getContact()!=null && chatScreen.getContact().getHash()==contact.getHash()){
		        		    	chatScreen.setNextVisible(false);chatScreen.setPrevVisible(false);
		        		    	if(chatScreen.getContact().getSelectedIndex()<(chatScreen.getContact().getItemCount()-1))chatScreen.setNextVisible(true);
		        		    	if(chatScreen.getContact().getSelectedIndex()!=0)chatScreen.setPrevVisible(true);
		        		    	}
		        			// An exception anywhere in this bookkeeping is swallowed, so
		        			// addContact and the count are then skipped.
		        			roster.addContact(contact);
		        			messageCount++;}
		        		catch(Exception ex){}
		    		    }
	        		}
	    		}
	    	}
		else if(stanza instanceof PresenceStanza){
		    PresenceStanza presence=(PresenceStanza)stanza;
			if(presence==null)return;
			// While spamFilterOn is set, any presence whose sender contains gsServer as a
			// substring is dropped.
			if(presence.getAttribute("from")!=null && spamFilterOn){
				if(presence.getAttribute("from").indexOf(gsServer)!=-1)
				return;}
			if(presence.getAttribute("type")!=null){
				if(presence.getAttribute("type").equals("subscribe")){
			    	// Subscribe requests from user addresses ask the user through a pushed form;
			    	// requests from server addresses fall through to handlePresence.
			    	pendingSubscriber=(presence.getAttribute("from"));
			    	if(pendingSubscriber!=null &&
			    	   !(RosterItem.isServerAddress(pendingSubscriber))){ 
			    	    subscriptionForm=new SingleTextForm();
                        subscriptionForm.addCommand(yesCommand);
                        subscriptionForm.addCommand(cancelYesNoCommand);
                        subscriptionForm.setCommandListener(this);
                        subscriptionForm.setTitle("Subscription request");
                        subscriptionForm.setText("Do you authorize " + pendingSubscriber +
                        " to insert you in his contact list?");
                        pushScreen(); display.setCurrent(subscriptionForm);
                        return;
                        }
					}
				else if(presence.getAttribute("type").equals("unsubscribe")){
					// Unsubscribe requests are confirmed at once and not passed on to the roster.
					connection.sendElement(stanzaFactory.createUnsubscribed(presence.getAttribute("from")));
					return;
					}
				}
			roster.handlePresence(presence);
            System.gc();
	    }
    }
catch(Exception e){e.printStackTrace();}
}

/**
 * Called on a connection error; clearing busy lets the next login reload contacts in
 * onLoginSucceeded.
 */
public void onConnectionError(Exception ex){
  loggingIn=false;
  roster.setBusy(false);
  if(ex!=null)ex.printStackTrace();
}
/**
 * Applies one roster entry. JIDs without '@' are skipped, a remove for an unknown JID does
 * nothing, and an unknown JID with another subscription is appended, taking the last index.
 */
public void updateRosterItem(String jid,String subscription,String name){
  if(jid.indexOf('@')==-1)return;
  // Matching uses the lowercased, normalized JID, so case differences do not add duplicates.
  int index=roster.findContactIndex(JidUtils.normalize(jid.toLowerCase()));
  if(index==-1){
    if(subscription==null || subscription.toLowerCase().equals("remove"))return;
    // unknown contact: add it to the list
    roster.contacts.addElement(new RosterItem( jid.toLowerCase(), name,
              subscription.toLowerCase()));index=roster.contacts.size()-1;}
  // we have this contact in our list
  if(subscription!=null && subscription.toLowerCase().equals("remove")){
    // Removal failures are ignored, and nothing else is updated for a removed entry.
    try{roster.removeContact(index);}catch(Exception ex){};return;}
  try{
    if(name!=null)
	   ((RosterItem)roster.contacts.elementAt(index)).setNickname(name);
    // The icon index is taken before and after the subscription change, and both are passed to
    // updateContact.
    int oldIcon=((RosterItem)roster.contacts.elementAt(index)).avatarIndex(-1);
    if(subscription!=null)
       ((RosterItem)roster.contacts.elementAt(index)).setSubscription(
       subscription.toLowerCase());
    int newIcon=((RosterItem)roster.contacts.elementAt(index)).avatarIndex(-1);
    roster.updateContact((RosterItem)roster.contacts.
    		elementAt(index),index,oldIcon,newIcon);
    }
  catch(Exception ex){}
  }

/**
 * Starts a login from the form, or from the stored account when autoLogin is set.
 */
public void connect(){
  try{
    boolean saveLoginData=true;
    if(!autoLogin){
      loginName=userField.getString();
	  loginPassword=passField.getString();
      serverName=serverField.getString();
      serverIp=ipField.getString();
      saveLoginData=savePasswordGroup.isSelected(0);
      }
    
    // An empty name or password stops here with an alert and no connection.
    if(loginName==null || loginPassword==null ||
        (loginName.length()<1 || loginPassword.length()<1)){
      display.setCurrent(new Alert("Error","Insert username and password!",
      null,AlertType.ERROR));return;
      }
      
    // A server name shorter than 4 characters, empty included, becomes jabber.org.
    if(serverName==null || serverName.length()<4)
      serverName="jabber.org";
	
    ownContact=new RosterItem(loginName + "@" + serverName + "/" + "Colibry5");
    // The account is stored before connecting; saveLoginData stays true in auto login, otherwise
    // it is the save-password choice.
    RecordStoreHelper.saveAccount(loginName,serverName,loginPassword,saveLoginData,serverIp);
    Thread.sleep(10L);
    while(mainForm.size()>0)mainForm.delete(0);
    connecting=true;pushScreen();mainForm.append("Connecting to " + serverName + " ...\n");
    openConnection();
    }
  catch(Exception e){e.printStackTrace();}
}
/**
 * Contacts with history open in the chat view at their selected item; contacts without any open
 * the message editor.
 */
public void openChat(){
          pendingContact=roster.getSelectedContact();
          if(pendingContact==null)return;
          if(pendingContact.getItemCount()>0){
		     chatScreen.show(pendingContact,pendingContact.getSelectedIndex(),false);}
          else chatOpener.openForContact(pendingContact,"","chat");
	}

/**
 * Handles every command of every screen. Add, Yes and both Cancel commands are shared by several
 * screens, so those branches check d to pick the action; any exception is shown as an alert.
 */
public void commandAction(Command c,Displayable d){
try{
   if(c==List.SELECT_COMMAND){
     if(d==roster){
        openChat();
 		} 
     else if(d==contactTypeList){
        // Choosing a contact type builds the contact form for that network, given the own server
        // name.
        contactEditForm=new ContactForm(contactTypeList.getSelectedIndex(),serverName);
        contactEditForm.addCommand(addCommand);
        contactEditForm.addCommand(cancelFormCommand);
        contactEditForm.setCommandListener(this);
        display.setCurrent(contactEditForm);
 	 	}
     else if(d==statusList){
        // Selecting a status returns to the previous screen, sends the matching presence and puts
        // the status name in the roster title; the list is dropped so it is built again next time.
        display.setCurrent(popScreen());
        try{
           connection.sendElement(stanzaFactory.createPresence(statusList.getSelectedIndex(),priority));
 	 	   roster.updateTitle(statusList.getString(statusList.getSelectedIndex()));
 	 	   }
        catch(Exception e){}
        if(statusList!=null)statusList=null;System.gc();
 	 	}
     else if(d==searchResultForm){
        display.setCurrent(new Alert("Show",searchResultForm.getInfoText(),null,null));
 	 	}
  	 }
   else if(c==historyCommand){
           HistoryList hists=new HistoryList("History",this);
           // The history screen is shown only when it has entries.
           if(hists.size()>0)display.setCurrent(hists);
            Thread.sleep(10L);
            System.gc();
	 	}     
    else if(c==contactsCommand)
        display.setCurrent(roster);
    else if(c==infoCommand){
        // request the vCard of the selected contact
        String address=roster.getSelectedContact().getBareJid();
        // From the search results, the vCard is requested for the selected result instead of the
        // roster contact.
        if(d==searchResultForm)
             address=searchResultForm.getSelectedInfo().getBareJid();
        try{
          connection.sendElement(stanzaFactory.createVcardRequest(address));
          }
        catch(Exception e){}
			}
	else if(c==loginFormCommand)
		connect();
	else if(c==updateCommand){
		// The list is emptied before the roster request so the answer refills it.
		roster.deleteAll(); 
		try{connection.sendElement(stanzaFactory.createRosterGet());}catch(Exception e){}
        System.gc();
		}
	else if(c==settingsCommand){
    	// The current screen is pushed first so Save or Cancel return to it; the form is built
    	// when missing and dropped after either, so reopening shows current values.
    	pushScreen();if(settingsForm==null){
    	 settingsForm=new Form("Settings");
    	 showGroup=new ChoiceGroup("Show",Choice.MULTIPLE);
    	 showGroup.append("All contacts",null);
    	 showGroup.setSelectedIndex(0,roster.isShowOffline());
    	 ledsGroup=new ChoiceGroup("M55 D-light",Choice.MULTIPLE);
    	 ledsGroup.append("Yes",null);
    	 ledsGroup.setSelectedIndex(0,ledsEnabled);
         autoLoginGroup=new ChoiceGroup("Auto Login?",
         Choice.MULTIPLE);
         autoLoginGroup.append("Yes",null);
   	     autoLoginGroup.setSelectedIndex(0,autoLogin);
         chatServerField=new TextField("ChatServer:",gsServer,50,TextField.ANY);
         chatNickField=new TextField("ChatNick:",gsNick,32,TextField.ANY);
         // Numeric fields hold at most 4 characters.
         serverPortField=new TextField("Server Port:",new Integer(serverPort).toString(),4,TextField.NUMERIC);
         gmtField=new TextField("GMT+ :",new Integer(gmtOffset).toString(),4,TextField.NUMERIC);
         localGmtField=new TextField("LocGMT+ :",new Integer(localGmtOffset).toString(),4,TextField.NUMERIC);
         priorityField=new TextField("JPriority :",new Integer(priority).toString(),4,TextField.NUMERIC);
         soundGroup=new ChoiceGroup("Sound Type:",Choice.EXCLUSIVE);
         soundGroup.append("No sound",null);
         soundGroup.append("Standart",null);
         soundGroup.append("WAV file",null);
         soundGroup.append("MID file",null);
         // The sound index read from the store picks the exclusive choice.
         soundGroup.setSelectedIndex(soundIndex,true);
         vibraGroup=new ChoiceGroup("Using Vibra:",Choice.MULTIPLE);
         vibraGroup.append("Yes",null);
         vibraGroup.setSelectedIndex(0,vibraEnabled);
         antiSpamGroup=new ChoiceGroup("Using AntiSpam:",Choice.MULTIPLE);
    	 antiSpamGroup.append("Yes",null);
    	 antiSpamGroup.setSelectedIndex(0,antiSpamActive);
         settingsForm.append(showGroup);
         settingsForm.append(ledsGroup);
	     settingsForm.append(autoLoginGroup);
         settingsForm.append(soundGroup);
         settingsForm.append(vibraGroup);
		 settingsForm.append(antiSpamGroup);
		 settingsForm.append(serverPortField);
		 settingsForm.append(gmtField);
		 settingsForm.append(localGmtField);
		 settingsForm.append(chatServerField);
		 settingsForm.append(chatNickField);
		 settingsForm.append(priorityField);
         saveCommand=new Command("Save",Command.OK,1);
         cancelSettingsCommand=new Command("Cancel",Command.CANCEL,2);
         settingsForm.addCommand(saveCommand);
         settingsForm.addCommand(cancelSettingsCommand);
         settingsForm.setCommandListener(this); }
         display.setCurrent(settingsForm); 
		}
    else if(c==saveCommand){
         // Values are read from the form, applied to the fields and written to the store together.
         Hashtable settings=new Hashtable();
    	 soundIndex=soundGroup.getSelectedIndex();
    	 boolean showAll=showGroup.isSelected(0);
         autoLogin=autoLoginGroup.isSelected(0); 
         roster.setShowOffline(showAll);
         ledsEnabled=ledsGroup.isSelected(0);
	     antiSpamActive=antiSpamGroup.isSelected(0);
	     // parseInt throws on an empty numeric field; the outer catch then shows the error,
	     // nothing is saved, and values parsed before it stay in effect.
	     serverPort=Integer.parseInt(serverPortField.getString());
         vibraEnabled=vibraGroup.isSelected(0);
		 gsServer=chatServerField.getString();
		 gsNick=chatNickField.getString();
	   	 gmtOffset=Integer.parseInt(gmtField.getString());
		 localGmtOffset=Integer.parseInt(localGmtField.getString());
		 priority=Integer.parseInt(priorityField.getString());		
    	 settings.put("Sound",new Integer(soundIndex));
    	 settings.put("Leds",new Boolean(ledsEnabled));
    	 settings.put("viewAll",new Boolean(showAll));
     	 settings.put("serverPort",new Integer(serverPort));
         settings.put("AutoLogin",new Boolean(autoLogin));
         settings.put("Vibra",new Boolean(vibraEnabled));
         settings.put("GSServ",new String(gsServer));
         settings.put("GSNick",new String(gsNick));
		 settings.put("gmt",new Integer(gmtOffset));
		 settings.put("gmtl",new Integer(localGmtOffset));
		 settings.put("antispam",new Boolean(antiSpamActive));
		 settings.put("priority",new Integer(priority));
         RecordStoreHelper.saveSettings(settings);
         notifier.configure(vibraEnabled,true,soundIndex);
         roster.rebuildList();
		 // An open connection gets the new anti-spam setting at once.
		 if(connection!=null && !connection.isClosed()){
			connection.sendElement(stanzaFactory.createAntiSpamActivation(antiSpamActive,ownContact.getJid()));
		 }
         // The form is dropped so the next Settings opening builds it from the saved values.
         if(settingsForm!=null)settingsForm=null;
         System.gc();display.setCurrent(popScreen());
 	 	 }
    else if(c==cancelSettingsCommand){
         if(settingsForm!=null)settingsForm=null;
         System.gc();display.setCurrent(popScreen());
 	 	 }
    else if(c==addContactCommand){
        // The type list is built when missing; its Add and its item selection both lead to a
        // contact form for the chosen type.
        pushScreen();
		if(contactTypeList==null){
		   contactTypeList=new List("Choose contact type",Choice.IMPLICIT);
           contactTypeList.append("Jabber",null); 
           contactTypeList.append("ICQ",null); 
           contactTypeList.append("Yahoo!",null); 
           contactTypeList.append("MSN",null); 
           contactTypeList.append("AIM",null); 
           contactTypeList.addCommand(addCommand);
           contactTypeList.addCommand(cancelFormCommand);
           contactTypeList.setCommandListener(this); }
           display.setCurrent(contactTypeList); }
	else if(c==editContactCommand){
		pushScreen();
	    RosterItem contact=roster.getSelectedContact();
	    contactEditForm=new ContactForm(contact);
	    contactEditForm.addCommand(addCommand);
	    contactEditForm.addCommand(cancelFormCommand);
	    contactEditForm.setCommandListener(this);
	    display.setCurrent(contactEditForm);
	    }
	else if(c==deleteContactCommand){
        // Deleting sends a roster remove followed by an unsubscribe for the selected JID.
        String contact=roster.getSelectedJid();
        if(contact!=null){
					connection.sendElement(stanzaFactory.createRosterRemove(contact));
					connection.sendElement(stanzaFactory.createUnsubscribe(contact));
			}
        else display.setCurrent(new Alert("Error","Cann't delete!",null,AlertType.ERROR));
		}      
    else if(c==addCommand){
        // Add serves three screens: on the type list it opens the contact form, on search results
        // it adds the chosen result, otherwise it saves the contact form.
        if(d==contactTypeList){
            pushScreen();
	        contactEditForm= new ContactForm(contactTypeList.getSelectedIndex(),serverName);
	        contactEditForm.addCommand(addCommand);
	        contactEditForm.addCommand(cancelFormCommand);
	        contactEditForm.setCommandListener(this);
	        display.setCurrent(contactEditForm);} 
	    else if(d==searchResultForm){
		    // The selected result becomes a roster entry with its nick, and a subscription request
		    // follows.
		    StanzaAttributes selected=searchResultForm.getSelectedInfo();
         	RosterItem contact=new RosterItem(selected.getBareJid(),selected.getAttribute("nick"));                 	
			connection.sendElement(stanzaFactory.createRosterSet(contact));
			connection.sendElement(stanzaFactory.createSubscribe(contact.getBareJid()));
            searchResultForm=null;
            display.setCurrent(popScreen());
			}
		else{
			RosterItem contact=contactEditForm.buildContact();
            connection.sendElement(stanzaFactory.createRosterSet(contact));
            // A subscription request is sent only when the roster has none yet for that JID.
            if(! roster.hasSubscription(contact.getBareJid())) {
                connection.sendElement(stanzaFactory.createSubscribe(contact.getBareJid()));
            }
            if(contactEditForm!=null)contactEditForm=null; display.setCurrent(popScreen());
			}
   }
    else if(c==cancelFormCommand){
         // Cancel drops only the form it came from and returns to the pushed screen.
         if(d==contactEditForm){
             if(contactEditForm!=null)contactEditForm=null;
             }
         if(d==contactTypeList){
             if(contactTypeList!=null)contactTypeList=null;
             }
             display.setCurrent(popScreen());
 	 	 }
	else if(c==yesCommand){
	    // The shared Yes command either unlocks the keyring with the typed password and continues
	    // startup, or answers the pending subscription request.
	    if(d==pgpPasswordBox){
    		pgpKeyring.unlock(pgpPasswordBox.getString());
	        try{RecordStoreHelper.loadPgpKey(this,pgpKeyring);}
	        catch(Exception ee){}    		
    		pgpPasswordBox=null;
    		// Startup continues after the key load even when that load fails.
    		loadSettingsAndBuildRoster();
    		return;
    	}
        // Accepting sends subscribed to the requester and, when no subscription exists yet, asks
        // for one back.
        connection.sendElement(stanzaFactory.createSubscribed(pendingSubscriber));
        if(! roster.hasSubscription(pendingSubscriber)) 
            connection.sendElement(stanzaFactory.createSubscribe(pendingSubscriber));
        subscriptionForm=null;
        System.gc();display.setCurrent(popScreen());
 	 	}
    else if(c==cancelYesNoCommand){
         // Skipping the password loads the key without unlocking, warns the user and schedules a
         // ColibryTickTask to run once after 5000 ms.
         if(d==pgpPasswordBox){
         	pgpPasswordBox=null;
         	RecordStoreHelper.loadPgpKey(this,pgpKeyring);
         	display.setCurrent(new Alert("Error","If you will generate new key pair, secret key will have not the password! Else You may cann't open your secret key and read messages",null,AlertType.ERROR));
				Timer timer=new Timer();
	  			ColibryTickTask task=new ColibryTickTask(this);
	  			timer.schedule(task,5000);
         	return;
         }
		else if(d==subscriptionForm) subscriptionForm=null;
         else if(d==searchForm) searchForm=null;
         else if(d==searchScreen) searchScreen=null;
         else if(d==searchResultForm){
              // Search results are cleared before the list is dropped.
              searchResultForm.deleteAll();
              searchResultForm=null;
              }
         display.setCurrent(popScreen());
		 System.gc();
 	 	 }
   else if(c==logoutCommand){
        try{
          // Logout sends the logout stanza and closes the stream; the connection object stays, and
          // Reconnect and Exit check isClosed on it.
          connection.sendElement(stanzaFactory.createLogout());
          connection.closeStream();
          }
        catch(Exception e){}
 	 	}
	else if(c==statusCommand){
    	pushScreen();
		if(statusList==null){
			statusList=new List("Choose status",Choice.IMPLICIT);
            statusList.append("Online",null); 
            statusList.append("Away",null);
            statusList.append("NA",null); 
            statusList.append("DND",null); 
            statusList.append("Invisible",null); 
            statusList.addCommand(setCommand);
            statusList.addCommand(cancelFormCommand);
            statusList.setCommandListener(this); }
            display.setCurrent(statusList); }
    else if(c==setCommand){
            // The presence is sent with the list index, while the roster gets a mapped value: 0
            // stays 0, 1 to 3 become 2 to 4, and 4 (Invisible) becomes 7.
            display.setCurrent(popScreen());
    	    try{
        		connection.sendElement(stanzaFactory.createPresence(
                statusList.getSelectedIndex(),priority));
           		int selectedValue=statusList.getSelectedIndex();
				if(selectedValue>3) selectedValue=7;
				if(selectedValue>0 && selectedValue<4) selectedValue=selectedValue+1;
                roster.setStatus(selectedValue);
        		}
    		catch(Exception e){}
            if(statusList!=null)statusList=null;System.gc();}
    else if(c==reAuthorizeCommand){
		    RosterItem contact=roster.getSelectedContact();
		    if(contact==null)return;
		    try{connection.sendElement(stanzaFactory.createSubscribe(contact.getBareJid()));}catch(Exception e){}
            }
	else if(c==submitCommand){
	    if(newAccountForm!=null){
    		// Submitting takes the server from the form and connects with registering set, so
    		// sendLoginRequest asks for the registration fields instead of logging in.
    		serverName=newAccountForm.getServer();registering=true;
    		newAccountForm.removeCommand(submitCommand);
    		newAccountForm.showConnecting();openConnection();
    		display.setCurrent(newAccountForm);
    		}
    	else{
			registering=false;showLoginForm();
    	    display.setCurrent(new Alert("Error","Registration failed!",null,
    	    AlertType.ERROR));  
    		}
    }
	else if(c==newAccountCommand){
    	// The form and its submit, register and cancel commands are created only when no form
    	// exists.
    	if(newAccountForm==null){
    		newAccountForm=new RegisterForm("New account");
			submitCommand=new Command("Submit",Command.OK,1);
    		registerCommand=new Command("Register",Command.OK,1);
    		cancelRegisterCommand=new Command("Cancel",Command.CANCEL,2);
    		newAccountForm.addCommand(submitCommand);
    		newAccountForm.addCommand(cancelRegisterCommand);
    		newAccountForm.setCommandListener(this);
    		}
    		display.setCurrent(newAccountForm);
	    }
	else if(c==registerCommand && d==newAccountForm){
	    // Valid data is sent with id 1002; the form is dropped and the login form returns while
	    // the answer is awaited.
	    if(newAccountForm.isValid()){
	        connection.sendElement(stanzaFactory.createIqQuery(
	                   newAccountForm.buildCredentials(),serverName,"1002"));
    		newAccountForm=null;showLoginForm();
    		}
    	else{
          display.setCurrent(new Alert("Registration error",
            "Check username and password!",null,AlertType.ERROR));
	      }
    }
	else if(c==registerCommand && d==gatewayForm){
	    // Gateway credentials go to gatewayName with id 1001, whose result brings the Gateway OK
	    // alert.
	    if(gatewayForm.isValid()){
	        connection.sendElement(stanzaFactory.createIqQuery(
	                   gatewayForm.buildCredentials(),gatewayName,"1001"));
    		gatewayForm=null;display.setCurrent(popScreen());
    		}
    	else{
			display.setCurrent(new Alert("Registration error",
            "Check username and password!",null,AlertType.ERROR));
	      	}
    }
	else if(c==cancelRegisterCommand && d==newAccountForm){
		// Cancel ends the registration flow and closes its connection.
		newAccountForm=null;registering=false;
    	if(connection!=null)connection.closeStream();
    	showLoginForm();
    	}
	else if(c==cancelRegisterCommand && d==gatewayForm){
		gatewayForm=null;display.setCurrent(popScreen());
		}
   else if(c==newGatewayCommand){
		// New gateway is pressed twice: first it creates the form with this same command on it;
		// pressing it there queries the entered gateway with id 1007 and removes the command, and
		// the answer adds Register.
		if(gatewayForm==null){
			pushScreen();
			gatewayForm=new NetworkForm("Gateway",serverName);
        	registerCommand=new Command("Register",Command.OK,1);
			cancelRegisterCommand=new Command("Cancel",Command.CANCEL,2);
			gatewayForm.addCommand(newGatewayCommand);			
			gatewayForm.addCommand(cancelRegisterCommand);
			gatewayForm.setCommandListener(this);
    		}
    	else{
			gatewayName=gatewayForm.updateServiceDomain();
			gatewayForm.removeCommand(newGatewayCommand);
	        connection.sendElement(stanzaFactory.createIqQuery(gatewayName,
	                   "jabber:iq:register","1007"));
    		}
		display.setCurrent(gatewayForm);
		}
	else if(c==aboutCommand){
			Alert alert=new Alert("Colibry IM 6.0",
"Design for Mobile Phone\n" +
"Copyright (c) 1995-2005, EXAMPLESOFT inc. \n" +
"DEV\n" +
 " www.vendor.example\n" +
 " viPGP Crypto Supported\n" +
 " UTF-8 supported\n" +
 " Jabber\u00ae is a registered trademark of Jabber inc.",null,AlertType.INFO);
		    alert.setTimeout(Alert.FOREVER);
		    display.setCurrent(alert);}
    else if(c==searchCommand){
    	pushScreen();searchScreen=new SearchForm("Search");
    	searchScreen.addCommand(joinCommand);
    	searchScreen.addCommand(cancelYesNoCommand);
    	searchScreen.setCommandListener(this);
    	display.setCurrent(searchScreen); }
    	else if(c==reconnectCommand){
    		// Reconnect acts only on a missing or closed connection. It clears the flow flags and
    		// sets reconnectPending so the contacts already in the roster are kept, then opens a
    		// connection the same way openConnection does.
    		if(connection==null || connection.isClosed()){
			connection=null;
			System.gc();
			connecting=true;loggingIn=false;registering=false;reconnectPending=true; 
			try{
				String address;
				if(serverIp!=null && serverIp.length()>0)
				address=serverIp;
				else address=serverName;
				connection=null;System.gc();
				connection=new XmppConnection();connection.open(address, serverPort,this);
				}
			catch(Exception e){e.printStackTrace();}
            }else{  
        		display.setCurrent(new Alert("Error","Connection must be closed by Logout!",
                    null,AlertType.ERROR));return;}
            }
        else if(c==joinCommand){
			// The query is built before the search form is dropped, and made final so the Runnable
			// below can send it.
			final IqStanza query=searchScreen.buildSearchQuery(serverName);
			if(searchScreen!=null)searchScreen=null;System.gc();display.setCurrent(popScreen());
			// sent once the screen change is done (setCurrent only queues it): the results list
			// pushes the screen current when they come
			display.callSerially(new Runnable(){public void run(){
				try{connection.sendElement(query);}catch(Exception e){e.printStackTrace();}}});
            }
  	 	else if(c==exitCommand){
    		try{
        		// Exit proceeds only without an open connection; contacts, if there are any, are
        		// saved to the record store first.
        		if(connection==null ||
            		connection.isClosed()){
			        if(connection!=null)connection=null;
			        if(roster!=null)roster.setBusy(false);
			        this.loggingIn=false;
        			if(roster!=null && 
        			    roster.contacts!=null && 
        			    roster.contacts.size()>0){
        			    try{RecordStoreHelper.saveContactChunks(this);}
        			    catch(Exception sve){}
        			    }
         			destroyApp(false);
              		notifyDestroyed();
          		 	}
        		else
          		   display.setCurrent(new Alert("Error","Connection must be closed by Logout!",
                   null,AlertType.ERROR));
				}
	    	catch(Exception e){
                // Any failure on the way still ends the application.
                destroyApp(false);
                notifyDestroyed();
	        	}
			}
        else if(c==unusedCommand){
            RosterItem selected=roster.getSelectedContact();
            if(selected==null) return;     
           
        }
	    else if(c==delPubKeyCommand){
                    RosterItem contact=roster.getSelectedContact();
                    if(contact==null)return;        
                    // Clears the selected contact's key and rewrites the stored keys of all
                    // contacts.
                    contact.setPgpKey(null);
                    RecordStoreHelper.saveContactKeys(this);
        } 
        else if(c==showPubKeyCommand){
                    RosterItem contact=roster.getSelectedContact();
                    if(contact==null)return;        
                    // Only reports whether a key is stored; the key itself is not shown.
                    if(contact.getPgpKey()==null){
                        display.setCurrent(new Alert("PubKey","You havn't public key for this contact!",null,null));
                    }
                    else{
                    	display.setCurrent(new Alert("PubKey","You have public key for this contact",null,null));
                    }
        }
        else if(c==generateKeysCommand){
            // Key generation is handed to an RsaKeyGenerator started here.
            RsaKeyGenerator gk=new RsaKeyGenerator(this);
              gk.start();
        }
        }
catch(Exception e){
    display.setCurrent(new Alert("Exception",e.toString(),null,AlertType.ERROR));
    e.printStackTrace();
}
}

/**
 * Opens a new XmppConnection to serverIp when it is set, else to serverName, on serverPort, with
 * this object receiving the callbacks; the earlier reference is dropped first.
 */
private void openConnection(){
  try{
    String address;
    if(serverIp!=null && serverIp.length()>0)address=serverIp;
    else address=serverName;
    connection=null;System.gc();connection=new XmppConnection();
    connection.open(address,serverPort,this);
    }
  catch(Exception e){e.printStackTrace();}
}
/**
 * Resets every flow flag and drops the connection; autoLogin is cleared because showLoginForm
 * fills and shows the form only while it is false.
 */
public void onConnectionFailed(){
  connecting=false;loggingIn=false;
  registering=false;
  connection=null;
  autoLogin=false;
  showLoginForm();
  synchronized(this){
   	  display.setCurrent(new Alert("Error","Connection failed! Retry later.",null,AlertType.ERROR));
      }
  }}

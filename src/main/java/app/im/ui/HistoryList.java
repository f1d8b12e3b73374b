/*
 * Lets the user browse stored history messages, which RecordStoreHelper loads into list rows, and
 * act on them by command. Delete and Copy change only the list or the shared owner.clipboard,
 * which MessageEditor's Paste inserts. The record store follows the list only when Save rewrites
 * it or Clear All empties both.
 */
package app.im.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class HistoryList extends List implements CommandListener {

	private Displayable previous;
	private Colibry owner;
	private Command copyCommand=null;
	private Command deleteCommand=null;
	private Command saveCommand=null;
	private Command clearCommand=null;
	private Command cancelCommand=null;
	
	public HistoryList(String title,Colibry owner){
		super(title,Choice.IMPLICIT);
		this.owner=owner;
		RecordStoreHelper.loadMessages(this);
		// With no messages only a warning is shown, and the constructor returns before any
		// command, listener or previous screen is set.
		if(this.size()==0){
			owner.display.setCurrent(new Alert("History","History is Empty",null,AlertType.WARNING));
			return;
		}
		previous = owner.display. getCurrent();
		copyCommand=new Command("Copy", Command.OK,1);
		saveCommand=new Command("Save", Command.OK,3);
		clearCommand=new Command("Clear All", Command.OK,99);
		cancelCommand=new Command("Cancel",Command. EXIT,98);
		deleteCommand=new Command("Delete",Command.OK,2);
		this.addCommand(deleteCommand);
		this.addCommand(copyCommand);
		this.addCommand(saveCommand);
		this.addCommand(clearCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command c,Displayable d){
		if(c==List.SELECT_COMMAND){
			owner.display.setCurrent(new Alert("History",this.getString(this.getSelectedIndex()),null,null));
		}else if(c==saveCommand){
			// Clearing first and then saving each row in order leaves the store holding exactly
			// the current rows.
			RecordStoreHelper.clearMessages();
			for(int i=0;i<this.size();i++){
			RecordStoreHelper.saveMessage(this.getString(i));
			}
			owner.display.setCurrent(new Alert("Save","History was Saved",null,null));
		}else if(c==clearCommand){
			this.deleteAll();
			try {
				RecordStoreHelper.clearMessages();
				owner.display.setCurrent(new Alert("History","All records deleted",null,null));
				System.gc();
			}catch(Exception e){}
		}else if(c==copyCommand){
			if(this.getSelectedIndex()!=-1)
				owner.clipboard= new String(this.getString(this.getSelectedIndex()));
		} 
		if ( c==deleteCommand ){
			// A failed delete, as with no selection, is ignored.
			try{this.delete(this.getSelectedIndex());}catch(Exception e){}
		} 
		if( c==cancelCommand ){
			// Goes back to the screen that was current when the list was built.
			owner.display.setCurrent(previous);
		}
	}
}

/*
 * Runnable that checks every collection marked notify="true" under collprops in the loaded app
 * config for records it has not yet seen. If any collection has such records, it posts a
 * status-bar notification and also opens XoneNotifyActivity with those collection names. Seen
 * records are kept as formatted keys in the list returned by _app.getNotifyIDs(), so a record is
 * reported only once while that list keeps its key. run calls DoReplicaOK; when the app is not
 * loaded or lacks app data, a user or a config file, control goes to DoNotifyOutApp, whose body is
 * empty.
 */
package com.pelvera.android.framework.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * Clase que se usa para filtrar por usuario y colección los objetos
 * que requieren la notificación. Si hay nuevos elementos, entonces muestra la notificación
 */
public class XoneNotifyThread implements Runnable{
	/**
	 * _context reaches the application and starts the activity; _app holds the shared list of keys
	 * already notified.
	 */
	private Context _context;
	private String _database;
	private ArrayList<String> _tables;
	private xoneApp _app;
	
	public XoneNotifyThread(xoneApp app, Context context, String dataBase, ArrayList<String> tables) { 
		_context = context;
		_database = dataBase;
		_tables = tables;
		_app = app;
	}

	private void DoNotifyOutApp(Context context, String sDatabase, ArrayList<String> tables) { 
	}
	
	private void DoReplicaOK(Context context, String sDatabase, ArrayList<String> tables){
		
		xoneApp app = (xoneApp)context.getApplicationContext();
		if(app!=null)
		{
			// Si el aplicativo no se ha cargado, notifica fuera de la aplicacion
			if(!app.getAppisLoad())
			{
				DoNotifyOutApp(context, sDatabase, tables);
				return;
			}
			
			XoneApplication appData = app.appData();
			
			if(appData==null){
				DoNotifyOutApp(context, sDatabase, tables);
				return;
			}
		
			if(appData.getUser()==null || appData.getConfigFile()==null)	
			{
				DoNotifyOutApp(context, sDatabase, tables);
				return;
			}

			XmlNode collProps = appData.getConfigFile().SelectSingleNode("collprops");
			// Without a collprops node it returns directly, without calling DoNotifyOutApp.
			if(collProps == null) return;
			
			XmlNodeList list = collProps.SelectNodes("coll", "notify", "true");
			if(list == null) return;
			
			if(list.count() == 0) return;
			
			ArrayList<String> notifyCollections = new ArrayList<String>();
			StringBuilder sOut = new StringBuilder();
			for(int i=0; i<list.count(); i++)
			{
				// getNotifyFromNode records the new keys as a side effect, so a second run over
				// the same data finds nothing new for this node.
				if(getNotifyFromNode(context, appData, list.get(i)))
				{
					// notify_coll overrides the name passed to the activity; for example, name="A"
					// with notify_coll="B" checks A's records but lists B.
					String collName = list.get(i).getAttrValue("notify_coll");
					if(TextUtils.isEmpty(collName))
						collName = list.get(i).getAttrValue("name");
					
					String sTitle = list.get(i).getAttrValue("title");
					if(TextUtils.isEmpty(sTitle))
						sTitle = "Tiene nuevos elementos.";
					
					// Each title goes on its own line of the notification text; the default text
					// is used when the node has no title.
					sOut.append(sTitle).append("\n");
					
					notifyCollections.add(collName);
				}
			}
	
			if(notifyCollections.size()>0)
				showNotification(context, context.getResources().getString(R.string.newnotify), sOut.toString(),
						R.drawable.notify, notifyCollections);
		}
	}
	
	private Boolean getNotifyFromNode(Context context, XoneApplication appData, XmlNode collNode)
	{
		if(collNode == null) return false;
		String collName = collNode.getAttrValue("name");
		if(TextUtils.isEmpty(collName))
			return false;
		
		Boolean hasNotify = false;
		ArrayList<String> addedKeys = new ArrayList<String>();
		
		try{
			// If GetCollection returns null, this line throws, and the catch below makes the
			// result false.
			XoneDataCollection coll = appData.GetCollection(collName).CreateClone();
			if(coll != null)
			{
				String notifyFilter = coll.getProperties().getAttrValue("notify-filter");
				if(!TextUtils.isEmpty(notifyFilter))
					coll.setFilter(notifyFilter);
				
		        coll.StartBrowse();
		        while (coll.getCurrentItem() != null) {
		        	String sId = coll.getCurrentItem().GetObjectIdString();
		        	if(!TextUtils.isEmpty(sId)) {
		        		// The key includes the collection name, so the same ID in two collections
		        		// counts as two separate new items.
		        		String key = XmlNode.formatKey(collName, "ID", sId);
		        		
		        		// Only keys not already in the list count as new, and the method returns
		        		// true when at least one was added.
		        		if(!_app.getNotifyIDs().contains(key))
		        		{
		        			_app.getNotifyIDs().add(key);
		        			addedKeys.add(key);
		        			hasNotify = true;
		        		}
		        	}
		            coll.MoveNext();
		        }
		        coll.EndBrowse();
		        coll.Clear();
			}
		}catch(Exception ex){
			// Keys added before an exception are removed again, and this collection reports no new
			// items.
			for(String addedKey : addedKeys)
				_app.getNotifyIDs().remove(addedKey);
			hasNotify = false;
		}
		
		return hasNotify;
	}
	
	private void showNotification(Context context, String sTitle, String sText, int nIcon, ArrayList<String> notifyCollections)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
		// Crea la notificación de la bandeja de avisos
		CharSequence contentTitle = sTitle;
		CharSequence contentText = sText;

		Intent notificationIntent = new Intent();
	    // The explicit package and class name aim the intent at XoneNotifyActivity whatever
	    // context builds it.
	    notificationIntent.setClassName("com.pelvera.android.framework", "com.pelvera.android.framework.notify.XoneNotifyActivity");
	    notificationIntent.putStringArrayListExtra("notifycollections", notifyCollections);
	    // With request code 0, an existing matching PendingIntent is reused and its extras are
	    // replaced with the current ones. Extras are not part of the match.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	    		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    long when = System.currentTimeMillis();
	    // The icon, the ticker text "Avisos Xone" and the current time are used by this
	    // Notification constructor.
	    Notification nt = new Notification(nIcon, "Avisos Xone", when);
	    nt.setLatestEventInfo(context, contentTitle, contentText,
	        contentIntent);
	    nt.defaults |= Notification.DEFAULT_SOUND;
	    nt.defaults |= Notification.DEFAULT_VIBRATE;
	    nt.defaults |= Notification.DEFAULT_LIGHTS;

	    // The fixed id means each new notification replaces the previous one instead of adding
	    // another.
	    nm.notify(155555, nt);
	    
	    // Muestra también la actividad directamente
	    Intent newTaskIntent = new Intent();
		newTaskIntent.setClassName("com.pelvera.android.framework", "com.pelvera.android.framework.notify.XoneNotifyActivity");
		newTaskIntent.putStringArrayListExtra("notifycollections", notifyCollections);
		newTaskIntent.setAction("android.intent.action.MAIN");
		// NEW_TASK is needed because startActivity is called from a Context that may not be an
		// Activity.
		newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newTaskIntent);
	}

	public void run() {
		// The whole check runs on whichever thread executes this Runnable.
		DoReplicaOK(_context, _database, _tables);
	}	
}

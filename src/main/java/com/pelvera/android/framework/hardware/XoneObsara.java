package com.pelvera.android.framework.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.IObsaraReaderServiceCallback;
import com.pelvera.android.framework.R;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * Connects an activity to the Obsara reader service and passes its events to the given handler
 * as messages.
 */
public class XoneObsara {
    
	private final Activity _activity;
	private final Handler messageHandler;
	
	//Atributos
	public static final int ACTION_REQUEST_SEARCH_DEVICES_RESULT = 1;
	public static final int ACTION_REQUEST_ENABLE_BT_RESULT = 2;
	
	/**
	 * Values of what in the messages sent to the handler. ACTION_REQUEST_* are the activity result
	 * request codes.
	 */
	public static final int MESSAGE_ON_READER_CHANGED = 1;
	public static final int MESSAGE_ON_CONNECTION_STATE_CHANGED = 2;
	public static final int MESSAGE_ON_AUTOCONNECT_STATE_CHANGED = 3;
	public static final int MESSAGE_ON_DATA_READ = 4;
    public static final int MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK = 5;
    public static final int MESSAGE_GET_INTERFACE_FINISH = 6;
    public static final int SHOW_OBSARA_ICON = 7;
        
	public static String EXTRA_DEVICE = "device";
	
	public BluetoothAdapter bluetoothAdapter = null;
	private boolean btStackAtStartup = false;
	
	public IObsaraReaderService obsaraService = null;
	private boolean obsaraBound = false;
	private ArrayList<String> _listProps;

    // Handlers del ObsaraManager
    private final ServiceConnection obsaraServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder obsaraService) {
            // Once bound, this registers the callback and turns off application ack and raw mode,
            // then sends MESSAGE_GET_INTERFACE_FINISH. A RemoteException skips that message.
            XoneObsara.this.obsaraService = IObsaraReaderService.Stub.asInterface(obsaraService);
            try {
                XoneObsara.this.obsaraService.registerCallback(obsaraServiceCallback);
                XoneObsara.this.obsaraService.setApplicationAck(false);
                XoneObsara.this.obsaraService.setRawMode(false);

                messageHandler.obtainMessage(MESSAGE_GET_INTERFACE_FINISH, 0, 0).sendToTarget();
            } catch (final RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            XoneObsara.this.obsaraService = null;
        }
    };
    /**
     * Service callbacks are reposted to messageHandler so they are handled on its thread. Data
     * reads put the type in arg1 and the data in obj, and the ack variant also puts the id in
     * arg2.
     */
    private final IObsaraReaderServiceCallback.Stub obsaraServiceCallback = new IObsaraReaderServiceCallback.Stub() {

        @Override
        public void onDataRead(final int type, final String data) throws RemoteException {
            messageHandler.obtainMessage(MESSAGE_ON_DATA_READ, type, -1, data).sendToTarget();
        }

        @Override
        public void onDataReadWithApplicationAck(final int type, final int id, final String data) throws RemoteException {
            messageHandler.obtainMessage(MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK, type, id, data).sendToTarget();
        }

        @Override
        public void onConnectionStateChanged(final int state) throws RemoteException {
            messageHandler.obtainMessage(MESSAGE_ON_CONNECTION_STATE_CHANGED, state, 0).sendToTarget();
        }

        @Override
        public void onReaderChanged() throws RemoteException {
            messageHandler.obtainMessage(MESSAGE_ON_READER_CHANGED).sendToTarget();
        }

        @Override
        public void onAutoConnectChanged() throws RemoteException {
            messageHandler.obtainMessage(MESSAGE_ON_AUTOCONNECT_STATE_CHANGED, 0, 0).sendToTarget();
        }

        // The remaining events are received and ignored.
        @Override
        public void onSeparatorChanged() throws RemoteException {
        }

        @Override
        public void onPrefixChanged() throws RemoteException {
        }

        @Override
        public void onSuffixChanged() throws RemoteException {
        }

        @Override
        public void onRawModeChanged() throws RemoteException {
        }

        @Override
        public void onRawDataRead(byte[] bytes) throws RemoteException {
        }

        @Override
        public void onApplicationAckChanged() throws RemoteException {
        }

        @Override
        public void onImageRead(byte[] bytes) throws RemoteException {
        }
    };
    
    //Cosntructores
    public XoneObsara(Activity activity,
    					Handler handlerActivity)
    {
    	_activity = activity;
    	messageHandler = handlerActivity;
    }
    
    //Funcionalidades
    public ArrayList<String> getBarcodeProp(XoneDataObject objItem) {
    	
    	// Property names are read once and cached. Later calls return the same list whatever item
    	// is passed, until recycle clears it. After an error the list keeps whatever was read
    	// before it.
    	if (_listProps != null)
    		return _listProps;
    	
    	_listProps = new ArrayList<String>();
    	try
    	{
    		//Buscar si tiene Properties definidas para el Barcode
    		XmlNodeList xlst = objItem.getOwnerCollection().GetNodeList("prop", "barcode", "true");
    		for (int i=0; i < xlst.count(); i++)
    			_listProps.add(xlst.get(i).getAttrValue("name"));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return _listProps;
    }
    
    /**
     * Returns one of the constants declared at the end of the class. When Bluetooth is off it asks
     * the user to enable it and returns OBSARA_WAIT_FOR_BLUETOOTH without binding, leaving the
     * connect to the caller.
     */
    public int supportObsara(Context oContext, XoneDataObject objItem) {
    
    	// Verifica el soporte de obsara
    	int iReturn = OBSARA_NOT_SUPPORT;

    	try {
    		
    		//Verifico si la Collection tiene definido el soporte para Obsara
    		boolean bObsaraEnable = StringUtils.ParseBoolValue(objItem.getOwnerCollection().CollPropertyValue("obsara-connect"), false);
    		if (!bObsaraEnable)
    			iReturn = OBSARA_NOT_SUPPORT;
    		else {
    			// Verifica si tiene el soporte del stack bluetooth activado
    			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    			
    			if (bluetoothAdapter == null) {
    				Toast.makeText(oContext, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show();
    				iReturn = BLUETOOTH_NOT_SUPPORT;
    			}
    			else {
    				// Remembered so that recycle turns Bluetooth off only if it was off here.
    				btStackAtStartup = bluetoothAdapter.isEnabled();
    				
    				if (!btStackAtStartup) {
    					final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    					_activity.startActivityForResult(intent, ACTION_REQUEST_ENABLE_BT_RESULT);
    					
    					iReturn = OBSARA_WAIT_FOR_BLUETOOTH;
    				
    				}
    				else
    					iReturn = connectToObsaraManager();
    			}
    		}
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	
    	return iReturn;
    }
    
    public int connectToObsaraManager() {

    	int iReturn = OBSARA_NOT_SUPPORT;
    	
    	try
    	{
    		if (_activity == null)
    			iReturn = OBSARA_NOT_SUPPORT;
    		else
    		{
    			// Verifica la instalacion y disponibilidad del ObsaraManager
    			final Intent obsaraServiceIntent = new Intent(IObsaraReaderService.class.getName());
    			// A service intent must name its package from Android 5 on: the reader manager's.
    			obsaraServiceIntent.setPackage("com.obsara.android.baracodamanager");
    			// Started as well as bound, so the service keeps running after unbindService.
    			_activity.startService(obsaraServiceIntent);
    			boolean bresult = _activity.bindService(obsaraServiceIntent, obsaraServiceConnection, Context.BIND_AUTO_CREATE);
    			obsaraBound = obsaraBound || bresult;
    			// bindService returns false when no service answers the intent, which is taken to
    			// mean ObsaraManager is not installed.
    			if (!bresult) {
    				AlertDialog alert = new AlertDialog.Builder(_activity).setMessage("No se encuentra instalada ObsaraManager.").setTitle("ObsaraManager Not Found").create();
    				alert.show();
    				
    				iReturn = OBSARA_NOT_SUPPORT;
    			}
    			else
    				iReturn = OBSARA_SUPPORT_OK;
    			
    		}
    	}
		catch (Exception e) 
		{
			e.printStackTrace();
			iReturn = OBSARA_NOT_SUPPORT;
		}
		
		return iReturn;
    }
    
    public void connectToDevice()
    {
		if (obsaraService != null) {
			try 
			{
				// Turns auto-connect on when it is off and sends the finish message again; that
				// second pass opens the picker if still needed, so it opens once.
				if (!obsaraService.getAutoConnect())
				{
					setAutoconnect(true);
					messageHandler.obtainMessage(MESSAGE_GET_INTERFACE_FINISH, 0, 0).sendToTarget();
				}
				
				// With no reader address stored in the service, the Obsara device picker opens,
				// and its result comes back under ACTION_REQUEST_SEARCH_DEVICES_RESULT.
				else if (getCurrentDevice() == null) {
					final Intent intent = new Intent("com.obsara.android.baracodamanager.SelectDeviceActivity");
					_activity.startActivityForResult(intent, ACTION_REQUEST_SEARCH_DEVICES_RESULT);
					
				}
			}
			catch (Exception e)
			{e.printStackTrace();}
		}
    }
    
    public BluetoothDevice getCurrentDevice() {
    	BluetoothDevice device = null;
        if (obsaraService != null) {
            try {
                final String address = obsaraService.getAddress();
                if (address != null) {
                    // Uses the adapter set in supportObsara, so that call must come first.
                    device = bluetoothAdapter.getRemoteDevice(address);
                    
                }
            } catch (final RemoteException e) {
            }
        }
        
		return device;
    }
    
    public void setAutoconnect(boolean value)
    {
    	try
    	{
	    	// Needs a bound service, and writes only when the value differs.
	    	if (value != obsaraService.getAutoConnect())
	    		obsaraService.setAutoConnect(value);
    	}
    	catch (RemoteException e)
    	{}
    }
    
    //Recursos
	public void recycle()
	{
		try 
		{
		//Clear props
		if (_listProps != null) {
			_listProps.clear();
			_listProps = null;
		}
		
		//Obsara
		if (obsaraService != null) {
			
			try 
			{
				// The callback is unregistered first so no events are posted during teardown.
				// Auto-connect is then turned off and the reader disconnected before unbinding.
				obsaraService.unregisterCallback(obsaraServiceCallback);
				if (obsaraService.getAutoConnect())
					setAutoconnect(false);
				
				// 0 = desconectado
				if (obsaraService.getConnectionState() != 0)
					obsaraService.disconnect();
			
			} catch (final RemoteException e) {
			}
			
			obsaraService = null;
		}
		
		if (obsaraBound) {
			obsaraBound = false;
			_activity.unbindService(obsaraServiceConnection);
		}
		
		// Bluetooth is turned off only when it was off at the check in supportObsara. It is
		// never touched if that check did not run.
		if (btStackAtStartup == false && bluetoothAdapter != null) {
			bluetoothAdapter.disable();
		}
		} 
		catch (Exception e) 
		{e.printStackTrace();}
	}
	
	//Constantes
    public static int OBSARA_NOT_SUPPORT=0;
    /**
     * Return codes of supportObsara and connectToObsaraManager.
     */
    public static int BLUETOOTH_NOT_SUPPORT=1;
    public static int OBSARA_WAIT_FOR_BLUETOOTH=2;
    public static int OBSARA_WAIT_FOR_PAIRED=3;
    public static int OBSARA_SUPPORT_OK=4;
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}    
}

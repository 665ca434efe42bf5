/*
 * Base activity for edit screens: it holds the data object being edited, the focused view and
 * property, and a message handler shared by all of its code. Writes go through
 * UpdateDataObjecValue, which runs them one at a time on a worker thread under a lock. A write may
 * then ask for a refresh by posting message 2008, so the subclass's Refresh(true) runs on the
 * handler's thread. Numbered managed dialogs (date, time, inline pick list, wait, slide, message)
 * are built in onCreateDialog and refilled in onPrepareDialog from the shared selection fields,
 * and their listeners send the chosen value back through the same write path. Map screens are
 * started by putting parallel lists of coordinates, addresses and descriptions into an intent for
 * a map activity looked up by class name.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.framework.customcontrol.XoneSlideControl;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.Base64;
import xone.utils.StringUtils;

/**
 * Abstract base for edit screens. _objItem, _propSelected and _viewSelected together say what the
 * dialogs and listeners act on, so they must be set before a dialog is shown or a picker returns.
 * Subclasses supply refresh, error display, tab switching and result handling through the abstract
 * methods.
 */
abstract public class XoneBaseActivity extends Activity {

    //region Properties

    public String _propSelected;
    public void setPropSelected(String value){
        this._propSelected = value;
    }
    public String getPropSelected(){
        return this._propSelected;
    }

    /**
     * _appData is the application object passed to ErrorsJobs.ErrorMessage by several error paths
     * here; _objItem is the object that is written when the selected view is not a collection list
     * view.
     */
    public XoneDataCollection _dataColl;
    public XoneApplication _appData;
    public XoneDataObject _objItem;

    /**
     * Screen bounds handed to the slide control that onPrepareDialog builds for dialog 2014.
     */
    public int _MaxScreenWidth;
    public int _MaxScreenHeight;

    /**
     * Last focused view. updateLastFocusView reads it, and so does the choice between the
     * list-content path and the plain-object path. The date and time listeners cast it to TextView
     * and read sibling fields through its parent, which must therefore be a LinearLayout.
     */
    public View _viewSelected;
    public void setViewSelected(View value){
        this._viewSelected = value;
    }

    /**
     * Set to true when the wait dialog 2007 is created. _beforeEditOK is read only when the
     * message dialog is accepted.
     */
    public Boolean _isWaitDialog;
    public Boolean _beforeEditOK;
    /**
     * Message state filled by handler messages 700 and 701 and cleared when the message dialog's
     * OK button is pressed; both creating and preparing dialog 2017 read it.
     */
    public int _codeMessage=0;
    public String _titleMessage=null;
    public String _textMessage=null;
    /**
     * When true, accepting the message dialog finishes the activity with code 12 even if
     * _beforeEditOK is true.
     */
    public boolean _ExitAfterError;

    private String _photoPath;

    /**
     * Private monitor that makes background writes run one after another: each write, its script
     * wait and its refresh check finish before the next write starts. It is separate from the
     * activity's own monitor, which the synchronized update methods release as soon as they have
     * started their thread.
     */
    private final Object _updateLock = new Object();

    //endregion Properties

    //region abstract method
    public abstract void Refresh();
    /**
     * Refresh(true) is what handler messages 2008 and 2015 call, so it runs on the handler's
     * thread after a write has asked for a refresh.
     */
    public abstract void Refresh(boolean forceRefresh);
    /**
     * Called from handler message 701 with the code, title and message taken from the message
     * bundle; these are stored in the message fields first.
     */
    public abstract void HandleErrors(int codemessage, String title, String message);
    public abstract void editCustomObject(XoneDataObject objItem);

    /**
     * Called from handler message 1008 with the group id and transition names and durations from
     * the bundle.
     */
    public abstract void ShowTabById(String groupId, String intransition, int intransition_duration, String outtransition, int outtransition_duration);
    /**
     * Called from handler message 1007 with fromPreviousContent false and -1 for both durations.
     */
    public abstract void showTabContent(boolean fromPreviousContent, String intransition, int intransition_duration, String outtransition, int outtransition_duration);
    public abstract void setRefreshFields(String[] _fields);
    /**
     * The message dialog's OK button calls the int version with 12 when the edit check failed or
     * _ExitAfterError is set.
     */
    public abstract void finishEditViewActivity(int nResult);
    public abstract void finishEditViewActivity();
    public abstract void setScrollSelected(final int index, final int top);
    public abstract int getresultCode();
    public abstract void setresultCode(int _code);
    public abstract void setResultCodeAndData(int code, Intent data);
    /**
     * getisExeScript and setisExeScript act as a busy flag. The update thread sets it around each
     * write, and checkisRefresh polls it every 50 ms while a node script started from onchange is
     * running, so implementations must let a change made on one thread be seen on another.
     */
    public abstract boolean getisRefreshing();
    public abstract boolean getisExeScript();
    public abstract void setisExeScript(boolean value, boolean isRefreshing);
    //endregion abstract method

    public void setPhotoPath(String _photoPath) {this._photoPath = _photoPath;}
    /**
     * The photo path is only stored and returned here.
     */
    public String getPhotoPath() {return _photoPath;}


    //#region MapView

    public String getContentName(XoneDataObject objItem,String FieldName) throws Exception
    {
        // Missing object or field name gives null, which createMapViewFromContent treats as
        // nothing to show.
        if (objItem==null || FieldName==null) {
            return null;
        }
        // The "contents" field property names the child collection whose rows become map points.
        return objItem.FieldPropertyValue(FieldName, "contents");
    }

    public void createMapViewFromButton(XoneDataObject objItem,String FieldName,String method)
    {
        try
        {
            // The search for "(" starts at the length of "startnavigator" (14). For
            // "startnavigator(40.4,-3.7,41.3,2.1)" n1 is 14, n2 is the closing paren, and the
            // parameters are the four comma-separated numbers.
            String s=method.trim();
            String smethodLower = "startnavigator";
            int n1=s.indexOf("(",smethodLower.length());
            int n2 = s.indexOf(")", n1);
            String[] appparams= null;

            // With no usable parentheses, the parameters come from the field's "appparams"
            // property, split by spaces.
            if(n1> 0 & n1 < n2)
            {
                appparams=s.substring(n1 + 1, n2 ).split(",");
            }
            else
            {
                String sappparams = objItem.FieldPropertyValue(FieldName,"appparams");
                if (!TextUtils.isEmpty(sappparams))
                {
                    appparams=sappparams.split(" ");
                }
            }
            ArrayList<String> addrs=new ArrayList<String>();
            ArrayList<String> coord=new ArrayList<String>();
            ArrayList<String> desc=new ArrayList<String>();

            if(appparams!=null)
            {
                // Parameters are taken in pairs as latitude and longitude. Using the example
                // above, coord becomes "40.4##-3.7" and "41.3##2.1". With an odd count the last
                // value is dropped, because length/2 rounds down.
                for(int i=0;i< appparams.length/2;i++)
                {
                    coord.add(appparams[i*2] + "##" + appparams[i*2+1]);
                }
            }
            // On this path the address and description lists stay empty, so only coordinates reach
            // the map screen.
            Intent intent= new Intent();
            intent.putExtra("address", addrs);
            intent.putExtra("coords", coord);
            intent.putExtra("descriptions", desc);
            // The map activity is named by class string, not by a compile-time reference;
            // createMapView checks that it exists first.
            intent.setClassName(this.getPackageName(), "com.pelvera.maps.XoneMapView");
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
        catch(Exception ex)
        {
            // Any parsing or launch failure is only printed, and no map is opened.
            ex.printStackTrace();
        }
    }

    public void createMapViewFromContent(XoneDataObject objItem, String FieldName)
    {
        try {
            String contentName=getContentName(objItem, FieldName);
            if (TextUtils.isEmpty(contentName))
            {
                return;
            }
            // A null collection means the contents name does not resolve, so no map is launched.
            XoneDataCollection coll = objItem.Contents(contentName);
            if (coll==null)
            {
                return;
            }
            ArrayList<String> addrs=new ArrayList<String>();
            ArrayList<String> coord=new ArrayList<String>();
            ArrayList<String> desc=new ArrayList<String>();
            String spropAddr  = XmlUtils.GetNodeAttr(coll.getProperties().SelectSingleNode("prop", "mapview-address","true"), "name");
            String spropLat  = XmlUtils.GetNodeAttr(coll.getProperties().SelectSingleNode("prop", "mapview-latitude","true"), "name");
            String spropLong  = XmlUtils.GetNodeAttr(coll.getProperties().SelectSingleNode("prop", "mapview-longitude","true"), "name");
            // Every prop node marked with mapview-description adds one line to each row's
            // description, in node order.
            XmlNodeList spropDesc  = coll.getProperties().SelectNodes("prop", "mapview-description","true");

            // The whole collection is loaded before it is indexed by position, so getCount and
            // get(i) cover all rows.
            if (!coll.getFull())
            {
                coll.LoadAll();
            }
            for(int i=0;i<coll.getCount();i++)
            {
                // Without both coordinate field names, every row still adds a null coordinate so
                // that the three lists keep the same length and index.
                if (TextUtils.isEmpty(spropLat) || TextUtils.isEmpty(spropLong))
                {
                    coord.add(null);
                }
                else
                {
                    Double dlat=coll.get(i).GetDblVal(spropLat);
                    Double dlong=coll.get(i).GetDblVal(spropLong);
                    // A latitude or longitude of exactly zero counts as no position. For example,
                    // a row with lat 0 and long 2.1 adds null to coord but still adds its address
                    // and description.
                    if (dlat==0 || dlong==0)
                    {
                        coord.add(null);
                    }
                    else
                    {
                        coord.add(dlat.toString() + "##" + dlong.toString());
                    }
                }
                addrs.add(coll.get(i).GetRawStringField(spropAddr));
                StringBuilder descBuilder = new StringBuilder();
                for(int j=0;j<spropDesc.count();j++)
                {
                    // A newline goes between description fields but not before the first. Fields
                    // "Shop" and "Open 9-5" become "Shop\nOpen 9-5".
                    if (descBuilder.length()>0) {
                        descBuilder.append("\n");
                    }
                    descBuilder.append(coll.get(i).GetRawStringField(XmlUtils.GetNodeAttr(spropDesc.get(j), "name")));
                }
                desc.add(descBuilder.toString());
            }
            // The rows are cleared once their strings have been copied into the lists, before the
            // intent is built.
            coll.Clear();
            Intent intent= new Intent();
            intent.putExtra("address", addrs);
            intent.putExtra("coords", coord);
            intent.putExtra("descriptions", desc);
            intent.setClassName(this.getPackageName(), "com.pelvera.maps.XoneMapView");
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception during the reflection check counts as "maps not installed".
     */
    private boolean isMapsSupport()
    {
        boolean result;
        try
        {
            Class cmap = WrapReflection.checkIfClassExist("com.pelvera.maps.XoneMapView");
            result= (cmap != null);
        }
        catch (Exception ex)
        {
            result= false;
        }
        return result;
    }


    /**
     * Entry point for a map field. It shows an error through the handler when the map activity is
     * missing. Otherwise a "method" property means coordinates are parsed from that call text, and
     * without one the points come from the field's contents collection.
     */
    public void createMapView(XoneDataObject objItem, String FieldName)
    {
        try{
            if (!this.isMapsSupport())
            {
                // Code -1 with an empty title, using the localized "maps not found" text.
                ErrorsJobs.ErrorMessage(handler, -1, "", getString(R.string.mapsnotfound));
            }
            else
            {
                String method = objItem.FieldPropertyValue(FieldName,"method");
                if (!TextUtils.isEmpty(method))
                {
                    this.createMapViewFromButton(objItem,FieldName, method);
                }
                else
                {
                    this.createMapViewFromContent(objItem, FieldName);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#endregion MapView


    public boolean updateLastFocusView()
    {
        // Copies the text of the focused edit box into _objItem's selected property, and only when
        // the view's id is R.id.edittext. The write happens at once on the calling thread, not
        // through the background update path. The result is true when there was nothing to save or
        // the save worked; otherwise it is whatever ErrorsJobs.ErrorMessage returns.
        try
        {
            //EditText
            if (_viewSelected!=null)
            {
                if (_viewSelected.getId()== R.id.edittext)
                {
                    EditText txt=(EditText)_viewSelected;
                    String sValue=txt.getText().toString();
                    FrameworkUtils.setDataObjectValue(this, _objItem, _propSelected, sValue);
                }
            }
            return true;
        }
        catch(Exception ex)
        {
            return ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
        }
    }



    private byte[] getFileByteArray(File file) throws Exception
    {
        // The buffer is sized from the file length, filled with one read call, and the stream is
        // closed before returning.
        byte[] data=new byte[(int)file.length()];
        FileInputStream fis=new FileInputStream(file);
        fis.read(data);
        fis.close();
        return data;
    }

    //region guardado

    private synchronized void setCurrentViewDataValue(XoneDataObject objItem,String sProp,Object[] value ,Boolean bForceRefresh )
    {
        // A collection list view takes the value itself and applies it to its own selected row.
        // Any other view goes through the background update path with the given refresh flag.
        if (_viewSelected instanceof ICollectionListView)
        {
            ((ICollectionListView)_viewSelected).setCurrentViewDataValue(value, bForceRefresh);
        }
        else
        {
            this.UpdateDataObjecValue(objItem, sProp, value, bForceRefresh);
        }
    }

    public synchronized void UpdateDataObjecValue(XoneDataObject objItem,String sProp,File value)
    {
        // An existing file is stored as a single Base64 string of its bytes. A null or missing
        // file writes a one-element array holding null.
        if (value!=null && value.exists()) {
            try
            {
                objItem.FieldPropertyValue(sProp, "encode");
                this.UpdateDataObjecValue(objItem, sProp, new String[]{Base64.encodeFromFile(value.getAbsolutePath())});
            }
            catch (Exception ex)
            {
                // On an encoding failure nothing is written and the error is only printed.
                ex.printStackTrace();
            }
        }
        else
            this.UpdateDataObjecValue( objItem, sProp,new Object[1]);
    }


    /**
     * Single string values are wrapped in a one-element array. Without an explicit flag, the
     * refresh depends only on checkisRefresh.
     */
    public synchronized void UpdateDataObjecValue( XoneDataObject objItem,String sProp, String value)
    {
        this.UpdateDataObjecValue(objItem, sProp, new String[]{value});
    }

    public synchronized void UpdateDataObjecValue( XoneDataObject objItem,String sProp, String value,Boolean bForceRefresh)
    {
        this.UpdateDataObjecValue( objItem, sProp, new String[]{value},bForceRefresh);
    }

    public synchronized void UpdateDataObjecValue(XoneDataObject objItem, String sProp, Object[] value)
    {
        this.UpdateDataObjecValue( objItem,  sProp,  value, false);
    }

    /**
     * Decides whether a write to sProp needs a screen refresh, and may run an onchange node script
     * first. Refresh is chosen for type "NC", for a field with both mapcol and mapfld, or for any
     * comma-separated onchange entry that contains "refresh" in any case.
     */
    private Boolean checkisRefresh(XoneDataObject objItem, String sProp)
    {
        if (objItem==null || StringUtils.IsEmptyString(sProp))
        {
            return false;
        }
        try
        {
            String sType=objItem.FieldPropertyValue(sProp,"type");
            String sOnRefresh=objItem.FieldPropertyValue(sProp,"onchange");
            Boolean isRefresh= StringUtils.StringsAreEqual(sType,"NC");
            String sMapCol=objItem.FieldPropertyValue(sProp,"mapcol");
            String sMapFld=objItem.FieldPropertyValue(sProp,"mapfld");
            if (!TextUtils.isEmpty(sMapFld) && !TextUtils.isEmpty(sMapCol))
            {
                isRefresh = true;
            }
            if (!TextUtils.isEmpty(sOnRefresh))
            {
                // Entries are checked in order, and an executenode entry that starts a script sets
                // the result back to false. So "refresh,executenode(calc)" ends false, while
                // "executenode(calc),refresh" ends true.
                String[] lstParams=sOnRefresh.split(",");
                for(int i=0;i<lstParams.length;i++)
                {
                    if (!TextUtils.isEmpty(sOnRefresh)) {
                        if (lstParams[i].toLowerCase().indexOf("refresh")>=0) {
                            isRefresh=true;
                        }
                        else if (lstParams[i].toLowerCase().indexOf("executenode")>=0)
                        {
                            int n1 = lstParams[i].indexOf("(");
                            int n2 = lstParams[i].indexOf(")");
                            // n1 must be past index 10. In "executenode(calc)" the paren is at 11,
                            // so the node name is "calc". An empty name between the parens starts
                            // nothing.
                            if (n1>10 && n1<n2) {
                                String nodeName = lstParams[i].substring(n1 + 1, n2);
                                if (!StringUtils.IsEmptyString(nodeName)) {
                                    this.setisExeScript(true, true);
                                    isRefresh=false;
                                    // The script runs on its own thread after the busy flag is
                                    // set, so the loop below has something to wait for.
                                    new Thread(new EditViewExecuteNode((xoneApp)this.getApplication(),this,objItem, handler, nodeName)).start();
                                }
                            }
                            // This waits on the update worker thread, not the UI thread, until the
                            // script clears the busy flag. The update thread has already cleared
                            // the flag before calling here, so when no script was started the loop
                            // ends at once.
                            while(this.getisExeScript())
                            {
                                // stop for wait end run exeScript
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Thread.yield();
                            }
                        }
                    }
                }
            }
            return isRefresh;
        }
        catch (Exception ex)
        {
            // On any error no refresh is asked for unless the caller forces one.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Main write path. The synchronized method only creates and starts the thread and returns at
     * once; the actual write happens later on that thread.
     */
    public synchronized void UpdateDataObjecValue(final XoneDataObject objItem,final String sProp, final Object[] value,final Boolean bForceRefresh)
    {
        Thread thread=new Thread(new Runnable(){
            @Override
            public void run() {
                // Inside the lock the busy flag is raised, the value is written, and the flag is
                // cleared before the refresh check, so checkisRefresh's wait loop only sees a flag
                // raised by a script it starts itself.
                synchronized (_updateLock) {
                setisExeScript(true, true);
                try
                {
                    // A false result from the write ends here with no refresh, even if one was
                    // forced.
                    if (!FrameworkUtils.setDataObjectValue(XoneBaseActivity.this, objItem, sProp, value)) {
                        setisExeScript(false, true);
                        return;
                    }
                }
                catch(Exception ex)
                {
                    // An exception while writing is reported but does not stop the flag from being
                    // cleared or the refresh check from running.
                    ErrorsJobs.ErrorMessage(handler, "", ex, ((xoneApp)getApplication()).appData());
                }
                setisExeScript(false, true);

                try
                {
                    // checkisRefresh is evaluated first, so its onchange scripts run even when
                    // bForceRefresh is true.
                    if (checkisRefresh(objItem,sProp) || bForceRefresh) {
                        // The refresh is posted rather than called, because Refresh must not run
                        // on this worker thread.
                        doRefreshSync();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                }
            }
        });
        thread.start();
    }

    public synchronized void doRefreshSync(){
        // Returns as soon as the message is queued; the handler's case 2008 later calls
        // Refresh(true).
        Message msg = handler.obtainMessage();
        msg.what = 2008;
        handler.sendMessage(msg);
    }


    //endregion guardado

    //#region EditInline

    protected void getMapCollFromValues(List<Map<String, Object>> lst,String sValues,String sep) throws Exception
    {
        // Splits the fixed value list (String.split, so sep is a regular expression) into
        // pick-list rows whose title is the piece and whose id is its position. For example,
        // "Red,Green" gives {title Red, id 0} and {title Green, id 1}.
        try
        {
            String[] values=sValues.split(sep);
            for(int i=0;i<values.length;i++)
            {
                Map<String,Object> temp=new HashMap<String, Object>();
                temp.put("title", values[i]);
                temp.put("id", i);
                lst.add(temp);
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Builds pick-list rows by walking the collection with its browse cursor, stopping at the
     * "editinline-rows" limit. The limit is 1000 when the property is missing or not a number, and
     * zero or a negative number gives no rows.
     */
    protected void getMapCollDataFromStartBrowse(XoneDataCollection coll,List<String> lstFields,List<Map<String, Object>> lst, String propSeparator,String sMapFld) throws Exception
    {
        try
        {
            String sMaxCombo=coll.CollPropertyValue("editinline-rows");
            if (TextUtils.isEmpty(sMaxCombo)) {
                sMaxCombo = "1000";
            }
            int nMax=1000;
            try
            {
                nMax=Integer.valueOf(sMaxCombo);
            }
            catch(Exception ex)
            {}
            coll.StartBrowse();
            for(int i=0;coll.getCurrentItem()!=null && i<nMax ;i++)
            {
                XoneDataObject obj=coll.getCurrentItem();
                StringBuilder value=new StringBuilder();
                for(int j=0;j<lstFields.size();j++)
                {
                    if (value.length()>0)
                    {
                        // Separator rules: "##CARRETURN##" and an empty separator both mean a
                        // newline, and anything else is inserted as given. Fields name and city
                        // with " - " give "Ana - Madrid".
                        if (TextUtils.equals(propSeparator, "##CARRETURN##")) {
                            value.append("\n");
                        }
                        else if (!TextUtils.isEmpty(propSeparator))
                        {
                            value.append(propSeparator);
                        }
                        else
                        {
                            value.append("\n");
                        }
                    }
                    value.append(obj.GetRawStringField(lstFields.get(j)));
                }
                // The row id is the value of the mapped field, which setMapValueFromAdapter later
                // writes into the linked property.
                Object oFld=obj.get(sMapFld);
                Map<String,Object> temp=new HashMap<String, Object>();
                temp.put("title", value.toString());
                temp.put("id", oFld);
                lst.add(temp);
                coll.MoveNext();
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        finally
        {
            // EndBrowse runs whether building succeeded or threw, and an error from EndBrowse
            // itself is only printed, so the original exception still reaches the caller.
            try
            {
                if (coll!=null)
                {
                    coll.EndBrowse();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same row format as the browse version, but the whole collection is loaded and there is no
     * row limit.
     */
    protected void getMapCollDataFromLoadAll(XoneDataCollection coll,List<String> lstFields,List<Map<String, Object>> lst, String propSeparator,String sMapFld) throws Exception
    {
        try
        {
            if (!coll.getFull()) {
               coll.LoadAll();
            }
            for(int i=0;i<coll.getCount();i++)
            {
                XoneDataObject obj=coll.get(i);
                StringBuilder value=new StringBuilder();
                for(int j=0;j<lstFields.size();j++)
                {
                    if (value.length()>0)
                    {
                        if (TextUtils.equals(propSeparator, "##CARRETURN##")) {
                            value.append("\n");
                        }
                        else if (!TextUtils.isEmpty(propSeparator))
                        {
                            value.append(propSeparator);
                        }
                        else
                        {
                            value.append("\n");
                        }
                    }
                    value.append(obj.GetRawStringField(lstFields.get(j)));
                }
                Object oFld=obj.get(sMapFld);
                Map<String,Object> temp=new HashMap<String, Object>();
                temp.put("title", value.toString());
                temp.put("id", oFld);
                lst.add(temp);
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Builds the inline pick list for FieldName. Both linkedfield and linkedto are required. The
     * rows come either from the fixed "mapcol-values" list of the linked field, or from the
     * collection named by its "mapcol", with ids taken from its "mapfld". Null means not
     * configured or failed; an exception is also reported through the handler.
     */
    protected List<Map<String, Object>> getMapColData(XoneDataObject objItem,String FieldName)
    {
        try
        {
            List<Map<String, Object>> lst=new ArrayList<Map<String, Object>>();
            String sLinkedField=objItem.FieldPropertyValue(FieldName,"linkedfield");
            String sLinkedTo=objItem.FieldPropertyValue(FieldName,"linkedto");
            if (StringUtils.IsEmptyString(sLinkedField) ||
                    StringUtils.IsEmptyString(sLinkedTo))
            {
                return null;
            }
            String sValues=objItem.FieldPropertyValue(sLinkedTo,"mapcol-values");
            if (!TextUtils.isEmpty(sValues))
            {
                this.getMapCollFromValues(lst,sValues,",");
                return lst;
            }
            String sMapCol=objItem.FieldPropertyValue(sLinkedTo,"mapcol");
            String sMapFld=objItem.FieldPropertyValue(sLinkedTo,"mapfld");
            String sFilter=objItem.FieldPropertyValue(sLinkedTo,"filter",false);
            if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld))
            {
                return null;
            }
            XoneDataCollection coll=objItem.getOwnerCollection().getOwnerApp().GetCollection(sMapCol);
            if (coll == null)
            {
                return null;
            }
            // The filter is prepared against objItem's current values. With no filter configured,
            // any filter on the collection is cleared.
            if (!StringUtils.IsEmptyString(sFilter))
            {
                coll.setFilter(objItem.PrepareSqlString(sFilter));
            }
            else
            {
                coll.setFilter(null);
            }
            ArrayList<String> lstFields=new ArrayList<String>();
            // Every prop node marked visible with "15" becomes a column of the row title; if there
            // are none, the title is just the linked field.
            XmlNodeList lstVisible=coll.getProperties().SelectNodes("prop","visible","15");
            if (lstVisible==null)
            {
                lstFields.add(sLinkedField);
            }
            else if (lstVisible.count()==0) {
                lstFields.add(sLinkedField);
            }
            else
            {
                for(int i=0;i<lstVisible.count();i++)
                {
                    String sName=lstVisible.get(i).getAttrValue("name");
                    lstFields.add(sName);
                }
            }
            String propSeparator=objItem.FieldPropertyValue(FieldName,"showinline-prop-separator");
            // The collection's "loadall" property (default false) chooses full loading over the
            // limited browse cursor.
            if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"),false))
            {
                this.getMapCollDataFromLoadAll(coll, lstFields, lst, propSeparator, sMapFld);
            }
            else
            {
                this.getMapCollDataFromStartBrowse(coll, lstFields, lst, propSeparator, sMapFld);
            }
            lstFields.clear();
            if (lstVisible!=null)
            {
                lstVisible.clear();
            }
            return lst;
        }
        catch(Exception ex)
        {
            ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
            return null;
        }
    }

    private boolean isContentSelected()
    {
        return (_viewSelected instanceof ICollectionListView);
    }

    /**
     * Writes the item picked at position. For a fixed value list, the item's title text goes into
     * FieldName itself with a forced refresh. For a collection list, the item's id goes into the
     * linked field. Map items give their "id" and ListItemProperties give getID(); any other item
     * type writes null.
     */
    public void setMapValueFromAdapter(BaseAdapter adap, XoneDataObject objItem,String FieldName, int position)
    {
        try
        {
            if (adap!=null && objItem!=null  && !StringUtils.IsEmptyString(FieldName))
            {
                String sLinkedField=objItem.FieldPropertyValue(FieldName,"linkedfield");
                String sLinkedTo=objItem.FieldPropertyValue(FieldName,"linkedto");
                if (StringUtils.IsEmptyString(sLinkedField) ||
                        StringUtils.IsEmptyString(sLinkedTo))
                {
                    return;
                }
                String sValues=objItem.FieldPropertyValue(sLinkedTo,"mapcol-values");
                if (!TextUtils.isEmpty(sValues))
                {
                    Object item = adap.getItem(position);
                    if (! (item instanceof Map))
                    {
                        return;
                    }
                    Map<String,Object> temp=(Map<String, Object>)item;
                    if (this.isContentSelected())
                    {
                        ((ICollectionListView)_viewSelected).setCurrentViewDataValue(new Object[]{temp.get("title")}, true);
                    }
                    else
                    {
                        this.UpdateDataObjecValue(objItem, FieldName, new Object[]{temp.get("title")}, true);
                    }
                    return;
                }
                String sMapCol=objItem.FieldPropertyValue(sLinkedTo,"mapcol");
                String sMapFld=objItem.FieldPropertyValue(sLinkedTo,"mapfld");
                if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld))
                {
                    return;
                }
                Object o=null;
                Object item = adap.getItem(position);
                if (item instanceof Map) {
                    Map<String,Object> temp=(Map<String, Object>)item;
                     o=temp.get("id");
                }
                else if (item instanceof ListItemProperties) {
                    ListItemProperties temp=(ListItemProperties)item;
                    o=temp.getID();
                }
                if (this.isContentSelected()) {
                    ((ICollectionListView)_viewSelected).setCurrentViewDataValue(sLinkedTo, new Object[]{o}, true);
                }
                else {
                    // No forced refresh is needed here, because sLinkedTo has mapcol and mapfld
                    // set, so checkisRefresh returns true for it.
                    this.UpdateDataObjecValue(objItem, sLinkedTo, new Object[]{o});
                }
            }
        }
        catch(Exception ex)
        {
            ErrorsJobs.ErrorMessage(this.handler, "", ex, ((xoneApp)getApplication()).appData());
        }
    }

    /**
     * Dialog 2014 is dismissed in every case, including when the write throws.
     */
    public void selectSlideItem(BaseAdapter adap, XoneDataObject objItem, String FieldName, int position)
    {
        try
        {
            this.setMapValueFromAdapter(adap, objItem, FieldName, position);
        }
        catch(Exception ex)
        {
            ErrorsJobs.ErrorMessage(handler, "", ex, ((xoneApp)getApplication()).appData());
        }
        finally {
            dismissDialog(2014);
        }
    }

    /**
     * Pick-list dialog with a search box. Typing moves the list to the first row whose text starts
     * with the input, ignoring case: typing "ma" over "Lima", "Madrid" selects index 1. The text
     * box's cursor is hidden, and the button opens the soft keyboard for it.
     */
    private AlertDialog createCustomEditInline(final XoneDataObject objItem, final String sProp) throws Exception{
        String sTitle=objItem.PropertyTitle(sProp);
        List<Map<String, Object>> mapList=this.getMapColData(objItem, sProp);
        if (mapList==null)
        {
            return null;//no tiene parametrizado editinline
        }
        AlertDialog.Builder bld=new AlertDialog.Builder(this);
        bld.setCancelable(true)
                .setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // Removing dialog 2002, not just dismissing it, makes the next showDialog
                        // call onCreateDialog again, so the list is rebuilt from current data.
                        removeDialog(2002);
                    }
                });

        LinearLayout ln=(LinearLayout)View.inflate(this, R.layout.editinlinecustom, null);
        TextView txt=(TextView)ln.findViewById(R.id.editinlinetitle);
        txt.setText(sTitle);
        final EditText txtinput=(EditText)ln.findViewById(R.id.editinlineinput);
        txtinput.setCursorVisible(false);
        ImageButton bt=(ImageButton)ln.findViewById(R.id.editinlinekeyboardbt);
        final ListView lst=(ListView)ln.findViewById(R.id.editinlinelistview);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager mgr =
                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(txtinput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        bld.setView(ln);
        lst.setAdapter(new SimpleAdapter(this, mapList, R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1}));
        lst.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> lAdapter, View v,int position, long id) {
                try
                {
                    setMapValueFromAdapter((SimpleAdapter)(lAdapter.getAdapter()), objItem, sProp, position);
                    dismissDialog(2002);
                    removeDialog(2002);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        txtinput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                String buf=s.toString();
                if (!TextUtils.isEmpty(buf))
                {
                    ListAdapter adapter = lst.getAdapter();
                    Object FieldValue =null;
                    for(int i=0;i<adapter.getCount();i++)
                    {
                        Object item = adapter.getItem(i);
                        if (item instanceof Map) {
                            FieldValue = ((Map<String, Object>)item).get("title");
                        }
                        else if (item instanceof ListItemProperties) {
                            // For ListItemProperties rows the match is made against getsID()
                            // rather than a title.
                            FieldValue = ((ListItemProperties)item).getsID();
                        }
                        if (FieldValue instanceof String)
                        {
                            if ((((String) FieldValue).toLowerCase()).startsWith(buf.toLowerCase()))
                            {
                                lst.setSelection(i);
                                return ;
                            }
                        }
                    }
                }
            }
        });

        return bld.create();
    }

    /**
     * Builds each numbered dialog once. The values that change between uses are filled in by
     * onPrepareDialog, except for 2002, which is removed after every use. Any failure while
     * building returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        Calendar c;
        switch (id) {
            // A bare dialog; onPrepareDialog puts in the slide control and title each time it is
            // shown.
            case 2014: // slide
                try
                {
                    dlg = new Dialog(this);
                    dlg.setCancelable(true);
                    return dlg;
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            case 2000:
                try
                {
                    // Starts at today; onPrepareDialog moves it to the field's stored date before
                    // each display.
                    c = Calendar.getInstance();
                    dlg = new DatePickerDialog(this,
                            mDateSetListener,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    return dlg;
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            case 2001:
                try
                {
                    // Seeds the time from the selected view's text. A missing view, text that is
                    // not a time, or a view that is not a TextView leaves the current time.
                    // onPrepareDialog works out the time again before each display.
                    c = Calendar.getInstance();
                    try
                    {
                        if (_viewSelected != null) {
                            StringBuilder sTime = new StringBuilder();
                            sTime.append(((TextView) _viewSelected).getText());
                            if (sTime.length() > 0) {
                                String stmp = sTime.toString();
                                int nHour = Utils.getTimePartFromString(stmp, 0);
                                int nMinute = Utils.getTimePartFromString(stmp, 1);
                                if (nHour >= 0 && nMinute >= 0) {
                                    c.set(Calendar.HOUR_OF_DAY, nHour);
                                    c.set(Calendar.MINUTE, nMinute);
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {}
                    dlg= new TimePickerDialog(this,
                            mTimeSetListener,
                            c.get(Calendar.HOUR),
                            c.get(Calendar.MINUTE),
                            true);//is24HourView
                    return dlg;
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            case 2002: // edit inline
                try
                {
                    return this.createEditInlineDialog();
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            case 2003:
                try
                {
                    // Same as 2000, but onPrepareDialog has no case for this id.
                    c = Calendar.getInstance();
                    dlg = new DatePickerDialog(this,
                            mDateSetListener,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    return dlg;
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            case 2007: // wait
                try
                {
                    // A spinner with no title or message that the user cannot cancel.
                    _isWaitDialog = true;
                    ProgressDialog pg = new ProgressDialog(this);
                    pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pg.setMessage(null);
                    pg.setTitle(null);
                    pg.setCancelable(false);
                    return pg;
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            case 2017: // message
                try
                {
                    AlertDialog.Builder bld=new AlertDialog.Builder(this);
                    // Code 0 shows the info icon and any other code shows the alert icon; an empty
                    // title is left unset.
                    if(_codeMessage==0)
                        bld.setIcon(android.R.drawable.ic_dialog_info);
                    else
                        bld.setIcon(android.R.drawable.ic_dialog_alert);
                    if(!StringUtils.IsEmptyString(_titleMessage))
                        bld.setTitle(_titleMessage);
                    bld.setMessage(_textMessage);
                    bld.setCancelable(false);
                    bld.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The message fields are cleared before the activity may finish, so a
                            // later dialog 2017 does not show stale text.
                            _codeMessage=0;
                            _titleMessage=null;
                            _textMessage=null;
                            dialog.dismiss();
                            if(!_beforeEditOK || _ExitAfterError)
                            {
                                XoneBaseActivity.this.finishEditViewActivity(12); //finalize
                            }
                        }
                    });
                    return bld.create();
                }
                catch(Exception ex)
                {ex.printStackTrace();}
                return null;
            default:
                return null;
        }
    }

    /**
     * The target object and property come from the list view's selection when one is focused, and
     * otherwise from the activity fields. "showinline-keyboard" chooses the searchable dialog;
     * otherwise a single-choice list with nothing preselected is built.
     */
    private Dialog createEditInlineDialog() throws Exception
    {
        XoneDataObject objItem;
        String sProp;
        if (this._viewSelected instanceof ICollectionListView) {
            ICollectionListView lsContent=(ICollectionListView)this._viewSelected;
            objItem=lsContent.getSelectedObject();
            sProp=lsContent.getSelectedProperty();
        }
        else
        {
            objItem=this._objItem;
            sProp=this._propSelected;
        }
        if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"showinline-keyboard"),false))
        {
            return this.createCustomEditInline(objItem, sProp);
        }
        String sTitle=objItem.PropertyTitle(sProp);
        List<Map<String, Object>> mapList=this.getMapColData(objItem, sProp);
        if (mapList==null)
        {
            return null;//no tiene parametrizado editinline
        }
        AlertDialog.Builder bld=new AlertDialog.Builder(this);
        bld.setCancelable(true)
                .setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        removeDialog(2002);
                    }
                })
                .setSingleChoiceItems(new SimpleAdapter(this, mapList, R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1}), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            XoneDataObject objItem;
                            String sProp;
                            // The target is looked up again at click time, not captured when the
                            // dialog was built, so the write goes to whatever is selected when the
                            // user picks.
                            if (_viewSelected instanceof ICollectionListView) {
                                ICollectionListView lsContent=(ICollectionListView)_viewSelected;
                                objItem=lsContent.getSelectedObject();
                                sProp=lsContent.getSelectedProperty();
                            }
                            else
                            {
                                objItem=_objItem;
                                sProp=_propSelected;
                            }

                            setMapValueFromAdapter((SimpleAdapter) (((AlertDialog) dialog).getListView().getAdapter()), objItem, sProp, which);
                            dialog.dismiss();
                            removeDialog(2002);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }).setTitle(sTitle);
        return bld.create();
    }

    //endregion EditInline

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every display of a managed dialog and reloads it from the current selection
        // fields; any error is only printed.
        Calendar c;
        try
        {
            switch (id) {
                case 2014:
                    // A new slide control is built on each display from the current object and
                    // property and stretched to full width.
                    LinearLayout slide = new XoneSlideControl(this, (xoneApp) getApplication(), this._MaxScreenWidth, this._MaxScreenHeight,
                            _objItem, _propSelected, true, true, true);
                    String title = _objItem.PropertyTitle(_propSelected);
                    dialog.setTitle(title);
                    dialog.setContentView(slide, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            )
                    );
                    return;
                case 2000:
                    c = Calendar.getInstance();
                    try {
                        if (_propSelected != null && _objItem != null) {
                            // The stored value may be a Date, a Calendar, or a string parsed with
                            // a format that Utils derives from that string. A parse failure or any
                            // other type leaves today's date.
                            Object value = _objItem.get(_propSelected);

                            if (value != null) {
                                if (value instanceof Date) {
                                    c.setTime((Date) value);
                                } else if (value instanceof Calendar) {
                                    c = (Calendar) value;
                                } else if (value instanceof String) {
                                    SimpleDateFormat format = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate((String) value));
                                    c.setTime(format.parse((String) value));
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }

                    ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
                    return;
                case 2001:
                    c = Calendar.getInstance();
                    try {
                        if (_viewSelected != null) {
                            StringBuilder sTime = new StringBuilder();
                            sTime.append(((TextView) _viewSelected).getText());
                            if (sTime.length() > 0) {
                                String stmp = sTime.toString();
                                int nHour = Utils.getTimePartFromString(stmp, 0);
                                int nMinute = Utils.getTimePartFromString(stmp, 1);
                                if (nHour >= 0 && nMinute >= 0) {
                                    c.set(Calendar.HOUR_OF_DAY, nHour);
                                    c.set(Calendar.MINUTE, nMinute);
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // HOUR_OF_DAY is used here, so a time seeded as 15:30 shows as 15:30 in the
                    // 24-hour picker.
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    ((TimePickerDialog) dialog).updateTime(hour, minute);
                    return;
                case 2017:
                    // A created dialog is reused for later messages, so icon, title and message
                    // are set again; an empty title is set to null so the previous one does not
                    // remain.
                    if (_codeMessage == 0)
                        ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_info);
                    else
                        ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
                    if (!StringUtils.IsEmptyString(_titleMessage))
                        ((AlertDialog) dialog).setTitle(_titleMessage);
                    else
                        ((AlertDialog) dialog).setTitle(null);
                    ((AlertDialog) dialog).setMessage(_textMessage);
                    return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the picked date. The selected view's parent must be a LinearLayout that holds the
     * R.id.edittimetext field, because that time text is read before the view type is checked. A
     * list view receives only the date. A plain field receives the pair [date, time].
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    try {
                        if (_viewSelected != null) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);
                            // The date is formatted for the device locale by Utils before it is
                            // stored or shown.
                            StringBuilder sTmp = new StringBuilder(Utils.getDateFormatLocale(XoneBaseActivity.this, c));
                            StringBuilder sTime = new StringBuilder(((TextView) ((LinearLayout) _viewSelected.getParent()).findViewById(R.id.edittimetext)).getText());
                            if (_viewSelected instanceof ICollectionListView) {
                                ((ICollectionListView) _viewSelected).setCurrentDateTimeValue(sTmp.toString(), null, false);
                            } else {
                                if (_propSelected != null) {
                                    XoneBaseActivity.this.setCurrentViewDataValue(_objItem, _propSelected, new String[]{sTmp.toString(), sTime.toString()}, false);
                                } else {
                                    ErrorsJobs.ErrorMessage(handler, -1, "Propiedad no seteada", "No se ha encontrado valor para propSelected");
                                }
                                // Without an onchange property the view's text is set here
                                // directly; with one, the refresh from the write updates the
                                // screen.
                                String sChange = _objItem.FieldPropertyValue(_propSelected, "onchange"); //refresh afected
                                if (StringUtils.IsEmptyString(sChange)) {
                                    ((TextView) _viewSelected).setText(sTmp.toString());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ErrorsJobs.ErrorMessage(XoneBaseActivity.this.handler, "", ex, _appData);
                    }
                }
            };

    /**
     * Writes the picked time as zero-padded "HH:mm": 9 and 5 give "09:05". A field whose type
     * starts with "T" and whose mask is "Hh#:#Mm" gets only the time. Any other field gets the
     * date text from the sibling R.id.editdatetext paired with the time.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    try {
                        StringBuilder sTmp = null;
                        StringBuilder sDate;
                        if (_viewSelected != null) {
                            sTmp = new StringBuilder();
                            sTmp.append(Utils.ceroLeftPaddingString(String.valueOf(hourOfDay), 2)).append(":").append(Utils.ceroLeftPaddingString(String.valueOf(minute), 2));
                            if (_viewSelected instanceof ICollectionListView) {
                                ((ICollectionListView) _viewSelected).setCurrentDateTimeValue(null, sTmp.toString(), false);
                            } else {
                                //is view
                                if (_propSelected != null) {
                                    Boolean bOnlyTime = _objItem.FieldPropertyValue(_propSelected, "type").startsWith("T");
                                    if (bOnlyTime) {
                                        bOnlyTime = StringUtils.StringsAreEqual("Hh#:#Mm", _objItem.FieldPropertyValue(_propSelected, "mask"));
                                    }
                                    if (bOnlyTime) {
                                        XoneBaseActivity.this.setCurrentViewDataValue(_objItem, _propSelected, new String[]{sTmp.toString()}, false);
                                    } else {
                                        sDate = new StringBuilder(((TextView) ((LinearLayout) _viewSelected.getParent()).findViewById(R.id.editdatetext)).getText());
                                        XoneBaseActivity.this.setCurrentViewDataValue(_objItem, _propSelected, new String[]{sDate.toString(), sTmp.toString()}, false);
                                    }
                                    String sChange = _objItem.FieldPropertyValue(_propSelected, "onchange"); //refresh afected
                                    // As with the date listener, the text is set directly only
                                    // when no onchange will refresh the screen.
                                    if (StringUtils.IsEmptyString(sChange)) {
                                        ((TextView) _viewSelected).setText(sTmp.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ErrorsJobs.ErrorMessage(XoneBaseActivity.this.handler, "", ex, _appData);
                    }
                }
            };


    //region Handler

    final Handler handler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the activity, so these
        // cases run there and not on the worker threads that post them.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2008:
                	if(XoneBaseActivity.this!=null) {
                		XoneBaseActivity.this.Refresh(true);
                	}
                	break;
                case 2015:
                    if(XoneBaseActivity.this!=null) {
                        XoneBaseActivity.this.Refresh(true);
                    }
                    break;
                // Stores code, title and message from the bundle, then shows dialog 2017, whose
                // prepare step copies them in.
                case 700:
                    XoneBaseActivity.this._codeMessage=msg.getData().getInt("code");
                    XoneBaseActivity.this._titleMessage=msg.getData().getString("title");
                    XoneBaseActivity.this._textMessage=msg.getData().getString("message");

                    showDialog(2017);
                    break;
                // Stores the message the same way but lets the subclass display it through
                // HandleErrors instead of dialog 2017.
                case 701:
                    XoneBaseActivity.this._codeMessage=msg.getData().getInt("code");
                    XoneBaseActivity.this._titleMessage=msg.getData().getString("title");
                    XoneBaseActivity.this._textMessage=msg.getData().getString("message");
                    XoneBaseActivity.this.HandleErrors(XoneBaseActivity.this._codeMessage,XoneBaseActivity.this._titleMessage,XoneBaseActivity.this._textMessage);
                    break;

                case 1008:
                    String sGroup=msg.getData().getString("group");
                    String inTransition    = msg.getData().getString("intransition");
                    String outTransition    = msg.getData().getString("outtransition");
                    int intransition_duration=msg.getData().getInt("intransition_duration");
                    int outtransition_duration=msg.getData().getInt("outtransition_duration");
                    XoneBaseActivity.this.ShowTabById(sGroup,inTransition,intransition_duration,outTransition,outtransition_duration);
                    break;

                case 1007:
                    // These variables were declared under case 1008 and share the switch block's
                    // scope, so they are assigned here without being declared again.
                    inTransition = msg.getData().getString("intransition");
                    outTransition = msg.getData().getString("outtransition");
                    XoneBaseActivity.this.showTabContent(false,inTransition,-1,outTransition,-1);
                    break;
            }

        }
    };

    //endregion Handler
}

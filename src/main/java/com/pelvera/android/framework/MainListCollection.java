/*
 * Shows the records of one data collection, named by the "collname" intent extra, in a paged
 * ListView. Around the list are an optional header with buttons, a sort panel, a sliding filter
 * drawer and a footer that shows loading state. onCreate builds the views and the xoneListAdapter,
 * then startProgressThread posts a loadCollectionRunnable to the shared handler; later pages come
 * through getMoreRecords or message 702. Loading and error code report back by messages whose
 * codes refresh the adapter, update the footer, change the sort or show dialogs. Row taps open
 * EditView with request code 503, and onActivityResult reloads the list. While the activity is
 * stopped, the collection gets back its own link filter, and the extra condition is reapplied on
 * restart.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * Archivo de entrada a los ABM de apliaciones
 *
 */
public class MainListCollection extends XoneBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ICollectionListView  {

    protected static final String DEFAULT_FILES_PATH = "files/";
    /**
     * TRUE_VALUE and FALSE_VALUE are passed as string attribute values to
     * CollectionViewUtils.getListNodes when selecting the grid-header and auto-sort properties.
     */
    protected static final String TRUE_VALUE = "true";
    protected static final String FALSE_VALUE = "false";
    protected static final String PROP_ATTR_FIELDSIZE = "fieldsize";
    protected static final String PROP_ATTR_NAME = "name";
    protected static final String PROP_ATTR_NEWLINE = "newline";
    protected static final String PROP_ATTR_TYPE = "type";
    protected static final String PROP_NAME = "prop";
    protected static final String PROP_TYPE_IMAGEN = "IMG";
    protected static final String PROP_TYPE_PHOTO = "PH";
    protected static final String PROP_TYPE_TEXT = "T";

    /**
     * Text filter handed to loaders through getFilter. It is set from the "filter" extra, the
     * header search box or the asfilter drawer, and it is null when no drawer field holds a value.
     */
    private String _filter;
    /**
     * Extra condition from the "linkfilter" intent extra. applyLinkFilter ANDs it onto the
     * collection's own link filter.
     */
    private String _Linkfilter;
    private String _collName;

    /**
     * Static, so every instance shares both references; onCreate overwrites them from the
     * Application each time an instance is created.
     */
    private static xoneApp _appAndroid;
    private static XoneApplication _appData;
    private SlidingDrawer _filterSlider;
    private Boolean _hasASFilter;

    /**
     * True while the filter drawer is open; onItemClick and onItemLongClick ignore rows during
     * that time.
     */
    protected Boolean _isFilterSlideShow;
    /**
     * Set when the long-press options dialog is created and cleared when an option is picked or
     * the dialog is canceled. While it is set, onItemClick returns at once, so a row tap does not
     * also open the editor.
     */
    protected Boolean _longClickExecute;

    private boolean _isWaitDialog;
    /**
     * Records whether the collection currently holds the combined link filter, so
     * restoreLinkFilter writes _OldLinkfilter back only after an apply.
     */
    private boolean _linkfilterapplied;
    private String _OldLinkfilter;
    /**
     * Permission bits from the "mask" extra. Bit 1 is checked before showing the new button, 2
     * allows edit, 4 allows delete, 16 (with an asfilter node) allows the filter drawer, and 0x200
     * opens records read-only.
     */
    private int _CollMask;
    private MainListViewCustom _MainListCustom;
    private Boolean _hasMenu;
    /**
     * ID of the row last long-pressed. The option handlers read it, onPrepareDialog checks it, and
     * it is cleared after a delete.
     */
    private String _longPressID;
    private RelativeLayout _headerview;
    private LinearLayout _footerview;

    private List<PropData> _listPropData;
    private List<PropData> _listHeader;

    /**
     * The loader is posted to handler rather than started as a thread, so handler.removeCallbacks
     * cancels it if it has not run yet.
     */
    private loadCollectionRunnable _loadDataThread;
    private Thread _getMoreRecords;
    /**
     * Copy-on-write, so code iterating the rows sees a stable snapshot while items are added. It
     * is shared through getListItems and setListItems.
     */
    private CopyOnWriteArrayList<ListItemProperties> _listItems;
    private Boolean _isListViewRefreshing;
    /**
     * updateFooterState reads both values: a _lastIndexObjectView of 0 shows the no-data text, and
     * a true _recordsEOF hides the footer.
     */
    public int _lastIndexObjectView;
    public Boolean _recordsEOF;

    private xoneListAdapter _listAdapter;
    private Boolean _isRefreshing;
    private Boolean _isEditOneObject;
    private Boolean _isAsyncTaskExecuting;

    /**
     * Records per block, read from the collection's "records-limit" property with 20 as the
     * fallback, and passed to every loader.
     */
    private int MAX_RECORD_BLOCK;
    /**
     * Screen height in pixels minus the status bar height, handed to each loader together with the
     * block size.
     */
    private int _MaxHeight;
    private final static int GET_MORERECORD_MSG = 1111;

    /**
     * Built with no Looper argument, so it belongs to the thread that creates the activity (the
     * main thread). Loaders, dialogs and error reporting all reach the UI through it.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                int code;
                String title;
                String message;
                // Senders may set either what or arg1. RefreshListAdapter leaves what at 0 and
                // puts 404 in arg1, so the switch uses arg1 and lands in case 404.
                switch (msg.what != 0 ? msg.what : msg.arg1) {
                    case 100:
                        // The flag is true only for the duration of this notify, so
                        // getIsListViewRefreshing reports true only while the adapter is redrawn
                        // from message 100.
                        _isListViewRefreshing = true;
                        notifyAdapterDataChange();
                        _isListViewRefreshing = false;
                        break;
                    case 101:
                        // The new sort string is set on the shared collection before a full
                        // reload, so the next load uses it.
                        String sort = msg.getData().getString("sort");
                        _appData.GetCollection(_collName).setSort(sort);
                        startProgressThread();
                        break;

                    case 404:
                        // The "prop" value is read but the whole adapter is notified.
                        ListAdapterNotifyChange(msg.getData().getString("prop"));
                        break;

                    case 405:
                        // arg2 carries the footer state from RefreshFooter: 0 shows the loading
                        // animation, and any other value shows the result.
                        UpdateContentFooter(msg.getData().getString("prop"), msg.arg2);
                        break;

                    case 700:
                        // Code 0 gets the info icon and any other code the alert icon; the title
                        // is set only when it is not empty.
                        code = msg.getData().getInt("code");
                        title = msg.getData().getString("title");
                        message = msg.getData().getString("message");

                        AlertDialog.Builder bld = new AlertDialog.Builder(MainListCollection.this);
                        if (code == 0) //Si es 0 es un ok.
                            bld.setIcon(android.R.drawable.ic_dialog_info);
                        else
                            bld.setIcon(android.R.drawable.ic_dialog_alert);

                        if (!StringUtils.IsEmptyString(title))
                            bld.setTitle(title);
                        bld.setMessage(message);
                        bld.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = bld.create();
                        alert.setOwnerActivity(MainListCollection.this);
                        alert.show();
                        break;
                    case 701:
                        code = msg.getData().getInt("code");
                        title = msg.getData().getString("title");
                        message = msg.getData().getString("message");
                        // Goes through HandleErrors so the ##EXIT## and ##EXITAPP## messages
                        // finish the activity instead of showing a dialog.
                        HandleErrors(code, title, message);
                        break;
                    case 702:
                        getMoreRecords();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the intent extras, adds the list to the layout, configures the filter drawer and
        // header from collection properties, then starts the first load. A missing collection, or
        // any exception while reading it, finishes the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlistcollection);

        // Getting data from the previous activity
        _filter = Utils.getSafeStringIntentExtra(getIntent(), "filter");
        _Linkfilter = Utils.getSafeStringIntentExtra(getIntent(), "linkfilter");

        _longPressID = null;
        // _collName keys every GetCollection call in this class, binding the screen to that single
        // collection.
        _collName = getIntent().getStringExtra("collname");
        // Getting application objects
        _appAndroid = (xoneApp) getApplication();
        _appData = _appAndroid.appData();

        // inicializar variables
        _filterSlider = null;
        _isFilterSlideShow = false;
        _linkfilterapplied = false;
        _isEditOneObject = false;
        _longClickExecute = false;
        _isListViewRefreshing = false;
        _lastIndexObjectView = 0;
        _recordsEOF = false;

        //Agregar lista al layout
        _MainListCustom = new MainListViewCustom(this);

        // The divider drawable is removed and replaced by a 4 dip gap, converted to pixels for the
        // current density.
        _MainListCustom.setDivider(null);
        _MainListCustom.setDividerHeight(Utils.convertFromDIPtoPixel(getApplicationContext(), 4));
        _MainListCustom.setSelector(R.drawable.listselectortemplate);
        _MainListCustom.setId(R.id.mainlist);
        //Obteniendo el alto de pantalla
        _MaxHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
        // The list fills the mainlistview container; notifyAdapterDataChange later finds it there
        // through the R.id.mainlist id set above.
        RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistview);
        ly.addView(_MainListCustom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // inicializar listitems
        if (_listItems != null) {
            // On a new instance _listItems is still null, so the else branch creates the list.
            _listItems.clear();
            notifyAdapterDataChange();
        } else {
            _listItems = new CopyOnWriteArrayList<ListItemProperties>();
        }

        XoneDataCollection coll;
        try {
            coll = _appData.GetCollection(_collName);
            if (coll == null) {
                finish();
                return;
            }

            if (_listPropData == null) {
                _listPropData = new ArrayList<PropData>();
            } else {
                _listPropData.clear();
            }

            // The collection's own link filter is saved before applyLinkFilter changes it, so
            // restoreLinkFilter can put it back.
            _OldLinkfilter = coll.CollPropertyValue("linkfilter");
            applyLinkFilter();

            // A non-empty grid-header list adds a header row built from those properties and makes
            // addSortView skip the sort panel.
            _listPropData = CollectionViewUtils.getListNodes(coll, 2);
            _listHeader = CollectionViewUtils.getListNodes(coll, 2, "grid-header", TRUE_VALUE, FALSE_VALUE);

            // Getting editing mode
            _CollMask = 0xFF;
            // The mask comes from the "mask" intent extra, with 0xFF when it is absent. 0xFF (255)
            // sets bits 1, 2 and 4 but not 0x200 (512), so by default rows open for editing.
            try {
                String editMask = null;
                if (StringUtils.IsEmptyString(editMask))
                    _CollMask = getIntent().getIntExtra("mask", 0xFF);
                else
                    _CollMask = Integer.valueOf(editMask);
            } catch (NumberFormatException ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            MAX_RECORD_BLOCK = Utils.getIntegerValue(coll.CollPropertyValue("records-limit"), 20);
            String bgColor = coll.CollPropertyValue("bgcolor");
            // An empty bgcolor gives white. An unparsable value makes Color.parseColor throw, and
            // the outer catch then finishes the activity.
            if (TextUtils.isEmpty(bgColor))
                _MainListCustom.setBackgroundColor(Color.WHITE);
            else
                _MainListCustom.setBackgroundColor(Color.parseColor(bgColor));

            _hasMenu = Utils.checkMask(_CollMask, 95);
            _hasASFilter = false;
            // The drawer is built only when the collection has an asfilter node and the mask
            // passes check 16.
            if (coll.getProperties().SelectSingleNode("asfilter") != null && Utils.checkMask(_CollMask, 16)) {
                _hasASFilter = true;
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainlistview);
                if (rl != null) {

                    // The drawer goes into the same RelativeLayout as the list, aligned to the
                    // bottom, so it slides over the rows.
                    _filterSlider = (SlidingDrawer) View.inflate(this, R.layout.asfiltertemplate, null);
                    LinearLayout slideContent = (LinearLayout) _filterSlider.findViewById(R.id.asfiltercontentLayout);
                    if (slideContent != null) {

                        View v = new XoneASFilter(this, coll);
                        Button btfilter = (Button) slideContent.findViewById(R.id.asfilterbutton);
                        btfilter.setOnClickListener(this);

                        // tercer parametro para el alto del dentro del slidingdrawer
                        slideContent.addView(v, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        rl.addView(_filterSlider, lp);

                        // A filter passed by intent is kept; otherwise _filter is built from
                        // whatever the drawer's fields hold when they are created.
                        if (TextUtils.isEmpty(_filter))
                            createFilter(slideContent);

                        //Para evitar que el evento touch del slider pase al listview
                        _filterSlider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                            @Override
                            public void onDrawerOpened() {
                                _isFilterSlideShow = true;
                                // Header buttons are disabled while the drawer is open and
                                // re-enabled when it closes, alongside the _isFilterSlideShow
                                // flag.
                                setEnableToViewInViewGroup(_headerview, false);
                            }
                        });

                        _filterSlider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                            @Override
                            public void onDrawerClosed() {
                                _isFilterSlideShow = false;
                                setEnableToViewInViewGroup(_headerview, true);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            finish();
            return;
        }

        // Android only accepts header views added before setAdapter on older releases, so the
        // header and footer are attached first.
        addHeaderToListView();
        if (_headerview != null) {
            _MainListCustom.addHeaderView(_headerview, null, true);
        }
        // The footer is added as not selectable; updateFooterState later switches it between
        // loading, no-data and hidden.
        _MainListCustom.addFooterView(addFooterView(), null, false);

        try {
            // edit-inrow defaults to false. If building the adapter throws, the list stays without
            // an adapter, but the first load is still posted.
            _listAdapter = new xoneListAdapter(_appAndroid, handler, this, _appAndroid.appData().GetCollection(_collName), this, 0,
                    StringUtils.ParseBoolValue(coll.CollPropertyValue("edit-inrow"), false));
            _MainListCustom.setAdapter(_listAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        _MainListCustom.setTextFilterEnabled(false);
        _MainListCustom.setOnItemClickListener(this);
        _MainListCustom.setOnItemLongClickListener(this);

        startProgressThread();
    }

    /**
     * Cancels any pending load, then posts a full reload (refresh true) that runs 50 ms later with
     * the current block size and screen height.
     */
    private void startProgressThread() {
        Boolean refresh = true;
        stopprogressThread();
        try {
            _loadDataThread = new loadCollectionRunnable(handler, this, _appAndroid, _appAndroid.appData().GetCollection(_collName), refresh, MAX_RECORD_BLOCK, _MaxHeight);
            handler.postDelayed(_loadDataThread, 50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void getMoreRecords() {
        // Differs from startProgressThread only in passing refresh false and waiting 100 ms; it
        // replaces any pending loader in the same way.
        Boolean refresh = false;
        try {
            if (_loadDataThread != null) {
                handler.removeCallbacks(_loadDataThread);
            }
            _loadDataThread = new loadCollectionRunnable(handler, this, _appAndroid, _appAndroid.appData().GetCollection(_collName), refresh, MAX_RECORD_BLOCK, _MaxHeight);
            handler.postDelayed(_loadDataThread, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Para interrumpir el hilo que este en espera
     */
    private void stopprogressThread() {
        // Only a loader that has not started yet is removed; one already running on the handler's
        // thread completes.
        if (_loadDataThread != null) {
            handler.removeCallbacks(_loadDataThread);
            _loadDataThread = null;
        }
    }

    private void ListAdapterNotifyChange(String propname) {
        // Runs on the handler's thread for message 404 and notifies the adapter held in
        // _listAdapter.
        getlistAdapter().notifyDataSetChanged();
    }

    private void UpdateContentFooter(String propname, int state) {
        updateFooterState(state);
    }

    /**
     * Only direct children change. An exception on one child is swallowed so the rest are still
     * updated.
     */
    private void setEnableToViewInViewGroup(ViewGroup parent, Boolean state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            try {
                parent.getChildAt(i).setEnabled(state);
            } catch (Exception e) {
            }
        }

    }

    private void addSortView(RelativeLayout ly) {
        try {
            // The sort panel is skipped when grid-header properties exist. Otherwise a
            // SortListView of the auto-sort properties is added once, below the refresh button,
            // and hidden until the sort button toggles it.
            if (_listHeader == null) {
            } else {
                if (_listHeader.size() > 0) {
                    return;
                }
            }

            SortListView sort = (SortListView) ly.findViewById(R.id.SortListView);
            if (sort == null) {
                sort = new SortListView(this, handler, CollectionViewUtils.getListNodes(_appData.GetCollection(_collName), 2,
                        "auto-sort", TRUE_VALUE, TRUE_VALUE));

                // The id lets later calls find this panel with findViewById, so a second call does
                // not add another.
                sort.setId(R.id.SortListView);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);
                ly.addView(sort, lp);
                sort.setVisibility(View.GONE);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private LinearLayout addFooterView() {
        // Kept in _footerview so updateFooterState can reach its footerimg and footertxt children.
        _footerview = (LinearLayout) View.inflate(this, R.layout.mainfooter, null);
        _footerview.setClickable(false);
        _footerview.setFocusableInTouchMode(false);
        return _footerview;
    }

    private void addHeaderToListView() {
        try {
            _headerview = null;
            // With no filter drawer and a mask that fails check 95, _headerview stays null and
            // onCreate adds no header.
            if (!_hasASFilter && !Utils.checkMask(_CollMask, 95))
                return;

            _headerview = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);
            if (_headerview == null) return;

            // The header background is drawn from the company colour before any buttons are
            // configured.
            DrawUtils.drawBackgroundCompanyColors(_appAndroid.getCompanyColor(), _headerview);
            addSortView(_headerview);
            ImageButton refresh = (ImageButton) _headerview.findViewById(R.id.mainlistheaderrefresh);
            if (refresh != null)
                if (Utils.checkMask(0xFFFFFF, 256)) {
                    refresh.setVisibility(View.VISIBLE);
                    refresh.setOnClickListener(this);
                } else
                    refresh.setVisibility(View.GONE);

            ImageButton btnew = (ImageButton) _headerview.findViewById(R.id.mainlistheadernew);
            if (btnew != null)
                if (Utils.checkMask(_CollMask, 1)) {
                    btnew.setVisibility(View.VISIBLE);
                    btnew.setBackgroundResource(R.drawable.add_button_48);
                    btnew.setOnClickListener(this);
                } else
                    btnew.setVisibility(View.GONE);

            ImageButton bt = (ImageButton) _headerview.findViewById(R.id.mainlistheadersearchbutton);
            if (bt != null) {
                // With a filter drawer, the inline search text and button are hidden and searching
                // is done through the drawer.
                if (!_hasASFilter) {
                    bt.setVisibility(View.VISIBLE);
                    bt.setOnClickListener(this);
                } else {
                    View v = _headerview.findViewById(R.id.mainlistheadersearchtext);
                    if (v != null)
                        v.setVisibility(View.GONE);
                    else
                        v.setVisibility(View.VISIBLE);
                    bt.setVisibility(View.GONE);
                }
            }
            //Cargar lista de opciones de ordenamientos
            ImageButton bt1 = (ImageButton) _headerview.findViewById(R.id.mainlistheadersort);
            if (bt1 != null) {
                if (Utils.checkMask(0xFFFFFF, 128)) {
                    bt1.setVisibility(View.VISIBLE);
                    bt1.setOnClickListener(this);
                } else
                    bt1.setVisibility(View.GONE);

            }

            // grid-header properties are rendered once in the header through MainListCollItem, the
            // same item view class the rows use, with no data object behind it.
            if (_listHeader != null && _listHeader.size() > 0) {
                LinearLayout lyitems = (LinearLayout) _headerview.findViewById(R.id.mainlistheaderitems);

                ListItemProperties item = new ListItemProperties(this, _appData.GetCollection(_collName), _listHeader, 2);
                MainListCollItem vitem = new MainListCollItem(this, _appAndroid, _appData.GetCollection(_collName), item, _listHeader, null);
                lyitems.addView(vitem);

                //color de fondo de los campos
                String bkColor = _appData.GetCollection(_collName).CollPropertyValue("grid-header-color");
                if (!TextUtils.isEmpty(bkColor)) {
                    try {
                        // An unparsable grid-header-color is ignored, and the header items keep
                        // their default background.
                        int color = Color.parseColor(bkColor);
                        DrawUtils.drawBackgroundColors(lyitems, color, color, color);
                    } catch (Exception ex) {
                    }
                }


            }
            _headerview.setFocusable(false);
        } catch (Exception ex) {
        }
    }

    /**
     * The collection's saved filter and the extra condition are joined with AND. For example "A=1"
     * plus "B=2" gives "A=1 AND (B=2)", and an empty saved filter gives just "(B=2)". The flag is
     * set so restoreLinkFilter knows to undo it.
     */
    private void applyLinkFilter() {
        try {
            if (!TextUtils.isEmpty(_Linkfilter)) {
                _linkfilterapplied = true;
                StringBuilder bld = new StringBuilder(_OldLinkfilter);
                if (bld.length() > 0)
                    bld.append(" AND ");
                bld.append("(");
                bld.append(_Linkfilter);
                bld.append(")");
                _appData.GetCollection(_collName).setLinkFilter(bld.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void restoreLinkFilter() {
        try {
            if (_linkfilterapplied) {
                // _OldLinkfilter is the value read in onCreate, so the collection returns exactly
                // to its state before this screen opened.
                _appData.GetCollection(_collName).setLinkFilter(_OldLinkfilter);
                _linkfilterapplied = false;
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception exx) {
                exx.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the app's current activity and marks the app as in the
        // foreground.
        _appAndroid.setCurrentActivity(this);
        _appAndroid.setIsInBackground(false);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Called when the user leaves by pressing Home or similar, not when this screen opens
        // another activity.
        _appAndroid.setIsInBackground(true);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Reapplies the extra condition that onStop removed, since the collection object lives in
        // app-level data.
        applyLinkFilter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While this screen is stopped, the app-level collection carries only its own link filter;
        // onRestart adds the extra condition again.
        restoreLinkFilter();
    }

    private void startReplicator() {
        try {
            ((mainEntry) _appAndroid.getMainEntry()).startReplicator();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 503 is the request code for every EditView opened from this screen, by row taps,
        // long-press options and the new button.
        if (requestCode == 503) {
            _isEditOneObject = false;
            // The app exit and a new logon asked for in a form go on to mainEntry.
            if (resultCode == Utils.ACTIVITY_RESULT_CODE_EXITAPP || (data != null && data.hasExtra("##LOGIN_NEWUSER##"))) {
                // Passes the result code and data up unchanged before finishing, so the caller
                // sees the exit or new-login request.
                setResult(resultCode, data);
                finish();
                return;
            }
            try {
                // autorefresh defaults to true, so the list reloads after editing unless the
                // property says false. A result code of 10 also starts the replicator.
                if (StringUtils.ParseBoolValue(_appData.GetCollection(_collName).CollPropertyValue("autorefresh"), true))
                    startProgressThread();
                if (resultCode == 10)
                    startReplicator();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending loader is removed first so it cannot run after the views are gone.
        stopprogressThread();
        _filterSlider = null;
        _headerview = null;
        if (_listItems != null) {
            _listItems.clear();
            notifyAdapterDataChange();
        }

        if (_listPropData != null)
            _listPropData.clear();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Records the time of each touch only when the app tracks inactivity.
        if (mainEntry._app.getHasInactivity()) {
            mainEntry._app.setLastUserInteractionTime(Calendar.getInstance());
        }
    }

    public synchronized void notifyAdapterDataChange() {
        // With a header or footer attached, the ListView wraps the adapter in a
        // HeaderViewListAdapter, so both cases are handled and the wrapped adapter is unwrapped.
        ListView ls = (ListView) ((RelativeLayout) findViewById(R.id.mainlistview)).findViewById((R.id.mainlist));
        if (ls.getAdapter() != null) {
            if (ls.getAdapter() instanceof xoneListAdapter) {
                ((xoneListAdapter) ls.getAdapter()).notifyDataSetChanged();
            } else if (ls.getAdapter() instanceof HeaderViewListAdapter) {
                ((xoneListAdapter) ((HeaderViewListAdapter) ls.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        }
    }

    private void doLongPressItemSelectedAction(SimpleAdapter simple, int which) {
        Integer mask;
        // Each option row carries the mask bit it was built from: 2 opens the editor, 4 asks to
        // delete, and 512 opens the editor locked.
        mask = (Integer) ((Map<String, Object>) simple.getItem(which)).get("mask");//Permisos
        switch (mask) {
            case 2:
                editItem(_longPressID, false);
                break;
            case 4:
                removeItem(_longPressID);
                break;
            case 512:
                editItem(_longPressID, true);
                break;
            default:
                break;
        }
    }

    private void createLongPressItem(List<Map<String, Object>> lst, String value, int mask) {
        // Each option is a map with a "title" shown through the SimpleAdapter and the "mask" read
        // back by doLongPressItemSelectedAction.
        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put("title", value);
        temp.put("mask", mask);
        lst.add(temp);
    }

    private List<Map<String, Object>> createLongPressOptionFromMask() {
        try {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            // Options follow the mask bits in the order view, edit, delete. With the default 0xFF,
            // 0x200 is not set but 2 and 4 are, so the dialog offers Edit and Delete.
            if ((_CollMask & 0x200) > 0)
                createLongPressItem(list, getResources().getString(R.string.view), 512);

            if ((_CollMask & 2) > 0)
                createLongPressItem(list, getResources().getString(R.string.edit), 2);

            if ((_CollMask & 4) > 0)
                createLongPressItem(list, getResources().getString(R.string.delete), 4);

            // Returns null when the mask allows none of the three actions, or when reading a
            // resource string throws.
            if (list.size() > 0)
                return list;

        } catch (Exception ex) {
        }
        return null;
    }

    protected List<Map<String, Object>> getMapColData(String sLinkedField, String sMapCol) {
        // Builds the choices for a combo field from the collection named sMapCol. The rows are
        // filled by one of two helpers depending on the loadall property, with "ID" as the id key
        // and an empty separator.
        String sID = "ID";
        List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();

        try {
            XoneDataCollection coll = _appData.GetCollection(sMapCol);

            if (coll == null)
                return null;
            // The mapped collection's filter is cleared before reading, so every record is
            // offered.
            coll.setFilter(null);

            ArrayList<String> lstFields = new ArrayList<String>();

            // The fields shown are the props whose visible attribute is "15"; if there are none,
            // only the linked field is used.
            XmlNodeList lstVisible = coll.getProperties().SelectNodes("prop", "visible", "15");
            if (lstVisible == null)
                lstFields.add(sLinkedField);
            else {
                if (lstVisible.count() == 0)
                    lstFields.add(sLinkedField);
                else {
                    for (int i = 0; i < lstVisible.count(); i++) {
                        lstFields.add(lstVisible.get(i).getAttrValue("name"));
                    }
                }
            }

            String propSeparator = "";
            if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false)) {
                getMapCollDataFromLoadAll(coll, lstFields, lst, propSeparator, sID);
            } else {
                getMapCollDataFromStartBrowse(coll, lstFields, lst, propSeparator, sID);
            }

            lstFields.clear();
            if (lstVisible != null) {
                lstVisible.clear();
            }
        } catch (Exception ex) {
            // Errors are reported through the handler and null is returned, leaving the combo
            // dialog with no rows.
            ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
            return null;
        }
        return lst;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 2009:
                // A long-press dialog shown again without a pressed row ID is dismissed before it
                // appears.
                try {
                    if (TextUtils.isEmpty(_longPressID))
                        dialog.dismiss();
                } catch (Exception ex) {

                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        String sTitle;
        String sDropColl;
        switch (id) {
            case 2000:
                try {
                    // use the current date as the default date in the picker
                    final Calendar c = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, and DatePickerDialog takes the month in the
                    // same zero-based form.
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    return new DatePickerDialog(this, mDateSetListener, year, month, day);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

            case 2001:
                try {
                    final Calendar c = Calendar.getInstance();
                    // If the selected field already holds a time, it is parsed with the locale's
                    // time format to preset the picker. A parse failure goes to the catch and no
                    // dialog is returned.
                    if (_viewSelected != null) {
                        StringBuilder sTime = new StringBuilder(((TextView) _viewSelected).getText());
                        if (sTime.length() > 0) {
                            Date dt = DateFormat.getTimeFormat(this).parse(sTime.toString());
                            c.set(Calendar.HOUR_OF_DAY, dt.getHours());
                            c.set(Calendar.MINUTE, dt.getMinutes());
                        }
                    }

                    // the picker is shown in 24 hour mode
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    return new TimePickerDialog(this, mTimeSetListener, hour, minute, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

            case 2002:
                try {
                    // The combo dialog uses the title of the selected property and the mapped
                    // collection name stored as the tag of the field's editcombobutton.
                    sTitle = _appData.GetCollection(_collName).PropertyTitle(_propSelected);
                    final String sProp = _propSelected;
                    sDropColl = (String) Utils.getViewFirstID(_viewSelected, R.id.editcombobutton).getTag();

                    return new AlertDialog.Builder(this).setTitle(sTitle)
                            .setSingleChoiceItems(
                                    new SimpleAdapter(this, getMapColData(sProp, sDropColl), R.layout.simple_list_item_1,
                                            new String[]{"title"}, new int[]{android.R.id.text1}), -1,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The picked title is written into the selected
                                                // EditText. removeDialog makes the next
                                                // showDialog(2002) rebuild the list instead of
                                                // reusing the cached dialog, and Refresh then posts
                                                // message 404.
                                                SimpleAdapter la = (SimpleAdapter) ((AlertDialog) dialog).getListView()
                                                        .getAdapter();
                                                Object o = la.getItem(which);
                                                if (o instanceof Map<?, ?>) {
                                                    @SuppressWarnings("unchecked")
                                                    Map<String, Object> temp = (Map<String, Object>) o;
                                                    ((EditText) _viewSelected).setText(String.valueOf(temp.get("title")));
                                                }
                                                dialog.dismiss();
                                                removeDialog(2002);
                                                Refresh();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).create();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            case 2007:
                try {
                    // Marks that the spinner dialog has been created; the dialog gets no message
                    // text here.
                    _isWaitDialog = true;
                    ProgressDialog pg = new ProgressDialog(this);
                    pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    return pg;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;


            case 2009:
                try {
                    // The flag is set when the dialog is built, and the pick and cancel listeners
                    // both clear it.
                    _longClickExecute = true;
                    sTitle = getResources().getString(R.string.selectoption);
                    return new AlertDialog.Builder(this).setTitle(sTitle)
                            .setSingleChoiceItems(
                                    new SimpleAdapter(this, createLongPressOptionFromMask(), R.layout.simple_list_item_1,
                                            new String[]{"title"}, new int[]{android.R.id.text1}), -1,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                _longClickExecute = false;
                                                doLongPressItemSelectedAction((SimpleAdapter) ((AlertDialog) dialog)
                                                        .getListView().getAdapter(), which);
                                                // dismissDialog keeps the dialog cached, so
                                                // onPrepareDialog runs the next time it is shown.
                                                dismissDialog(2009);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    _longClickExecute = false;
                                }
                            }).create();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
        }
        return null;

    }

    @Override
    public void HandleErrors(int code, String title, String sError) {
        // ##EXIT## finishes with result 11 and ##EXITAPP## with result 14. Any other text,
        // including an empty one, is shown through the handler as message 700.
        if (!StringUtils.IsEmptyString(sError)) {
            if ("##EXIT##".equals(sError)) {
                setResult(11);
                finish();
            } else if ("##EXITAPP##".equals(sError)) {
                setResult(14);
                finish();
            } else
                ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
        } else
            ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
    }

    public void applyFilter(String filter) {
        // Replaces the text filter and starts a full reload that reads it through getFilter.
        _filter = filter;
        startProgressThread();
    }

    private void createFilter(ViewParent viewParent) {
        // Builds _filter from the asfilter field nodes. Each field with a value becomes one
        // parenthesised condition, and the conditions are joined with AND.
        try {
            XoneDataCollection coll = _appData.GetCollection(_collName);
            String stype;
            if (coll != null) {// ajustar filtro

                XmlNode filterNode = coll.getProperties().SelectSingleNode("asfilter");
                if (filterNode != null) {
                    StringBuilder builder = new StringBuilder();
                    XmlNodeList lstFields = filterNode.SelectNodes("field");
                    if (lstFields != null) {
                        for (int i = 0; i < lstFields.count(); i++) {
                            XmlNode nd = lstFields.get(i);
                            String name = nd.getAttrValue("name");
                            String fldname = nd.getAttrValue("fldname");

                            // The field type comes from the fldname field's type property and
                            // falls back to "T" when fldname or the type is empty. It decides how
                            // getFilterStringFormatValue formats the value.
                            stype = "T";
                            if (!StringUtils.IsEmptyString(fldname)) {
                                stype = coll.FieldPropertyValue(fldname, "type");
                            }
                            if (StringUtils.IsEmptyString(stype)) {
                                stype = "T";
                            }

                            String oper = nd.getAttrValue("oper");
                            // Without an oper attribute the condition is a like match. For name
                            // "city" with a value, it becomes "city like '%…%'" with the formatted
                            // value in place of ##VAL##.
                            if (oper == null) {
                                oper = "##FLD## like '%##VAL##%'";
                            }

                            // The drawer view whose tag equals the field name supplies the value;
                            // fields with no view or an empty value add nothing.
                            View v = Utils.getViewFirstTag((View) viewParent, name);
                            if (v != null) {
                                String value = Utils.getValueFromView(v);
                                if (!StringUtils.IsEmptyString(value)) {

                                    // ##FFVAL##, ##FTVAL## and ##FVAL## are each replaced by the
                                    // value formatted for that placeholder and the field type.
                                    if (oper.indexOf("FFVAL") >= 0) {
                                        oper = oper
                                                .replace(
                                                        "##FFVAL##",
                                                        Utils.getFilterStringFormatValue(this, value, "##FFVAL##", stype));
                                    }

                                    if (oper.indexOf("FTVAL") >= 0) {
                                        oper = oper
                                                .replace(
                                                        "##FTVAL##",
                                                        Utils.getFilterStringFormatValue(this, value, "##FTVAL##", stype));
                                    }

                                    if (oper.indexOf("FVAL") >= 0) {
                                        oper = oper
                                                .replace(
                                                        "##FVAL##",
                                                        Utils.getFilterStringFormatValue(this, value, "##FVAL##", stype));
                                    }

                                    if (oper.indexOf("##VAL##") >= 0) {
                                        oper = oper
                                                .replace("##FLD##", name)
                                                .replace("##VAL##",
                                                        Utils.getFilterStringFormatValue(this, value, "##VAL##", stype));
                                    }

                                    oper = oper.replace("##FLD##", StringUtils.IsEmptyString(fldname) ? name : fldname);
                                    if (builder.length() > 0) {
                                        builder.append(" AND ");
                                    }
                                    builder.append("(");
                                    builder.append(oper);
                                    builder.append(")");
                                }
                            }
                        }
                    }

                    // For example, two filled fields give "(a) AND (b)". No filled fields set
                    // _filter to null, and any exception also leaves it null.
                    if (builder.length() > 0)
                        _filter = builder.toString();
                    else
                        _filter = null;
                }
            }
        } catch (Exception e) {
            _filter = null;
        }
    }

    @Override
    public void onBackPressed() {

        try {
            // The global UI's executing flag is cleared on Back whether or not the screen closes.
            if (((XoneGlobalUI) _appData.getUserInterface()).getIsExecuting())
                ((XoneGlobalUI) _appData.getUserInterface()).setIsExecuting(false);
        } catch (Exception ex) {
            System.out.println("+++ Ui:" + ex.getMessage());
        }

        // With the drawer open, Back only closes the drawer.
        if (_filterSlider != null && _filterSlider.isOpened()) {
            _filterSlider.close();
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View v) {
        EditText txt;
        switch (v.getId()) {
            case R.id.asfilterbutton:
                // The drawer's filter button builds the filter from its parent view, clears the
                // header search text and reloads.
                createFilter(v.getParent());
                txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext);
                if (txt != null)
                    txt.setText(null);
                startProgressThread();
                break;

            case R.id.mainlistheaderrefresh:
                // Refresh clears the search box text but keeps _filter as it is, then reloads.
                txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext);
                if (txt != null)
                    txt.setText(null);
                startProgressThread();
                break;
            case R.id.mainlistheadernew:
                // Opens an empty EditView for a new record with request code 503, so
                // onActivityResult reloads the list afterwards.
                Intent intent = new Intent(this, EditView.class);
                intent.setAction("android.intent.action.MAIN");
                intent.putExtra("collname", _collName);
                intent.putExtra("newobject", true);
                startActivityForResult(intent, 503);
                break;

            case R.id.mainlistheadersearchbutton:
                txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext);
                if (txt != null) {
                    // The search text replaces _filter as typed, with no field template applied,
                    // and a reload starts.
                    if (txt.getText() != null)
                        _filter = txt.getText().toString();
                    startProgressThread();
                }
                break;

            case R.id.mainlistheadersort:
                SortListView sort = (SortListView) _headerview.findViewById(R.id.SortListView);
                if (sort != null) {
                    // Opening the panel sizes it to its rows, capped at 60% of the screen minus
                    // the status bar. For example, with a 2000 px screen, an 80 px bar, a 100 px
                    // button and 300 px of rows: the cap is 1120, nFixedChildSize is 400, so the
                    // header is 400 and the panel 300.
                    if (sort.getVisibility() == View.GONE) {
                        ImageButton bt = (ImageButton) _headerview.findViewById(R.id.mainlistheaderrefresh);
                        sort.setVisibility(View.VISIBLE);
                        sort.setEnabled(true);
                        bt.measure(0, 0);
                        int btHeight = bt.getMeasuredHeight();
                        int nMaxSize = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f)
                                - Utils.getStatusBarHeight(getWindow());

                        ViewGroup.LayoutParams lp = sort.getLayoutParams();
                        int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                getResources().getDisplayMetrics());
                        int nFixedChildSize = CollectionViewUtils.getListViewHeightBasedOnChildren(sort) + btHeight;
                        if (nFixedChildSize < nMaxSize) {
                            // With no row height nFixedChildSize equals btHeight, the cap is kept,
                            // and the panel gets the cap minus the button height.
                            if (nFixedChildSize > btHeight) {
                                nMaxSize = nFixedChildSize;
                            }
                        }
                        lp.height = nMaxSize - btHeight;
                        sort.setLayoutParams(lp);
                        _headerview.setMinimumHeight(nMaxSize);

                    } else {
                        // Closing the panel hides it and lets the header shrink back to its
                        // content height.
                        sort.setVisibility(View.GONE);
                        _headerview.setMinimumHeight(0);
                    }
                    sort.requestLayout();
                }
                break;
        }
    }

    private void editItem(String sID, Boolean locked) {
        // _isEditOneObject blocks a second editor while one is open; onActivityResult for 503
        // clears it, and a failed start resets it here.
        if (!_isEditOneObject) {
            try {
                _isEditOneObject = true;
                // Pending loads are canceled while the editor is open; onActivityResult may start
                // a fresh one when it returns.
                stopprogressThread();
                Intent intent = new Intent(this, EditView.class);
                intent.setAction("android.intent.action.MAIN");
                intent.putExtra("collname", _collName);
                intent.putExtra("ID", sID);
                intent.putExtra("locked", locked);
                startActivityForResult(intent, 503);
            } catch (Exception ex) {
                _isEditOneObject = false;
            }
        }
    }

    private void removeItem(String sID) {
        // Asks for confirmation, then deletes by ID from the collection, clears _longPressID,
        // starts the replicator and reloads the list.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setIcon(android.R.drawable.ic_dialog_alert);
        bld.setTitle(getResources().getString(R.string.delete));
        bld.setMessage(getResources().getString(R.string.deletequestion));
        bld.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!TextUtils.isEmpty(sID)) {
                    try {
                        if (_appData == null)
                            return;
                        XoneDataCollection coll = _appData.GetCollection(_collName);
                        if (_appData.IsScriptExecute()) {
                            // Asked again in 50 ms, so the UI thread is not held while the script runs.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    onClick(dialog, whichButton);
                                }
                            }, 50);
                            return;
                        }
                        // The delete runs only after the script check above. If a script is
                        // executing, the method returns before dismiss, so the dialog stays open
                        // until a retry gets through.
                        coll.DeleteItem(sID);
                        _longPressID = null;
                        startReplicator();
                        startProgressThread();
                    } catch (Exception ex) {
                        ErrorsJobs.ErrorMessage(handler, "Error", ex, _appData);
                    }
                }
                dialog.dismiss();
            }
        });
        bld.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = bld.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        try {
            // Taps are ignored while the drawer is open or while the long-press dialog is up.
            if (_isFilterSlideShow || _longClickExecute)
                return;

            if (v == null)
                return;
            // Row views carry the record ID as their tag. Mask bit 2 opens the editor and
            // otherwise bit 0x200 opens it locked; with neither set, a tap does nothing.
            String sID = (String) v.getTag();
            if (sID != null)
                if ((_CollMask & 2) > 0)
                    editItem(sID, false);
                else if ((_CollMask & 0x200) > 0)
                    editItem(sID, true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // Returning false with the drawer open lets the press go on as a normal one. An ID tag
            // saves the row for the options dialog and consumes the event.
            if (_isFilterSlideShow)
                return false;
            String sID = (String) view.getTag();
            if (sID != null) {
                _longPressID = sID;
                showDialog(2009);
                return true;
            }
        } catch (Exception ex) {
            // A failure reading the tag still consumes the long press, so no click follows it.
            return true;
        }
        return false;
    }

    @Override
    public void editCustomObject(XoneDataObject obj) {
        if (obj != null) {
            try {
                Intent intent;
                intent = new Intent(this, EditView.class);
                intent.setAction("android.intent.action.MAIN");
                // The editor is started in a new task with "saveandquit", locating the object by
                // its index in its owner collection.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("collname", obj.getOwnerCollection().getName());
                intent.putExtra("saveandquit", true);
                intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));

                if (obj.getOwnerCollection().getOwnerObject() != null) {
                    intent.putExtra("pushobject", true);
                    // For child collections the object is parked in the app under a random integer
                    // key, and the editor receives that key as "parentID".
                    Integer objectId = _appAndroid.getRandom().nextInt();
                    intent.putExtra("parentID", objectId);
                    _appAndroid.pushObject(obj, objectId);
                }

                startActivity(intent);

            } catch (Exception ex) {
                ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", ex.getMessage());
            }
        }
    }

    public synchronized void setisAsyncTaskExecuting(Boolean _isAsyncTaskExecuting) {
        // The list is disabled while an async task runs so rows cannot be tapped meanwhile.
        _MainListCustom.setEnabled(!_isAsyncTaskExecuting);
        this._isAsyncTaskExecuting = _isAsyncTaskExecuting;
    }

    @Override
    public boolean getisAsyncTaskExecuting() {
        return _isAsyncTaskExecuting;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return _isListViewRefreshing;
    }

    public CopyOnWriteArrayList<ListItemProperties> getListItems() {
        return _listItems;
    }

    public LinearLayout getfooterview() {
        return _footerview;
    }

    public xoneListAdapter getlistAdapter() {
        return _listAdapter;
    }

    public boolean getrecordsEOF() {
        return _recordsEOF;
    }

    public int getlastIndexObjectView() {
        return _lastIndexObjectView;
    }

    public Context getListViewContext() {
        return this;
    }

    public String getFilter() {
        return _filter;
    }

    public List<PropData> getlistPropData() {
        return _listPropData;
    }

    public void setListItems(CopyOnWriteArrayList<ListItemProperties> _listItems) {
        this._listItems = _listItems;
    }

    public void setIsListViewRefreshing(boolean isListViewRefreshing) {
        this._isListViewRefreshing = isListViewRefreshing;
    }

    public void setlastIndexObjectView(int lastIndexObjectView) {
        this._lastIndexObjectView = lastIndexObjectView;
    }

    public void setrecordsEOF(boolean recordsEOF) {
        this._recordsEOF = recordsEOF;
    }

    public void RefreshListAdapter() {
        // obtainMessage leaves what at 0, so the handler reads code 404 from arg1 and notifies the
        // adapter on its own thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = 404;
        handler.sendMessage(msg);
    }

    public void RefreshFooter(int state) {
        // Callable from any thread; the footer itself is changed on the handler's thread through
        // code 405.
        Message msg = handler.obtainMessage();
        msg.arg1 = 405;
        msg.arg2 = state;
        handler.sendMessage(msg);
    }

    public void updateFooterState(int nstate) {
        // State 0 disables the list and shows the loading text and animation. Any other state
        // enables the list and picks the no-data text, a hidden footer or a visible footer from
        // the load position and EOF flag.
        switch (nstate) {
            case 0:
                _MainListCustom.setEnabled(false);
                if (getfooterview() != null) {
                    ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
                    if (v != null) {
                        // The image starts 36 pixels above its place and moves down to it once per
                        // second, repeating until another state clears the animation.
                        Animation animation = new TranslateAnimation(0, 0, -36, 0);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setDuration(1000);
                        v.setAnimation(animation);
                    }
                    TextView txt = (TextView) getfooterview().findViewById(R.id.footertxt);
                    if (txt != null)
                        txt.setText(getListViewContext().getString(R.string.loading));
                }
                break;

            default:
                _MainListCustom.setEnabled(true);
                try {
                    // A last index of 0 means nothing has been shown, so the footer stays visible
                    // with the no-data text and the image hidden.
                    if (getlastIndexObjectView() == 0) {
                        if (getfooterview() != null) {
                            getfooterview().setVisibility(View.VISIBLE);
                            ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
                            if (v != null) {
                                if (v.getAnimation() != null) {
                                    v.getAnimation().setDuration(0);
                                    v.setAnimation(null);
                                }
                                v.setVisibility(View.GONE);
                            }
                            TextView txt = (TextView) getfooterview().findViewById(R.id.footertxt);
                            if (txt != null)
                                txt.setText(getListViewContext().getString(R.string.nodata));

                        }
                    } else {
                        if (getrecordsEOF()) {
                            if (getfooterview() != null) {
                                getfooterview().setVisibility(View.GONE);
                                ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
                                // At EOF the footer is hidden and its height is set to 5 pixels.
                                ly.height = 5;
                                getfooterview().setLayoutParams(ly);
                                ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
                                if (v != null) {
                                    if (v.getAnimation() != null) {
                                        v.getAnimation().setDuration(0);
                                        v.setAnimation(null);
                                    }
                                }
                            }
                        } else {
                            if (getfooterview() != null) {
                                getfooterview().setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
                                // More records remain, so the footer is shown at its content
                                // height, ready for the next block.
                                ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                getfooterview().setLayoutParams(ly);
                            }
                        }
                    }
                    // Each non-zero state ends with a full adapter notify so the rows match the
                    // footer state.
                    getlistAdapter().notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void setScrollSelected(int x, int y) {
    }

    @Override
    public int getresultCode() {
        // The interface methods from here on that have empty bodies or return fixed values do no
        // work for this list screen.
        return 0;
    }

    @Override
    public void finishEditViewActivity() {
    }

    @Override
    public void finishEditViewActivity(int resultCode) {
    }

    @Override
    public void setresultCode(int _resultCode) {
    }

    @Override
    public void setResultCodeAndData(int resultCode, Intent data) {
    }

    @Override
    public boolean getisRefreshing() {
        return false;
    }

    @Override
    public boolean getisExeScript() {
        return false;
    }

    @Override
    public void Refresh() {
        // Both overloads only post message 404; the doCustomNode argument does not change what
        // happens.
        Refresh(true);
    }

    @Override
    public void Refresh(boolean doCustomNode) {
        RefreshListAdapter();
    }

    @Override
    public void setRefreshFields(String[] refreshFields) {
    }

    @Override
    public void doResultMapColl(Intent data) {
    }

    @Override
    public Activity getParentActivity() {
        return this;
    }

    @Override
    public void setIsViewSelected(View viewSelected) {
    }

    @Override
    public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
    }

    @Override
    public void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
    }

    @Override
    public XoneDataObject getSelectedObject() {
        return null;
    }

    @Override
    public String getSelectedProperty() {
        // Returns the property last selected, the same one the 2002 combo dialog uses for its
        // title.
        return _propSelected;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {

    }

    @Override
    public void ShowTabById(String sGroups, String inTransition, int inTranDuration,
                            String outTransition, int outTranDuration) {


    }

    @Override
    public void showTabContent(boolean bFromNotVisible, String inTransition, int inTranDuration, String outTransition, int outTranDuration) {

    }

    @Override
    public void setisExeScript(boolean isExeScript, boolean bShowWaitDialog) {

    }

    /////////////////////////////////////////////////////
    //Calendario
    ////////////////////////////////////////////////////
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The chosen date is written into the selected TextView, formatted with the locale's
            // date format through Utils.getDateFormatLocale.
            try {
                if (_viewSelected != null) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    StringBuilder sTmp = new StringBuilder(Utils.getDateFormatLocale(MainListCollection.this, c));
                    ((TextView) _viewSelected).setText(sTmp.toString());
                }
            } catch (Exception ex) {
                ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try {
                // The time is written as hour and minute joined by a colon, with no padding: 9
                // hours and 5 minutes give the text "9:5".
                if (_viewSelected != null) {
                    ((TextView) _viewSelected).setText(hourOfDay + ":" + minute);
                }
            } catch (Exception ex) {
                ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
            }
        }
    };
}

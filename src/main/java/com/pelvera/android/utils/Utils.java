/*
 * Static helpers for an Android app: a large block of shared constants (attribute keys, tag
 * prefixes, bit masks, request and message codes) followed by stateless utility methods. Path
 * handling runs through fixPath into getAbsolutePath, which rewrites macro prefixes and hands the
 * result to FileUtils; getResourcesPath chooses between that route and a plain resources-relative
 * name. The date helpers guess a SimpleDateFormat pattern from a string's length and separator in
 * getCorrectFormatFromStringDate, then render dates in the device locale. View helpers walk up the
 * parent chain, and file helpers copy, delete and read INI fields. No mutable state is kept, and
 * the two getFieldFromFile overloads share the class lock.
 */
package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.util.EncodingUtils;

import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * Clase de constantes.
 * 
 */
public class Utils {
	/**
	 * Two distinct bit values, 1 and 2, so they can be combined with OR and tested with checkMask.
	 */
	public static final int ALLOW_EDIT = 1;
	public static final int ALLOW_VIEW = 2;
	public static final int REFRESH_PANEL = 2012;
	/**
	 * REPLICA_OK is built by concatenating this package name, so changing this value also changes
	 * that action string.
	 */
	public static final String REPLICA_EXTERNAL_PACKAGE = "com.pelvera.replicator";
	public static final String START_REPLICA_COMMAND = "com.pelvera.replica.command.start";
	public static final String REPLICA_OK = REPLICA_EXTERNAL_PACKAGE + ".replicaok";
	public static final String DEFAULT_FILES_PATH = "files/";
	/**
	 * File name that getDataFilePath appends to the app's private files directory.
	 */
	public static final String REPLICA_EXCHANGE_FILE = "repexchange";

	public static final int FINISH_ACTIVITY = 1000;
	/**
	 * Notification id that hideNotification cancels, so it has to match the id the notification
	 * was posted with.
	 */
	public static final int APP_XONEUI_ID = 155555;

	public static final String SERVER_FIELD_NAME = "ServerADDR";
	public static final String LICENSE_FIELD_NAME = "License";
	public static final String OPREC_FIELD_NAME = "OPERREC";
	public static final String OPSEND_FIELD_NAME = "OPERSEND";
	public static final String LAST_EXECUTED_APP_FIELD_NAME = "appname";
	public static final String LAST_EXECUTED_USER_FIELD_NAME = "user";
	public static final String LAST_EXECUTED_APP_FILE_NAME = "lastexecuted.ini";
	public static final String LAST_EXECUTED_APP_DEFAULT_NAME = "try";

	public static final int DEFAULT_ANIMATION_DURATION = 300;
	/**
	 * Color strings in #RRGGBB or #AARRGGBB form: COLOR_TRANSPARENT has alpha 00, and the
	 * _NOTRANSPARENT variants and COLOR_BLUE have alpha FF.
	 */
	public static final String COLOR_TRANSPARENT = "#00000000";
	public static final String COLOR_BLACK = "#000000";
	public static final String COLOR_WHITE = "#FFFFFF";
	
	public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
	public static final String COLOR_WHITE_NOTRANSPARENT = "#FFFFFFFF";
	public static final String COLOR_BLUE = "#FF0000FF";

	// Argumentos para llamadas entre los layouts
	public static final  String MAIN_MENU_PARENT_ITEM = "##MAINENTRYPOINT##";
	/**
	 * The double-hash delimiter that every macro and tag prefix below starts with, such as
	 * ##DEFAULT## and ##GROUP##.
	 */
	public static final  String MACRO_TAG = "##";
	public static final  String MACRO_DEFAULT = "##DEFAULT##";
	public static final  String EMPTY_STRING  = "";
	/**
	 * Prefixes that getTagFormat joins to names and getValueFromTagFormat finds again, to build
	 * and split composite view tags.
	 */
	public static final  String GROUP_TAG_PREFIX  = "##GROUP##";
	public static final  String EDIT_FRAME_TAG_PREFIX  = "##FRAME##";
	public static final  String EDIT_CUSTOMFRAME_TAG_PREFIX  = "##CUSTOMFRAME##";
	public static final  String EDIT_PROPITEM_TAG_PREFIX  = "##ITEM##";
	
	public static final  String COLL_COLL = "coll";
	public static final  String COLL_COLLPROPS = "collprops";
	public static final  String COLL_LOADALL = "loadall";
	public static final  String COLL_SCREEN_ORIENTATION = "screen-orientation";
	public static final  String COLL_TAB_HEIGHT = "tab-height";
	public static final  String COLL_FIXED_GROUP = "fixed-group";
	public static final  String COLL_TAB_ORIENTATION = "tab-orientation";
	public static final  String COLL_EDITINLINE_ROWS = "editinline-rows";
	public static final  String COLL_CELL_HEIGHT = "cell-height";
	public static final  String COLL_CELL_BGCOLOR = "cell-bgcolor";
	public static final  String COLL_CELL_SELECTED_BGCOLOR = "cell-selected-bgcolor";
	public static final  String COLL_CELL_BORDER_COLOR = "cell-border-color";
	public static final  String COLL_CELL_BORDER_WIDTH = "cell-border-width";
	public static final  String COLL_LOGIN_COLL = "login-coll";
	public static final  String COLL_LOGOF_COLL = "logoff-coll";	
	public static final  String GROUP_TAB_WIDTH = "tab-width";
	
	public static final  String COLL_ORIENTATION_LANDSCAPE = "landscape";
	public static final  String COLL_ORIENTATION_PORTRAIT = "portrait";
	public static final  String COLL_ORIENTATION_SENSOR = "sensor";

	public static final  String PROP_ATTR_MASK = "mask";
	public static final  String PROP_ATTR_OPER = "oper";
	public static final  String PROP_ATTR_FILTER = "filter";
	public static final  String PROP_ATTR_LISTVIEW_VISIBLE = "listview-visible";
	public static final  String PROP_ATTR_LISTVIEW_TITLE = "listview-title";
	public static final  String PROP_ATTR_LISTVIEW_FIELDSIZE = "listview-fieldsize";
	public static final  String PROP_ATTR_LISTVIEW_FONTSIZE = "listview-fontsize";
	public static final  String PROP_ATTR_LISTVIEW_FONTBOLD = "listview-fontbold";
	public static final  String PROP_ATTR_LISTVIEW_FORECOLOR = "listview-forecolor";
	public static final  String PROP_ATTR_LISTVIEW_BACKCOLOR = "listview-bgcolor";
	public static final  String PROP_ATTR_LISTVIEW_LINE = "listview-line";
	public static final  String PROP_ATTR_LISTVIEW_POSITION = "listview-position";
	public static final  String PROP_ATTR_TEXT_FIELDSIZE = "text-fieldsize";
	public static final  String PROP_ATTR_TEXT_BORDER = "text-border";
	public static final  String PROP_ATTR_TEXT_BORDER_TOP = "text-border-top";
	public static final  String PROP_ATTR_TEXT_BORDER_RIGHT = "text-border-right";
	public static final  String PROP_ATTR_TEXT_BORDER_LEFT = "text-border-left";
	public static final  String PROP_ATTR_TEXT_BORDER_BOTTOM = "text-border-bottom";
	public static final  String PROP_ATTR_TEXT_BGCOLOR = "text-bgcolor";
	public static final  String PROP_ATTR_TEXT_BGCOLOR_DISABLED = "text-bgcolor-disabled";
	public static final  String PROP_ATTR_TEXT_FORECOLOR = "text-forecolor";
	public static final  String PROP_ATTR_TEXT_FORECOLOR_DISABLED = "text-forecolor-disabled";
	public static final  String PROP_ATTR_TEXT_BGCOLOR_FOCUS = "text-bgcolor-focus";
	public static final  String PROP_ATTR_TEXT_FORECOLOR_FOCUS = "text-forecolor-focus";
	public static final  String PROP_ATTR_TEXT_ALIGN = "text-align";
	public static final  String PROP_ATTR_TAB_FORECOLOR = "tab-forecolor";
	public static final  String PROP_ATTR_TAB_FORECOLOR_DISABLED = "tab-forecolor-disabled";
	public static final  String PROP_ATTR_TAB_BGCOLOR = "tab-bgcolor";
	public static final  String PROP_ATTR_TAB_BGCOLOR_DISABLED = "tab-bgcolor-disabled";	
	public static final  String PROP_ATTR_TOOLTIP_FORECOLOR = "tooltip-forecolor";
	public static final  String PROP_ATTR_BGCOLOR_DISABLED = "bgcolor-disabled";
	public static final  String PROP_ATTR_FORECOLOR_DISABLED = "forecolor-disabled";
	public static final  String PROP_ATTR_DROPCOLL = "dropcoll";
	public static final  String PROP_ATTR_FLDNAME = "fldname";
	public static final  String PROP_ATTR_FRAME = "frame";
	public static final  String PROP_ATTR_DISABLEEDIT = "disableedit";
	public static final  String PROP_ATTR_AUTOSCROLL = "autoscroll";
	public static final  String PROP_ATTR_AUTO_SOFTINPUT = "show-softinput";
	public static final  String PROP_ATTR_DISABLEVISIBLE = "disablevisible";
	public static final  String PROP_ATTR_ALLOW_INPUT_FILTER = "allow-input-filter";
	  
	public static final  String PROP_ATTR_EDITINROW = "edit-inrow";
	public static final  String PROP_ATTR_LABEL_WRAP = "label-wrap";
	public static final  String PROP_ATTR_LABEL_ALIGN = "label-align";
	
	public static final  String PROP_NAME = "prop";
	public static final  String PROP_ATTR_NAME = "name";
	public static final  String PROP_ATTR_TYPE = "type";
	public static final  String PROP_ATTR_TITLE = "title";
	public static final  String PROP_ATTR_TOOLTIP = "tooltip";
	public static final  String PROP_ATTR_GROUP = "group";
	public static final  String PROP_ATTR_SUBGROUP = "subgroup";
	public static final  String PROP_ATTR_FIXEDTEXT = "fixed-text";
	public static final  String PROP_ATTR_CAPTION = "caption";
	public static final  String PROP_ATTR_LABELFONTSIZE = "labelfontsize";	
	public static final  String PROP_ATTR_LABELWIDTH = "labelwidth";
	public static final  String PROP_ATTR_ORIENTATION = "orientation";
	/**
	 * These values equal ALIGN_TOP, ALIGN_BOTTOM, ALIGN_LEFT, ALIGN_RIGHT and PROP_ATTR_TOP and
	 * the others by string value, so comparisons by value treat them as interchangeable.
	 */
	public static final  String ORIENTATION_TOP = "top";
	public static final  String ORIENTATION_BOTTOM = "bottom";
	public static final  String ORIENTATION_LEFT = "left";
	public static final  String ORIENTATION_RIGHT = "right";
	public static final  String PROP_ATTR_VALUE = "value";
	public static final  String PROP_ATTR_APPLY_CSS = "apply-css";
	public static final  String PROP_ATTR_LINES = "lines";
	public static final  String PROP_ATTR_FIXED_LINES = "fixed-lines";
	public static final  String PROP_ATTR_ONCHANGE = "onchange";
	public static final  String PROP_ATTR_ONLOSTFOCUS = "onlostfocus";
	public static final  String PROP_ATTR_ONFOCUS = "onfocus";
	public static final  String PROP_ATTR_POSTONCHANGE = "postonchange";
	public static final  String PROP_ATTR_FLOATING = "floating";
	public static final  String PROP_ATTR_RIGHT = "right";
	public static final  String PROP_ATTR_LEFT = "left";
	public static final  String PROP_ATTR_TOP = "top";
	public static final  String PROP_ATTR_ANIMATIONIN = "animation-in";
	public static final  String PROP_ATTR_ANIMATIONOUT = "animation-out";
	public static final  String PROP_ATTR_BOTTOM = "bottom";
	public static final  String PROP_ATTR_FIXEDBOTTOM = "fixedbottom";
	public static final  String PROP_ATTR_WIDTH = "width";
	public static final  String PROP_ATTR_WIDTH_TO_TEXT = "width-to-text";
	public static final  String PROP_ATTR_MAPCOL = "mapcol";
	public static final  String PROP_ATTR_MAPFLD = "mapfld";
	public static final  String PROP_ATTR_MAPCOLVALUES = "mapcol-values";
	public static final  String PROP_ATTR_HEIGHT = "height";
	public static final  String PROP_ATTR_ICON = "icon";
	public static final  String PROP_ATTR_ICON_ORIENTATION = "icon-orientation";	
	public static final  String PROP_ATTR_IMAGENBK = "imgbk";
	public static final  String PROP_ATTR_PATH = "path";
	public static final  String PROP_ATTR_ZORDER = "zorder";
	public static final  String PROP_ATTR_FIELDSIZE = "fieldsize";
	public static final  String PROP_ATTR_SIZE = "size";
	public static final  String PROP_ATTR_ALIGN = "align";
	public static final  String PROP_ATTR_PARENT_ALIGN = "parent-align";
	public static final  String PROP_ATTR_BORDER = "border";
	public static final  String PROP_ATTR_TMARGIN = "tmargin";
	public static final  String PROP_ATTR_BORDER_TOP = "border-top";
	public static final  String PROP_ATTR_BORDER_RIGHT = "border-right";
	public static final  String PROP_ATTR_BMARGIN = "bmargin";
	public static final  String PROP_ATTR_BORDER_BOTTOM = "border-bottom";
	public static final  String PROP_ATTR_LMARGIN = "lmargin";
	public static final  String PROP_ATTR_BORDER_LEFT = "border-left";
	public static final  String PROP_ATTR_RMARGIN = "rmargin";
	public static final  String PROP_ATTR_TMARGIN_INSIDE = "tpadding";
	public static final  String PROP_ATTR_BMARGIN_INSIDE = "bpadding";
	public static final  String PROP_ATTR_LMARGIN_INSIDE = "lpadding";
	public static final  String PROP_ATTR_RMARGIN_INSIDE = "rpadding";
	public static final  String PROP_ATTR_BORDER_WIDTH = "border-width";
	public static final  String PROP_ATTR_BGCOLOR = "bgcolor";
	public static final  String PROP_ATTR_FORECOLOR = "forecolor";
	public static final  String PROP_ATTR_FONTSIZE = "fontsize";
	public static final  String PROP_ATTR_FRAMELBOX = "framebox";
	public static final  String PROP_ATTR_LABELBOX = "labelbox";	
	public static final  String PROP_ATTR_LABELSHADOW = "labelshadow";
	public static final  String PROP_ATTR_NEWLINE = "newline";
	public static final  String PROP_ATTR_READONLY = "readonly";
	public static final  String PROP_ATTR_SHOWINLINE = "showinline";
	public static final  String PROP_ATTR_VIEWMODE = "viewmode";
	public static final  String PROP_ATTR_INDEX = "index";
	public static final  String PROP_ATTR_CONTENTNAME = "contents";
	public static final  String PROP_ATTR_CONTENTSRC = "src";
	public static final  String PROP_ATTR_CONTENT_ALLOW_VIEW = "allow-view";
	public static final  String PROP_ATTR_METHOD = "method";
	public static final  String PROP_ATTR_LABELFONT_BOLD = "labelfont-bold";
	public static final  String PROP_ATTR_LABELFONT_ITALIC = "labelfont-italic";
	public static final  String PROP_ATTR_LABELFONT_UNDERLINE = "labelfont-underline";
	
	public static final String PROP_ATTR_TEXT_FONTSIZE = "textfont-size";
	public static final String PROP_ATTR_TEXT_FONT_BOLD = "textfont-bold";
	public static final String PROP_ATTR_TEXT_FONT_ITALIC = "textfont-italic";
	public static final String PROP_ATTR_TEXT_FONT_UNDERLINE = "textfont-underline";
	
	
	public static final  int PROP_DEFAULT_LABELWIDTH= 12;	
	public static final  int PROP_DEFAULT_CONTENTLINES= 10;
	public static final  int PROP_DEFAULT_FIELDSIZE = 14;
	public static final String PROP_ATTR_ATTALLOW = "attach-allowed";
	
	public static final String TABLET_DEVICE = "tablet";
	public static final String PHONE_DEVICE = "phone";
	
	/**
	 * Density bucket names spelled as Android resource qualifiers.
	 */
	public static final String DEVICE_RESOLUTION_LOW = "ldpi";
	public static final String DEVICE_RESOLUTION_MEDIUM = "mdpi";
	public static final String DEVICE_RESOLUTION_HIGH = "hdpi";
	
	public static final String DEVICE_ORIENTATION_HORIZONTAL = "horizontal";
	public static final String DEVICE_ORIENTATION_VERTICAL = "vertical";
	
	public static final  String ALIGN_CENTER = "center";
	public static final  String ALIGN_LEFT = "left";
	public static final  String ALIGN_RIGHT = "right";
	public static final  String ALIGN_TOP = "top";
	public static final  String ALIGN_BOTTOM = "bottom";

	// Id para coll de imagenes
	public static final  String PROP_TYPE_IMAGEN = "IMG";
	public static final  String PROP_TYPE_TEXT = "T";

	public static final  String PROP_TYPE_PHOTO = "PH";
	
	/**
	 * Each list holds glob patterns separated by ";", the same character as SEMICOLON_STRING.
	 */
	public static final  String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";
	public static final  String VIDEO_EXTENSIONS = "*.3gp;*.mp4";

	public static final  String CIEN_PORCIENTO  = "100%";
	public static final  String FALSE_VALUE = "false";
	public static final  String TRUE_VALUE = "true";
	public static final  String SEMICOLON_STRING = ";";
	public static final  String PROP_ATTR_LINKEDTO = "linkedto";
	public static final  String PROP_ATTR_LINKFILTER = "linkfilter";
	public static final  String PROP_ATTR_LINKEDFIELD = "linkedfield";	
	/**
	 * Each MENU_MASK value is a single distinct bit, so menu entries can be enabled in any
	 * combination; MENU_MASK_FULLMASK sets the low 24 bits and so covers all of them.
	 */
	public static final int MENU_MASK_ADD = 0x01;
	public static final int MENU_MASK_EDIT = 0x02;
	public static final int MENU_MASK_DELETE = 0x4;
	public static final int MENU_MASK_EXIT = 0x8;
	public static final int MENU_MASK_FILTRAR = 0x10;
	public static final int MENU_MASK_INLINE = 0x20;
	public static final int MENU_MASK_SAVE = 0x40;
	public static final int MENU_MASK_SORT = 0x80;
	public static final int MENU_MASK_REFRESH = 0x100;
	public static final int MENU_MASK_VIEW = 0x200;
	public static final int MENU_MASK_FULLMASK = 0xFFFFFF;
	
	/**
	 * Worked value: 0x01|0x02|0x04|0x08|0x10|0x40 = 0x5F, which leaves inline, sort, refresh and
	 * view out of this combination.
	 */
	public static final int MENU_MASK_HASCOLLMENU =  MENU_MASK_ADD | MENU_MASK_EDIT | MENU_MASK_DELETE 
													| MENU_MASK_EXIT | MENU_MASK_FILTRAR | MENU_MASK_SAVE;

	/**
	 * 0x01|0x04|0x08|0x40 = 0x4D, which is add, delete, exit and save, without edit.
	 */
	public static final int MENU_MASK_HASEDITMENU = MENU_MASK_ADD | MENU_MASK_DELETE | MENU_MASK_EXIT | MENU_MASK_SAVE;
	
	/**
	 * Visibility bits: edit is 0x1 and list is 0x2, the reverse of their declaration order here.
	 */
	public static final int MASK_LIST_VISIBLE = 0x2;
	public static final int MASK_EDIT_VISIBLE = 0x1;
	public static final int MASK_CONTENT_VISIBLE = 0x4;
	public static final int MASK_DROPDOWN_VISIBLE = 0x8;
	/**
	 * COLL_NODE_SELECTEDITEM and SELECTED_ITEM have the same value, so either one gives the same
	 * key.
	 */
	public static final String COLL_NODE_SELECTEDITEM = "selecteditem";
	public static final String SELECTED_ITEM = "selecteditem";
	public static final String SELECTED_ITEM_START_INDEX = "selected-item-start-index";
	public static final String SHOW_SELECTED_ITEM = "show-selected-item";
	
	// Zonas de campo de insercion de calendarios
	public static final int MINUTE = 1;
	/**
	 * Selectors passed as nType to getTimePartFromString: HOUR (0) picks the first colon-separated
	 * field, MINUTE the second, SECOND the third without its fraction, and MILI the fraction.
	 */
	public static final int HOUR = 0;
	public static final int SECOND = 2;
	public static final int MILI = 3;

	public static final String SAVED_INSTANCE_PHOTOPATH = "photopath";

	public static final String SAVED_INSTANCE_GROUP = "group";
	public static final String SAVED_INSTANCE_COLLNAME = "collname";
	public static final String SAVED_INSTANCE_PROPSELECTED = "propselected";
	public static final String SAVED_INSTANCE_INDEX = "index";
	
	public static final String USE_OBSARA = "obsara-connect";
	
	public static final String MODULES_ISALIVE = "com.pelvera.modules.isalive";
	
	public static final String METHOD_FIREEVENT = "fireevent";
	public static final String METHOD_EXECUTENODE = "executenode";
	public static final String METHOD_START_NAVIGATOR = "startnavigator";
	public static final String INTRANSITION = "intransition";
	public static final String OUTTRANSITION = "outtransition";
	public static final String INTRANSITION_DURATION = "intransition_duration";
	public static final String OUTTRANSITION_DURATION = "outtransition_duration";
	
	public static final String TAG_DEBUG_LOG =		"XoneDebug.log";
	public static final String TAG_UI_LOG =			"XoneUI.log";
	public static final String TAG_DATABASE_LOG =	"XoneDatabase.log";

	// Codigos de llamadas a otras Activity
	public static final int ACTIVITY_LOADAPP = 500;
	/**
	 * The request codes run from 500 to 514 and are all distinct from one another.
	 */
	public static final int ACTIVITY_UPDATE = 501;
	public static final int ACTIVITY_CUSTOM_LOGIN = 502;
	public static final int ACTIVITY_EDIT_ITEM = 503;
	public static final int ACTIVITY_VIDEO_CAMERA = 504;
	public static final int ACTIVITY_SIGN = 505;
	public static final int ACTIVITY_MAPCOLL = 506;
	public static final int ACTIVITY_MEDIAPLAYER = 507;
	public static final int ACTIVITY_PHOTO_CAMERA = 508;
	public static final int ACTIVITY_CUSTOM_LOGOF = 509;
	public static final int ACTIVITY_MAINCOLL_ITEM = 510;
	public static final int ACTIVITY_ENTRY_POINT = 511;
	public static final int ACTIVITY_PICK_FILE = 512;
	public static final int ACTIVITY_SCAN_BLUETOOTH = 514;

	/**
	 * Result codes 10, 11, 12 and 14 are positive, so they never equal the platform's RESULT_OK
	 * (-1) or RESULT_CANCELED (0).
	 */
	public static final int ACTIVITY_RESULT_CODE_DIRTY = 10;
	public static final int ACTIVITY_RESULT_CODE_NOACTION = 11;
	public static final int ACTIVITY_RESULT_CODE_ERROR = 12;
	public static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;

	public static final String MENU_MODE_PREF_NAME = "menu_mode";
	public static final int MENU_MODE_LIST = 1;
	public static final int MENU_MODE_GRID = 2;

	// Bloqueo de imagenes
	public static final String PROP_ATTR_LOCKED = "locked";
	public static final String PROP_ATTR_LOCKING = "locking";

	public static final  int ITEM_CLICK = 300;
	public static final  int XONE_GRIDVIEW_ACTION_UP = 301;

	public static final  int XONE_GRIDVIEW_MOVE_PREV = 302;
	public static final  int XONE_GRIDVIEW_MOVE_NEXT = 303;
	public static final  int ADD_GRIDVIEW_ITEM = 304;
	public static final  int LOAD_APPWIZARD = 305;
	public static final  int INCREMENT_PROGRESS = 306;
	public static final  int END_PROGRESS_ACTIVITY = 307;
	public static final  int SHOW_ERROR = 308;
	public static final  int SHOW_INFO_MESSAGE = 700;
	public static final  int HANDLE_ERRORS = 701;
	public static final  int GET_MORE_RECORDS = 702;

	public static final  int FINISH_APPLICATION = 703;
	public static final  int QUITAPP = 704;

	public static final  int REFRESH_LISTVIEW = 100;
	public static final  int SORT_LISTVIEW = 101;
	public static final  int INIT_TIMER = 102;


	public static final  int DATALIST_UPDATE_FOOTER = 405;

	public static final  int DATALIST_ADAPTER_NOTIFY_CHANGE = 404;
	public static final  int DATALIST_FINISH_POPULATE_DATA = 405;

	public static final  int DOEXTEXECUTE_FINISH = 406;

	public static final  int DOEXTEXECUTE_START = 407;
	
	//Handler de actualizacion los objetos de la petana en el hilo de UI
	public static final  int EDITVIEW_REFRESH_TABSHEADER = 400;
	public static final  int EDITVIEW_REFRESH_TABSVIEW = 401;
	public static final  int EDITVIEW_DOBEFOREEDIT = 402;
	public static final  int EDITVIEW_STARTOBJECT = 403;
	
	public static final int EDITVIEW_MAX_TABHEADER_ELEMENTS = 3;
	
	// Dialogos de controles
	public static final  int DATE_DIALOG_ID = 2000;
	public static final  int TIME_DIALOG_ID = 2001;
	public static final  int EDITINLINE_DIALOG_ID = 2002;
	public static final  int START_EXECUTE_SCRIPT = 2005;
	public static final  int STOP_EXECUTE_SCRIPT = 2006;
	public static final  int WAIT_DIALOG_ID = 2007;
	public static final  int REFRESH_VIEW = 2008;
	public static final  int LONGPRESS_DIALOG_ID = 2009;
	public static final  int LOAD_MAINTENANCE = 2010;
	public static final  int NOAPPINSTALLED = 2011;
	public static final  int MESSAGEBOX_DIALOG_ID = 2004;
	public static final  int SLIDEVIEW_DIALOG_ID = 2014;
	public static final  int REFRESH_VIEW_CUSTOM = 2015;
	public static final  int SHOW_LOGIN_DIALOG = 2016;
	public static final  int SHOW_INFO_DIALOG = 2017;
	
	public static final  int BACK_ACTION_DIALOG_ID = 2003;
	
	
	public static final  int FINISH_ACTIVITY_ERROR = 1002;
	public static final  int LOAD_TABITEMS_FINISH = 1001;
	public static final  int CONTINUE_LOAD_TABITEMS_FINISH = 1003;
	public static final  int CONTINUE_AFTER_CONFIGURATION_CHANGE = 1004;
	public static final  int START_REPLICATOR = 1005;
	
	public static final  int TABS_ASYNC = 1006;
	
	public static final int SHOW_TABCONTENT = 1007;
	public static final int SHOW_TABBYID = 1008;
	
	public static final String CACHE_DIRECTORY = "cache";

	public static final int ENSURE_VISIBLE_PROP = 1009;
	
	public static final String CACHE_MEDIA_DIRECTORY = "cache/media";
	public static final int ANIMATION_START = 1010;
	public static final int ANIMATION_END = 1011;
	
	// Paths de Archivos
	public static final  int FILES_PATH = 1;
	/**
	 * Selectors for getAbsolutePath's resources argument: RESOURCES_PATH (2) puts bare names under
	 * resources/ of the app path, and any other value, FILES_PATH (1) included, sends them to
	 * FileUtils.getFilesPath.
	 */
	public static final  int RESOURCES_PATH = 2;
	public static final String FILES_PATH_NAME = "files";
	public static final String RESOURCES_PATH_NAME = "resources";
	
	public static final String PROP_ATTR_GRID_HEADER = "grid-header";
	public static final String PROP_ATTR_REFRESH_PROP = "refresh-prop";
	public static final String PROP_ATTR_REFRESH_OWNER = "refresh-owner";
	
	/**
	 * getRefreshFields searches for this keyword when checkRefreshWord is true, and its length (7)
	 * sets where the field list begins.
	 */
	public static final String PROP_ATTR_REFRESH = "refresh";

	public static final String DATE_SEPARATOR = "/";
	public static final String HOUR_SEPARATOR = ":";
	
	
	public static final String PLATFORM_NAME = "platform";

	/**
	 * Shortcut that always echoes the message to standard output as well as to the log.
	 */
	public static void DebugLog(String TAG, String message)
	{
		DebugLog(TAG, message, true);
	}
	
	/**
	 * Writes at verbose level through Log.v, and to System.out only when flushStdio is true. Any
	 * exception is printed and swallowed, so logging never throws back into the caller.
	 */
	public static void DebugLog(String TAG, String message, boolean flushStdio)
	{
		try {
			Log.v(TAG, message);
			if (flushStdio) System.out.println(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plain holder that bundles a display string with the input type and gravity to apply to a
	 * TextView; the constructor stores the three values as given, without checks.
	 */
	static public class TextViewFormatValues {
		public String value;
		public int inputType;
		public int gravity;
		public TextViewFormatValues(String val, int it, int grav) {
			value = val;
			inputType = it;
			gravity = grav;
		}
	}

	/**
	 * True when at least one bit of nMaskValue is also set in nValue: 5 & 4 = 4, so checkMask(5,
	 * MENU_MASK_DELETE) is true, while 5 & 2 = 0 gives false.
	 */
	static public Boolean checkMask(int nValue, int nMaskValue)
	{
		try {
			return (nValue & nMaskValue) > 0 ? true : false;
		} catch (Exception ex) { }
		return false;
	}

	/**
	 * Si tiene "/ "toma el path al application file, si no toma por defecto el de resources.
	 * 
	 * @param context
	 *            The context.
	 * @param sApplicationName 
	 * 			  El nombre de la aplicacion           
	 * @param sAppPath
	 *            El path de la aplicacion.
	 * @param sValue            
	 *            El path del archivo.
	 * @return El path de recursos.
	 */
	static public String getResourcesPath(Context context, String sApplicationName, String sAppPath, String sValue) {
		// A value containing a slash or starting with a dot is resolved as a path, with
		// lowercasing off and the resources base; a bare name only gets the prefix. Example:
		// "logo.png" becomes "resources/logo.png", while "img/logo.png" has no leading ./ or /, so
		// getAbsolutePath ends with FileUtils.getFormatPathFile(sAppPath,
		// "resources/img/logo.png").
		try {
			if (sValue.indexOf("/") >= 0 || sValue.startsWith(".")) {
				return getAbsolutePath(context, sApplicationName, sAppPath, sValue, false, Utils.RESOURCES_PATH);
			} else {
				return RESOURCES_PATH_NAME + "/" + sValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return RESOURCES_PATH_NAME +"/"+ sValue;
		}
	}

	/**
	 * Expande el path para que sea correcto.
	 * 
	 * @param sPath
	 *            El path.
	 * @param bToLower
	 *            Verdadero para cambiar a minuscula el path.
	 * @return The expanded path.
	 */
	static public String fixPath(String sPath, Boolean bToLower) {
		// A null path passes through as null.
		if (sPath == null)
			return null;

		// Backslashes are replaced and the method calls itself once; the second call finds none
		// and only applies the lowercasing. Example: "Img\\Logo.PNG" with bToLower true gives
		// "img/logo.png".
		if (sPath.indexOf("\\") >= 0)
			return fixPath(sPath.replace("\\", "/"), bToLower);

		// Lowercasing applies to the whole path, directory names included.
		if (bToLower)
			sPath = sPath.toLowerCase();

		return sPath;
	}

	/**
	 * Convierte el path relativo al Application a su path absoluto con la interpretacion de ScriptMacro.
	 *
	 * @param context
	 *            The context.
	 * @param sApplicationName 
	 * 			  El nombre de la aplicacion           
	 * @param sAppPath
	 *            El path de la aplicacion.
	 * @param sValue            
	 *            El path del archivo.
	 * @return The absolute path.
	 * @throws Exception
	 *             Excepcion en la expansion del path.
	 */
	static public String getAbsolutePath(Context context, String sApplicationName, String sAppPath, String sValue) throws Exception {
		// Defaults to lowercasing on and the files base for bare names.
		return getAbsolutePath(context, sApplicationName, sAppPath, sValue, true, Utils.FILES_PATH);    
	}

	/**
	 * Convierte el path relativo al Application a su path absoluto con la interpretacion de ScriptMacro.
	 *
	 * @param context
	 *            The context.
	 * @param sApplicationName 
	 * 			  El nombre de la aplicacion           
	 * @param sAppPath
	 *            El path de la aplicacion.
	 * @param sValue            
	 *            El path del archivo.
	 * @param resources
	 *            Si va a resourses o files 
	 * @return The absolute path.
	 * @throws Exception
	 *             Excepcion en la expansion del path.
	 */
	static public String getAbsolutePath(Context context, String sApplicationName, String sAppPath, String sValue, int resources) throws Exception
	{
		// Lowercasing is on; resources only chooses the base folder for bare names.
		return getAbsolutePath(context, sApplicationName, sAppPath, sValue, true, resources);
	}

	/**
	 * Expande el path para que sea correcto.
	 *
	 * @param sValue The path.
	 * @param bLower Verdadero para cambiar a minuscula el path.
	 * @return The expanded path.
	 * @throws Exception
	 */
	static public String getAbsolutePath(Context context, String sApplicationName, String sAppPath, String sValue, Boolean bLower) throws Exception
	{    	
		// Bare names go to the files location in this overload.
		return getAbsolutePath(context,sApplicationName, sAppPath, sValue, bLower, Utils.FILES_PATH);
	}

	/**
	 * Expande el path para que sea correcto.
	 *
	 * @param sValue The path.
	 * @param bLower Verdadero para cambiar a minuscula el path.
	 * @param resources Si va a resources o files
	 * @return The expanded path.
	 * @throws Exception
	 */
	static public String getAbsolutePath(Context context, String sApplicationName, String sAppPath, String sValue, Boolean bLower, int resources) throws Exception
	{    	
		// Null input returns null before any normalization. Otherwise backslashes become slashes
		// and the case is folded first, so the prefix checks below compare against the normalized
		// text.
		String sPath = null;		
		if (sValue == null) return sPath;
		sPath = fixPath(sValue, bLower);

		// A leading slash before the ##app## macro is dropped so the block below sees the macro at
		// the start; String.replace rewrites every occurrence in the path, not only the prefix.
		if (sPath.startsWith("/##app##")) 
			sPath = sPath.replace("/##app##","##app##");

		// Two fixed absolute prefixes are mapped onto the macro, the icons one becoming
		// ##app##/icons. The longer prefix is tested first because it also starts with the shorter
		// one.
		if (sPath.startsWith("/rw/xone/iconos"))
			sPath = sPath.replace("/rw/xone/iconos", "##app##/icons");
		else if (sPath.startsWith("/rw/xone"))
			sPath = sPath.replace("/rw/xone", "##app##");

		// Deja listo el path pasado
		if (sPath.startsWith("##app##")) 
		{
			// The macro becomes "." so the path is relative to sAppPath: "##app##/img/a.png" turns
			// into "./img/a.png" and FileUtils.getFormatPathFile resolves it against the
			// application path.
			String sWorkPath = sPath.replace("##app##", ".");            
			sPath = FileUtils.getFormatPathFile(sAppPath, sWorkPath);
		} else {				
			// Paths that are explicitly relative or absolute are resolved against sAppPath as they
			// stand.
			if (sPath.startsWith("./") || sPath.startsWith("/") || sPath.startsWith("../")) {
				sPath = FileUtils.getFormatPathFile(sAppPath, sPath);
			} 
			else {
				// Bare names go to the resources folder under the app path when resources equals
				// RESOURCES_PATH. Every other value uses FileUtils.getFilesPath, which is keyed by
				// the application name rather than its path.
				if(resources == Utils.RESOURCES_PATH){
					sPath = FileUtils.getFormatPathFile(sAppPath, "resources/" + sPath);
				}else{
					sPath = FileUtils.getFilesPath(sApplicationName, sPath);
				}
			}
		}
		return sPath;
	}

	/**
	 * Returns the recommended line spacing for the given size and typeface; neither sValue nor the
	 * paint color affects it. Any failure yields 0.
	 */
	static public float getTextFontSpacing(String sValue, Paint.Align al, float size, Typeface typeface) {
		float lines = 0;

		try{       
			TextPaint p = new TextPaint();
			p.setARGB(255, 255, 255, 255);
			p.setTextAlign(al);       
			p.setTextSize(size);
			p.setTypeface(typeface);     

			lines = p.getFontSpacing();
		}catch(Exception e){}

		return lines;
	}

	/**
	 * Measures the tight bounding box of the whole string at the given size and typeface. The Rect
	 * is relative to the text baseline, so top is usually negative. Returns null when measuring
	 * fails, for example on a null sValue.
	 */
	static public Rect getTextSize(String sValue, Paint.Align al, float size, Typeface typeface) {
		Rect bounds = null;

		try{       
			TextPaint p = new TextPaint();
			p.setARGB(255, 255, 255, 255);
			p.setTextAlign(al);       
			p.setTextSize(size);
			p.setTypeface(typeface);

			bounds = new Rect();       
			p.getTextBounds(sValue, 0, sValue.length(), bounds);
		}catch(Exception e){
			bounds = null;
		}

		return bounds;
	}

	/**
	 * Uses the display density and truncates toward zero: 10 dp at density 1.5 gives 15 px, while
	 * 1 dp at density 0.75 gives 0.
	 */
	static public int convertFromDIPtoPixel(Context ctx, float nSize)
	{    	
		int nPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nSize,
				ctx.getResources().getDisplayMetrics());
		return nPixel;
	}	

	/**
	 * Returns the top edge of the decor view's visible display frame, which is the space that
	 * system bars take above the window's content.
	 */
	static public int getStatusBarHeight(Window window)
	{
		window.getDecorView().getHeight();
		Rect rect= new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	/**
	 * Encodes with the platform default charset and decodes those bytes as windows-1252, so
	 * non-ASCII characters can change. On any exception the input comes back unchanged.
	 */
	static public String convertToISO(String sValueConvert) 
	{       
		try {        
			sValueConvert = EncodingUtils.getString(sValueConvert.getBytes(),"windows-1252");        
		} catch (Exception ex) { } 
		
		return sValueConvert;
	}

	/**
	 * Always returns the fixed value 20; the context is not consulted.
	 */
	static public int getContentDefaultLineHeight(Context context)
	{
		return 20;
	}

	/**
	 * Case-insensitive equality through compareToIgnoreCase; a null on either side gives false,
	 * even when both are null.
	 */
	static public Boolean compareStrings(String s1, String s2) 
	{
		try { 				
			if (s1 == null || s2 == null) return false;
			return s1.compareToIgnoreCase(s2) == 0 ? true : false;
		} catch (Exception ex) {}
		return false;
	}

	/**
	 * Integer.decode accepts decimal, hex with 0x or # and octal with a leading 0, so "0x1F" gives
	 * 31 and "010" gives 8. Null, empty or malformed input returns vDefault.
	 */
	static public Integer getIntegerValue(String sNumber, int vDefault) 
	{
		try {        
			return Integer.decode(sNumber);        
		} catch (Exception ex) { } 
		return vDefault;
	}

	/**
	 * Null or empty input returns vDefault before parsing. Double.valueOf accepts forms such as
	 * "1e3" (1000.0) and rejects a comma decimal, which also falls back to vDefault.
	 */
	static public Double getDoubleValue(String sNumber, double vDefault) 
	{
		try {
			if (TextUtils.isEmpty(sNumber)) return vDefault;
			return Double.valueOf(sNumber);        
		} catch (Exception ex) { } 
		return vDefault;
	}

	/**
	 * Builds a pattern from the shape of value. A slash anywhere after the first character selects
	 * "/" as the separator, otherwise "-". Lengths 12 to 17 add hours and minutes, 18 and above
	 * add seconds, and 11 or less stays date only. Example: a 16-character year-first value with
	 * slashes gives "yyyy/MM/dd HH:mm". value must not be null.
	 */
	static public String getCorrectFormatFromStringDate(String value)
	{
		String separator = "-";
		StringBuilder sOut = new StringBuilder();
		if (value.indexOf("/") > 0) separator = "/";
		sOut.append("yyyy");
		sOut.append(separator);
		sOut.append("MM");
		sOut.append(separator);
		sOut.append("dd");
		if (value.length() > 11 && value.length() < 18)
			sOut.append(" HH:mm");
		else if (value.length() > 17)
			sOut.append(" HH:mm:ss");
		return sOut.toString();
	}

	/**
	 * Short date according to the user's locale settings, through the platform date format.
	 */
	static public String getDateFormatLocale(Context context,Date d)
	{
		java.text.DateFormat df = DateFormat.getDateFormat(context);
		return df.format(d);
	}

	/**
	 * A Calendar is formatted through its Date.
	 */
	static public String getDateFormatLocale(Context context,Calendar d)
	{
		Date date = d.getTime();
		return getDateFormatLocale(context,date);
	}

	/**
	 * Locale date, one space, then the locale time.
	 */
	static public String getDateTimeFormatLocale(Context context,Date d)
	{
		StringBuilder sOut = new StringBuilder(getDateFormatLocale(context,d));
		sOut.append(' ');
		sOut.append(DateFormat.getTimeFormat(context).format(d));
		return sOut.toString();
	}

	static public String getDateTimeFormatLocale(Context context,Calendar d)
	{
		Date date = d.getTime();
		return getDateTimeFormatLocale(context, date);
	}

	/**
	 * Renders a Date, a GregorianCalendar or a date string in the locale format. An sType of "DT"
	 * adds a space and the locale time; any other type gives the date alone. Strings are parsed
	 * first with the pattern from getCorrectFormatFromStringDate, so they must be year-first. When
	 * parsing or formatting a string fails, the stack trace is printed and the original string is
	 * returned; null is returned as null.
	 */
	@SuppressLint("SimpleDateFormat")
	static public String getStringFromDateValue(Context context, Object value, String sType) 
	{
		StringBuilder sDate = null;
		if (value == null)
			return (String) value;
		try {
			if (value instanceof java.util.Date) {
				if (sType.equals("DT")) {
					sDate = new StringBuilder(getDateFormatLocale(context,(Date)value));
					StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format((Date)value));
					sDate.append(" ");
					sDate.append(sTime);
				} else
					sDate = new StringBuilder(getDateFormatLocale(context,(Date)value));
			} else if (value instanceof java.util.GregorianCalendar) {
				if (sType.equals("DT")) {
					sDate = new StringBuilder(getDateFormatLocale(context,(GregorianCalendar) value));
					StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format((GregorianCalendar)value));
					sDate.append(" ");
					sDate.append(sTime);
				} else
					sDate = new StringBuilder(getDateFormatLocale(context,(GregorianCalendar)value));
			} else {
				String sTmp = (String) value;
				if (sTmp.length() > 0) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(getCorrectFormatFromStringDate(sTmp));
					Date dt = sdfSource.parse(sTmp);
					if (sType.equals("DT")) {
						sDate = new StringBuilder(getDateFormatLocale(context,dt));
						// Like the other branches, the string branch uses the locale time format.
						StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format(dt));
						sDate.append(" ");
						sDate.append(sTime);
					} else
						sDate = new StringBuilder(getDateFormatLocale(context,dt));
				}
			}           
			return sDate.toString();
		} catch (Exception e) {            
			e.printStackTrace();
		}

		return (String) value;
	}

	/**
	 * Reads a refresh directive. With checkRefreshWord, parsing starts right after the first
	 * occurrence of "refresh"; without it, at the start of value. A bare keyword, or a comma right
	 * after it, gives the single entry "255". "(a,b)" yields a and b, a missing ")" takes the
	 * rest, and any other text is split on commas. Example: "refresh(total, tax)" gives "total"
	 * and " tax", with the space kept. Empty input or a missing keyword returns null.
	 */
	public static String[] getRefreshFields(String value, boolean checkRefreshWord) {
		String[] refreshValues = null;

		if (!TextUtils.isEmpty(value)) { 
			try {
				int sRefreshPos = 0;
				int nRefreshLen = 0;
				if (checkRefreshWord) {
					sRefreshPos = value.indexOf(Utils.PROP_ATTR_REFRESH);
					nRefreshLen = Utils.PROP_ATTR_REFRESH.length();
				}
				// sRefreshPos is -1 only when the keyword was searched for and not found, and the
				// result then stays null.
				if (sRefreshPos >= 0) {
					// Here the keyword is the last thing in value, as in exactly "refresh".
					if (sRefreshPos + nRefreshLen == value.length()) {
						//array de normal, todos los campos
						refreshValues = "255".split(","); 
					} else {
						String sRest = value.substring(sRefreshPos + nRefreshLen).trim();
						if (sRest.startsWith("(")) {
							//si hay parentesis los vemos comop array de campos para refrescar solamente esos
							int nLast = sRest.indexOf(")");
							if (nLast < 0)
								nLast = sRest.length();
							refreshValues = sRest.substring(1, nLast).split(",");
						} else if (sRest.startsWith(",")) {
							refreshValues = "255".split(","); //array de normal, todos los campos
						} else {
							refreshValues = sRest.split(","); //otro campo para el pattern
						}
					}
				}
			} catch (Exception e) {
				//ignore
			}
		}
		return refreshValues;
	}

	/**
	 * Formats containing "##F" parse value with the locale's short date format and return it as a
	 * single-quoted, year-first literal with "-" separators; any other format returns value
	 * unchanged. The text appended below makes value longer, so the pattern gains seconds: a
	 * 10-character date plus " 23:59:59" is 19 characters, which gives "yyyy-MM-dd HH:mm:ss". A
	 * parse failure or a null sFormat gives null.
	 */
	static public String getFilterStringFormatValue(Context context, String value, String sFormat, String stype) 
	{    	
		String sResult = null;
		try {
			if (sFormat.indexOf("##F") >= 0)
			{
				Calendar dt = Calendar.getInstance();      	        	
				dt.setTime(DateFormat.getDateFormat(context).parse(value));  	        	

				// Start-of-day variant: " 00:00:00" is appended to the text only to lengthen it
				// for the pattern choice, while the calendar fields are zeroed separately.
				if (sFormat.equals("##FFVAL##"))
				{
					// AM together with HOUR 0 means midnight on the 12-hour fields; minute and
					// second are zeroed after it.
					dt.set(Calendar.AM_PM, 0);  	        	  

					StringBuilder sbFecha = new StringBuilder(value);

					sbFecha.append(" 00:00:00");

					dt.set(Calendar.HOUR, 0);
					dt.set(Calendar.MINUTE, 0);
					dt.set(Calendar.SECOND, 0);

					value = sbFecha.toString();
				}  	        	
				else if (sFormat.equals("##FTVAL##"))
				{
					// End-of-day variant: the text gets " 23:59:59", and the calendar is set to
					// 23:59:59 to match.
					StringBuilder sbFecha = new StringBuilder(value);  	        	  	        	
					sbFecha.append(" 23:59:59");
					value = sbFecha.toString();

					dt.set(Calendar.AM_PM, 1);
					dt.set(Calendar.HOUR_OF_DAY, 23);
					dt.set(Calendar.MINUTE, 59);
					dt.set(Calendar.SECOND, 59);
				}

				// Para hacer el CAST correcto, usa - y no /
				SimpleDateFormat df = new SimpleDateFormat(getCorrectFormatFromStringDate(value.replace("/","-")));
				// The single quotes are added here, so the caller receives a literal that is
				// already quoted.
				sResult = new StringBuilder("'").append(df.format(dt.getTime())).append("'").toString();
			}
			else sResult = value;
		} catch (Exception e) { }

		return sResult;
	}

	/**
	 * Counts the device as a tablet when the physical diagonal, from pixel counts divided by dots
	 * per inch, is at least 6 inches. Example: 720 x 1280 px at 160 dpi is 4.5 x 8 in, diagonal
	 * about 9.2, so tablet; 1080 x 1920 at 440 dpi is about 2.45 x 4.36 in, diagonal about 5.0, so
	 * not a tablet. Errors leave false.
	 */
	static public boolean isTablet(Context context) {    
		boolean tablet = false;
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			// Diagonal de la pantalla en pulgadas
			if (Math.sqrt(Math.pow(screenWidth, 2.0) + Math.pow(screenHeight, 2.0)) >= 6.0)
				tablet = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tablet;
	}
		
	/**
	 * Ubica el View con el id solicitado. Recorre todos los padres 
	 * y para cada uno busca en sus hijos. 
	 * Use la funcion <code>FindViewById()</code> de la clase <code>View</code> para esto.
	 * Puede ser que te llegue nulo si no lo encontro
	 * 
	 * @param v
	 *            El view donde reaclizzar la busqueda.
	 * @param id
	 *            El id del view a buscar.
	 * @return El view con el id solicitado.
	 */
	static public View getViewFirstID(View v, int id) {
		if (v == null)
			return null;
		if (v.getId() == id)
			return v;
		// The subtree of v is searched before moving up, so each step up covers the whole subtree
		// of the new parent, siblings already passed included; the first match in the lowest such
		// ancestor is returned.
		if (v instanceof ViewGroup) {
			View vfind = ((ViewGroup) v).findViewById(id);
			if (vfind != null) return vfind;
		}
		// The walk stops at the top of the hierarchy, where the parent is null or not a View.
		if (!(v.getParent() instanceof View))
			return null;
		v = (View) v.getParent();                        
		return (getViewFirstID(v, id));         
	}
	
	/**
	 * Ubica el View con el ClassType solicitado. Recorre todos los padres.
	 * 
	 * Puede ser que te llegue nulo si no lo encontro
	 * 
	 * @param v
	 *            El view que se usara para empezar la busqueda.
	 * @param ClassName
	 *            La clase del view a buscar.
	 * @return El view con el classType solicitado.
	 */
	static public View getViewFirstInstanceOfParent(View v, String ClassName) {
		if (v == null)
			return null;
		
		// Compares the fully qualified runtime class name exactly, so a subclass of the requested
		// class does not match. v itself is checked before any parent.
		if (!v.getClass().getName().equals(ClassName))
		{
			if (!(v.getParent() instanceof View))
				return null;
			v = (View) v.getParent();                        
			return (getViewFirstInstanceOfParent(v, ClassName)); 
		}

		return v;        
	}

	/**
	 * Ubica el View con el Tag solicitado. Recorre todos los padres 
	 * y para cada uno busca en sus hijos. 
	 * Use la funcion <code>findViewWithTag()</code> de la clase <code>ViewGroup</code> para esto.
	 * @param v
	 *            El view donde reaclizzar la busqueda.
	 * @param tag
	 *            El tag del view a buscar.
	 * @return El view con el tag solicitado.
	 */
	static public View getViewFirstTag(View v, String tag) {		
		if (v == null)
			return null;				
		// v.getTag() is cast to String before the comparison, so the tags compared here are
		// expected to be strings.
		if (!StringUtils.StringsAreEqual((String)v.getTag(), tag))
		{
			if (v instanceof ViewGroup) {
				View vfind = ((ViewGroup) v).findViewWithTag(tag);
				if (vfind != null) return vfind;
			}
			// When the parent is not a View, v becomes null and the next call returns null, which
			// ends the walk.
			ViewParent vParent = v.getParent();
			if (vParent instanceof View)
				v = (View) v.getParent();                        
			else 
				v = null;
			return (getViewFirstTag(v, tag));         
		}
		return v;
	}

	/**
	 * Obtiene el valor de un view. El View tiene que ser del tipo EditText o TextView
	 * 
	 * El EditText tiene prioridad y se utiliza la funcion getText().toString para obtener el valor
	 * @param v
	 *            El view donde obtener el valor.
	 * @return El valor del view
	 */
	static public String getValueFromView(View v)
	{
		// EditText is tested first, with a guard against null text; since EditText is a TextView,
		// the second branch covers plain TextViews. Any other view type, or an exception, returns
		// null.
		try {
			if (v instanceof EditText && ((EditText)v).getText() != null)
			{
				return ((EditText)v).getText().toString();
			} 
			if (v instanceof TextView)
			{
				return ((TextView)v).getText().toString();
			}
		} catch (Exception ignore) {}
		return null; 
	}

	/**
	 * Arma un string similar al siguiente ##GROUP##gname##ITEM##iname##FRAME##fname##CUSTOMFRAME##cfname
	 * gname = Group name
	 * iname = Entry Item Name
	 * cfname = Custom Frame Name
	 * 
	 * @param pref 
	 * 			El prefijo del tag
	 * @param value
	 *            El valor del tag
	 * @return 
	 * 			El valor ya completo con el formato de TAG
	 */
	static public String getTagFormat(String pref, String value)
	{
		// Plain concatenation: getTagFormat(GROUP_TAG_PREFIX, "main") gives "##GROUP##main", and a
		// null value is appended as the text "null".
		StringBuilder bld = new StringBuilder(pref);
		bld.append(value);
		return bld.toString();
	}
		
	/**
	 * Se ubica en el prefijo del tag y recorta todo hasta ahi, luego devuelve <br>
	 * el valor completo con el formato de TAG
	 * 
	 * @param pref 
	 * 			El prefijo del tag
	 * @param value
	 *            El valor del tag
	 * @return 
	 * 			El valor ya completo con el formato de TAG
	 */
	static public String getValueFromTagFormat(String pref, String value)
	{
		// Drops everything before the first occurrence of pref and keeps pref with what follows
		// it; when pref is empty or absent, value is returned unchanged. Example: pref "##ITEM##"
		// on "##GROUP##g##ITEM##i" gives "##ITEM##i".
		if (!TextUtils.isEmpty(pref))
		{
			int n = value.indexOf(pref);
			if (n >= 0 && n < value.length())
			{
				value = value.substring(n, value.length());
			}
			else if (n >= 0)
			{
				// Hay mas TAGS que valores
				value = EMPTY_STRING;
			}
		}
		return value;
	}

	/**
	 * Analiza el atributo y convierte en INT
	 * 
	 * @param value
	 *            El valor del atributo
	 * @param maxSize
	 *            El valor maximo que puede tener el atributo tiene el numero tiene un %
	 * @return 
	 * 			El valor ya convertido a INT, si hay algun error devuelve -1
	 */
	static public int getDimensionFromString(String value, int maxSize)
	{
		// Accepts three forms. A number followed by "p", as in "20px", gives that number. "50%"
		// with maxSize 300 gives 50 * 300 / 100 = 150, truncated by integer division. A plain "40"
		// gives 40. The "p" test runs first. Null, empty or unparsable input returns -1.
		int retSize = -1;
		try {
			if (!TextUtils.isEmpty(value)) {
				int nFinishValue = value.indexOf("p");
				if (nFinishValue >= 0) {
					return Integer.valueOf(value.substring(0, nFinishValue));
				}
				nFinishValue = value.indexOf("%");
				if (nFinishValue >= 0) {
					return (Integer.valueOf(value.substring(0, nFinishValue)) * maxSize) / 100;
				}
				return Integer.valueOf(value);
			}
		} catch (Exception e) { } 
		return retSize;
	}

	/**
	 * Analiza el atributo y convierte en INT
	 * 
	 * @param ctx
	 *            El context.
	 * @param value
	 *            El valor del atributo
	 * @param maxSize
	 *            El valor maximo que puede tener el atributo tiene el numero tiene un %
	 * @return 
	 * 			El valor ya convertido a INT, si hay algun error devuelve -1
	 */
	static public int getDimensionFromString(Context ctx, String value, int maxSize)
	{
		// Differs from the two-argument form in three ways. Plain numbers count as dp and are
		// converted to pixels (40 at density 2.0 gives 80), while values with "p" are used as
		// pixels without conversion. A percentage with a negative maxSize returns -2 for later
		// calculation. Negative plain numbers stay unconverted, and errors return -1.
		int retSize = -1;
		try {
			if (TextUtils.isEmpty(value)) 
			{
				return retSize;
			}
			int nFinishValue = value.indexOf("p");
			if (nFinishValue >= 0) 
			{
				return Integer.valueOf(value.substring(0, nFinishValue));
			}
			// Es porcentaje? -2 indica que se calculara luego
			nFinishValue = value.indexOf("%");
			if (nFinishValue >= 0) 
			{
				if (maxSize >= 0) retSize = (Integer.valueOf(value.substring(0, nFinishValue)) * maxSize) / 100;
				else retSize = -2;				
			}
			else
			{
				retSize = Integer.valueOf(value);
				// Convierte a Pixel
				if (retSize >= 0) retSize = convertFromDIPtoPixel(ctx, retSize);
			}			
		} catch (Exception e) {
			retSize = -1;
		} 
		return retSize;
	}
	
	/**
	 * Copia el contenido del archivo al otro archivo. Si el directorio de destino no existe, lo crea.
	 * 
	 * @param context
	 *            El context.
	 * @param sSource
	 *            La direccion del archivo fuente.
	 * @param sDest
	 *            La direccion el archivo destino.
	 * @throws Exception 
	 * 			  Excepcion de archivo.
	 */
	static public void copyFile(Context context, File sSource, File sDest) throws Exception 
	{
		// Opens a stream on sSource and hands it to copyMediaFile, which closes the channel it
		// takes from that stream.
		copyMediaFile(context, new FileInputStream(sSource), sDest);
	}
	
	/**
	 * Copia el contenido del archivo al otro archivo. Si el directorio de destino no existe, lo crea.
	 * 
	 * @param context
	 *            El context.
	 * @param fSource
	 *            El stream del archivo fuente.
	 * @param sDest
	 *            La direccion el archivo destino.
	 * @throws Exception 
	 * 			  Excepcion de archivo.
	 */
	static public void copyMediaFile(Context context, FileInputStream fSource, File sDest) throws Exception 
	{
		// Creates the parent directories of sDest when missing; FileOutputStream then creates or
		// truncates sDest before copying. An empty source skips transferFrom and leaves an empty
		// destination. On failure both channels are closed before the exception is rethrown, on
		// success after the copy; the outer catch clauses only rethrow, so exceptions reach the
		// caller unchanged.
		try {   			 
			FileChannel src = fSource.getChannel();
			FileChannel dst = null;
			try {
				if (!sDest.getParentFile().exists()) sDest.getParentFile().mkdirs();
				dst = new FileOutputStream(sDest).getChannel();
				if(src.size() > 0)
					dst.transferFrom(src, 0, src.size());
			} catch (Exception e) {
				src.close();
				if (dst != null) dst.close();
				throw e;
			}
			src.close();
			dst.close();		
		} 
		catch (FileNotFoundException fex) { throw fex; }
		catch(IOException e) { throw e; }
		catch(Exception ex) { throw ex; }    
	}

	/**
	 * Right-aligns val in a field n wide with Formatter, then turns every space into '0': "7" with
	 * n 3 becomes "  7" and then "007". Spaces inside val are replaced too, and a val that is
	 * already n characters or longer comes back without padding.
	 */
	static public String ceroLeftPaddingString(String val, int n)
	{
		try {
			StringBuilder bld = new StringBuilder();
			Formatter frt = new Formatter(bld);
			frt.format("%" + n + "s", val);    			
			val = bld.toString().replace(" ", "0");
			return val;
		}
		catch (Exception e){ }

		return val;
	}

	/**
	 * Parses mask as a decimal integer and tests it against n: mask "6" with n 2 gives 6 & 2 = 2,
	 * so true, while n 1 gives 0, so false. A mask that StringUtils.IsEmptyString rejects, or one
	 * that is not numeric, gives false.
	 */
	static public Boolean checkBit(String mask, int n) 
	{
		try {        	    		    		
			if (StringUtils.IsEmptyString(mask)) return false;
			Integer i = Integer.valueOf(mask);

			if ((i & n) > 0) return true;
			else return false;
		} catch (Exception ex) { } 
		return false;
	}

	/**
	 * Devuelve el valor para el margen entregadole un double
	 * @param ctx
	 *            El context.
	 * @param margin
	 *            El valor del margen
	 * @param nDefault 
	 * 			  El valor por defecto en caso de error
	 * @return El valor del margen
	 */
	static public Integer getMarginFixed(Context ctx, Double margin, 
			Integer nDefault) 
	{
		// A margin of 0 uses nDefault dp; any other margin is scaled by 10 before conversion, so
		// 1.5 becomes 15 dp, or 30 px at density 2.0. A null margin, or any other failure, falls
		// back to converting the default.
		try {        	
			return margin == 0 ?
					convertFromDIPtoPixel(ctx,nDefault) : 
						convertFromDIPtoPixel(ctx, (float)(10.0 * margin));
		} catch (Exception ex) { } 

		return convertFromDIPtoPixel(ctx,nDefault);
	}

	/**
	 * Reads the telephony device identifier. When it is empty or equal to the all-zero string,
	 * debuggable builds get a fixed literal identifier and other builds get null. Any exception,
	 * such as a missing permission, also returns null.
	 */
	@SuppressLint("InlinedApi")
	static public String getDeviceID(Context context) 
	{		
		try {        	
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
				if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
					deviceId = "1234567890";
				else deviceId = null;
			}
			return deviceId;
		} catch (Exception ex) { return null; } 
	}

	/**
	 * Oculta la notificacion permanente
	 *
	 * @param context
	 *            El context.
	 */
	static public void hideNotification(Context context)
	{
		// Cancels the notification posted under APP_XONEUI_ID; failures are printed and ignored.
		try {            	
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = 
					(NotificationManager)context.getSystemService(ns);
			notificationManager.cancel(APP_XONEUI_ID );
		} catch (Exception ex) { 
			ex.printStackTrace(); } 
	}

	// Obtiene la parte (hora, minuto, segundo o milisegundo) de un valor hh:mm:ss.mmm
	static public int getTimePartFromString(String value, int nType)
	{
		// Splits value on ':' and parses the field chosen by nType: "10:30:45.250" gives 10 for
		// HOUR, 30 for MINUTE, 45 for SECOND (the part before the dot) and 250 for MILI. With four
		// colon fields, MILI reads the fourth field directly. Missing fields, an unknown nType and
		// parse errors leave -1.
		int part = -1;
		if (TextUtils.isEmpty(value)) return part;

		String[] parts = value.split(":");
		try {
			switch (nType) {
			case HOUR:
				if (parts.length > 0)
					part = Integer.valueOf(parts[0]);
				break;
			case MINUTE:
				if (parts.length > 1)
					part = Integer.valueOf(parts[1]);
				break;
			case SECOND:
				if (parts.length > 2) {
					String[] slast = parts[2].split("\\.");
					part = slast.length == 1 ? Integer.valueOf(parts[2]) : Integer.valueOf(slast[0]);
				}
				break;
			case MILI:
				if (parts.length > 3) {
					part = Integer.valueOf(parts[3]);
					break;
				}
				if (parts.length > 2) {
					String[] slast = parts[2].split("\\.");
					if (slast.length >= 1)
						part = Integer.valueOf(slast[1]);
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) { }
		return part;
	}

	/**
	 * Builds the path <files dir>/repexchange as a File object; the file itself is neither created
	 * nor checked here.
	 */
	static public File getDataFilePath(Context ctx)
	{		
		StringBuilder bld = new StringBuilder(ctx.getFilesDir().getAbsolutePath()); 
		bld.append("/");
		bld.append(Utils.REPLICA_EXCHANGE_FILE);
		return new File(bld.toString());
	}

	/**
	 * Replaces in this order: space with _, ? with $, = with $$, & with $_. Example: "a b?x=1&y"
	 * becomes "a_b$x$$1$_y".
	 */
	public static String getWellFormedFilePath(String p) {
		return p.replace(" ", "_").
			replace("?", "$").
			replace("=", "$$").
			replace("&", "$_");
	}
	
	/**
	 * Deletes depth-first: each nested folder is emptied by the recursive call before it is
	 * removed, then toFolder itself is deleted. A missing path or a plain file is left alone.
	 * Individual delete results are ignored, and an exception is printed and stops the remaining
	 * work.
	 */
	static public void deleteFolder(String toFolder) {
		try {
			File fcTarget = new File(toFolder);
			if (!fcTarget.exists() || !fcTarget.isDirectory()) {
				return;
			}
			for (File f : fcTarget.listFiles()) {
				if (f.isDirectory()) {
					deleteFolder(f.getAbsolutePath());
				} else {
					f.delete();
				}
			}
			fcTarget.delete();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
    
	/**
	 * Sums getLeft offsets up the parent chain until the parent is the root view, giving the x
	 * position relative to the root. Every ancestor below the root must be a View for the cast to
	 * hold.
	 */
	static public int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() +
					getRelativeLeft((View) myView.getParent());
	}
	
	/**
	 * Same walk as getRelativeLeft, summing getTop for the y position relative to the root view.
	 */
	static public int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() +
					getRelativeTop((View) myView.getParent());
	}
	
	/**
	 * Adds the view's own bottom to the parent's top offset from getRelativeTop, which together
	 * give the bottom edge relative to the root: a view with bottom 40 inside a parent whose top
	 * is 100 below the root yields 140.
	 */
	static public int getRelativeBottom(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getBottom();
		else
			return myView.getBottom() +
					getRelativeTop((View) myView.getParent());
	}

	/**
	 * Text after the last dot, lowercased: "Photo.JPG" gives "jpg", and no dot or empty input
	 * gives "".
	 */
	static public String getFileExtension(String p) {
		String ext = "";
		if (TextUtils.isEmpty(p)) return ext;
		
		try
		{
			int n = p.lastIndexOf(".");
			if (n >= 0)
				ext = p.substring(n + 1).toLowerCase();
		} catch (Exception te) { }
		return ext;
	}

	/**
	 * Returns null when the extra is absent; getStringExtra also returns null for an extra stored
	 * under another type.
	 */
	static public String getSafeStringIntentExtra(Intent i, String s)
	{
		if (i.hasExtra(s))
			return i.getStringExtra(s);
		else return null;
	}

	/**
	 * Joins folder and file name with "/" and delegates. Both overloads are synchronized static
	 * methods, so they share the class lock, and this call re-enters it, which Java allows.
	 */
	static public synchronized String getFieldFromFile
		(Context ctx, String filePath, String fileName, String fieldName) {
		
		// Obtiene el campo fieldName del archivo filePath/fileName
		return Utils.getFieldFromFile(ctx,
				new File(filePath + "/" + fileName), fieldName);
	}
	
	static public synchronized String getFieldFromFile
	 (Context ctx, File file, String fieldName) {

		// Parses the file as INI through IniFileHandler and returns the value stored under
		// fieldName. The stream is closed in finally even when loading fails. A missing or
		// unreadable file, and any exception, gives null.
		IniFileHandler ifh = new IniFileHandler();
		try {
			if (file.exists() && file.canRead()) {
				FileInputStream input=new FileInputStream(file);
				try {
					ifh.LoadFile(input);
				} finally {
					input.close();
				}
				return ifh.getValue(fieldName);
			}
			return null;
		} catch (SecurityException e2) {
			e2.printStackTrace();
			return null;	
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;	
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;	
		} catch(Exception exx) {
			exx.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Scans ActivityManager's running-services list for an exact match on one fully qualified
	 * service class name and returns true at the first match.
	 */
	static public boolean isReplicatorServiceRunning(Context ctx) {
		
	    ActivityManager manager = 
	    		(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> services = 
	    		manager.getRunningServices(Integer.MAX_VALUE);
	    for (int i = 0;i < services.size(); i++) {
	        if ("com.pelvera.replicator.ReplicatorService".
	        		equals(services.get(i).service.getClassName())) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Logs p, then a table of heap figures from Runtime. Used memory is total minus free, and each
	 * byte count is divided by 1024 with truncation: 65536 KB total and 16384 KB free give 49152
	 * KB used. "% 8d" pads each number to 8 columns, with a leading space for non-negative values.
	 */
	static public void TrackMemory(String p) {
		
		Utils.DebugLog("Memory Tracer", p);
		
		long totalused = 0;
		long totalFree, totalAllocate, totalheap;

		StringBuilder bld = new StringBuilder();
		bld.append("Total Used   Total Free    Total Allocate   Total Heap\r\n");
		
		totalAllocate = Runtime.getRuntime().totalMemory();
		totalFree = Runtime.getRuntime().freeMemory();
		totalheap = Runtime.getRuntime().maxMemory();
		
		totalused = totalAllocate - totalFree;
		
		// Total Used
		bld.append(String.format("% 8d KB ",totalused / 1024));

		// Total Free 
		bld.append(String.format("% 8d KB ",totalFree / 1024));
		
		// Total Allocate 
		bld.append(String.format("% 8d KB ",totalAllocate / 1024));
		
		// Total Heap 
		bld.append(String.format("% 8d KB ",totalheap / 1024));	

		Utils.DebugLog("Memory Tracer", bld.toString());
		bld.setLength(0);
	}
}

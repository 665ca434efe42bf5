package com.pelvera;

public final class R {
    public static final class anim {
        /**  Alpha 60%
         */
        public static final int alpha_60=0x7f040000;
        /**  Alpha from entering
         */
        public static final int alpha_in=0x7f040001;
        /**  Alpha from exit
         */
        public static final int alpha_out=0x7f040002;
        /**  Push up from bottom
         */
        public static final int push_up_in=0x7f040003;
        /**  Push up out from bottom
         */
        public static final int push_up_out=0x7f040004;
        /**  Zoom and rotate from entering
         */
        public static final int rotate_in=0x7f040005;
        /**  Zoom and rotate from exit
         */
        public static final int rotate_out=0x7f040006;
        /**  Slide from right to left
         */
        public static final int to_left=0x7f040007;
        /**  Slide from right to left out
         */
        public static final int to_left_out=0x7f040008;
        /**  Slide from left to right
         */
        public static final int to_right=0x7f040009;
        /**  Slide from left to right out
         */
        public static final int to_right_out=0x7f04000a;
        /**  Zoom to enter
         */
        public static final int zoom_enter=0x7f04000b;
        /**  Zoom to exit
         */
        public static final int zoom_exit=0x7f04000c;
    }
    public static final class attr {
    }
    public static final class color {
        /**  White
         */
        public static final int white=0x7f060000;
        /**  Black
         */
        public static final int black=0x7f060001;
        /**  Blue
         */
        public static final int blue=0x7f060002;
        /**  Opaque
         */
        public static final int opaque=0x7f060003;
        /**  Brown
         */
        public static final int brown=0x7f060004;
        /**  Custom1
         */
        public static final int custom1=0x7f060005;
        /**  Custom2
         */
        public static final int custom2=0x7f060006;
        /**  Custom3
         */
        public static final int custom3=0x7f060007;
        /**  Transparent
         */
        public static final int transparent=0x7f060008;
        /**  Custom4
         */
        public static final int custom4=0x7f060009;
    }
    public static final class drawable {
        /**  Add item to list
         */
        public static final int add_button=0x7f020000;
        /**  Add button
         */
        public static final int add_button_48=0x7f020001;
        /**  Add
         */
        public static final int add_event_48=0x7f020002;
        /**  Attachement
         */
        public static final int attachement=0x7f020003;
        /**  Scanner not ok
         */
        public static final int obsara_no=0x7f020004;
        /**  Scanner ok
         */
        public static final int obsara_ok=0x7f020005;
        public static final int bkedit=0x7f020006;
        public static final int bkeditnosel=0x7f020007;
        public static final int bkeditselect=0x7f020008;
        public static final int bkwidget=0x7f020009;
        public static final int blue_arrow_down=0x7f02000a;
        public static final int bottom_switcher_filter=0x7f02000b;
        /**  Button template skin
         */
        public static final int buttontemplate=0x7f02000c;
        /**  Black and white down style
         */
        public static final int bw_arrow_down=0x7f02000d;
        /**  Black and white down click style
         */
        public static final int bw_arrow_down_click=0x7f02000e;
        /**  Calendar selection day
         */
        public static final int calendar_selection_day_48=0x7f02000f;
        /**  Calendar selection month option
         */
        public static final int calendar_selection_month_48=0x7f020010;
        /**  Calendar selection week
         */
        public static final int calendar_selection_week_48=0x7f020011;
        /**  Camera Flash
         */
        public static final int camera_flash=0x7f020012;
        public static final int camerabt=0x7f020013;
        public static final int camerabtclick=0x7f020014;
        /**  Camara icon button
         */
        public static final int camerabutton=0x7f020015;
        /**  Generic cancel
         */
        public static final int cancel=0x7f020016;
        public static final int check=0x7f020017;
        /**  Checkbox Check
         */
        public static final int chk_check=0x7f020018;
        public static final int chk_check2=0x7f020019;
        /**  Checkbox Uncheck
         */
        public static final int chk_uncheck=0x7f02001a;
        public static final int chk_uncheck2=0x7f02001b;
        public static final int click=0x7f02001c;
        /**  Custom tabs with text as background
         */
        public static final int customtabview=0x7f02001d;
        /**  Edit Attach button background
         */
        public static final int editattachselector=0x7f02001e;
        /**  Combo button template skin
         */
        public static final int editcomboselector=0x7f02001f;
        /**  Date button skin
         */
        public static final int editdateselector=0x7f020020;
        /**  Edit text template
         */
        public static final int edittextframe=0x7f020021;
        /**  Edit text template select
         */
        public static final int edittextframeselect=0x7f020022;
        /**  Time button template skin
         */
        public static final int edittimeselector=0x7f020023;
        /**  Eventoday background title
         */
        public static final int eventdaytitlebk=0x7f020024;
        /**  Eye put down
         */
        public static final int eye_down=0x7f020025;
        /**  Eye put up
         */
        public static final int eye_up=0x7f020026;
        /**  Default folder image
         */
        public static final int foldericon=0x7f020027;
        /**  Button skin for list view
         */
        public static final int folderlist=0x7f020028;
        /**  Folder up icon
         */
        public static final int folderup=0x7f020029;
        /**  Gallery selector gradient
         */
        public static final int galleryview=0x7f02002a;
        /**  Google Maps
         */
        public static final int google_maps=0x7f02002b;
        /**  Google Maps 48
         */
        public static final int google_maps48=0x7f02002c;
        /**  Button skin for grid view
         */
        public static final int gridview=0x7f02002d;
        /**  New
         */
        public static final int ic_adddoc_48=0x7f02002e;
        /**  Go right Icon
         */
        public static final int ic_right_48=0x7f02002f;
        public static final int icon=0x7f020030;
        /**  Calendar put down
         */
        public static final int icon_calendar_down=0x7f020031;
        /**  Calendar put up
         */
        public static final int icon_calendar_up=0x7f020032;
        public static final int iconcgs=0x7f020033;
        public static final int icongenerali=0x7f020034;
        public static final int iconperitos=0x7f020035;
        public static final int iconuniversia=0x7f020036;
        public static final int iconzonaazul=0x7f020037;
        public static final int info=0x7f020038;
        public static final int ir=0x7f020039;
        /**  Is a file
         */
        public static final int isfile=0x7f02003a;
        /**  Is a folder
         */
        public static final int isfolder=0x7f02003b;
        /**  Is a image
         */
        public static final int isimage=0x7f02003c;
        /**  Is a video
         */
        public static final int isvideo=0x7f02003d;
        /**  Keyboard icon
         */
        public static final int keyboard=0x7f02003e;
        /**  New label template
         */
        public static final int labelbackground=0x7f02003f;
        /**  Left arrow
         */
        public static final int left_arrow=0x7f020040;
        /**  Left tab background
         */
        public static final int left_white_tab=0x7f020041;
        /**  Left tab background unselected
         */
        public static final int left_white_tab_noselected=0x7f020042;
        /**  Image button template skin
         */
        public static final int listselectortemplate=0x7f020043;
        /**  Camera Live Icon
         */
        public static final int live_icon=0x7f020044;
        /**  Login
         */
        public static final int login=0x7f020045;
        /**  Colleccion background
         */
        public static final int maincollectionlistview=0x7f020046;
        public static final int mapcol=0x7f020047;
        /**  Menu default background
         */
        public static final int menus_defaultbackground=0x7f020048;
        /**  Vertical popup menu item backgrground
         */
        public static final int menus_verticalmenuitembk=0x7f020049;
        /**  Vertical tab background
         */
        public static final int menus_verticaltabitembk=0x7f02004a;
        /**  Message box background
         */
        public static final int messageboxbk=0x7f02004b;
        /**  Minus
         */
        public static final int minus=0x7f02004c;
        /**  Minus
         */
        public static final int minus_img=0x7f02004d;
        /**  Morecords
         */
        public static final int morecords=0x7f02004e;
        /**  No picture
         */
        public static final int no_picture=0x7f02004f;
        /**  No video
         */
        public static final int no_video=0x7f020050;
        /**  Notification warn
         */
        public static final int notify=0x7f020051;
        /**  Notification background
         */
        public static final int notifybk=0x7f020052;
        /**  Notification item
         */
        public static final int notifyitembk=0x7f020053;
        /**  Generic ok
         */
        public static final int ok=0x7f020054;
        /**  Pannel background
         */
        public static final int panelframe=0x7f020055;
        /**  Pause Video
         */
        public static final int pause=0x7f020056;
        /**  Phone
         */
        public static final int phone=0x7f020057;
        public static final int photoshutbt=0x7f020058;
        public static final int photoshutbthr=0x7f020059;
        public static final int photoshutbton=0x7f02005a;
        public static final int photoshutbtonhr=0x7f02005b;
        /**  Photo Shoot button
         */
        public static final int photoshutbutton=0x7f02005c;
        /**  Play Video
         */
        public static final int play=0x7f02005d;
        /**  Play Video
         */
        public static final int play_video=0x7f02005e;
        /**  Plus
         */
        public static final int plus=0x7f02005f;
        /**  Transparent pixel
         */
        public static final int pxtransp=0x7f020060;
        /**  Refresh
         */
        public static final int refresh_icon=0x7f020061;
        /**  Repetition
         */
        public static final int repeat=0x7f020062;
        /**  Replicator background
         */
        public static final int replicator=0x7f020063;
        /**  Right tab background
         */
        public static final int right_white_tab=0x7f020064;
        /**  Right tab background unselected
         */
        public static final int right_white_tab_noselected=0x7f020065;
        /**  Search icon
         */
        public static final int search_icon2_48=0x7f020066;
        /**  Search icon
         */
        public static final int search_icon_72=0x7f020067;
        public static final int sign=0x7f020068;
        /**  Signature button
         */
        public static final int signbutton=0x7f020069;
        /**  Signature button on click
         */
        public static final int signclick=0x7f02006a;
        /**  Sort list ascending
         */
        public static final int sortasc=0x7f02006b;
        public static final int sortascnosel=0x7f02006c;
        /**  Sort button
         */
        public static final int sortbutton=0x7f02006d;
        /**  Sort list descending
         */
        public static final int sortdesc=0x7f02006e;
        public static final int sortdescnosel=0x7f02006f;
        public static final int splash=0x7f020070;
        /**  Stop Video
         */
        public static final int stop=0x7f020071;
        /**  Center tab background
         */
        public static final int tab_top_center=0x7f020072;
        /**  Left tab
         */
        public static final int tab_top_left=0x7f020073;
        /**  Left tab more tabs
         */
        public static final int tab_top_left_more=0x7f020074;
        /**  Tab background no action after click
         */
        public static final int tab_top_notap=0x7f020075;
        /**  Right tab background
         */
        public static final int tab_top_right=0x7f020076;
        /**  Right tab background more tabs
         */
        public static final int tab_top_right_more=0x7f020077;
        /**  Button skin for header
         */
        public static final int tabheaderbutton=0x7f020078;
        /**  Center tab background
         */
        public static final int tap_top_center=0x7f020079;
        /**  Left tab background
         */
        public static final int tap_top_left=0x7f02007a;
        /**  Left tab background more tabs
         */
        public static final int tap_top_left_more=0x7f02007b;
        /**  Right tab background
         */
        public static final int tap_top_right=0x7f02007c;
        /**  Right tab background more tabs
         */
        public static final int tap_top_right_more=0x7f02007d;
        /**  Clock
         */
        public static final int time_track_icon=0x7f02007e;
        /**  Time track icon put down
         */
        public static final int time_track_icon_down=0x7f02007f;
        /**  Transparent background
         */
        public static final int transparentbk=0x7f020080;
        public static final int triple_arrow_right=0x7f020081;
        /**  Undo icon
         */
        public static final int undo_icon=0x7f020082;
        /**  Undo nosel
         */
        public static final int undo_nosel=0x7f020083;
        /**  Camera
         */
        public static final int videocamera=0x7f020084;
        public static final int xoneicon=0x7f020085;
        public static final int zonazul=0x7f020086;
    }
    public static final class id {
        public static final int Button01=0x7f08007c;
        public static final int FrameLayout01=0x7f08007a;
        public static final int HorizontalScrollView01=0x7f08005c;
        public static final int ImageButton01=0x7f08001e;
        public static final int ImageView01=0x7f08007b;
        public static final int LinearLayout01=0x7f080020;
        public static final int LinearLayout02=0x7f0800a4;
        public static final int LinearLayout03=0x7f0800a7;
        public static final int MenuItemData=0x7f080003;
        /**  Menu list header id
         */
        public static final int MenuListItems=0x7f080004;
        public static final int mainlist=0x7f080006;
        public static final int verticlalistview=0x7f080007;
        public static final int ScrollView01=0x7f080082;
        public static final int ProgressBar01=0x7f080063;
        public static final int RelativeLayout01=0x7f080037;
        public static final int SortListView=0x7f080005;
        public static final int TextView01=0x7f080043;
        public static final int TextView02=0x7f0800c5;
        public static final int TextView03=0x7f0800b6;
        public static final int TextView06=0x7f0800bd;
        public static final int animatorview=0x7f080025;
        public static final int asfilterbutton=0x7f08000c;
        public static final int asfiltercontentLayout=0x7f08000b;
        public static final int asfilterslideHandleButton=0x7f08000a;
        public static final int asfiltersliding=0x7f080009;
        public static final int caledarbutton=0x7f080011;
        public static final int calendardayeventview=0x7f080002;
        /**  Fixed column with current day numer
         */
        public static final int calendarfixcolumnnumber=0x7f08000d;
        /**  Fixed header with day name
         */
        public static final int calendarfixheaderdayname=0x7f08000e;
        public static final int calendarfixheaderdaynumber=0x7f08000f;
        /**  Calendar frame
         */
        public static final int calendarframe=0x7f080000;
        /**  Calendar header
         */
        public static final int calendarheader=0x7f080001;
        public static final int calendarheadertext=0x7f080015;
        public static final int calendarheadertext2=0x7f08001a;
        public static final int calendarnew=0x7f080014;
        /**  Calendar header next
         */
        public static final int calendarnext=0x7f080018;
        public static final int calendarprev=0x7f080013;
        public static final int calendarsel1=0x7f080016;
        public static final int calendarsel2=0x7f080017;
        public static final int calendarviewheaderline1=0x7f080012;
        public static final int calendarviewheaderline2=0x7f080019;
        public static final int calendarviewport=0x7f080010;
        public static final int camerapreview=0x7f08001b;
        /**  Shut button bar
         */
        public static final int camerashutbar=0x7f08001c;
        /**  Shut button
         */
        public static final int camerashutbutton=0x7f08001d;
        public static final int click_item=0x7f080008;
        /**  Header main view for list
         */
        public static final int contentheader=0x7f080021;
        public static final int contentheadernewbutton=0x7f08003b;
        /**  Content Refresh
         */
        public static final int contentheaderrefresh=0x7f08003c;
        public static final int contentnewobjectbutton=0x7f080023;
        public static final int contentnewobjecttext=0x7f080024;
        /**  Header refresh button
         */
        public static final int contentrefresh=0x7f080022;
        public static final int curlview=0x7f080026;
        public static final int dayeventplace=0x7f08002e;
        public static final int dayeventsubject=0x7f080029;
        public static final int dayeventtimefrom=0x7f08002b;
        public static final int dayeventtimes=0x7f08002a;
        public static final int dayeventtimeto=0x7f08002d;
        /**  Calendar event view title
         */
        public static final int dayeventtitle=0x7f080027;
        public static final int linearLayout1=0x7f080028;
        public static final int textView1=0x7f08002c;
        public static final int editattcancel=0x7f080033;
        public static final int editattframe=0x7f08002f;
        public static final int editattlabel=0x7f080030;
        public static final int editatttext=0x7f080031;
        public static final int editattviewbutton=0x7f080032;
        public static final int editcheckbox=0x7f08001f;
        public static final int editcombobox=0x7f080035;
        public static final int editcombobutton=0x7f080039;
        public static final int editcombolabel=0x7f080036;
        public static final int editcombotel=0x7f08003a;
        public static final int editcombotext=0x7f080038;
        public static final int editdatebutton=0x7f080040;
        public static final int editdatelabel=0x7f08003e;
        public static final int editdatetext=0x7f08003f;
        public static final int editdelete=0x7f08006a;
        /**  Extra button
         */
        public static final int editextrabt=0x7f08006c;
        public static final int editimgframe=0x7f080044;
        public static final int editinlineinput=0x7f080046;
        public static final int editinlinekeyboardbt=0x7f080045;
        public static final int editinlinelistview=0x7f080048;
        public static final int editinlinetitle=0x7f080047;
        public static final int editlabel=0x7f080068;
        public static final int editmain=0x7f08006d;
        public static final int editmainframe=0x7f080061;
        /**  Main container view
         */
        public static final int editmainview=0x7f080060;
        public static final int editmapcollbutton=0x7f08004d;
        public static final int editmapcolldelete=0x7f08004e;
        /**  Map coll label
         */
        public static final int editmapcolllabel=0x7f08004a;
        public static final int editmapcolltext=0x7f08004c;
        public static final int editmapcollundo=0x7f08004f;
        /**  Call button action
         */
        public static final int editmapcoltel=0x7f080050;
        public static final int mapcollayout=0x7f08004b;
        public static final int editphotoatt=0x7f080058;
        public static final int editphotoclear=0x7f080057;
        public static final int editphotoimg=0x7f080054;
        public static final int editphotoshut=0x7f080056;
        public static final int editphototext=0x7f080055;
        public static final int editslidebutton=0x7f08005b;
        public static final int editslidegallery=0x7f080059;
        public static final int editslidegrid=0x7f08005a;
        public static final int edittextbox=0x7f08003d;
        public static final int edittimebutton=0x7f080042;
        public static final int edittimetext=0x7f080041;
        public static final int editundo=0x7f08006b;
        public static final int editvideoimg=0x7f08005f;
        public static final int editviewbutton=0x7f080034;
        public static final int editviewlabel=0x7f080049;
        /**  Main loading progress bar
         */
        public static final int editviewlyloading=0x7f080062;
        public static final int editviewmaintxt=0x7f080064;
        public static final int tabsheader=0x7f080065;
        public static final int tabcontent=0x7f080066;
        public static final int infoicon=0x7f080067;
        public static final int edittext=0x7f080069;
        public static final int editwebviewframe=0x7f08006f;
        public static final int filebrowserextrabt=0x7f080074;
        public static final int filebrowsergrid=0x7f080075;
        public static final int filebrowserheader=0x7f080071;
        public static final int filebrowserlistbt=0x7f080073;
        public static final int filebrowserupbt=0x7f080072;
        public static final int signclear=0x7f080077;
        public static final int signgesture=0x7f080079;
        public static final int signok=0x7f080078;
        public static final int signtext=0x7f080076;
        public static final int webviewprogress=0x7f080070;
        public static final int frameweb=0x7f08006e;
        public static final int webviewplayer=0x7f08005d;
        public static final int videoplayer=0x7f08005e;
        public static final int hsview=0x7f080051;
        public static final int hscontent=0x7f080052;
        public static final int mapviewbt=0x7f080053;
        public static final int mainlistitemview=0x7f080091;
        public static final int surface=0x7f080092;
        public static final int loadappmain=0x7f08007d;
        public static final int loadappsplash=0x7f08007e;
        /**  Splash video
         */
        public static final int loadappvideo=0x7f08007f;
        /**  Texto application init message
         */
        public static final int loadappmessage=0x7f080080;
        /**  Progressbar for init app
         */
        public static final int loadappprogress=0x7f080081;
        public static final int password_edit=0x7f080086;
        public static final int password_view=0x7f080085;
        public static final int username_edit=0x7f080084;
        public static final int username_view=0x7f080083;
        public static final int mainview=0x7f080087;
        public static final int footerimg=0x7f080088;
        public static final int footertxt=0x7f080089;
        public static final int mainlistview=0x7f08008a;
        public static final int mainlistheaderrefresh=0x7f08008b;
        public static final int mainlistheadernew=0x7f08008c;
        public static final int mainlistheadersearchbutton=0x7f08008d;
        public static final int mainlistheadersort=0x7f08008e;
        public static final int mainlistheadersearchtext=0x7f08008f;
        public static final int mainlistheaderitems=0x7f080090;
        public static final int menusitemicon=0x7f080093;
        public static final int menusitemtext=0x7f080094;
        public static final int menusnexttab=0x7f080095;
        public static final int menusprevtab=0x7f080096;
        public static final int menustexttab=0x7f080097;
        public static final int menutabheaderscrollview=0x7f080098;
        public static final int menutableftimage=0x7f080099;
        public static final int menutabnoselleft=0x7f08009c;
        public static final int menutabnoselright=0x7f08009e;
        public static final int menutabnoseltextview=0x7f08009d;
        public static final int menutabrightimage=0x7f08009b;
        public static final int menutabtextview=0x7f08009a;
        public static final int rlmsg=0x7f08009f;
        public static final int mbcancel=0x7f0800aa;
        public static final int mbframe=0x7f0800a0;
        public static final int mbicon=0x7f0800a1;
        public static final int mbmessage=0x7f0800a5;
        public static final int mbnegative=0x7f0800a9;
        public static final int mbpositive=0x7f0800a8;
        public static final int mbseparator=0x7f0800a3;
        public static final int mbtitle=0x7f0800a2;
        public static final int mbtxtinput=0x7f0800a6;
        public static final int ntitemimg=0x7f0800ad;
        public static final int ntitemtext=0x7f0800ae;
        public static final int notifytitle=0x7f0800af;
        /**  Notify list
         */
        public static final int notifylist=0x7f0800b1;
        public static final int notifyhidebt=0x7f0800b2;
        public static final int onecolumnimg=0x7f0800b3;
        public static final int onecolumntxt=0x7f0800b4;
        public static final int multicolumnimg=0x7f0800ab;
        public static final int multicolumntxt=0x7f0800ac;
        public static final int framelist=0x7f0800b0;
        public static final int repconversion=0x7f0800b5;
        public static final int repconlicense=0x7f0800b7;
        public static final int surface_view=0x7f0800c3;
        public static final int img=0x7f0800c4;
        public static final int rx=0x7f0800c7;
        public static final int tx=0x7f0800c6;
        public static final int item01=0x7f0800c8;
        public static final int mainmenumode=0x7f0800ca;
        public static final int mainmenuinfo=0x7f0800c9;
        public static final int mainmenuback=0x7f0800cb;
        public static final int mainmenuquit=0x7f0800cc;
        /**  Server connection data
         */
        public static final int repconserver=0x7f0800b8;
        /**  Start replicator button and status info
         */
        public static final int repconstartrep=0x7f0800b9;
        /**  Number of received bytes
         */
        public static final int repconrec=0x7f0800ba;
        /**  Number of sended bytes
         */
        public static final int repconsend=0x7f0800bb;
        /**  Number of pendent bytes
         */
        public static final int repconpend=0x7f0800bc;
        /**  Log message
         */
        public static final int repconlstmsg=0x7f0800be;
        public static final int sortitemtext=0x7f0800c0;
        public static final int sortitemcheck=0x7f0800bf;
        /**  Descending order image
         */
        public static final int sortitemdesc=0x7f0800c2;
        /**  Ascending order image
         */
        public static final int sortitemasc=0x7f0800c1;
    }
    public static final class layout {
        public static final int asfiltertemplate=0x7f030000;
        public static final int calendarfixcolumn=0x7f030001;
        /**  Calendar fix header
         */
        public static final int calendarfixheader=0x7f030002;
        /**  Calendarview skin
         */
        public static final int calendarview=0x7f030003;
        /**  Calendar header
         */
        public static final int calendarviewheader=0x7f030004;
        /**  Camera Main view
         */
        public static final int cameramain=0x7f030005;
        public static final int checkboxtemplate=0x7f030006;
        public static final int contentlistitemview=0x7f030007;
        /**  Content for new object
         */
        public static final int contentnewobject=0x7f030008;
        /**  Animation engine
         */
        public static final int curlviewanimatorlayout=0x7f030009;
        /**  Custom corners
         */
        public static final int customcorners=0x7f03000a;
        /**  View for calendar event
         */
        public static final int dayevent=0x7f03000b;
        /**  Edit attach document template
         */
        public static final int editattachtemplate=0x7f03000c;
        public static final int editbuttontemplate=0x7f03000d;
        /**  ComboBox
         */
        public static final int editcombotemplate=0x7f03000e;
        /**  Main content for default edit record
         */
        public static final int editcontenttemplate=0x7f03000f;
        /**  EditTemplate custom frame
         */
        public static final int editcustomframe=0x7f030010;
        /**  Date templete items
         */
        public static final int editdatetemplate=0x7f030011;
        public static final int editimgtemplate=0x7f030012;
        public static final int editinlinecustom=0x7f030013;
        /**  Layout template for label template
         */
        public static final int editlabeltemplate=0x7f030014;
        public static final int editmapcolltemplate=0x7f030015;
        /**  Map slide layout
         */
        public static final int editmapslidetemplate=0x7f030016;
        /**  View map button
         */
        public static final int editmapviewbt=0x7f030017;
        public static final int editphototemplate=0x7f030018;
        public static final int editslidecontenttemplate=0x7f030019;
        public static final int editslideframe=0x7f03001a;
        /**  Main tab header template
         */
        public static final int edittabview=0x7f03001b;
        /**  Video edition view
         */
        public static final int editvideotemplate=0x7f03001c;
        public static final int editview=0x7f03001d;
        /**  Edit items for editview
         */
        public static final int editviewitems=0x7f03001e;
        /**  Main edition scroll view
         */
        public static final int editviewmain=0x7f03001f;
        /**  Edit webview area
         */
        public static final int editwebviewtemplate=0x7f030020;
        /**  Custom file browser interface
         */
        public static final int filebrowser=0x7f030021;
        public static final int filterbutton=0x7f030022;
        public static final int filtercheckboxtemplate=0x7f030023;
        public static final int filtercombotemplate=0x7f030024;
        public static final int filterdatetemplate=0x7f030025;
        public static final int filterviewitems=0x7f030026;
        public static final int gesturemain=0x7f030027;
        public static final int horizontaltabheader=0x7f030028;
        public static final int linearlayouttemplate=0x7f030029;
        public static final int listviewlinearlayout=0x7f03002a;
        /**  App init
         */
        public static final int loadapp=0x7f03002b;
        /**  Login
         */
        public static final int login=0x7f03002c;
        /**  Main list
         */
        public static final int main=0x7f03002d;
        public static final int mainfooter=0x7f03002e;
        public static final int mainlistcollection=0x7f03002f;
        /**  List header
         */
        public static final int mainlistheader=0x7f030030;
        public static final int mainlistitemview=0x7f030031;
        /**  Media player engine
         */
        public static final int mediaplayer=0x7f030032;
        /**  Grid menu
         */
        public static final int menus_gridmenuitem=0x7f030033;
        /**  Vertical menu items
         */
        public static final int menus_verticalmenuitem=0x7f030034;
        /**  Vertical menu tab item
         */
        public static final int menus_verticaltabitem=0x7f030035;
        public static final int menustabsheader=0x7f030036;
        public static final int menustabstab=0x7f030037;
        public static final int menustabstabnoselected=0x7f030038;
        /**  Simple box template
         */
        public static final int messagebox=0x7f030039;
        public static final int multicolumn=0x7f03003a;
        public static final int notifyitem=0x7f03003b;
        public static final int notifylayout=0x7f03003c;
        public static final int onecolumn=0x7f03003d;
        public static final int panel=0x7f03003e;
        public static final int prueba=0x7f03003f;
        public static final int replicaconsole=0x7f030040;
        public static final int simple_list_item_1=0x7f030041;
        public static final int simple_list_item_single_choice=0x7f030042;
        public static final int sorttemplateitem=0x7f030043;
        public static final int testframelayout=0x7f030044;
        public static final int textviewtemplate=0x7f030045;
        public static final int updateapp=0x7f030046;
        public static final int videoview=0x7f030047;
        public static final int widgetlayout=0x7f030048;
    }
    public static final class menu {
        /**  Shows on the Editing menu.
         */
        public static final int editmenu=0x7f090002;
        public static final int mainmenu=0x7f090003;
        public static final int menu_save=0x7f090000;
        public static final int menu_save_quit=0x7f090001;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int hello=0x7f070000;
        /**  Message about type of connection
         */
        public static final int cellphoneconnected=0x7f070002;
        /**  Message about type of connection
         */
        public static final int wificonnected=0x7f070003;
        /**  Message about type of connection
         */
        public static final int nocellphoneconnected=0x7f070004;
        /**  Message about type of connection
         */
        public static final int nowificonnected=0x7f070005;
        /**  Message about type of connection
         */
        public static final int nosim=0x7f070006;
        /**  Message about type of connection
         */
        public static final int sim=0x7f070007;
        /**  Message about type of connection
         */
        public static final int net=0x7f070008;
        public static final int noconnected=0x7f070009;
        public static final int startconnection=0x7f07000a;
        public static final int noserver1=0x7f07000b;
        public static final int noserverurl=0x7f07000c;
        public static final int tryconnect=0x7f07000d;
        public static final int sendoper=0x7f07000e;
        public static final int recoper=0x7f07000f;
        public static final int xmlrpc_timeout=0x7f070010;
        /**  Message when no data exists server
         */
        public static final int xmlrpc_nodata=0x7f070011;
        public static final int week=0x7f070012;
        public static final int login_title=0x7f070013;
        public static final int user_collection=0x7f070014;
        public static final int userid=0x7f070015;
        public static final int userlabel=0x7f070016;
        /**  Default license file name
         */
        public static final int license_file=0x7f070017;
        /**  Global title for button
         */
        public static final int aceptar=0x7f070018;
        public static final int background=0x7f07001a;
        /**  Global title for button
         */
        public static final int quit=0x7f070019;
        /**  Global title for button
         */
        public static final int modegrid=0x7f07001b;
        /**  Global title for button
         */
        public static final int modelist=0x7f07001c;
        /**  Global title for button
         */
        public static final int info=0x7f07001d;
        /**  Global title for button
         */
        public static final int save=0x7f07001e;
        /**  Global title for button
         */
        public static final int saveandquit=0x7f07001f;
        /**  Global title for button
         */
        public static final int cancel=0x7f070021;
        /**  Global title for button
         */
        public static final int no=0x7f070023;
        /**  Global title for button
         */
        public static final int yes=0x7f070022;
        /**  Global title for button
         */
        public static final int ok=0x7f070020;
        /**  Global title for button
         */
        public static final int retry=0x7f070025;
        /**  Global title for button
         */
        public static final int ignore=0x7f070026;
        public static final int abort=0x7f070024;
        public static final int selectoption=0x7f070027;
        public static final int delete=0x7f07002a;
        public static final int deletequestion=0x7f07002b;
        public static final int edit=0x7f070028;
        public static final int view=0x7f070029;
        public static final int newnotify=0x7f07002d;
        public static final int viewmap=0x7f07002c;
        public static final int usererror=0x7f07002e;
        public static final int usererror_title=0x7f07002f;
        public static final int loading=0x7f070030;
        public static final int errorloading=0x7f070031;
        public static final int nodata=0x7f070032;
        public static final int noappinstalled=0x7f070033;
        public static final int replastmsg=0x7f070034;
        public static final int replicense=0x7f070035;
        public static final int reprec=0x7f070036;
        public static final int repsend=0x7f070037;
        public static final int reppend=0x7f070038;
        public static final int repnow=0x7f070039;
        public static final int replicaserver=0x7f07003a;
        public static final int openbd=0x7f07003c;
        public static final int bdnotfound=0x7f07003b;
        public static final int none_bonded=0x7f07003e;
        public static final int none_found=0x7f07003f;
        public static final int not_supported_request_code=0x7f070042;
        public static final int bluetooth_not_supported=0x7f070040;
        public static final int bluetooth_not_enabled=0x7f070041;
        public static final int disconnected=0x7f070043;
        public static final int connecting=0x7f070044;
        public static final int connected=0x7f070045;
        public static final int connect=0x7f070046;
        public static final int disconnect=0x7f070047;
        public static final int connect_disconnect_error=0x7f070048;
        public static final int autoconnect=0x7f070049;
        public static final int autoconnect_error=0x7f07004a;
        public static final int file_size_error=0x7f07004b;
        /**  Message Save change
         */
        public static final int save_change_message=0x7f07004c;
        /**  Save change title
         */
        public static final int save_change_title=0x7f07004d;
        public static final int ET1=0x7f07004e;
        public static final int ET2=0x7f07004f;
        public static final int notabfound=0x7f070050;
        public static final int mapsnotfound=0x7f070052;
        public static final int printpkgnotfound=0x7f070051;
        public static final int mappingnotfound=0x7f07003d;
    }
    public static final class xml {
        /**  Appwidget properties
         */
        public static final int widgetpinfo=0x7f050000;
    }
}

/*
 * A single Android activity drives a weather display built on the B4A runtime. On first layout it
 * creates the activity context, runs the process-wide and per-activity globals, and raises
 * activity_create, which loads three layouts, restores the saved city, and starts HTTP requests.
 * Responses stream into files keyed by task id (1 city search, 2 and 3 forecast) and are then
 * parsed with plain substring searches to fill labels, icons and an hourly chart. The static subs
 * reach the views through mostCurrent, so they only work while an instance is current. City
 * choice, unit and notify settings live in small internal files whose presence or content is read
 * back on each create.
 */
package it.lanronia.meteorealy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.admobwrapper.AdViewWrapper;
import anywheresoftware.b4a.agraham.reflection.Reflection;
import anywheresoftware.b4a.http.HttpClientWrapper;
import anywheresoftware.b4a.inappbilling3.BillingManager3;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.DialogResponse;
import anywheresoftware.b4a.keywords.constants.Gravity;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.CompoundButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.ImageViewWrapper;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.SocketWrapper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class main extends Activity implements B4AActivity {
    /**
     * Instance whose views the static subs operate on; set in onCreate and onResume and cleared in
     * onPause, so any sub that dereferences it while paused would fail.
     */
    public static main mostCurrent;
    /**
     * Guards WaitForLayout so the post-layout setup runs once per onCreate.
     */
    static boolean afterFirstLayout;
    /**
     * True until the first activity_create has been raised in this process; passed to it as the
     * first-time flag.
     */
    static boolean isFirst = true;
    /**
     * Makes initializeProcessGlobals run its body once per process, even across activity
     * recreation.
     */
    private static boolean processGlobalsRun = false;
    BALayout layout;
    /**
     * Process-level runtime context, created once when isFirst is true and reused by every later
     * instance.
     */
    public static BA processBA;
    /**
     * Activity-level context; stays null until afterFirstLayout, which onResume checks before
     * posting a resume event.
     */
    BA activityBA;
    ActivityWrapper _activity;
    /**
     * Created lazily by addMenuItem and read in onCreateOptionsMenu; null means no menu is
     * offered.
     */
    ArrayList<B4AMenuItem> menuItems;
    public static final boolean fullScreen = false;
    public static final boolean includeTitle = false;
    /**
     * Weak handle to the last instance paused without finishing, so a new onCreate can finish it.
     */
    public static WeakReference<Activity> previousOne;

    /**
     * Parallel phrase tables, one per language, looked up by a shared index in _translate; the
     * lists must stay aligned position for position.
     */
    public static List _l_it = null;
    public static List _l_de = null;
    public static List _l_fr = null;
    public static List _l_es = null;
    public static List _l_en = null;
    public static List _l_ru = null;
    public static List _l_ja = null;
    public static String _languagecode = "";
    /**
     * Current city name and id, persisted together as "name|id" in the current data file.
     */
    public static String _cityname = "";
    public static String _cityid = "";
    /**
     * Single HTTP client whose task ids route responses: 1 city search, 2 and 3 forecast data.
     */
    public static HttpClientWrapper _httpclient = null;
    public static boolean _purchased = false;
    /**
     * Internal file names for the active location; _buttonchange_click swaps them between the
     * first and second location pairs.
     */
    public static String _hourlyfilename = "";
    public static String _datafilename = "";
    public static BillingManager3 _billingmanager = null;
    public static String _billingkey = "";

    /**
     * Cached results of subExists lookups, filled on the first key event so the lookup is not
     * repeated per key.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;

    public Common __c = null;
    public PanelWrapper _panelcookies = null;
    public LabelWrapper _labelcitta = null;
    public EditTextWrapper _edittextcitta = null;
    public ButtonWrapper _buttoncitta = null;
    public ListViewWrapper _listcitta = null;
    public EditTextWrapper _edittext1 = null;
    public ButtonWrapper _setup = null;
    public PanelWrapper _panelcitta = null;
    public ButtonWrapper _buttonannulla = null;
    public PanelWrapper _panelmain = null;
    public LabelWrapper _label1 = null;
    public LabelWrapper _labelumidita = null;
    public LabelWrapper _labelsole = null;
    public ButtonWrapper _buttonrefresh = null;
    public CompoundButtonWrapper.ToggleButtonWrapper _togglebuttonnotify = null;
    public LabelWrapper _labelgradi = null;
    public LabelWrapper _labelvisibilita = null;
    public LabelWrapper _labelpressione = null;
    public LabelWrapper _labelsole2 = null;
    public LabelWrapper _labelvento = null;
    public ImageViewWrapper _image2 = null;
    public ImageViewWrapper _image3 = null;
    public ImageViewWrapper _image4 = null;
    public ImageViewWrapper _image5 = null;
    public LabelWrapper _ca2 = null;
    public LabelWrapper _ca3 = null;
    public LabelWrapper _ca4 = null;
    public LabelWrapper _ca5 = null;
    public LabelWrapper _labelclm = null;
    public CompoundButtonWrapper.ToggleButtonWrapper _toggleunita = null;
    public ButtonWrapper _buttonas = null;
    public ButtonWrapper _buttonchange = null;
    public PanelWrapper _panelorario = null;
    public CanvasWrapper _hourlychart = null;
    public AdViewWrapper _adview = null;
    public controlla _controller = null;
    public widget1 _widgetone = null;
    public widget2 _widgettwo = null;
    public widget3 _widgetthree = null;
    public widget4 _widgetfour = null;
    public widget5 _widgetfive = null;
    public widget6 _widgetsix = null;

    /**
     * Creates the process context on the very first run; on later runs finishes any stale previous
     * instance, then installs an empty BALayout and polls for its first measured size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFirst) {
            processBA = new BA(this.getApplicationContext(), null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.main");
            processBA.loadHtSubs(this.getClass());
            float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
            BALayout.setDeviceScale(deviceScale);
        } else if (previousOne != null) {
            Activity p = previousOne.get();
            if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
                p.finish();
            }
        }
        processBA.runHook("oncreate", this, null);
        // Window features must be requested before setContentView below, otherwise Android rejects
        // the request.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mostCurrent = this;
        // Drops the shared activity context so nothing uses an older instance's context before
        // afterFirstLayout builds a new one.
        processBA.sharedProcessBA.activityBA = null;
        layout = new BALayout(this);
        setContentView(layout);
        afterFirstLayout = false;
        // The layout has no size yet inside onCreate, so setup is deferred to WaitForLayout,
        // polled every 5 ms.
        BA.handler.postDelayed(new WaitForLayout(), 5);
    }

    /**
     * Items added here are turned into real menu entries only when onCreateOptionsMenu runs.
     */
    public void addMenuItem(B4AMenuItem item) {
        if (menuItems == null)
            menuItems = new ArrayList<B4AMenuItem>();
        menuItems.add(item);
    }

    /**
     * Re-posts itself every 5 ms while the layout width is still 0, then pins the layout params to
     * the measured size and runs afterFirstLayout; it stops silently when the setup already ran or
     * no instance is current.
     */
    private static class WaitForLayout implements Runnable {
        public void run() {
            if (afterFirstLayout)
                return;
            if (mostCurrent == null)
                return;

            if (mostCurrent.layout.getWidth() == 0) {
                BA.handler.postDelayed(this, 5);
                return;
            }
            mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
            mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
            afterFirstLayout = true;
            mostCurrent.afterFirstLayout();
        }
    }

    /**
     * Builds the activity context, runs process and activity globals, raises activity_create and
     * then activity_resume; ignored when another instance has become current since the poll was
     * scheduled.
     */
    private void afterFirstLayout() {
        if (this != mostCurrent)
            return;
        activityBA = new BA(this, layout, processBA, "it.lanronia.meteorealy", "it.lanronia.meteorealy.main");

        processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
        // Restarts view id numbering for the views this instance is about to create.
        ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
            if (isFirst)
                processBA.raiseEvent2(null, true, "SHELL", false);
            processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.main", processBA, activityBA, _activity, Common.Density, mostCurrent);
            _activity.reinitializeForShell(activityBA, "activity");
        }
        // Process globals must exist before the activity globals and create event, because
        // _activity_create reads the file names, HTTP client and billing manager they set.
        initializeProcessGlobals();
        initializeGlobals();

        BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
        isFirst = false;
        // activity_create can start another activity or pause this one, clearing mostCurrent; in
        // that case resume is not raised here and ResumeMessage handles it later.
        if (this != mostCurrent)
            return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu exists only from API 11, so it is reached by reflection and
        // failures are just logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Activity.class.getMethod("invalidateOptionsMenu").invoke(this, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enables the action bar home button only when a home-click handler exists, lets a hook take
     * over the menu, and returns false when no items were added so no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                        getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
        if (menuItems == null)
            return false;
        for (B4AMenuItem bmi : menuItems) {
            MenuItem mi = menu.add(bmi.title);
            if (bmi.drawable != null)
                mi.setIcon(bmi.drawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    if (bmi.addToBar) {
                        MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Event names are lowercased so the click raises the matching "<name>_click" sub
            // regardless of the case used when the item was added.
            mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
        }
        return true;
    }

    /**
     * Home presses are routed to activity_actionbarhomeclick; every other item falls back to the
     * platform, since normal items have their own click listeners.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            processBA.raiseEvent(null, "activity_actionbarhomeclick");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        processBA.runHook("onstart", this, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        processBA.runHook("onstop", this, null);
    }

    /**
     * Raised only when a handler exists, to avoid dispatch cost on every focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (processBA.subExists("activity_windowfocuschanged"))
            processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }

    private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
        private final String eventName;

        public B4AMenuItemsClickListener(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            processBA.raiseEvent(item.getTitle(), eventName + "_click");
            return true;
        }
    }

    public static Class<?> getObject() {
        return main.class;
    }

    /**
     * With no keypress handler every key goes to the platform. With one, Back on API 18 and later
     * is consumed at once and handled on a later message loop pass; other keys are handled
     * directly and passed on only when the handler returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (onKeySubExist == null)
            onKeySubExist = processBA.subExists("activity_keypress");
        if (onKeySubExist) {
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                HandleKeyDelayed hk = new HandleKeyDelayed();
                hk.kc = keyCode;
                BA.handler.post(hk);
                return true;
            } else {
                boolean res = new HandleKeyDelayed().runDirectly(keyCode);
                if (res)
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Carries the key code for the posted case; runDirectly treats a null or true handler result
     * as consumed, and for Back with a false result finishes the activity itself because the
     * platform never saw the key.
     */
    private class HandleKeyDelayed implements Runnable {
        int kc;

        public void run() {
            runDirectly(kc);
        }

        public boolean runDirectly(int keyCode) {
            Boolean res = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
            if (res == null || res == true) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
            return false;
        }
    }

    /**
     * Key-up is consumed when the handler returns null or true; false lets the platform process
     * it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (onKeyUpSubExist == null)
            onKeyUpSubExist = processBA.subExists("activity_keyup");
        if (onKeyUpSubExist) {
            Boolean res = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
            if (res == null || res == true)
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one, not the one that
        // first started the activity.
        this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
    }

    /**
     * Returns early when _activity is null, which happens if the activity pauses before its first
     * layout, so no pause event is raised for a never-created activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (_activity == null)
            return;
        Msgbox.dismiss(true);
        BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());

        processBA.setActivityPaused(true);
        // Clearing mostCurrent marks the app as not visible and makes posted ResumeMessage or
        // WaitForLayout runs for this instance return without acting.
        mostCurrent = null;
        // A pause without finishing keeps a weak handle so the next onCreate can finish this
        // instance instead of leaving two alive.
        if (!activityBA.activity.isFinishing())
            previousOne = new WeakReference<Activity>(this);
        Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        previousOne = null;
        processBA.runHook("ondestroy", this, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mostCurrent = this;
        Msgbox.isDismissing = false;
        // Posting defers the resume event until onResume has returned.
        if (activityBA != null) { // null until the first layout has completed
            ResumeMessage rm = new ResumeMessage(mostCurrent);
            BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
    }

    /**
     * Raises activity_resume only if the instance it was created for is still the current one when
     * it runs.
     */
    private static class ResumeMessage implements Runnable {
        private final WeakReference<Activity> activity;

        public ResumeMessage(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        public void run() {
            if (mostCurrent == null || mostCurrent != activity.get())
                return;
            processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (main) Resume **");
            processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[]) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results first to the runtime so its registered callbacks fire, then to hooks
        // with only the two codes.
        processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
    }

    /**
     * Raises the globals event by name, which resets the per-activity view wrappers.
     */
    private static void initializeGlobals() {
        processBA.raiseEvent2(null, true, "globals", false, (Object[]) null);
    }

    /**
     * True exactly when some instance is current, that is, resumed and not yet paused.
     */
    public static boolean isAnyActivityVisible() {
        boolean vis = false;
        vis = vis | (main.mostCurrent != null);
        return vis;
    }

    /**
     * Purchase state is the existence of a marker file that _manager_productconsumed writes after
     * a successful consume.
     */
    public static boolean _ispurchased() throws Exception {
        return File.Exists(File.getDirInternal(), "acquistato.txt");
    }

    /**
     * On first run it reads the device language and starts billing, whose events arrive in the
     * _manager_ subs. Each create then loads three layouts, adds a banner, translates labels,
     * shows any stored forecast, restores the city or opens the city panel, restores both toggles
     * from marker files, and starts the background service.
     */
    public static String _activity_create(boolean _firsttime) throws Exception {
        if (_firsttime) {
            _languagecode = _getdevicelanguage();
            _purchased = true;
            _billingmanager.Initialize(processBA, "Manager", _billingkey);
            _billingmanager.setDebugLogging(true);
        }
        mostCurrent._activity.LoadLayout("Main", mostCurrent.activityBA);
        mostCurrent._activity.LoadLayout("seleziona", mostCurrent.activityBA);
        mostCurrent._activity.LoadLayout("Orario", mostCurrent.activityBA);
        mostCurrent._adview.Initialize(mostCurrent.activityBA, "", "");
        // The 320 by 50 dip banner is centred at the bottom: left is half the width minus 160 dip,
        // top is full height minus 50 dip. At 1080 px wide and density 3, left is 540 - 480 = 60
        // px and width 960 px.
        mostCurrent._activity.AddView(mostCurrent._adview.getObject(),
                Common.PerXToCurrent(50.0F, mostCurrent.activityBA) - Common.DipToCurrent(160),
                Common.PerYToCurrent(100.0F, mostCurrent.activityBA) - Common.DipToCurrent(50),
                Common.DipToCurrent(320), Common.DipToCurrent(50));
        mostCurrent._adview.LoadAd();
        _translatelabels();
        _httpclient.Initialize("Http");
        // The stored forecast is parsed before any request so something shows offline or while the
        // network is slow.
        if (File.Exists(File.getDirInternal(), _hourlyfilename)) {
            _parseforecast(File.ReadString(File.getDirInternal(), _hourlyfilename));
        }
        if (File.Exists(File.getDirInternal(), _datafilename)) {
            // The data file must contain a '|', otherwise substring(0, -1) throws; "Rome|123"
            // gives name "Rome" and id "123", split at the first '|'.
            String _s = File.ReadString(File.getDirInternal(), _datafilename);
            _cityname = _s.substring(0, _s.indexOf("|"));
            _cityid = _s.substring(_s.indexOf("|") + 1);
            mostCurrent._setup.setText(_cityname);
            _loadweather(_cityid);
        } else {
            _cityname = "";
            _cityid = "";
            // With no saved city the selection panel is shown and the list and hidden raw-data
            // field are hidden until a search returns.
            mostCurrent._panelcitta.setVisible(true);
            mostCurrent._panelmain.setVisible(false);
            mostCurrent._label1.setText("");
            mostCurrent._listcitta.setVisible(false);
            mostCurrent._edittext1.setVisible(false);
            mostCurrent._edittextcitta.setText(_cityname);
        }
        // Toggle states come only from whether the marker files exist, not from their content.
        if (File.Exists(File.getDirInternal(), "toggle.txt")) {
            mostCurrent._togglebuttonnotify.setChecked(true);
        } else {
            mostCurrent._togglebuttonnotify.setChecked(false);
        }
        if (File.Exists(File.getDirInternal(), "fare.txt")) {
            mostCurrent._toggleunita.setChecked(true);
        } else {
            mostCurrent._toggleunita.setChecked(false);
        }
        // Started on every create, not only the first, so the service is running whenever the
        // activity is.
        Common.StartService(mostCurrent.activityBA, controlla.getObject());
        if (_firsttime) {
            // The consent notice is shown once per process, on the first create only.
            _showcookienotice();
        }
        return "";
    }

    public static String _activity_pause(boolean _userclosed) throws Exception {
        return "";
    }

    public static String _activity_resume() throws Exception {
        return "";
    }

    /**
     * Leaves the saved city unchanged and returns from the selection panel to the main panel.
     */
    public static String _buttonannulla_click() throws Exception {
        mostCurrent._panelcitta.setVisible(false);
        mostCurrent._panelmain.setVisible(true);
        mostCurrent._listcitta.setVisible(false);
        mostCurrent._edittext1.setVisible(false);
        return "";
    }

    /**
     * Opens a store web page through a VIEW intent; the system picks the handling app.
     */
    public static String _buttonas_click() throws Exception {
        IntentWrapper _intent1 = new IntentWrapper();
        _intent1.Initialize("android.intent.action.VIEW",
                "https://play.google.com/store/apps/developer?id=Example+Developer");
        Common.StartActivity(mostCurrent.activityBA, _intent1.getObject());
        return "";
    }

    /**
     * Toggles the hourly panel and, when it ends up visible and the hourly file exists, parses up
     * to eight forecast entries and draws them. The panel width is split into ninths: entry i sits
     * at (i + 1)/9, so eight entries span 1/9 to 8/9 along the line drawn at 100 dip.
     */
    public static String _buttonbrowser_click() throws Exception {
        CanvasWrapper.RectWrapper _r = new CanvasWrapper.RectWrapper();
        List _tempdata = new List();
        List _hourlabels = new List();
        List _templabels = new List();
        mostCurrent._panelorario.setVisible(Common.Not(mostCurrent._panelorario.getVisible()));
        if (File.Exists(File.getDirInternal(), "" + _hourlyfilename) && mostCurrent._panelorario.getVisible()) {
            mostCurrent._hourlychart.Initialize(mostCurrent._panelorario.getObject());
            _hourlabels.Initialize();
            _hourlabels.Clear();
            _tempdata.Initialize();
            _tempdata.Clear();
            _templabels.Initialize();
            _templabels.Clear();
            String _n = File.ReadString(File.getDirInternal(), "" + _hourlyfilename);
            // read at most eight hourly entries
            while (_n.indexOf("<time from=") > -1 && _hourlabels.getSize() < 8) {
                // Each pass cuts the text at the next entry, so the following search starts after
                // the current one and the loop ends when no entry remains.
                String _forecaststart = _n.substring(_n.indexOf("<time from="));
                String _hms = _forecaststart.substring(0, _forecaststart.indexOf(">"));
                _hms = _hms.substring(_hms.indexOf("") + 1);
                // Keeps the text before the next double quote, then its first five characters;
                // fewer than five characters makes substring throw.
                _hms = _hms.substring(0, _hms.indexOf("\"")).substring(0, 5);
                _n = _forecaststart.substring(_forecaststart.indexOf("<temperature unit"));
                // The offset of 7 skips "value" plus the '=' and opening quote, landing on the
                // first digit.
                int _valuestart = _n.indexOf("value") + 7;
                // The value is parsed as a double and truncated, so "21.8" gives 21.
                int _tempc = (int) Double.parseDouble(_n.substring(_valuestart,
                        _n.indexOf(BA.ObjectToString(Common.Chr(34)), _valuestart + 1))
                        .replace(BA.ObjectToString(Common.Chr(34)), ""));
                // With the unit toggle on, Celsius becomes Fahrenheit: 20 gives 20 * 1.8 + 32 =
                // 68.
                String _temp = mostCurrent._toggleunita.getChecked() ? BA.NumberToString(_tempc * 1.8 + 32.0) + ""
                        : BA.NumberToString(_tempc) + "";
                // Only the first two characters, the hour, label the axis; the marker code below
                // reads the first of them as a number.
                _hourlabels.Add(_hms.substring(0, 2));
                _tempdata.Add(Common.DipToCurrent(1) * _tempc);
                _templabels.Add(_temp);
            }
            _r.Initialize(Common.PerXToCurrent(0.0F, mostCurrent.activityBA),
                    Common.PerYToCurrent(0.0F, mostCurrent.activityBA),
                    Common.PerXToCurrent(100.0F, mostCurrent.activityBA),
                    Common.PerYToCurrent(100.0F, mostCurrent.activityBA));
            // Fills the whole panel as the chart background before lines, points and labels are
            // drawn on top.
            mostCurrent._hourlychart.DrawRect(_r.getObject(), Colors.RGB(143, 143, 255), true, Common.DipToCurrent(5));
            mostCurrent._hourlychart.DrawLine(
                    (float) (Common.PerXToCurrent(100.0F, mostCurrent.activityBA) / 9.0),
                    Common.DipToCurrent(100),
                    (float) (Common.PerXToCurrent(100.0F, mostCurrent.activityBA) / 9.0 * 8.0),
                    Common.DipToCurrent(100),
                    Colors.RGB(0, 0, 230), Common.DipToCurrent(3));
            mostCurrent._hourlychart.DrawText(mostCurrent.activityBA, "FORECAST FOR HOURS",
                    Common.PerXToCurrent(50.0F, mostCurrent.activityBA), Common.DipToCurrent(30),
                    TypefaceWrapper.DEFAULT_BOLD, 16.0F, Colors.RGB(153, 255, 153),
                    BA.getEnumFromString(Paint.Align.class, "CENTER"));
            for (int _i = 0; _i <= _hourlabels.getSize() - 1; _i++) {
                float _newx = (float) (Common.PerXToCurrent(100.0F, mostCurrent.activityBA) / 9.0 * (_i + 1));
                mostCurrent._hourlychart.DrawCircle(_newx, Common.DipToCurrent(100), Common.DipToCurrent(3),
                        Colors.LightGray, true, Common.DipToCurrent(1));
                mostCurrent._hourlychart.DrawText(mostCurrent.activityBA, BA.ObjectToString(_hourlabels.Get(_i)),
                        _newx, Common.DipToCurrent(80), TypefaceWrapper.DEFAULT_BOLD, 12.0F, Colors.Black,
                        BA.getEnumFromString(Paint.Align.class, "CENTER"));
                mostCurrent._hourlychart.DrawText(mostCurrent.activityBA, BA.ObjectToString(_templabels.Get(_i)),
                        _newx, Common.DipToCurrent(120), TypefaceWrapper.DEFAULT_BOLD, 14.0F, Colors.RGB(200, 200, 100),
                        BA.getEnumFromString(Paint.Align.class, "CENTER"));
            }
            // marker for the current time relative to the first forecast hour
            if (_hourlabels.getSize() > 0) {
                // Adding 24 before subtracting keeps the hour difference non-negative when the
                // clock hour is below the first label hour; % 24 below brings it back into 0 to
                // 23.
                int _hd = (int) (DateTime.GetHour(DateTime.getNow()) + 24 - BA.ObjectToNumber(_hourlabels.Get(0)));
                int _md = DateTime.GetMinute(DateTime.getNow());
                // One hour is a third of a column, width / 27, since 9 columns times 3 gives 27.
                double _deltal = Common.PerXToCurrent(100.0F, mostCurrent.activityBA) / 27.0;
                // The +3 starts hour 0 at the first point, 3/27 = 1/9 of the width. With first
                // label "09" at 10:30, hd = 10 + 24 - 9 = 25, 25 % 24 = 1, x = (0.5 + 1 + 3) *
                // w/27 = w/6, between the first and second points.
                float _newx = (float) ((_md / 60.0 + (_hd % 24 + 3)) * _deltal);
                mostCurrent._hourlychart.DrawCircle(_newx, Common.DipToCurrent(100), Common.DipToCurrent(5),
                        Colors.Red, true, Common.DipToCurrent(1));
            }
            // Forces the panel to redraw so the canvas drawing becomes visible.
            mostCurrent._panelorario.Invalidate();
            return "";
        }
        return "";
    }

    /**
     * Switches between the first and second location. Moving to "2" is allowed only when the
     * currently selected data file exists; otherwise the first pair stays and a help message is
     * shown. After switching, the new location's stored forecast and city are loaded exactly as in
     * _activity_create.
     */
    public static String _buttonchange_click() throws Exception {
        mostCurrent._panelorario.setVisible(false);
        if (mostCurrent._buttonchange.getText().equals("1")) {
            if (File.Exists(File.getDirInternal(), _datafilename)) {
                mostCurrent._buttonchange.setText("2");
                _hourlyfilename = "tempo2.txt";
                _datafilename = "dati2.txt";
            } else {
                mostCurrent._buttonchange.setText("1");
                _hourlyfilename = "tempo.txt";
                _datafilename = "dati.txt";
                Common.Msgbox("Please setup before the primary location", "HELP", mostCurrent.activityBA);
            }
        } else {
            mostCurrent._buttonchange.setText("1");
            _hourlyfilename = "tempo.txt";
            _datafilename = "dati.txt";
        }
        if (File.Exists(File.getDirInternal(), _hourlyfilename)) {
            _parseforecast(File.ReadString(File.getDirInternal(), _hourlyfilename));
        }
        if (File.Exists(File.getDirInternal(), _datafilename)) {
            String _s = File.ReadString(File.getDirInternal(), _datafilename);
            _cityname = _s.substring(0, _s.indexOf("|"));
            _cityid = _s.substring(_s.indexOf("|") + 1);
            mostCurrent._setup.setText(_cityname);
            _loadweather(_cityid);
        } else {
            _cityname = "";
            _cityid = "";
            mostCurrent._panelcitta.setVisible(true);
            mostCurrent._panelmain.setVisible(false);
            mostCurrent._label1.setText("");
            mostCurrent._listcitta.setVisible(false);
            mostCurrent._edittext1.setVisible(false);
            mostCurrent._edittextcitta.setText(_cityname);
        }
        return "";
    }

    /**
     * Hides the keyboard and starts the city search as task 1. Only spaces in the typed text are
     * encoded as %20; other characters go into the URL unchanged.
     */
    public static String _buttoncitta_click() throws Exception {
        HttpClientWrapper.HttpUriRequestWrapper _rw = new HttpClientWrapper.HttpUriRequestWrapper();
        Phone.HideKeyboard(mostCurrent._activity);
        mostCurrent._edittext1.setVisible(false);
        mostCurrent._label1.setText("WAIT ....");
        _rw.InitializeGet(""
                + mostCurrent._edittextcitta.getText().replace(" ", "%20") + "" + _languagecode
                + "%22&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys");
        _httpclient.Execute(processBA, _rw, 1);
        return "";
    }

    /**
     * Sets the shared controlla flag before reloading the current city id.
     */
    public static String _buttonrefresh_click() throws Exception {
        controlla._isonline = true;
        Common.ToastMessageShow("Refresh", false);
        _loadweather(_cityid);
        return "";
    }

    /**
     * Starts the purchase flow; completion is reported to _manager_purchasecompleted.
     */
    public static String _startpurchase(String _code) throws Exception {
        _billingmanager.RequestPayment(processBA, _code, "inapp", _code);
        return "";
    }

    /**
     * Adds a transparent full-screen panel with a message label over the bottom 30% of the screen.
     * Touching the panel outside the label hides it through _panelcookies_touch; the label's own
     * touch handler does nothing.
     */
    public static String _showcookienotice() throws Exception {
        LabelWrapper _lblmessage = new LabelWrapper();
        mostCurrent._panelcookies.Initialize(mostCurrent.activityBA, "PanelCookies");
        mostCurrent._panelcookies.setColor(Colors.Transparent);
        mostCurrent._activity.AddView(mostCurrent._panelcookies.getObject(), 0, 0,
                Common.PerXToCurrent(100.0F, mostCurrent.activityBA),
                Common.PerYToCurrent(100.0F, mostCurrent.activityBA));
        _lblmessage.Initialize(mostCurrent.activityBA, "PanelMessage");
        _lblmessage.setColor(Colors.White);
        _lblmessage.setGravity(Gravity.CENTER);
        _lblmessage.setTextColor(Colors.Black);
        _lblmessage.setTextSize(16.0F);
        _lblmessage.setTypeface(TypefaceWrapper.DEFAULT_BOLD);
        // Consent text saying device identifiers are used to personalise content and ads and are
        // shared with advertising partners.
        _lblmessage.setText("Utilizziamo gli identificativi dei dispositivi per personalizzare i contenuti e gli annunci.\nInoltre, forniamo tali informazioni relative ai dispositivi che utilizzi alle agenzie pubblicitarie nostri partner.");
        mostCurrent._panelcookies.AddView(_lblmessage.getObject(), 0, Common.PerYToCurrent(70.0F, mostCurrent.activityBA),
                Common.PerXToCurrent(100.0F, mostCurrent.activityBA),
                Common.PerYToCurrent(30.0F, mostCurrent.activityBA));
        return "";
    }

    /**
     * Scans the search result text from _startat, taking the next name and type values and then
     * the next id, and adds one row per id with the value "name|id" that _listcitta_itemclick
     * splits. A name or type missing from the rest of the text leaves the previous value in place
     * for the next row.
     */
    public static String _parsecitylist(String _s) throws Exception {
        String _placetype = "";
        mostCurrent._label1.setText("");
        mostCurrent._listcitta.Clear();
        int _startat = 0;
        while (_startat < _s.length()) {
            if (_s.indexOf("name", _startat) > -1) {
                // The offset of 6 passes the key and the two characters after it, so the following
                // quote search finds the quote that opens the value.
                int _valuestart = _s.indexOf("name", _startat) + 6;
                int _quote = _s.indexOf(BA.ObjectToString(Common.Chr(34)), _valuestart) + 1;
                _cityname = _s.substring(_quote, _s.indexOf(BA.ObjectToString(Common.Chr(34)), _quote));
            }
            if (_s.indexOf("type", _startat) > -1) {
                int _valuestart = _s.indexOf("type", _startat) + 6;
                int _quote = _s.indexOf(BA.ObjectToString(Common.Chr(34)), _valuestart) + 1;
                _placetype = _s.substring(_quote, _s.indexOf(BA.ObjectToString(Common.Chr(34)), _quote));
            }
            if (_s.indexOf("", _startat) > -1) {
                int _valuestart = _s.indexOf("", _startat) + 7;
                int _quote = _s.indexOf(BA.ObjectToString(Common.Chr(34)), _valuestart) + 1;
                // Advancing _startat to the id's closing quote makes each pass start past the row
                // just added.
                _startat = _s.indexOf(BA.ObjectToString(Common.Chr(34)), _quote);
                _cityid = _s.substring(_quote, _startat);
                mostCurrent._listcitta.AddTwoLines2(_cityname, _placetype, _cityname + "|" + _cityid);
                continue;
            }
            // nothing more to parse, terminate the loop
            _startat = _s.length();
        }
        // The list is shown only when at least one row was added; otherwise a translated "no place
        // with this name" toast appears.
        if (mostCurrent._listcitta.getSize() > 0) {
            mostCurrent._listcitta.setVisible(true);
            mostCurrent._label1.setText("Choose the town");
        } else {
            Common.ToastMessageShow(_translate("Nessuna localit\u00e0 con questo nome"), false);
        }
        return "";
    }

    /**
     * Reads five forecast lines after the "Forecast:" marker, each taken between the next "/>" and
     * the following "<"; the first fills the main icon and condition label, the others the four
     * small slots. The current conditions are then filled from key=value pairs whether or not the
     * marker was found.
     */
    public static String _parseforecast(String _s) throws Exception {
        int _startat = _s.indexOf("Forecast:");
        if (_startat > -1) {
            for (int _i = 1; _i <= 5; _i++) {
                int _linestart = _s.indexOf("/>", _startat) + 2;
                _startat = _s.indexOf("<", _linestart);
                String _forecastline = _s.substring(_linestart, _startat);
                // Each line must contain "-", splitting day from details; without it substring(0,
                // -1) throws.
                int _dash = _forecastline.indexOf("-");
                String _daybuffer = _dayname(_forecastline.substring(0, _dash).trim());
                String _details = _forecastline.substring(_dash + 1).trim();
                // The condition name ends at the first "." in the details, or at the first "/"
                // when there is one.
                int _forecaststart = _details.indexOf(".");
                int _slash = _details.indexOf("/");
                if (_slash >= 0) {
                    _forecaststart = _slash;
                }
                String _iconname = _details.substring(0, _forecaststart).replace("", "").replace("", "").trim();
                // The offset of 6 passes "High" and the two characters after it.
                int _forecaststarthigh = _details.indexOf("High", _forecaststart) + 6;
                int _endhigh = _details.indexOf("", _forecaststart);
                String _th = _details.substring(_forecaststarthigh, _endhigh).trim();
                String _forecastbuffer = "(" + _details.substring(_endhigh + 5).trim() + "" + _th + ""
                        + _extractvalue(_s, "units temperature=", true) + ")";
                if (_i == 1) {
                    mostCurrent._labelgradi.SetBackgroundImage(Common.LoadBitmap(File.getDirAssets(), _weathericonfor(_iconname)).getObject());
                    mostCurrent._labelclm.setText(_translate(_iconname));
                } else if (_i == 2) {
                    mostCurrent._image2.SetBackgroundImage(Common.LoadBitmap(File.getDirAssets(), _weathericonfor(_iconname)).getObject());
                    mostCurrent._image2.setTag(_translate(_iconname));
                    mostCurrent._ca2.setText(_translate(_daybuffer) + BA.ObjectToString(Common.Chr(10)) + _forecastbuffer
                            + BA.ObjectToString(Common.Chr(10)) + _translate(_iconname));
                    // The tag keeps the bare forecast text apart from the combined label text.
                    mostCurrent._ca2.setTag(_forecastbuffer);
                } else if (_i == 3) {
                    mostCurrent._image3.SetBackgroundImage(Common.LoadBitmap(File.getDirAssets(), _weathericonfor(_iconname)).getObject());
                    mostCurrent._image3.setTag(_translate(_iconname));
                    mostCurrent._ca3.setText(_translate(_daybuffer) + BA.ObjectToString(Common.Chr(10)) + _forecastbuffer
                            + BA.ObjectToString(Common.Chr(10)) + _translate(_iconname));
                    mostCurrent._ca3.setTag(_forecastbuffer);
                } else if (_i == 4) {
                    mostCurrent._image4.SetBackgroundImage(Common.LoadBitmap(File.getDirAssets(), _weathericonfor(_iconname)).getObject());
                    mostCurrent._image4.setTag(_translate(_iconname));
                    mostCurrent._ca4.setText(_translate(_daybuffer) + BA.ObjectToString(Common.Chr(10)) + _forecastbuffer
                            + BA.ObjectToString(Common.Chr(10)) + _translate(_iconname));
                    mostCurrent._ca4.setTag(_forecastbuffer);
                } else if (_i == 5) {
                    mostCurrent._image5.SetBackgroundImage(Common.LoadBitmap(File.getDirAssets(), _weathericonfor(_iconname)).getObject());
                    mostCurrent._image5.setTag(_translate(_iconname));
                    mostCurrent._ca5.setText(_translate(_daybuffer) + BA.ObjectToString(Common.Chr(10)) + _forecastbuffer
                            + BA.ObjectToString(Common.Chr(10)) + _translate(_iconname));
                    mostCurrent._ca5.setTag(_forecastbuffer);
                }
            }
        }
        // Keys read with true use their first occurrence and those with false their last; a
        // missing key yields an empty value, leaving the label blank rather than failing.
        mostCurrent._labelgradi.setText(_extractvalue(_s, "temp=", true) + "" + _extractvalue(_s, "units temperature=", true));
        mostCurrent._labelumidita.setText(_extractvalue(_s, "humidity=", true) + "%");
        mostCurrent._labelvisibilita.setText(_extractvalue(_s, "visibility=", true) + "");
        mostCurrent._labelpressione.setText(_extractvalue(_s, "pressure=", false) + "");
        // The wind label joins the last and the first "speed=" value in the text.
        mostCurrent._labelvento.setText(_extractvalue(_s, "speed=", false) + " " + _extractvalue(_s, "speed=", true));
        mostCurrent._labelsole.setText(" " + _extractvalue(_s, "sunrise=", true));
        mostCurrent._labelsole2.setText(_extractvalue(_s, "sunset=", true) + " ");
        return "";
    }

    /**
     * Reads Locale.getDefault().getLanguage() through reflection, giving a code such as "it" or
     * "en".
     */
    public static String _getdevicelanguage() throws Exception {
        Reflection _reflection = new Reflection();
        _reflection.Target = _reflection.RunStaticMethod("java.util.Locale", "getDefault",
                (Object[]) Common.Null, (String[]) Common.Null);
        return BA.ObjectToString(_reflection.RunMethod("getLanguage"));
    }

    /**
     * Returns the Italian weekday at the matched position, index 0 being Sunday; a token with no
     * match returns an empty string.
     */
    public static String _dayname(String _day) throws Exception {
        String _s = "";
        switch (BA.switchObjectToInt(_day, "", "", "", "", "", "", "")) {
            case 0:
                _s = "Domenica";
                break;
            case 1:
                _s = "Luned\u00ec";
                break;
            case 2:
                _s = "Marted\u00ec";
                break;
            case 3:
                _s = "Mercoled\u00ec";
                break;
            case 4:
                _s = "Gioved\u00ec";
                break;
            case 5:
                _s = "Venerd\u00ec";
                break;
            case 6:
                _s = "Sabato";
                break;
            default:
                break;
        }
        return _s;
    }

    /**
     * Runs once per activity instance so each new instance gets fresh wrappers instead of ones
     * bound to an older instance's views.
     */
    public static String _globals() throws Exception {
        mostCurrent._panelcookies = new PanelWrapper();
        mostCurrent._labelcitta = new LabelWrapper();
        mostCurrent._edittextcitta = new EditTextWrapper();
        mostCurrent._buttoncitta = new ButtonWrapper();
        mostCurrent._listcitta = new ListViewWrapper();
        mostCurrent._edittext1 = new EditTextWrapper();
        mostCurrent._setup = new ButtonWrapper();
        mostCurrent._panelcitta = new PanelWrapper();
        mostCurrent._buttonannulla = new ButtonWrapper();
        mostCurrent._panelmain = new PanelWrapper();
        mostCurrent._label1 = new LabelWrapper();
        mostCurrent._labelumidita = new LabelWrapper();
        mostCurrent._labelsole = new LabelWrapper();
        mostCurrent._buttonrefresh = new ButtonWrapper();
        mostCurrent._togglebuttonnotify = new CompoundButtonWrapper.ToggleButtonWrapper();
        mostCurrent._labelgradi = new LabelWrapper();
        mostCurrent._labelvisibilita = new LabelWrapper();
        mostCurrent._labelpressione = new LabelWrapper();
        mostCurrent._labelsole2 = new LabelWrapper();
        mostCurrent._labelvento = new LabelWrapper();
        mostCurrent._image2 = new ImageViewWrapper();
        mostCurrent._image3 = new ImageViewWrapper();
        mostCurrent._image4 = new ImageViewWrapper();
        mostCurrent._image5 = new ImageViewWrapper();
        mostCurrent._ca2 = new LabelWrapper();
        mostCurrent._ca3 = new LabelWrapper();
        mostCurrent._ca4 = new LabelWrapper();
        mostCurrent._ca5 = new LabelWrapper();
        mostCurrent._labelclm = new LabelWrapper();
        mostCurrent._toggleunita = new CompoundButtonWrapper.ToggleButtonWrapper();
        mostCurrent._buttonas = new ButtonWrapper();
        mostCurrent._buttonchange = new ButtonWrapper();
        mostCurrent._panelorario = new PanelWrapper();
        mostCurrent._hourlychart = new CanvasWrapper();
        mostCurrent._adview = new AdViewWrapper();
        return "";
    }

    /**
     * Streams each response body to a file and reports completion to _responsesub_streamfinish
     * with the same task id. Task 1 goes to the cache directory; tasks 2 and 3 both overwrite the
     * current hourly file, so whichever stream is written last is what remains on disk.
     */
    public static String _http_responsesuccess(HttpClientWrapper.HttpResponeWrapper _response, int _taskid) throws Exception {
        switch (_taskid) {
            case 1:
                _response.GetAsynchronously(processBA, "ResponseSub",
                        File.OpenOutput(File.getDirInternalCache(), "localita.txt", false).getObject(), true, _taskid);
                break;
            case 2:
                _response.GetAsynchronously(processBA, "ResponseSub",
                        File.OpenOutput(File.getDirInternal(), _hourlyfilename, false).getObject(), true, _taskid);
                break;
            case 3:
                _response.GetAsynchronously(processBA, "ResponseSub",
                        File.OpenOutput(File.getDirInternal(), "" + _hourlyfilename, false).getObject(), true, _taskid);
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * The name is lowercased and every test that matches overwrites the result. "Partly Cloudy"
     * first sets the cloud icon, then the later "partly cloudy" test replaces it with the variable
     * icon.
     */
    public static String _weathericonfor(String _s) throws Exception {
        _s = _s.toLowerCase();
        // later matches take precedence over earlier ones
        String _f = "icon";
        if (_s.indexOf("win") > -1) _f = "vento";
        if (_s.indexOf("") > -1) _f = "sole";
        if (_s.indexOf("clear") > -1) _f = "limpido";
        if (_s.indexOf("rain") > -1 || _s.indexOf("shower") > -1) _f = "pioggia";
        if (_s.indexOf("cloud") > -1) _f = "nuvoloso";
        if (_s.indexOf("") > -1) _f = "nebbia";
        if (_s.indexOf("thunderstorms") > -1) _f = "temporale";
        if (_s.indexOf("snow") > -1) _f = "neve";
        if (_s.indexOf("partly cloudy") > -1) _f = "variabile";
        if (_s.indexOf("mix") > -1) _f = "variabile";
        return _f + ".png";
    }

    /**
     * Counts as online when the mobile data state is "CONNECTED" or the server socket reports its
     * own IP address, which covers Wi-Fi.
     */
    public static boolean _isnetworkavailable() throws Exception {
        SocketWrapper.ServerSocketWrapper _socket1 = new SocketWrapper.ServerSocketWrapper();
        boolean _dataconnected = Phone.GetDataState().equals("CONNECTED");
        boolean _wificonnected = !_socket1.GetMyIP().equals("");
        return _dataconnected || _wificonnected;
    }

    public static String _listaclima_itemclick(int _position, Object _value) throws Exception {
        return "";
    }

    /**
     * Saves the chosen "name|id" to the current data file before loading, so the choice survives a
     * restart even if the request fails.
     */
    public static String _listcitta_itemclick(int _position, Object _value) throws Exception {
        String _s = BA.ObjectToString(_value);
        _cityname = _s.substring(0, _s.indexOf("|"));
        _cityid = _s.substring(_s.indexOf("|") + 1);
        File.WriteString(File.getDirInternal(), _datafilename, _cityname + "|" + _cityid);
        mostCurrent._setup.setText(_cityname);
        _loadweather(_cityid);
        mostCurrent._listcitta.setVisible(false);
        return "";
    }

    /**
     * Owned products are queried only when billing is supported; the result arrives in
     * _manager_ownedproducts.
     */
    public static String _manager_billingsupported(boolean _supported, String _details) throws Exception {
        Common.Log(BA.ObjectToString(_supported) + ", " + _details);
        Common.Log("Subscriptions supported: " + BA.ObjectToString(_billingmanager.getSubscriptionsSupported()));
        if (_supported) {
            _billingmanager.GetOwnedProducts(processBA);
        }
        return "";
    }

    /**
     * Only logs the owned products; purchase state 0 is what is logged as purchased.
     */
    public static String _manager_ownedproducts(boolean _success, Map _products) throws Exception {
        Common.Log(BA.ObjectToString(_success));
        if (_success) {
            Common.Log(BA.ObjectToString(_products));
            BA.IterableList _purchases = _products.Values();
            int _size = _purchases.getSize();
            for (int _i = 0; _i < _size; _i++) {
                BillingManager3.Prchase _pr = (BillingManager3.Prchase) _purchases.Get(_i);
                Common.Log(_pr.getProductId() + ", Purchased? " + BA.ObjectToString(_pr.getPurchaseState() == 0));
            }
        }
        return "";
    }

    /**
     * A successful consume writes the marker file that _ispurchased checks, unlocking the second
     * location.
     */
    public static String _manager_productconsumed(boolean _success, BillingManager3.Prchase _purchase) throws Exception {
        Common.Log("tuote kulutettu: " + _purchase.getProductId());
        if (_success) {
            File.WriteString(File.getDirInternal(), "acquistato.txt", "citta01");
        }
        return "";
    }

    /**
     * Each successful purchase is consumed immediately, and the consume result triggers
     * _manager_productconsumed, which records the purchase.
     */
    public static String _manager_purchasecompleted(boolean _success, BillingManager3.Prchase _purchase) throws Exception {
        Common.Log(BA.ObjectToString(_success));
        if (_success) {
            _billingmanager.ConsumeProduct(processBA, _purchase);
        }
        return "";
    }

    public static String _panelcookies_touch(int _action, float _x, float _y) throws Exception {
        mostCurrent._panelcookies.setVisible(false);
        return "";
    }

    public static String _panelmessage_touch(int _action, float _x, float _y) throws Exception {
        return "";
    }

    public static String _panelorario_click() throws Exception {
        mostCurrent._panelorario.setVisible(false);
        return "";
    }

    /**
     * When online it sends two forecast requests, task 2 keyed by city id and task 3 by city name
     * URL-encoded as UTF-8, so "New York" becomes "New+York". When offline nothing is requested.
     */
    public static String _loadweather(String _cityid) throws Exception {
        HttpClientWrapper.HttpUriRequestWrapper _yahooreq = new HttpClientWrapper.HttpUriRequestWrapper();
        HttpClientWrapper.HttpUriRequestWrapper _openweathermapreq = new HttpClientWrapper.HttpUriRequestWrapper();
        if (_isnetworkavailable()) {
            if (mostCurrent._toggleunita.getChecked()) {
                _yahooreq.InitializeGet("http://weather.yahooapis.com/forecastrss?w=" + _cityid + "");
            } else {
                _yahooreq.InitializeGet("http://weather.yahooapis.com/forecastrss?w=" + _cityid + "");
            }
            _httpclient.Execute(processBA, _yahooreq, 2);
            _openweathermapreq.InitializeGet("http://api.openweathermap.org/data/2.5/forecast?q=" + java.net.URLEncoder.encode(_cityname, "UTF-8") + "&mode=xml");
            _httpclient.Execute(processBA, _openweathermapreq, 3);
        } else {
            // offline: show the last stored forecast, if any
            if (File.Exists(File.getDirInternal(), _hourlyfilename)) {
                // The raw text goes into the hidden field as well, mirroring what a successful
                // task 2 does.
                String _str = File.ReadString(File.getDirInternal(), _hourlyfilename);
                mostCurrent._edittext1.setText(_str);
                _parseforecast(_str);
            }
        }
        return "";
    }

    /**
     * Runs the process globals of this activity, the controlla service and the six widget classes
     * in a fixed order, once per process. A checked exception is rethrown unchecked, so a failure
     * aborts activity setup.
     */
    public static void initializeProcessGlobals() {
        if (!processGlobalsRun) {
            processGlobalsRun = true;
            try {
                _process_globals();
                controlla._process_globals();
                widget1._process_globals();
                widget2._process_globals();
                widget3._process_globals();
                widget4._process_globals();
                widget5._process_globals();
                widget6._process_globals();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Resets every process-wide field: the phrase tables, city, HTTP client, billing manager and
     * file names.
     */
    public static String _process_globals() throws Exception {
        _l_it = new List();
        _l_it = Common.ArrayToList(new String[]{});
        _l_de = new List();
        _l_de = Common.ArrayToList(new String[]{});
        _l_fr = new List();
        _l_fr = Common.ArrayToList(new String[]{});
        _l_es = new List();
        _l_es = Common.ArrayToList(new String[]{});
        _l_en = new List();
        _l_en = Common.ArrayToList(new String[]{});
        _l_ru = new List();
        _l_ru = Common.ArrayToList(new String[]{});
        _l_ja = new List();
        _l_ja = Common.ArrayToList(new String[]{});
        _languagecode = "";
        _cityname = "";
        _cityid = "";
        _httpclient = new HttpClientWrapper();
        _purchased = false;
        _hourlyfilename = BA.__b(new byte[]{}, 309622);
        _datafilename = BA.__b(new byte[]{}, 180551);
        _billingmanager = new BillingManager3();
        _billingkey = BA.__b(new byte[]{}, 327319);
        return "";
    }

    /**
     * Task 1 fills the city list from the cache file. Task 2 re-reads and parses the hourly file,
     * sets the controlla flag and returns to the main panel. Other successful tasks are ignored,
     * and any failure shows an error toast.
     */
    public static String _responsesub_streamfinish(boolean _success, int _taskid) throws Exception {
        if (_success) {
            switch (_taskid) {
                case 1:
                    _parsecitylist(File.ReadString(File.getDirInternalCache(), "localita.txt"));
                    break;
                case 2: {
                    String _newparsedata = File.ReadString(File.getDirInternal(), _hourlyfilename);
                    mostCurrent._edittext1.setText(_newparsedata);
                    _parseforecast(_newparsedata);
                    controlla._isonline = true;
                    mostCurrent._panelcitta.setVisible(false);
                    mostCurrent._panelmain.setVisible(true);
                    mostCurrent._listcitta.setVisible(false);
                    mostCurrent._edittext1.setVisible(false);
                    break;
                }
                default:
                    break;
            }
        } else {
            Common.ToastMessageShow("Error ", true);
        }
        return "";
    }

    /**
     * Translates the selection panel texts and sets colours there; it must run after the layouts
     * are loaded so the wrappers point at real views.
     */
    public static String _translatelabels() throws Exception {
        mostCurrent._labelcitta.setText(_translate("Citt\u00e0"));
        mostCurrent._buttoncitta.setText(_translate("Conferma"));
        mostCurrent._buttonannulla.setText(_translate("Annulla"));
        mostCurrent._edittextcitta.setColor(Colors.RGB(65, 105, 225));
        mostCurrent._listcitta.getTwoLinesLayout().SecondLabel.setTextColor(Colors.Black);
        return "";
    }

    /**
     * Offline it only shows a toast. Online, location 1 always opens the city panel, and location
     * 2 opens it only when purchased; otherwise the user is asked to buy product "citta01".
     */
    public static String _setup_click() throws Exception {
        if (_isnetworkavailable()) {
            if (mostCurrent._buttonchange.getText().equals("1")
                    || (mostCurrent._buttonchange.getText().equals("2") && _ispurchased())) {
                mostCurrent._panelcitta.setVisible(true);
                mostCurrent._panelmain.setVisible(false);
                mostCurrent._label1.setText("");
                mostCurrent._listcitta.setVisible(false);
                mostCurrent._edittext1.setVisible(false);
                mostCurrent._edittextcitta.setText(_cityname);
            } else {
                // the second location requires an in-app purchase
                if (mostCurrent._buttonchange.getText().equals("2") && !_ispurchased()) {
                    if (Common.Msgbox2("Do you wont buy?", "2 locality", "", "", "",
                            (Bitmap) Common.Null, mostCurrent.activityBA) == DialogResponse.POSITIVE) {
                        _startpurchase("citta01");
                    }
                }
            }
        } else {
            Common.ToastMessageShow("NO Internet", true);
        }
        return "";
    }

    /**
     * Stores the notify setting as the existence of a marker file, which _activity_create reads
     * back, and sets the controlla flag on both paths.
     */
    public static String _togglebuttonnotify_checkedchange(boolean _checked) throws Exception {
        if (_checked) {
            File.WriteString(File.getDirInternal(), "toggle.txt", "ATTIVO");
            Common.ToastMessageShow("Notify ON", false);
        } else {
            if (File.Exists(File.getDirInternal(), "toggle.txt")) {
                File.Delete(File.getDirInternal(), "toggle.txt");
            }
            Common.ToastMessageShow("Notify OFF", false);
        }
        controlla._isonline = true;
        return "";
    }

    /**
     * Stores the Fahrenheit choice as a marker file and reloads the forecast; _buttonbrowser_click
     * reads the toggle for its conversion.
     */
    public static String _toggleunita_checkedchange(boolean _checked) throws Exception {
        if (_checked) {
            File.WriteString(File.getDirInternal(), "fare.txt", "ATTIVO");
        } else {
            if (File.Exists(File.getDirInternal(), "fare.txt")) {
                File.Delete(File.getDirInternal(), "fare.txt");
            }
        }
        controlla._isonline = true;
        _loadweather(_cityid);
        return "";
    }

    /**
     * Finds the phrase in the Italian table, or its lowercase form in the English table, and
     * returns the entry at the same index from the list chosen by _languagecode. Unknown single
     * words are returned unchanged. Each table must be at least as long as the index found, or Get
     * fails.
     */
    public static String _translate(String _localstring) throws Exception {
        String _result = _localstring;
        int _n = _l_it.IndexOf(_localstring);
        if (_n == -1) {
            _n = _l_en.IndexOf(_localstring.toLowerCase());
        }
        if (_n > -1) {
            if (_languagecode.startsWith("")) {
                _result = BA.ObjectToString(_l_it.Get(_n));
            } else if (_languagecode.startsWith("")) {
                _result = BA.ObjectToString(_l_de.Get(_n));
            } else if (_languagecode.startsWith("")) {
                _result = BA.ObjectToString(_l_es.Get(_n));
            } else if (_languagecode.startsWith("")) {
                _result = BA.ObjectToString(_l_fr.Get(_n));
            } else if (_languagecode.startsWith("")) {
                _result = BA.ObjectToString(_l_ru.Get(_n));
            } else if (_languagecode.startsWith("")) {
                _result = BA.ObjectToString(_l_ja.Get(_n));
            } else {
                _result = BA.ObjectToString(_l_en.Get(_n));
            }
        } else if (_localstring.indexOf(" ") > -1) {
            // try the first word, then the rest of the text
            String _spacedstring = _localstring.substring(0, _localstring.indexOf(" "));
            // For a multi-word phrase only one part is translated, first word or remainder, and
            // the rest is dropped; the remainder may itself contain spaces and is handled
            // recursively.
            if (_l_en.IndexOf(_spacedstring.toLowerCase()) > -1) {
                _result = _translate(_spacedstring);
            } else {
                _spacedstring = _localstring.substring(_localstring.indexOf(" ") + 1);
                if (_l_en.IndexOf(_spacedstring.toLowerCase()) > -1) {
                    _result = _translate(_spacedstring);
                }
            }
        }
        return _result;
    }

    /**
     * Searches the lowercased text, so keys must be given in lowercase to match. The value starts
     * right after the key and ends at the next space or the next quote after its first character,
     * whichever is nearer, and quotes are stripped. With key temp= and text temp="21.5" , the
     * closing quote ends the cut and "21.5 loses its quote, giving 21.5.
     */
    public static String _extractvalue(String _s, String _v1, boolean _before) throws Exception {
        String _n = "";
        if (!_v1.endsWith("=")) {
            _v1 = _v1 + "=";
        }
        int _l;
        if (_before) {
            _l = _s.toLowerCase().indexOf(_v1);
        } else {
            _l = _s.toLowerCase().lastIndexOf(_v1);
        }
        if (_l > -1) {
            int _p1 = _l + _v1.length();
            int _p2 = _s.toLowerCase().indexOf(" ", _p1);
            int _p3 = _s.toLowerCase().indexOf(BA.ObjectToString(Common.Chr(34)), _p1 + 1);
            // When neither a space nor a later quote follows, _p2 stays -1 and substring throws.
            if (_p3 > -1 && (_p3 < _p2 || _p2 == -1)) {
                _p2 = _p3;
            }
            _n = _s.substring(_p1, _p2).replace(BA.ObjectToString(Common.Chr(34)), "");
        }
        return _n;
    }
}

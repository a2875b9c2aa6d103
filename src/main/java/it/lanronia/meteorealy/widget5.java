/*
 * Keeps an app widget up to date with a city name, temperature, humidity and a condition icon, all
 * read from dati.txt and tempo.txt in internal storage. Broadcasts reach the service through
 * widget5_BR, which restarts it with the original intent attached. handleStart unwraps that intent
 * and raises service_start, whose handler passes it to the RemoteViewsWrapper built in
 * _service_create. _widgr_requestupdate, also called by both click handlers, reads the files and
 * runs _parseforecast (which uses _extractvalue) and then _weatherfile. It writes the results into
 * the shared static views and pushes them to the widget, so _service_create must have run before
 * any of this touches _widgetviews.
 */
package it.lanronia.meteorealy;

import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;

public class widget5 extends android.app.Service{
	/**
	 * Turns every broadcast it receives into a start of widget5 and carries the original intent as
	 * the "b4a_internal_intent" extra, so handleStart can hand the widget the real broadcast
	 * rather than this wrapper intent.
	 */
	public static class widget5_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            Intent in = new Intent(context, widget5.class);
            if (intent != null)
			    in.putExtra("b4a_internal_intent", intent);
            context.startService(in);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy; _clima2_click reads it, so that handler depends on
     * a live service instance.
     */
    static widget5 mostCurrent;
	/**
	 * Static, so it outlives one service instance: it is built only while null, and onDestroy
	 * leaves it in place for the next onCreate.
	 */
	public static BA processBA;
    private ServiceHelper _service;
    public static Class<?> getObject() {
		return widget5.class;
	}
	@Override
	public void onCreate() {
        mostCurrent = this;
        if (processBA == null) {
            processBA = new BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.widget5");
            try {
                // Runs main's process-wide initialisation by reflection before this service's subs
                // are loaded; any failure is rethrown unchecked and aborts creation.
                Class.forName(BA.applicationContext.getPackageName() + ".main")
                        .getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Builds the name-to-method table that handleStart later looks up through htSubs.
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        processBA.setActivityPaused(false);
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.widget5", processBA, _service);
		}
        BA.LogInfo("** Service (widget5) Create **");
        // Raised only after processBA.service points here and the service is marked unpaused, so
        // _service_create runs against this instance.
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
	}
    @Override
		public void onStart(Intent intent, int startId) {
            handleStart(intent);
        }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// If the process is killed, the service is not recreated until another start arrives, such
		// as the next broadcast to widget5_BR.
		return android.app.Service.START_NOT_STICKY;
    }
    private void handleStart(Intent intent) {
    	BA.LogInfo("** Service (widget5) Start **");
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		// Checks the handler's signature; _service_start takes an IntentWrapper, so this
    		// branch is the one taken. A null intent leaves the wrapper with no object.
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
    			if (intent != null) {
                    // Starts from widget5_BR carry the broadcast as an extra; any other start
                    // passes its own intent.
                    if (intent.hasExtra("b4a_internal_intent"))
                        iw.setObject((android.content.Intent) intent.getParcelableExtra("b4a_internal_intent"));
                    else
                        iw.setObject(intent);
                }
                processBA.raiseEvent(null, "service_start", iw);
    		}
    		else {
    			processBA.raiseEvent(null, "service_start");
    		}
    	}
    }
	
	@Override
	public android.os.IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
        BA.LogInfo("** Service (widget5) Destroy **");
    	// The destroy event is raised while processBA.service still points at this instance; the
    	// references are cleared only afterwards.
    	processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
        mostCurrent = null;
        processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
}public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Shared by every sub here: an empty wrapper from _process_globals, replaced by the real layout in
 * _service_create.
 */
public static anywheresoftware.b4a.objects.RemoteViewsWrapper _widgetviews = null;
/**
 * These hold the last values shown; _parseforecast overwrites the two texts only when the forecast
 * marker is found.
 */
public static String _cityname = "";
public static String _temperaturetext = "";
public static String _humiditytext = "";
public it.lanronia.meteorealy.main _main = null;
public it.lanronia.meteorealy.controlla _controlla = null;
public it.lanronia.meteorealy.widget1 _widget1 = null;
public it.lanronia.meteorealy.widget2 _widget2 = null;
public it.lanronia.meteorealy.widget3 _widget3 = null;
public it.lanronia.meteorealy.widget4 _widget4 = null;
public it.lanronia.meteorealy.widget6 _widget6 = null;
/**
 * Refreshes the widget from the files first, then opens the main activity through the current
 * service instance.
 */
public static String  _clima2_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._main.getObject());
return "";
}
public static String  _parseforecast(String _forecasttext) throws Exception{
int _ind = 0;
int _lastind = 0;
int _t = 0;
String _e = "";
String _day = "";
String _conditions = "";
int _ind2 = 0;
int _ind2b = 0;
// Reads the condition text that follows the first tag after "Forecast:"
// and fills in the temperature and humidity texts.
if (_forecasttext.indexOf("Forecast:")>-1) { 
_lastind = _forecasttext.indexOf("Forecast:");
_ind = 0;
{
final int step5 = 1;
final int limit5 = 1;
// step5 and limit5 are both 1, so the body runs exactly once, for the first entry after the
// marker.
for (_t = 1 ; (step5 > 0 && _t <= limit5) || (step5 < 0 && _t >= limit5); _t = (0 + _t + step5) ) {
// After "Forecast:", the text "<img .../>Mon - Partly Cloudy. High 20<br" gives _day "Mon" and
// _conditions "Partly Cloudy". The slice needs a "-" and a "." or "/", or substring throws.
_ind = (_forecasttext.indexOf("/>",_lastind))+2;
_lastind = _forecasttext.indexOf("<",_ind);
_e = _forecasttext.substring(_ind,_lastind);
_ind2 = _e.indexOf("-");
_day = _e.substring(0,_ind2).trim();
_e = _e.substring(_ind2+1).trim();
_ind2 = _e.indexOf(".");
_ind2b = _e.indexOf("/");
if (_ind2b>=0) { 
_ind2 = _ind2b;};
_conditions = _e.substring(0,_ind2).replace("AM","").replace("PM","").trim();
// With temp="20" and units temperature="C" in the text this gives "20°C"; both lookups take the
// first occurrence.
_temperaturetext = _extractvalue(_forecasttext,"temp=",anywheresoftware.b4a.keywords.Common.True)+"°"+_extractvalue(_forecasttext,"units temperature=",anywheresoftware.b4a.keywords.Common.True);
// Takes the last humidity= in the text, so humidity="65" there gives "65%".
_humiditytext = _extractvalue(_forecasttext,"humidity=",anywheresoftware.b4a.keywords.Common.False)+"%";
 }
};
 };
// Without "Forecast:" this is the empty string, and the two texts keep their previous values.
return _conditions;
}
public static String  _imageviewr_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Refresh Meteo",anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _weatherfile(String _condition) throws Exception{
String _e = "";
String _conditionslow = "";
// Picks the icon file in the assets for a condition; later matches override earlier ones.
_conditionslow = _condition.toLowerCase();
if (_conditionslow.indexOf("win")>-1) { 
_e = "vento";
 }else {
_e = "icon";
 };
if (_conditionslow.indexOf("sun")>-1) { 
_e = "sole";
 };
if (_conditionslow.indexOf("clear")>-1) { 
_e = "limpido";
 };
if (_conditionslow.indexOf("rain")>-1 || _conditionslow.indexOf("shower")>-1) { 
_e = "pioggia";
 };
if (_conditionslow.indexOf("cloud")>-1) { 
_e = "nuvoloso";
 };
if (_conditionslow.indexOf("fog")>-1) { 
_e = "nebbia";
 };
if (_conditionslow.indexOf("thunderstorms")>-1) { 
_e = "temporale";
 };
if (_conditionslow.indexOf("snow")>-1) { 
_e = "neve";
 };
// For "Partly Cloudy" the "cloud" test first sets nuvoloso and this test then overrides it, giving
// variabile.png; "Thunderstorms and Rain" ends on temporale because that test follows the rain
// test.
if (_conditionslow.indexOf("partly cloudy")>-1) { 
_e = "variabile";
 };
if (_conditionslow.indexOf("mix")>-1) { 
_e = "variabile";
 };
// An empty condition matches no test and returns "icon.png".
return _e+".png";
}
public static String  _process_globals() throws Exception{
// Resets the shared state; the wrapper made here is only a placeholder until _service_create
// replaces it.
_widgetviews = new anywheresoftware.b4a.objects.RemoteViewsWrapper();
_cityname = "";
_temperaturetext = "";
_humiditytext = "";
return "";
}
public static String  _service_create() throws Exception{
// Builds the views from widget5_layout; "Widgr" is the event prefix that the _widgr_ handlers
// below carry.
_widgetviews = anywheresoftware.b4a.objects.RemoteViewsWrapper.createRemoteViews(processBA, R.layout.widget5_layout, "LayoutFile3", "Widgr");
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
// Hands the starting intent to the views so that widget broadcasts become events.
if (_widgetviews.HandleWidgetEvents(processBA, _startingintent.getObject())) { 
 };
return "";
}
public static String  _extractvalue(String _testo,String _elemento,boolean _first) throws Exception{
int _ind = 0;
int _lastind = 0;
String _riga = "";
// Returns the value of an attribute such as temp="20", up to the next quote or space;
// _first picks the first occurrence, otherwise the last one.
if (anywheresoftware.b4a.keywords.Common.Not(_elemento.endsWith("="))) { 
// Appending "=" makes a name like "temp" match temp= and not the start of temperature=.
_elemento = _elemento+"=";};
if (_first) { 
// The text is lowercased but _elemento is not, so a name with capitals never matches.
_lastind = _testo.toLowerCase().indexOf(_elemento);
 }else {
_lastind = _testo.toLowerCase().lastIndexOf(_elemento);
 };
if (_lastind>-1) { 
_ind = _lastind+_elemento.length();
_lastind = _testo.toLowerCase().indexOf(" ",_ind);
// The value ends at the next space or the closing quote, whichever comes first. If both are
// missing, the end becomes -1 and substring throws.
if (_testo.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_ind+1)>-1 && (_testo.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_ind+1)<_lastind || _lastind==-1)) { 
// For temp="20" the start index sits on the opening quote. The quote search begins one later and
// finds the closing quote before the next space, so the slice is "20 with a leading quote, which
// the replace below removes.
_lastind = _testo.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_ind+1);};
_riga = (_testo.substring(_ind,_lastind)).replace(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),"");
 };
return _riga;
}
public static String  _widgr_disabled() throws Exception{
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
return "";
}
public static String  _widgr_requestupdate() throws Exception{
String _v1 = "";
String _v2 = "";
String _meteo = "";
// When tempo.txt is absent, the labels and icon stay as they are and only the update at the end
// runs.
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo.txt")) { 
_v1 = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"dati.txt");
// the city name is the part before the first "|"
_cityname = _v1.substring(0,_v1.indexOf("|"));
_widgetviews.SetText(processBA,"LabelCa2",_cityname);
_v2 = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo.txt");
// Fills _temperaturetext and _humiditytext as a side effect for the next two lines; the returned
// condition only chooses the icon.
_meteo = _parseforecast(_v2);
_widgetviews.SetText(processBA,"LabelTe2",_temperaturetext);
_widgetviews.SetText(processBA,"LabelTe3",_humiditytext);
// Loads the icon from the app assets by the name _weatherfile builds, such as variabile.png.
_widgetviews.SetImage(processBA,"Clima2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_weatherfile(_meteo)).getObject());
 };
// Pushes the views to the widget on every call, whether or not the files were read.
_widgetviews.UpdateWidget(processBA);
return "";
}
}

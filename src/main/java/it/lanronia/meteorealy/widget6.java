/*
 * Drives an app widget that shows a city, temperature, humidity and a weather icon taken from
 * dati2.txt and tempo2.txt in internal storage. widget6_BR forwards each broadcast as a service
 * start with the broadcast attached, and handleStart unwraps it into the service_start event. That
 * event feeds the RemoteViewsWrapper created in _service_create from widget6_layout.
 * _widgr_requestupdate reads both files and derives the texts through _parseforecast and
 * _extractvalue and the icon name through _weatherfile, then updates the shared static views.
 * processBA, mostCurrent and the widget fields are static and shared by all these steps.
 */
package it.lanronia.meteorealy;

import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;

public class widget6 extends android.app.Service{
	/**
	 * Restarts widget6 for each broadcast, attaching the incoming intent under
	 * "b4a_internal_intent" so the widget sees the original broadcast.
	 */
	public static class widget6_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            Intent in = new Intent(context, widget6.class);
            if (intent != null)
			    in.putExtra("b4a_internal_intent", intent);
            context.startService(in);
		}

	}
    /**
     * Assigned in onCreate and nulled in onDestroy; _clima2_click goes through it to reach main.
     */
    static widget6 mostCurrent;
	/**
	 * Created only when still null, so it survives from one service instance to the next within
	 * the process.
	 */
	public static BA processBA;
    private ServiceHelper _service;
    public static Class<?> getObject() {
		return widget6.class;
	}
	@Override
	public void onCreate() {
        mostCurrent = this;
        if (processBA == null) {
            processBA = new BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.widget6");
            try {
                // Calls main's initializeProcessGlobals by reflection first; an exception here is
                // wrapped and stops onCreate.
                Class.forName(BA.applicationContext.getPackageName() + ".main")
                        .getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Fills htSubs, which handleStart uses to find the service_start handler.
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        processBA.setActivityPaused(false);
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.widget6", processBA, _service);
		}
        BA.LogInfo("** Service (widget6) Create **");
        // Comes after the service is registered on processBA and unpaused, so _service_create sees
        // this instance.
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
		// After the process dies the service stays down until the next explicit start, for example
		// a new broadcast to widget6_BR.
		return android.app.Service.START_NOT_STICKY;
    }
    private void handleStart(Intent intent) {
    	BA.LogInfo("** Service (widget6) Start **");
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		// _service_start declares an IntentWrapper parameter, so this branch runs; a null
    		// intent leaves the wrapper empty.
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
    			if (intent != null) {
                    // The extra is present for starts coming from widget6_BR; otherwise the start
                    // intent itself is used.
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
        BA.LogInfo("** Service (widget6) Destroy **");
    	// service_destroy runs while processBA.service is still set; clearing follows.
    	processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
        mostCurrent = null;
        processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
}public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Placeholder from _process_globals until _service_create builds the real views; every handler
 * writes to this instance.
 */
public static anywheresoftware.b4a.objects.RemoteViewsWrapper _widgetviews = null;
/**
 * Last displayed values; they persist when a forecast text lacks "Forecast:".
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
public it.lanronia.meteorealy.widget5 _widget5 = null;
/**
 * Updates the widget from storage and then starts the main activity.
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
// Both step5 and limit5 are 1, so only the first entry after the marker is read.
for (_t = 1 ; (step5 > 0 && _t <= limit5) || (step5 < 0 && _t >= limit5); _t = (0 + _t + step5) ) {
// "<img .../>Mon - Light Rain. Low 9<br" after "Forecast:" gives _day "Mon" and _conditions
// "Light Rain". A missing "-", or a missing "." and "/", makes substring throw.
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
// temp="9" and units temperature="C" give "9°C", taking the first match of each.
_temperaturetext = _extractvalue(_forecasttext,"temp=",anywheresoftware.b4a.keywords.Common.True)+"°"+_extractvalue(_forecasttext,"units temperature=",anywheresoftware.b4a.keywords.Common.True);
// humidity= is looked up from the end, so humidity="70" there yields "70%".
_humiditytext = _extractvalue(_forecasttext,"humidity=",anywheresoftware.b4a.keywords.Common.False)+"%";
 }
};
 };
// Empty when the marker is missing, which later maps to the default icon.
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
if (_conditionslow.indexOf("partly cloudy")>-1) { 
_e = "variabile";
 };
// "Sunny/Wind" first gets vento from "win", then sole from "sun", and nothing later matches, so
// sole.png; "Light Rain" gives pioggia.png.
if (_conditionslow.indexOf("mix")>-1) { 
_e = "variabile";
 };
// An empty condition falls through every test and yields "icon.png".
return _e+".png";
}
public static String  _process_globals() throws Exception{
// Clears the shared state; _service_create later swaps this wrapper for one bound to the layout.
_widgetviews = new anywheresoftware.b4a.objects.RemoteViewsWrapper();
_cityname = "";
_temperaturetext = "";
_humiditytext = "";
return "";
}
public static String  _service_create() throws Exception{
// Inflates widget6_layout with event prefix "Widgr", matching the _widgr_ subs here.
_widgetviews = anywheresoftware.b4a.objects.RemoteViewsWrapper.createRemoteViews(processBA, R.layout.widget6_layout, "LayoutFile3", "Widgr");
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
// Lets the views turn the incoming widget broadcast into events.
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
// The added "=" keeps "temp" from matching the start of temperature=.
_elemento = _elemento+"=";};
if (_first) { 
// Matching runs on the lowercased text with _elemento as given, so only a lowercase name can
// match.
_lastind = _testo.toLowerCase().indexOf(_elemento);
 }else {
_lastind = _testo.toLowerCase().lastIndexOf(_elemento);
 };
if (_lastind>-1) { 
_ind = _lastind+_elemento.length();
_lastind = _testo.toLowerCase().indexOf(" ",_ind);
// Ends at the nearer of the next space and closing quote. With neither, the end index is -1 and
// substring throws.
if (_testo.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_ind+1)>-1 && (_testo.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_ind+1)<_lastind || _lastind==-1)) { 
// For humidity="70" the start index is on the opening quote, and the search from one past it finds
// the closing quote before any space. The slice "70 keeps a leading quote, which the replace
// strips.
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
// If tempo2.txt is missing, labels and icon are left untouched and only the final push happens.
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo2.txt")) { 
_v1 = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"dati2.txt");
// the city name is the part before the first "|"
_cityname = _v1.substring(0,_v1.indexOf("|"));
_widgetviews.SetText(processBA,"LabelCa2",_cityname);
_v2 = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo2.txt");
// Sets _temperaturetext and _humiditytext for the next two lines; the returned condition chooses
// the icon.
_meteo = _parseforecast(_v2);
_widgetviews.SetText(processBA,"LabelTe2",_temperaturetext);
_widgetviews.SetText(processBA,"LabelTe3",_humiditytext);
// The bitmap comes from the app assets under the name _weatherfile returns.
_widgetviews.SetImage(processBA,"Clima2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_weatherfile(_meteo)).getObject());
 };
// Runs on every call, pushing the current views whether or not the files were read.
_widgetviews.UpdateWidget(processBA);
return "";
}
}

/*
 * Runs an Android service that drives a home-screen weather widget on the B4A runtime. The nested
 * receiver forwards every broadcast to the service. On the first creation in a process the service
 * builds the shared BA and the remote views; each start then hands the intent to the remote views,
 * which dispatch refresh, disable and click events to the handler methods. The refresh handler
 * reads a saved city line and forecast text from internal storage, parses three forecast entries,
 * picks asset icons, translates day names and pushes the result to the widget. _parseforecast
 * writes _dayname, _temperaturetext and _humiditytext, and callers must read them right after each
 * call.
 */
package it.lanronia.meteorealy;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.RemoteViewsWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;

public class widget4 extends android.app.Service{
	/**
	 * Wraps the incoming broadcast as an extra rather than forwarding it directly, so handleStart
	 * can recover the original widget intent. The service is started even when the broadcast
	 * intent is null.
	 */
	public static class widget4_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
            android.content.Intent in = new android.content.Intent(context, widget4.class);
            if (intent != null)
                in.putExtra("b4a_internal_intent", intent);
            context.startService(in);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy; the click handlers reach _main through it.
     */
    static widget4 mostCurrent;
	/**
	 * Shared by every instance in the process and created once because of the null check in
	 * onCreate, so a restarted service reuses the same BA and its loaded subs.
	 */
	public static BA processBA;
    private ServiceHelper _service;
	
	public static Class<?> getObject() {
		return widget4.class;
	}

	@Override
	public void onCreate() {
        mostCurrent = this;
        // Only the first creation per process runs the main class's initializeProcessGlobals by
        // reflection; any failure there is rethrown and aborts the service creation.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.widget4");
            Class<?> vis;
            try {
                vis = Class.forName(BA.applicationContext.getPackageName() +".main");
                vis.getMethod("initializeProcessGlobals").invoke(null, (Object[])null);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
		    // Fills htSubs, which handleStart later consults for "service_start".
		    processBA.loadHtSubs(this.getClass());
	        ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        processBA.setActivityPaused(false);
		
        // In shell mode the CREATE event is raised before the normal service_create event below.
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.widget4", processBA, _service);
		}
        BA.LogInfo("** Service (widget4) Create **");
		// service_create builds _remoteviews, so it must run before any start event uses them.
		processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
	}

		@Override
	public void onStart(android.content.Intent intent, int startId) {
		// The legacy onStart and onStartCommand both funnel into handleStart, so a start is
		// handled the same way on any platform level.
		handleStart(intent);
    }
   @Override
   public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
	   handleStart(intent);
	   processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
	   // START_NOT_STICKY means the system does not recreate the service after killing it; the
	   // next widget broadcast starts it again.
	   return android.app.Service.START_NOT_STICKY;
   }
   private void handleStart(android.content.Intent intent) {
    	BA.LogInfo("** Service (widget4) Start **");
    	// Raises service_start only if such a sub was loaded. When the sub takes a parameter, the
    	// wrapper holds the nested broadcast if present, else the service intent itself; a null
    	// intent leaves the wrapper unset.
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
    			if (intent != null) {
    				if (intent.hasExtra("b4a_internal_intent")) {
    					iw.setObject((android.content.Intent) intent.getParcelableExtra("b4a_internal_intent"));
    				}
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
	public android.os.IBinder onBind(android.content.Intent intent) {
		// Binding is not supported; callers can only start the service.
		return null;
	}
	
	@Override
	public void onDestroy() {
        BA.LogInfo("** Service (widget4) Destroy **");
		// The destroy event runs while processBA.service still points at this instance, before it
		// is cleared.
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
	}

public anywheresoftware.b4a.keywords.Common __c = null;
public static RemoteViewsWrapper _remoteviews = null;
public static String _cityname = "";
public static String _temperaturetext = "";
public static String _humiditytext = "";
public static String _dayname = "";
public static anywheresoftware.b4a.objects.collections.List _l_en = null;
public static anywheresoftware.b4a.objects.collections.List _l_it = null;
public static anywheresoftware.b4a.objects.collections.List _l_de = null;
public static anywheresoftware.b4a.objects.collections.List _l_fr = null;
public static anywheresoftware.b4a.objects.collections.List _l_es = null;
public static anywheresoftware.b4a.objects.collections.List _l_ru = null;
public static anywheresoftware.b4a.objects.collections.List _l_ja = null;
public it.lanronia.meteorealy.main _main = null;
public it.lanronia.meteorealy.controlla _controlla = null;
public it.lanronia.meteorealy.widget1 _widget1 = null;
public it.lanronia.meteorealy.widget2 _widget2 = null;
public it.lanronia.meteorealy.widget3 _widget3 = null;
public it.lanronia.meteorealy.widget5 _widget5 = null;
public it.lanronia.meteorealy.widget6 _widget6 = null;
/**
 * Refreshes the widget before opening the main activity.
 */
public static String  _clima2_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._main.getObject());
return "";
}
/**
 * Each loop pass resumes from where the previous entry ended, so pass n parses the n-th entry and
 * the result and _dayname describe day _giorno. For an entry "Mon - Sunny. 20", _dayname becomes
 * "Mon" and the result "Sunny", cut at the period or, if present, at a slash. Without "Forecast:"
 * the result is "" and the static fields keep their old values.
 */
public static String  _parseforecast(String _content,int _giorno) throws Exception{
int _x1 = 0;
int _x2 = 0;
int _n = 0;
int _y1 = 0;
int _y2 = 0;
String _intro = "";
String _result = "";
_x1 = 0;
_x2 = 0;
_n = 0;
_y1 = 0;
_y2 = 0;
_intro = "";
_result = "";
_x2 = _content.indexOf("Forecast:");
if (_x2>-1) { 
{
final int step3 = 1;
final int limit3 = _giorno;
_n = 1 ;
for (;_n <= limit3 ;_n = _n + step3 ) {
// each forecast entry is the text between a "/>" and the next "<"
_x1 = _content.indexOf("/>",_x2)+2;
_x2 = _content.indexOf("<",_x1);
_intro = _content.substring(_x1,_x2);
_y1 = _intro.indexOf("-");
_dayname = _intro.substring(0,_y1).trim();
_intro = _intro.substring(_y1+1).trim();
_y2 = _intro.indexOf(".");
if (_intro.indexOf("/")>=0) { 
_y2 = _intro.indexOf("/");};
_result = _intro.substring(0,_y2).replace("","").replace("","").trim();
// Searched in the whole content, not in the entry, so each day gets the same values; temp="21"
// with units temperature="C" gives " 21C".
_temperaturetext = " "+_extractvalue(_content,"temp=",anywheresoftware.b4a.keywords.Common.True)+""+_extractvalue(_content,"units temperature=",anywheresoftware.b4a.keywords.Common.True);
// Passing False searches from the end, so the last humidity= value wins; "65" becomes "65% ".
_humiditytext = _extractvalue(_content,"humidity=",anywheresoftware.b4a.keywords.Common.False)+"% ";
 }
};
 };
return _result;
}
/**
 * Reads the language code of the default locale by reflection, for example "it".
 */
public static String  _currentlanguage() throws Exception{
anywheresoftware.b4a.agraham.reflection.Reflection _r = null;
_r = new anywheresoftware.b4a.agraham.reflection.Reflection();
_r.Target = _r.RunStaticMethod("java.util.Locale","getDefault",(Object[])(anywheresoftware.b4a.keywords.Common.Null),(String[])(anywheresoftware.b4a.keywords.Common.Null));
return BA.ObjectToString(_r.RunMethod("getLanguage"));
}
public static String  _imageviewr_click() throws Exception{
_widgr_requestupdate();
// Shows a short toast after refreshing, without opening the main activity.
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Refresh Meteo",anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _labelte_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._main.getObject());
return "";
}
public static String  _process_globals() throws Exception{
// Resets all shared state; _translateword reads every language list at the index found in _l_it or
// _l_en.
_remoteviews = new RemoteViewsWrapper();
_cityname = "";
_temperaturetext = "";
_humiditytext = "";
_dayname = "";
_l_en = new anywheresoftware.b4a.objects.collections.List();
_l_it = new anywheresoftware.b4a.objects.collections.List();
_l_de = new anywheresoftware.b4a.objects.collections.List();
_l_fr = new anywheresoftware.b4a.objects.collections.List();
_l_es = new anywheresoftware.b4a.objects.collections.List();
_l_ru = new anywheresoftware.b4a.objects.collections.List();
_l_ja = new anywheresoftware.b4a.objects.collections.List();
_l_en = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{BA.__b(new byte[]{},521678),BA.__b(new byte[]{},735176),BA.__b(new byte[]{},73091),BA.__b(new byte[]{},700524),BA.__b(new byte[]{},524388),BA.__b(new byte[]{},134569),BA.__b(new byte[]{},656336),BA.__b(new byte[]{},537787)});
_l_it = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_de = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_fr = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_es = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_ru = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_ja = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
return "";
}
public static String  _service_create() throws Exception{
// The "Widgr" event prefix routes the widget's update and disable events to _widgr_requestupdate
// and _widgr_disabled.
_remoteviews = RemoteViewsWrapper.createRemoteViews(processBA,R.layout.widget4_layout,"LayoutFile2","Widgr");
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
// HandleWidgetEvents dispatches widget intents to the handlers; its boolean result is not acted
// on.
if (_remoteviews.HandleWidgetEvents(processBA,_startingintent.getObject())) { 
 };
return "";
}
// translates a known word into the device language, or the first/second part of a two-word text
public static String  _translateword(String _w) throws Exception{
// A word found in _l_it or _l_en is replaced by the entry at the same index in the language list
// picked by the locale. Otherwise the text is split at its first space: "Next Mon" tries "next",
// then "mon" in lowercase. A found half recurses once and ends, because it is then found in _l_en.
// If neither half matches, the text is returned unchanged.
int _i = 0;
String _lang = "";
String _w1 = "";
_i = _l_it.IndexOf(_w);
if (_i==-1) { 
_i = _l_en.IndexOf(_w);};
_lang = _currentlanguage();
if (_i>-1) { 
if (_lang.startsWith("")) { 
_w = BA.ObjectToString(_l_it.Get(_i));}
else if(_lang.startsWith("")) { 
_w = BA.ObjectToString(_l_de.Get(_i));}
else if(_lang.startsWith("")) { 
_w = BA.ObjectToString(_l_es.Get(_i));}
else if(_lang.startsWith("")) { 
_w = BA.ObjectToString(_l_fr.Get(_i));}
else if(_lang.startsWith("")) { 
_w = BA.ObjectToString(_l_ru.Get(_i));}
else if(_lang.startsWith("")) { 
_w = BA.ObjectToString(_l_ja.Get(_i));}
else {
_w = BA.ObjectToString(_l_en.Get(_i));}}
else {
if (_w.indexOf(" ")>-1) { 
_w1 = _w.substring(0,_w.indexOf(" "));
if (_l_en.IndexOf(_w1.toLowerCase())>-1) { 
_w = _translateword(_w1.toLowerCase());}
else {
_w1 = _w.substring(_w.indexOf(" ")+1);
if (_l_en.IndexOf(_w1.toLowerCase())>-1) { 
_w = _translateword(_w1.toLowerCase());}};};};
return _w;
}
// returns the value after tag= up to the next quote or space, searching from the start or the end
public static String  _extractvalue(String _content,String _tag,boolean _arginizio) throws Exception{
String _s = "";
int _k = 0;
int _apic = 0;
int _spaz = 0;
_s = "";
if (_tag.endsWith("=")==anywheresoftware.b4a.keywords.Common.False) { 
_tag = _tag+"=";};
_k = 0;
if (_arginizio) { 
_k = _content.toLowerCase().indexOf(_tag);
 }else {
_k = _content.toLowerCase().lastIndexOf(_tag);
 };
if (_k>-1) { 
_k = _k+_tag.length();
// Starting one past k skips an opening quote that sits right after the equals sign.
_apic = _content.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_k+1);
_spaz = _content.toLowerCase().indexOf(" ",_k);
// The value ends at whichever comes first, the next quote or the next space.
if (_apic>-1 && (_apic<_spaz || _spaz==-1)) { 
_spaz = _apic;};
_s = _content.substring(_k,_spaz).replace(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),"");
 };
return _s;
}
public static String  _widgr_disabled() throws Exception{
// Stops the service when the widget is removed.
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
return "";
}
public static String  _widgr_requestupdate() throws Exception{
String _s = "";
String _forecast = "";
String _weather = "";
// Without tempo2.txt the labels keep their previous contents and only UpdateWidget runs.
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo2.txt")) { 
_s = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"dati2.txt");
// The city is the text before the first "|" of dati2.txt, so "Rome|..." gives "Rome".
_cityname = _s.substring(0,_s.indexOf("|"));
_remoteviews.SetText(processBA,"LabelCa2",_cityname);
_forecast = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo2.txt");
// Entry 1 fills the current icon and the temperature and humidity labels; entries 2 and 3 fill
// only a day name and an icon, each read before the next call overwrites _dayname.
_weather = _parseforecast(_forecast,1);
_remoteviews.SetText(processBA,"LabelTe2",_temperaturetext);
_remoteviews.SetText(processBA,"LabelTe3",_humiditytext);
_remoteviews.SetImage(processBA,"Clima2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_weathericonfile(_weather)).getObject());
_weather = _parseforecast(_forecast,2);
_remoteviews.SetText(processBA,"Label1",_translateword(_dayname));
_remoteviews.SetImage(processBA,"Image1",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_weathericonfile(_weather)).getObject());
_weather = _parseforecast(_forecast,3);
_remoteviews.SetText(processBA,"Label2",_translateword(_dayname));
_remoteviews.SetImage(processBA,"Image2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_weathericonfile(_weather)).getObject());
 };
// Runs on every refresh, with or without new data, so the widget always receives the current
// views.
_remoteviews.UpdateWidget(processBA);
return "";
}
// maps a weather description to an icon file in the assets
public static String  _weathericonfile(String _weather) throws Exception{
String _w = "";
String _s = "";
_w = _weather.toLowerCase();
_s = "icon";
if (_w.indexOf("win")>-1) { 
_s = "vento";};
if (_w.indexOf("")>-1) { 
_s = "sole";};
if (_w.indexOf("clear")>-1) { 
_s = "limpido";};
if (_w.indexOf("rain")>-1 || _w.indexOf("shower")>-1) { 
_s = "pioggia";};
if (_w.indexOf("cloud")>-1) { 
_s = "nuvoloso";};
if (_w.indexOf("")>-1) { 
_s = "nebbia";};
if (_w.indexOf("thunderstorms")>-1) { 
_s = "temporale";};
if (_w.indexOf("snow")>-1) { 
_s = "neve";};
if (_w.indexOf("partly cloudy")>-1) { 
_s = "variabile";};
if (_w.indexOf("mix")>-1) { 
_s = "variabile";};
_s = _s+".png";
return _s;
}
}

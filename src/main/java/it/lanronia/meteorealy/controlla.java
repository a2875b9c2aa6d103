/*
 * A background Android service, driven by the B4A runtime, that keeps one or two weather
 * notifications current for locations stored in internal files. Creating the service starts two
 * 5-second timers and an HTTP client. The first timer's tick stretches its own interval to 20
 * minutes and reloads the saved locations, which sends HTTP requests tagged with codes 1 to 4.
 * Each response streams into a cache file, and the files for codes 1 and 2 are then parsed into an
 * icon and a status line shown as notification 1 or 2. All of this works through static fields,
 * which `_process_globals` must fill before `service_create` runs, because the timers, HTTP client
 * and notification are created there.
 */
package it.lanronia.meteorealy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.http.HttpClientWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.NotificationWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;

public
 class controlla extends Service {
    
	/**
	 * Forwards any broadcast it receives as a start request for the service, with the original
	 * intent stored under the extra key that `handleStart` unwraps.
	 */
	public static class controlla_BR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            Intent in = new Intent(context, controlla.class);
            if (intent != null)
                in.putExtra("b4a_internal_intent", intent);
            context.startService(in);            
		}

	}
    /**
     * Set in `onCreate` and cleared in `onDestroy`; `_shownotification` reads `mostCurrent._main`,
     * so notifications can only be built while the service instance is alive.
     */
    static controlla mostCurrent;
	/**
	 * Created once per process and then reused across service restarts, since `onCreate` builds it
	 * only while it is still null.
	 */
	public static BA processBA;
    private ServiceHelper _service;
    public Common __c = null;
public static Timer _tim = null;

public static Timer _tim2 = null;

public static String _location1 = "";
public static String _location2 = "";
public static String _locationname = "";
public static String _secondlocationname = "";
/**
 * Shared by all four request codes; its callbacks reach `_http_responsesuccess` because it is
 * initialized with the "Http" event prefix.
 */
public static HttpClientWrapper _httpclient = null;
/**
 * Written by `_checkonline` and read by `_tim2_tick`; a fetch made while connected leaves it true,
 * which makes the second timer fetch once more.
 */
public static boolean _isonline = false;
/**
 * One wrapper serves both notification ids; `_shownotification` reinitializes it on every call
 * before notifying.
 */
public static NotificationWrapper _notification = null;
public static String _languagecode = "";
public static List _l_it = null;
public static List _l_de = null;
public static List _l_fr = null;
public static List _l_es = null;
public static List _l_en = null;
public static List _l_ru = null;
public static List _l_ja = null;
public it.lanronia.meteorealy.main _main = null;
public it.lanronia.meteorealy.widget1 _widget1 = null;
public it.lanronia.meteorealy.widget2 _widget2 = null;
public it.lanronia.meteorealy.widget3 _widget3 = null;
public it.lanronia.meteorealy.widget4 _widget4 = null;
public it.lanronia.meteorealy.widget5 _widget5 = null;
public it.lanronia.meteorealy.widget6 _widget6 = null;

public static Class<?> getObject() {
		return controlla.class;
	}
	

    @Override
	public void onCreate() {
        mostCurrent = this;
        if (processBA == null) {
            processBA = new BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.controlla");
            try {
                // The main module's process globals are initialized by reflection before any sub
                // runs; a failure is rethrown unchecked, so the service does not start
                // half-initialized.
                Class<?> c = Class.forName(BA.applicationContext.getPackageName() + ".main");
                c.getMethod("initializeProcessGlobals").invoke(null, (Object[])null);
            } catch (Exception e) {
            	throw new RuntimeException(e);
            }
            // Registers this class's subs by name, and `handleStart` later looks up
            // "service_start" in this table.
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        
        processBA.setActivityPaused(false);		
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.controlla", processBA, _service);
		}
		BA.LogInfo("** Service (controlla) Create **");
		processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
    }
		
	@Override
	public void onStart(android.content.Intent intent, int startId) {
		handleStart(intent);
	}   
	@Override 
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		handleStart(intent);
		processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// With START_NOT_STICKY the system does not recreate the service after killing it unless a
		// new start request arrives.
		return Service.START_NOT_STICKY;
	}
    private void handleStart(Intent intent) {
    	BA.LogInfo("** Service (controlla) Start **");
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		// The sub gets an IntentWrapper only if it declares a parameter. A broadcast forwarded
    		// by `controlla_BR` is unwrapped so that the sub sees the original intent rather than
    		// the forwarding one.
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
    			if (intent != null) {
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
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		BA.LogInfo("** Service (controlla) Destroy **");
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);

	}
/**
 * Resets every shared field to a fresh object. The translation lists are replaced right after
 * creation and end up with no elements, so `_translateword` finds no index in them.
 */
public static String  _process_globals() throws Exception{
_tim = new Timer();
_tim2 = new Timer();
_location1 = "";
_location2 = "";
_locationname = "";
_secondlocationname = "";
_httpclient = new HttpClientWrapper();
_isonline = false;
_notification = new NotificationWrapper();
_languagecode = "";
_l_it = new List();
_l_de = new List();
_l_fr = new List();
_l_es = new List();
_l_en = new List();
_l_ru = new List();
_l_ja = new List();
_l_it = Common.ArrayToList(new String[]{});
_l_de = Common.ArrayToList(new String[]{});
_l_fr = Common.ArrayToList(new String[]{});
_l_es = Common.ArrayToList(new String[]{});
_l_en = Common.ArrayToList(new String[]{});
_l_ru = Common.ArrayToList(new String[]{});
_l_ja = Common.ArrayToList(new String[]{});
return "";
}
public static String  _service_create() throws Exception{
_isonline = Common.False;
_languagecode = _currentlanguage();
// Both timers first fire after 5 seconds (5*1000 ms); only the first one later lengthens its
// interval.
_tim.Initialize(processBA,"",5*1000);
_tim.setEnabled(Common.True);
_tim2.Initialize(processBA,"",5*1000);
_tim2.setEnabled(Common.True);
_httpclient.Initialize("Http");
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
public static String  _tim_tick() throws Exception{
// After the first 5-second tick the interval becomes 20*60000 = 1,200,000 ms, so later reloads
// happen every 20 minutes.
_tim.setInterval(20*Common.DateTime.TicksPerMinute);
_loadsavedlocations();
return "";
}
public static String  _tim2_tick() throws Exception{
// When the last fetch found a connection, this repeats it up to 5 seconds later and then clears
// the flag. The flag is cleared after the reload, which sets it again, so only one extra fetch
// follows each online tick.
if (_isonline==Common.True) { 
_loadsavedlocations();
_isonline = Common.False;
 };
return "";
}
public static String  _loadsavedlocations() throws Exception{
String _saved = "";
// each file holds "name|id" for one saved location
if (Common.File.Exists(Common.File.getDirInternal(),"dati.txt")) { 
// The text is split at its first "|", for example "Rome|12345" gives the name "Rome" and the id
// "12345"; a file without "|" makes `substring(0,-1)` throw.
_saved = Common.File.ReadString(Common.File.getDirInternal(),"dati.txt");
_locationname = _saved.substring(0,_saved.indexOf("|"));
_location1 = _saved.substring(_saved.indexOf("|")+1);
// The name must be stored before fetching, because `_fetchweather` encodes `_locationname` into
// its second request and the parser uses it as the notification title.
_fetchweather(_location1);
 };
if (Common.File.Exists(Common.File.getDirInternal(),"dati2.txt")) { 
_saved = Common.File.ReadString(Common.File.getDirInternal(),"dati2.txt");
_secondlocationname = _saved.substring(0,_saved.indexOf("|"));
_location2 = _saved.substring(_saved.indexOf("|")+1);
_fetchweather2(_location2);
 };
return "";
}
public static String  _parseforecast(String _s) throws Exception{
int _index = 0;
int _lastindex = 0;
String _day = "";
int _i = 0;
String _condition = "";
String _status = "";
_index = 0;
_lastindex = 0;
_day = "";
_condition = "";
_status = "";
// Parsing starts at the marker "Forecast:"; if it is absent, nothing is shown and the existing
// notification stays as it is.
_index = _s.indexOf("Forecast:");
if (_index>-1) { 
{
final int step9 = 1;
final int limit9 = 1;
_i = 1 ;
// only the first forecast entry is used
for (;_i <= limit9 ;_i = _i + step9 ) {
// The status text lies between the next "/>" after the marker and the following "<". For example,
// "Mon - Partly Cloudy/Wind. High: 20" leaves "Partly Cloudy/Wind. High: 20" after the dash.
_lastindex = _s.indexOf("/>",_index)+2;
_index = _s.indexOf("<",_lastindex);
_status = _s.substring(_lastindex,_index);
_day = _status.substring(0,_status.indexOf("-")).trim();
_day = _status.substring(_status.indexOf("-")+1).trim();
// The condition ends at the first "/" if there is one, otherwise at the first "." ("Partly Cloudy"
// in the example). If the text has neither, `substring(0,-1)` throws.
_condition = _day.substring(0,(_day.indexOf("/")>=0 ? _day.indexOf("/") : _day.indexOf("."))).replace("","").replace("","").trim();
// Temperature and unit are both taken from their first occurrence in the whole response, not from
// the forecast entry, and are joined without a separator.
_status = _translateword(_condition)+" - "+_extractvalue(_s,"temp=",Common.True)+""+_extractvalue(_s,"units temperature=",Common.True);
_shownotification(_locationname,_conditiontoicon(_condition),_status,1);
 }
};
 };
return "";
}
public static String  _parseforecast2(String _s) throws Exception{
int _index = 0;
int _lastindex = 0;
String _day = "";
int _i = 0;
String _condition = "";
String _status = "";
_index = 0;
_lastindex = 0;
_day = "";
_condition = "";
_status = "";
_index = _s.indexOf("Forecast:");
if (_index>-1) { 
{
final int step9 = 1;
final int limit9 = 1;
_i = 1 ;
// only the first forecast entry is used
for (;_i <= limit9 ;_i = _i + step9 ) {
// Same extraction as `_parseforecast`, applied to the second location's response, with its result
// shown under id 2 and the second location's name.
_lastindex = _s.indexOf("/>",_index)+2;
_index = _s.indexOf("<",_lastindex);
_status = _s.substring(_lastindex,_index);
_day = _status.substring(0,_status.indexOf("-")).trim();
_day = _status.substring(_status.indexOf("-")+1).trim();
_condition = _day.substring(0,(_day.indexOf("/")>=0 ? _day.indexOf("/") : _day.indexOf("."))).replace("","").replace("","").trim();
_status = _translateword(_condition)+" - "+_extractvalue(_s,"temp=",Common.True)+""+_extractvalue(_s,"units temperature=",Common.True);
_shownotification(_secondlocationname,_conditiontoicon(_condition),_status,2);
 }
};
 };
return "";
}
public static String  _fetchweather(String _location) throws Exception{
anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper _ru1 = null;
anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper _ru2 = null;
_ru1 = new anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper();
_ru2 = new anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper();
// Online, two requests go out: code 1 carries the location id and code 3 the URL-encoded location
// name, and each code later selects its own cache file.
if (_checkonline()) { 
if (Common.File.Exists(Common.File.getDirInternal(),"fare.txt")) { 
_ru1.InitializeGet("http://weather.yahooapis.com/forecastrss?w="+_location+"");
 }else {
_ru1.InitializeGet("http://weather.yahooapis.com/forecastrss?w="+_location+"");
 };
_httpclient.Execute(processBA,_ru1,1);
_ru2.InitializeGet("http://api.openweathermap.org/data/2.5/forecast?q="+java.net.URLEncoder.encode(_locationname,"UTF-8")+"&mode=xml");
_httpclient.Execute(processBA,_ru2,3);
 }else {
// offline: show the last saved forecast, if any
if (Common.File.Exists(Common.File.getDirInternal(),"tempo.txt")) { 
// Offline, the cached response from the last successful code 1 download is parsed again, so the
// notification shows stale data rather than nothing.
_parseforecast(Common.File.ReadString(Common.File.getDirInternal(),"tempo.txt"));};
 };
return "";
}
public static String  _http_responsesuccess(anywheresoftware.b4a.http.HttpClientWrapper.HttpResponeWrapper _response,int _requestcode) throws Exception{
switch (_requestcode) {
case 1: {
// The body is copied in the background into the file for its code (1→tempo.txt, 3→otempo.txt,
// 2→tempo2.txt, 4→otempo2.txt). Each copy overwrites the file and closes it when done, then raises
// the "ResponseSub" stream-finish event.
_response.GetAsynchronously(processBA,"ResponseSub",Common.File.OpenOutput(Common.File.getDirInternal(),"tempo.txt",Common.False).getObject(),Common.True,_requestcode);
 break; }
case 3: {
_response.GetAsynchronously(processBA,"ResponseSub",Common.File.OpenOutput(Common.File.getDirInternal(),"otempo.txt",Common.False).getObject(),Common.True,_requestcode);
 break; }
case 2: {
_response.GetAsynchronously(processBA,"ResponseSub",Common.File.OpenOutput(Common.File.getDirInternal(),"tempo2.txt",Common.False).getObject(),Common.True,_requestcode);
 break; }
case 4: {
_response.GetAsynchronously(processBA,"ResponseSub",Common.File.OpenOutput(Common.File.getDirInternal(),"otempo2.txt",Common.False).getObject(),Common.True,_requestcode);
 break; }
}
;
return "";
}
public static String  _responsesub_streamfinish(boolean _success,int _requestcode) throws Exception{
// Only completed copies are parsed, and only codes 1 and 2 lead to a notification here. The file
// just written is also the cache that the offline path reads.
if (_success) { 
switch (_requestcode) {
case 1: {
_parseforecast(Common.File.ReadString(Common.File.getDirInternal(),"tempo.txt"));
 break; }
case 2: {
_parseforecast2(Common.File.ReadString(Common.File.getDirInternal(),"tempo2.txt"));
 break; }
}
;
 };
return "";
}
public static String  _fetchweather2(String _location2) throws Exception{
anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper _ru3 = null;
anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper _ru4 = null;
_ru3 = new anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper();
_ru4 = new anywheresoftware.b4a.http.HttpClientWrapper.HttpUriRequestWrapper();
if (_checkonline()) { 
if (Common.File.Exists(Common.File.getDirInternal(),"fare.txt")) { 
_ru3.InitializeGet("http://weather.yahooapis.com/forecastrss?w="+_location2+"");
 }else {
_ru3.InitializeGet("http://weather.yahooapis.com/forecastrss?w="+_location2+"");
 };
_httpclient.Execute(processBA,_ru3,2);
_ru4.InitializeGet("http://api.openweathermap.org/data/2.5/forecast?q="+java.net.URLEncoder.encode(_secondlocationname,"UTF-8")+"&mode=xml");
// Uses request codes 2 and 4, so both responses land in the second location's cache files.
_httpclient.Execute(processBA,_ru4,4);
 }else {
// offline: show the last saved forecast, if any
if (Common.File.Exists(Common.File.getDirInternal(),"tempo2.txt")) { 
_parseforecast2(Common.File.ReadString(Common.File.getDirInternal(),"tempo2.txt"));};
 };
return "";
}
public static String  _conditiontoicon(String _condition) throws Exception{
String _icon = "";
_icon = "icon";
// Tests run in order and each match overwrites the icon, so the last matching test wins. "Partly
// Cloudy" first matches "cloud" and is then overwritten by the "partly cloudy" test, giving
// "variabile".
_condition = _condition.toLowerCase();
if (_condition.indexOf("win")>-1) { 
_icon = "vento";};
if (_condition.indexOf("")>-1) { 
_icon = "sole";};
if (_condition.indexOf("clear")>-1) { 
_icon = "limpido";};
if (_condition.indexOf("rain")>-1 || _condition.indexOf("shower")>-1) { 
_icon = "pioggia";};
if (_condition.indexOf("cloud")>-1) { 
_icon = "nuvoloso";};
if (_condition.indexOf("")>-1) { 
_icon = "nebbia";};
if (_condition.indexOf("thunderstorms")>-1) { 
_icon = "temporale";};
if (_condition.indexOf("snow")>-1) { 
_icon = "neve";};
if (_condition.indexOf("partly cloudy")>-1) { 
_icon = "variabile";};
if (_condition.indexOf("mix")>-1) { 
_icon = "variabile";};
// The suffix produces names such as "variabile32", which `setIcon` uses as the notification's icon
// resource name.
return _icon+"32";
}
public static String  _shownotification(String _cityname,String _pictureicon,String _temperature,int _notifyid) throws Exception{
// Notifications are shown only while toggle.txt exists. Without it, both ids are cancelled, but
// only if the wrapper was initialized by an earlier call.
if (Common.File.Exists(Common.File.getDirInternal(),"toggle.txt")) { 
_notification.Initialize();
_notification.setIcon(_pictureicon);
// Tapping the notification targets the main module's activity, reached through `mostCurrent`,
// which must be non-null at this point.
_notification.SetInfo(processBA,_cityname,_temperature,mostCurrent._main.getObject());
_notification.setSound(Common.False);
_notification.setVibrate(Common.False);
// The notification stays in place when tapped and makes no sound, vibration or light, so refreshes
// every 20 minutes happen quietly.
_notification.setAutoCancel(Common.False);
_notification.setLight(Common.False);
_notification.Notify(_notifyid);
 }else if(_notification.IsInitialized()) { 
_notification.Cancel(1);
_notification.Cancel(2);
 };
return "";
}
public static String  _currentlanguage() throws Exception{
anywheresoftware.b4a.agraham.reflection.Reflection _r = null;
_r = new anywheresoftware.b4a.agraham.reflection.Reflection();
// Calls `Locale.getDefault().getLanguage()` by reflection, which yields a lowercase language code
// such as "it" or "en".
_r.Target = _r.RunStaticMethod("java.util.Locale","getDefault",(Object[])(Common.Null),(String[])(Common.Null));
return BA.ObjectToString(_r.RunMethod("getLanguage"));
}
public static boolean  _checkonline() throws Exception{
anywheresoftware.b4a.phone.Phone _p = null;
anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper _s = null;
_p = new anywheresoftware.b4a.phone.Phone();
_s = new anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper();
// Reset first, so the result reflects only the current checks, and the shared flag is left at this
// value for `_tim2_tick`.
_isonline = Common.False;
// online if mobile data is connected or the device has an IP address
if (_p.GetDataState().equals("CONNECTED")) { 
_isonline = Common.True;};
if (_s.GetMyIP().equals("") == false) { 
_isonline = Common.True;};
return _isonline;
}
public static String  _translateword(String _word) throws Exception{
int _i = 0;
String _firstword = "";
String _secondword = "";
_i = 0;
// A word is looked up as given in the Italian list and then lower-cased in the English list; a hit
// gives an index that selects the same position in the list of the device language.
_i = _l_it.IndexOf(_word);
if (_i==-1) { 
_i = _l_en.IndexOf(_word.toLowerCase());};
if (_i>-1) { 
if (_languagecode.startsWith("")) { 
_word = BA.ObjectToString(_l_it.Get(_i));}else 
{ if (_languagecode.startsWith("")) { 
_word = BA.ObjectToString(_l_de.Get(_i));}else 
{ if (_languagecode.startsWith("")) { 
_word = BA.ObjectToString(_l_es.Get(_i));}else 
{ if (_languagecode.startsWith("")) { 
_word = BA.ObjectToString(_l_fr.Get(_i));}else 
{ if (_languagecode.startsWith("")) { 
_word = BA.ObjectToString(_l_ru.Get(_i));}else 
{ if (_languagecode.startsWith("")) { 
_word = BA.ObjectToString(_l_ja.Get(_i));}else 
{ _word = BA.ObjectToString(_l_en.Get(_i));}}}}}}
 }else if (_word.indexOf(" ")>-1) { 
// try translating the first word, then the rest
_firstword = _word.substring(0,_word.indexOf(" "));
if (_l_en.IndexOf(_firstword.toLowerCase())>-1) { 
_word = _translateword(_firstword);
 }else {
_secondword = _word.substring(_word.indexOf(" ")+1);
if (_l_en.IndexOf(_secondword.toLowerCase())>-1) { 
_word = _translateword(_secondword);
 };
 };
 };
return _word;
}
public static String  _extractvalue(String _text,String _key,boolean _fromstart) throws Exception{
int _x = 0;
int _y = 0;
int _z = 0;
String _result = "";
_x = 0;
_y = 0;
_z = 0;
_result = "";
// The key always ends with "=", so "temp" and "temp=" find the same spot.
if (_key.endsWith("=")==Common.False) { 
_key = _key+"=";};
if (_fromstart) { 
// The search is case-insensitive because it runs on a lower-cased copy, while the value is cut
// from the original text at the same indexes.
_x = _text.toLowerCase().indexOf(_key);}else {
_x = _text.toLowerCase().lastIndexOf(_key);};
if (_x>-1) { 
// the value ends at the next space or closing quote, whichever comes first
_y = _text.toLowerCase().indexOf(" ",_x+_key.length());
// The quote search starts one character after the key, which skips an opening quote. For
// `temp="18" code=` the closing quote comes before the space, so the cut gives `"18` and removing
// the quotes yields "18".
_z = _text.toLowerCase().indexOf(BA.ObjectToString(Common.Chr(34)),_x+_key.length()+1);
if (_z>-1 && (_z<_y || _y==-1)) { 
_y = _z;};
// If the value is followed by neither a space nor a quote, the end index stays -1 and `substring`
// throws.
_result = _text.substring(_x+_key.length(),_y);
_result = _result.replace(BA.ObjectToString(Common.Chr(34)),"");
 };
return _result;
}
}

/*
 * Drives a home-screen weather widget as an Android service on the B4A runtime. Broadcasts reach
 * the nested receiver, which restarts the service with the broadcast attached, and handleStart
 * passes that intent to the RemoteViews wrapper. A refresh reads the city and a saved forecast
 * text from internal storage. It parses the first five forecast days and sets the labels and
 * icons, then pushes the views. Parsing shares state through the static fields _giorno,
 * _temperatura and _umidita, so each use must come right after the _readforecast call that set it.
 */
package it.lanronia.meteorealy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.reflection.Reflection;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.RemoteViewsWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.collections.List;

import java.lang.reflect.Method;

public class widget2 extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy; the click handlers read it, so they need the
	 * service to be running.
	 */
	static widget2 mostCurrent;
	/**
	 * Shared by every instance and created only on the first onCreate of the process, so process
	 * globals and the sub table are set up once.
	 */
	public static BA processBA;
	public static RemoteViewsWrapper _widgr = null;

	public static Class<?> getObject() {
		return widget2.class;
	}

	/**
	 * Wraps each received broadcast as the "b4a_internal_intent" extra so handleStart can unwrap
	 * it; a null broadcast starts the service with no extra.
	 */
	public static class widget2_BR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent in = new Intent(context, widget2.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}
	}

	@Override
	public void onCreate() {
		mostCurrent = this;
		if (processBA == null) {
			processBA = new anywheresoftware.b4a.BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.widget2");
			try {
				// Runs main.initializeProcessGlobals by reflection; any failure becomes a
				// RuntimeException and aborts service creation.
				Class<?> c = Class.forName(BA.applicationContext.getPackageName() + ".main");
				Method m = c.getMethod("initializeProcessGlobals");
				m.invoke(null, (Object[])null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Fills processBA.htSubs, which handleStart searches for "service_start".
			processBA.loadHtSubs(this.getClass());
			ServiceHelper.init();
		}
        _service = new ServiceHelper(this);
		processBA.service = this;
		processBA.setActivityPaused(false);
		if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.widget2", processBA, _service);
		}
		BA.LogInfo("** Service (widget2) Create **");
		// Must follow the processBA setup above, since _service_create builds the RemoteViews
		// through processBA.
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
			// Both start paths call handleStart; START_NOT_STICKY means Android does not recreate
			// the service after killing it.
			return Service.START_NOT_STICKY;
		}

    private void handleStart(Intent intent) {
    	BA.LogInfo("** Service (widget2) Start **");
    	// With no such sub nothing is raised; its parameter count decides whether the intent is
    	// passed.
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
                // Example: a start from widget2_BR passes the wrapped broadcast, a direct start
                // passes the intent itself, and a null intent leaves the wrapper empty.
                if (intent != null) {
                    if (intent.hasExtra("b4a_internal_intent"))
                        iw.setObject((android.content.Intent) intent.getParcelableExtra("b4a_internal_intent"));
                    else
                        iw.setObject(intent);
                }
                processBA.raiseEvent(null, "service_start", iw);
            } else {
                processBA.raiseEvent(null, "service_start");
            }
        }
    }
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override 
	public void onDestroy() {
        BA.LogInfo("** Service (widget2) Destroy **");
		// The destroy event is raised before processBA.service and mostCurrent are cleared, so the
		// handler still sees a live service.
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
	}

public anywheresoftware.b4a.keywords.Common __c = null;
private anywheresoftware.b4a.objects.ServiceHelper _service;
public it.lanronia.meteorealy.main _mainactivity = null;
public it.lanronia.meteorealy.controlla _controlla = null;
public it.lanronia.meteorealy.widget1 _widgetone = null;
public it.lanronia.meteorealy.widget3 _widgetthree = null;
public it.lanronia.meteorealy.widget4 _widgetfour = null;
public it.lanronia.meteorealy.widget5 _widgetfive = null;
public it.lanronia.meteorealy.widget6 _widgetsix = null;
public static String _clima2_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._mainactivity.getObject());
return "";
}
// Walks the "Forecast:" section up to the given day; stores the day name in _giorno and returns the condition text.
public static String _readforecast(String _tempo, int _day) throws Exception{
String _cond = "";
// Without "Forecast:" the result is "" and the static fields keep their old values.
int _pos = _tempo.indexOf("Forecast:");
if (_pos > -1) {
// Each pass moves _pos from the next "/>" to the following "<", so day n ends on the nth segment
// and the last pass sets _giorno.
for (int _i = 1; _i <= _day; _i++) {
int _start = _tempo.indexOf("/>", _pos) + 2;
_pos = _tempo.indexOf("<", _start);
String _line = _tempo.substring(_start, _pos);
// Each segment needs a dash and a period or slash, or a substring call throws. Example: "Mon -
// Sunny. High 20" gives _giorno "Mon" and condition "Sunny".
int _dash = _line.indexOf("-");
_giorno = _line.substring(0, _dash).trim();
String _rest = _line.substring(_dash + 1).trim();
int _end = _rest.indexOf(".");
// A slash cuts the text wherever it falls, even after the period: "Rain/Wind. Cool" gives "Rain".
int _slash = _rest.indexOf("/");
if (_slash >= 0) {
_end = _slash;
}
_cond = _rest.substring(0, _end).replace("", "").replace("", "").trim();
// These read the whole text, not the segment, so every day gets the same temperature (first
// "temp=") and humidity (last "humidity=").
_temperatura = " " + _getattribute(_tempo, "temp=", true) + "" + _getattribute(_tempo, "units temperature=", true);
_umidita = _getattribute(_tempo, "humidity=", false) + "% ";
}
return _cond;
}
return _cond;
}
public static String _getlanguage() throws Exception{
Reflection _reflection = new Reflection();
// Calls Locale.getDefault().getLanguage(), which yields a language code such as "it".
_reflection.Target = _reflection.RunStaticMethod("java.util.Locale", "getDefault", (Object[]) anywheresoftware.b4a.keywords.Common.Null, (String[]) anywheresoftware.b4a.keywords.Common.Null);
return BA.ObjectToString(_reflection.RunMethod("getLanguage"));
}
public static String _imageviewr_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Refresh Meteo", false);
return "";
}
// Maps a condition text to the name of the matching icon in the assets; later matches take precedence.
public static String _iconfile(String _cond) throws Exception{
// Lowercasing once makes every test case-insensitive; each later match overwrites the earlier
// ones. Example: "Partly Cloudy" first becomes nuvoloso, then variabile.
String _lower = _cond.toLowerCase();
String _icon = _lower.indexOf("win") > -1 ? "vento" : "icon";
_icon = _lower.indexOf("") > -1 ? "sole" : _icon;
_icon = _lower.indexOf("clear") > -1 ? "limpido" : _icon;
_icon = _lower.indexOf("rain") > -1 || _lower.indexOf("shower") > -1 ? "pioggia" : _icon;
_icon = _lower.indexOf("cloud") > -1 ? "nuvoloso" : _icon;
_icon = _lower.indexOf("") > -1 ? "nebbia" : _icon;
_icon = _lower.indexOf("thunderstorms") > -1 ? "temporale" : _icon;
_icon = _lower.indexOf("snow") > -1 ? "neve" : _icon;
_icon = _lower.indexOf("partly cloudy") > -1 ? "variabile" : _icon;
return (_lower.indexOf("mix") > -1 ? "variabile" : _icon) + ".png";
}
public static String _labelte_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._mainactivity.getObject());
return "";
}
/**
 * Resets all process-wide state. _translateword reads the same index from each language list, so
 * the lists are expected to share order and length.
 */
public static String _process_globals() throws Exception{
_widgr = new anywheresoftware.b4a.objects.RemoteViewsWrapper();
_ccity = "";
_temperatura = "";
_umidita = "";
_giorno = "";
_l_en = new List();
_l_en = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{BA.__b(new byte[]{}, 265825),
        BA.__b(new byte[]{}, 649024), BA.__b(new byte[]{}, 211869),
        BA.__b(new byte[]{}, 327938), BA.__b(new byte[]{}, 887448),
        BA.__b(new byte[]{}, 970468), BA.__b(new byte[]{}, 529897),
        BA.__b(new byte[]{}, 544075)});
_l_it = new List();
_l_it = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_de = new List();
_l_de = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_fr = new List();
_l_fr = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_es = new List();
_l_es = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_ru = new List();
_l_ru = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_ja = new List();
_l_ja = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
return "";
}
public static String _service_create() throws Exception{
// Binds the widget layout; its events reach subs named with the widgr_ prefix, such as
// _widgr_requestupdate and _widgr_disabled.
_widgr = RemoteViewsWrapper.createRemoteViews(processBA, R.layout.widget2_layout, "LayoutFile1", "Widgr");
return "";
}
public static String _service_destroy() throws Exception{
return "";
}
public static String _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
// The boolean result is ignored.
if (_widgr.HandleWidgetEvents(processBA,_startingintent.getObject())) { 
 };
return "";
}
// Translates a word through the language lists, or translates one of its two parts if the whole is not listed.
public static String _translateword(String _result) throws Exception{
// The Italian list is tried first, then the English one; the index found picks the entry in the
// list of the device language.
int _index = _l_it.IndexOf(_result);
if (_index == -1) {
_index = _l_en.IndexOf(_result);
}
String _language = _getlanguage();
if (_index > -1) {
if (_language.startsWith("")) {
_result = BA.ObjectToString(_l_it.Get(_index));
} else if (_language.startsWith("")) {
_result = BA.ObjectToString(_l_de.Get(_index));
} else if (_language.startsWith("")) {
_result = BA.ObjectToString(_l_es.Get(_index));
} else if (_language.startsWith("")) {
_result = BA.ObjectToString(_l_fr.Get(_index));
} else if (_language.startsWith("")) {
_result = BA.ObjectToString(_l_ru.Get(_index));
} else if (_language.startsWith("")) {
_result = BA.ObjectToString(_l_ja.Get(_index));
} else {
_result = BA.ObjectToString(_l_en.Get(_index));
}
} else if (_result.indexOf(" ") > -1) {
String _first = _result.substring(0, _result.indexOf(" "));
if (_l_en.IndexOf(_first.toLowerCase()) > -1) {
_result = _translateword(_first);
} else {
String _second = _result.substring(_result.indexOf(" ") + 1);
if (_l_en.IndexOf(_second.toLowerCase()) > -1) {
_result = _translateword(_second);
}
}
}
return _result;
}
// Reads the value of an attribute (first or last occurrence) up to the next quote or space.
public static String _getattribute(String _text, String _key, boolean _first) throws Exception{
String _value = "";
// Appending "=" makes "temp" and "temp=" look up the same attribute.
if (!_key.endsWith("=")) {
_key = _key + "=";
}
int _pos;
if (_first) {
_pos = _text.toLowerCase().indexOf(_key);
} else {
_pos = _text.toLowerCase().lastIndexOf(_key);
}
if (_pos > -1) {
int _start = _pos + _key.length();
// The key is found in a lowercased copy but the value is cut from the original text.
int _space = _text.toLowerCase().indexOf(" ", _start);
// The quote search begins one past the value start, which skips an opening quote. Example:
// temp="21" unit gives "21" once quotes are removed, and humidity=80 x gives "80". With neither a
// quote nor a space after the value, substring throws.
int _quote = _text.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)), _start + 1);
_value = _text.substring(_start,
        _quote > -1 && (_quote < _space || _space == -1) ? _quote : _space)
        .replace(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)), "");
}
return _value;
}
public static String _widgr_disabled() throws Exception{
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
return "";
}
public static String _widgr_requestupdate() throws Exception{
String _tempo2 = "";
String _cond1 = "";
String _cond2 = "";
String _cond3 = "";
String _cond4 = "";
String _cond5 = "";
// Only tempo2.txt is checked, yet dati2.txt is read too and must contain a "|", or the city
// substring throws.
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo2.txt")) { 
_ccity = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"dati2.txt");
_ccity = _ccity.substring(0,_ccity.indexOf("|"));
_widgr.SetText(processBA,"LabelCa2",_ccity);
_tempo2 = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo2.txt");
// Each _readforecast call rescans from the start and resets _giorno, _temperatura and _umidita, so
// every label set must follow its call. Day 1 fills city, temperature, humidity and the main icon;
// days 2 to 5 fill a day name and an icon each.
_cond1 = _readforecast(_tempo2, 1);
_widgr.SetText(processBA,"LabelTe2",_temperatura);
_widgr.SetText(processBA,"LabelTe3",_umidita);
_widgr.SetImage(processBA,"Clima2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_iconfile(_cond1)).getObject());
_cond2 = _readforecast(_tempo2, 2);
_widgr.SetText(processBA,"Label1",_translateword(_giorno));
_widgr.SetImage(processBA,"Image1",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_iconfile(_cond2)).getObject());
_cond3 = _readforecast(_tempo2, 3);
_widgr.SetText(processBA,"Label2",_translateword(_giorno));
_widgr.SetImage(processBA,"Image2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_iconfile(_cond3)).getObject());
_cond4 = _readforecast(_tempo2, 4);
_widgr.SetText(processBA,"Label3",_translateword(_giorno));
_widgr.SetImage(processBA,"Image3",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_iconfile(_cond4)).getObject());
_cond5 = _readforecast(_tempo2, 5);
_widgr.SetText(processBA,"Label4",_translateword(_giorno));
_widgr.SetImage(processBA,"Image4",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_iconfile(_cond5)).getObject());
 };
// Runs even without the forecast file, pushing the views as they stand.
_widgr.UpdateWidget(processBA);
return "";
}
public static String _ccity = "";
public static String _temperatura = "";
public static String _umidita = "";
/**
 * Written by _readforecast as a side result and read by _widgr_requestupdate straight after each
 * call.
 */
public static String _giorno = "";
public static List _l_en = null;
public static List _l_it = null;
public static List _l_de = null;
public static List _l_fr = null;
public static List _l_es = null;
public static List _l_ru = null;
public static List _l_ja = null;
}

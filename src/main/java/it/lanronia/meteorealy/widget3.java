/*
 * Runs a home-screen weather widget as an Android service. The nested receiver turns each
 * broadcast into a start of the service, and the lifecycle methods raise BA events that reach the
 * static underscore methods. On each start, _service_start lets the RemoteViews handle widget
 * events or refreshes the widget itself, then schedules the next start 15 seconds later unless the
 * widget was disabled or deleted. A refresh re-reads the city and forecast files from internal
 * storage once every 80 calls, and it sets the clock label on every call. _parseforecast passes
 * the day name, temperature and humidity to the refresh through shared static fields; the
 * condition text is mapped to an asset icon and the day name is translated.
 */
package it.lanronia.meteorealy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.RemoteViewsWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.collections.List;

public class widget3 extends Service {

	/**
	 * Wraps the received broadcast in the extra "b4a_internal_intent" and starts the service, so
	 * handleStart can pass the original intent on instead of the service intent.
	 */
	public static class widget3_BR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent in = new Intent(context, widget3.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}

	}
	/**
	 * Set in onCreate and cleared in onDestroy; the click handlers read mostCurrent._main, so they
	 * need a live instance.
	 */
	static widget3 mostCurrent;
	public static BA processBA;
    private ServiceHelper _service;

    public static Class<?> getObject() {
		return widget3.class;
	}
    
@Override
	public void onCreate() {
		
		mostCurrent = this;
		// processBA is created only once per process, so later onCreate calls skip the globals
		// setup and the sub lookup.
		if (processBA == null) {
			processBA = new BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.widget3");
			try {
				// Runs main.initializeProcessGlobals by reflection; any failure is rethrown
				// unchecked and aborts the creation.
				Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
            // Fills htSubs, which handleStart searches for "service_start".
            processBA.loadHtSubs(this.getClass());
	        ServiceHelper.init();
        }
     
        _service = new ServiceHelper(this);
        processBA.service = this;
        processBA.setActivityPaused(false);
        
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.widget3", processBA, _service);
		}
        BA.LogInfo("** Service (widget3) Create **");
        // Dispatches to _service_create, which builds the RemoteViews that every later refresh
        // writes into.
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
		
	}
@Override
		public void onStart(android.content.Intent intent, int startId) {
		handleStart(intent);
	}
   @Override
   public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
	   handleStart(intent);
	   processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// START_NOT_STICKY means a killed service is not restarted by the system; continued
		// refreshes depend on the StartServiceAt call in _service_start.
		return android.app.Service.START_NOT_STICKY;
   }
   private void handleStart(Intent intent) {
	   BA.LogInfo("** Service (widget3) Start **");
	   // When the start sub takes a parameter it receives an IntentWrapper; a null intent yields a
	   // wrapper with no object set.
	   java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
	   if (startEvent != null) {
		   if (startEvent.getParameterTypes().length > 0) {
			   anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
			   if (intent != null) {
				   // An intent from widget3_BR carries the real broadcast as an extra, so it is
				   // unwrapped here; other intents are passed as they are.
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
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
        BA.LogInfo("** Service (widget3) Destroy **");
		// The destroy event is raised while processBA.service still points at this instance; the
		// reference is cleared only afterwards.
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
	}



/**
 * _day_name, _temp_text and _humidity_text are written by _parseforecast as side effects and read
 * by _widgr_requestupdate right after each call.
 */
public static RemoteViewsWrapper _widgetviews = null;
public static String _city_name = "";
public static String _temp_text = "";
public static String _humidity_text = "";
public static String _day_name = "";
/**
 * Cycles through 0 to 79; the data files are read only when it is 0.
 */
public static int _update_counter = 0;
public static List _l_en = null;
public static List _l_it = null;
public static List _l_de = null;
public static List _l_fr = null;
public static List _l_es = null;
public static List _l_ru = null;
public static List _l_ja = null;
public anywheresoftware.b4a.keywords.Common __c = null;
public it.lanronia.meteorealy.main _main = null;
public it.lanronia.meteorealy.controlla _controlla = null;
public it.lanronia.meteorealy.widget1 _widget1 = null;
public it.lanronia.meteorealy.widget2 _widget2 = null;
public it.lanronia.meteorealy.widget4 _widget4 = null;
public it.lanronia.meteorealy.widget5 _widget5 = null;
public it.lanronia.meteorealy.widget6 _widget6 = null;
/**
 * Refreshes the widget first, then opens the main activity.
 */
public static String  _clima2_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._main.getObject());
return "";
}
/**
 * Adds at most one leading zero: "7" becomes "07", "12" stays "12".
 */
public static String  _padtwodigits(String _v) throws Exception{
if (_v.length()<2) { 
_v = "0"+_v;
 };
return _v;
}
/**
 * Starting at the "Forecast:" marker, each pass skips past the next "/>" and takes the text up to
 * the following "<" as a row. The row is split at its first "-" into the day name and the
 * condition, and the condition is cut at the first "." or at the first "/". It returns the
 * condition of row index and returns "" when the marker is missing or index is below 1. Example:
 * row "Mon - Sunny. High 20" gives day "Mon" and condition "Sunny".
 */
public static String  _parseforecast(String _forecast_text,int _index) throws Exception{
String _row_text = "";
String _condition = "";
int _start_pos = 0;
int _end_pos = 0;
int _cycle = 0;
int _p1 = 0;
int _p2 = 0;
int _p3 = 0;
_start_pos = _forecast_text.indexOf("Forecast:");
if (_start_pos>-1) { 
{
final int step = 1;
final int limit = _index;
_cycle = 1 ;
// Runs for cycle 1 through index, so index 3 moves three rows forward from the marker.
for (;(step > 0 && _cycle <= limit) || (step < 0 && _cycle >= limit) ;_cycle = (0 + _cycle + step)  ) {
// each pass moves on to the next forecast row
_start_pos = _forecast_text.indexOf("/>",_start_pos)+2;
_end_pos = _forecast_text.indexOf("<",_start_pos);
_row_text = _forecast_text.substring(_start_pos,_end_pos);
_p1 = _row_text.indexOf("-");
_day_name = _row_text.substring(0,_p1).trim();
_row_text = _row_text.substring(_p1+1).trim();
_p2 = _row_text.indexOf(".");
_p3 = _row_text.indexOf("/");
// A "/" takes precedence over a "." even when it comes later in the row.
if (_p3>=0) { 
_p2 = _p3;};
_condition = _row_text.substring(0,_p2);
_condition = _condition.replace("","").replace("","").trim();
// Temperature and humidity come from the whole forecast text, not from the row, so every index
// gives the same values: first "temp=" plus first "units temperature=", and the last "humidity=".
_temp_text = " "+_extractparam(_forecast_text,"temp=",anywheresoftware.b4a.keywords.Common.True)+""+_extractparam(_forecast_text,"units temperature=",anywheresoftware.b4a.keywords.Common.True);
_humidity_text = _extractparam(_forecast_text,"humidity=",anywheresoftware.b4a.keywords.Common.False)+"% ";
 }
};
 };
return _condition;
}
/**
 * Reads Locale.getDefault().getLanguage() through reflection.
 */
public static String  _getdevicelanguage() throws Exception{
anywheresoftware.b4a.agraham.reflection.Reflection _jloc = null;
_jloc = new anywheresoftware.b4a.agraham.reflection.Reflection();
_jloc.Target = _jloc.RunStaticMethod("java.util.Locale","getDefault",(Object[])(anywheresoftware.b4a.keywords.Common.Null),(String[])(anywheresoftware.b4a.keywords.Common.Null));
return BA.ObjectToString(_jloc.RunMethod("getLanguage"));
}
public static String  _imageviewr_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Refresh Meteo",anywheresoftware.b4a.keywords.Common.False);
return "";
}
// Maps a forecast condition text to an image file name in the assets; later matches win.
public static String  _mapconditiontoicon(String _con_text) throws Exception{
// The text is lowercased, so the matches ignore case. Example: "light rain and snow" first gets
// pioggia, then neve, and returns "neve.png".
_con_text = _con_text.toLowerCase();
String _icon = "";
_icon = "icon";
if (_con_text.indexOf("win")>-1) { 
_icon = "vento";};
if (_con_text.indexOf("")>-1) { 
_icon = "sole";};
if (_con_text.indexOf("clear")>-1) { 
_icon = "limpido";};
if (_con_text.indexOf("rain")>-1 || _con_text.indexOf("shower")>-1) { 
_icon = "pioggia";};
if (_con_text.indexOf("cloud")>-1) { 
_icon = "nuvoloso";};
if (_con_text.indexOf("")>-1) { 
_icon = "nebbia";};
if (_con_text.indexOf("thunderstorms")>-1) { 
_icon = "temporale";};
if (_con_text.indexOf("snow")>-1) { 
_icon = "neve";};
if (_con_text.indexOf("partly cloudy")>-1) { 
_icon = "variabile";};
if (_con_text.indexOf("mix")>-1) { 
_icon = "variabile";};
_icon = _icon+".png";
return _icon;
}
public static String  _labelte_click() throws Exception{
_widgr_requestupdate();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,mostCurrent._main.getObject());
return "";
}
/**
 * Resets all shared state; the language lists are built by ArrayToList from fixed arrays.
 */
public static String  _process_globals() throws Exception{
_widgetviews = new RemoteViewsWrapper();
_city_name = "";
_temp_text = "";
_humidity_text = "";
_day_name = "";
_update_counter = 0;
_l_en = new anywheresoftware.b4a.objects.collections.List();
_l_en = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{BA.__b(new byte[] {},289635),BA.__b(new byte[] {},960294),BA.__b(new byte[] {},201021),BA.__b(new byte[] {},417659),BA.__b(new byte[] {},84235),BA.__b(new byte[] {},822800),BA.__b(new byte[] {},210718),BA.__b(new byte[] {},524015)});
_l_it = new anywheresoftware.b4a.objects.collections.List();
_l_it = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_de = new anywheresoftware.b4a.objects.collections.List();
_l_de = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_fr = new anywheresoftware.b4a.objects.collections.List();
_l_fr = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_es = new anywheresoftware.b4a.objects.collections.List();
_l_es = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_ru = new anywheresoftware.b4a.objects.collections.List();
_l_ru = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
_l_ja = new anywheresoftware.b4a.objects.collections.List();
_l_ja = anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{});
return "";
}
public static String  _service_create() throws Exception{
// Inflates the widget layout with the event prefix "Widgr", the prefix of the _widgr_ handlers;
// the counter is reset so the first refresh reads the files.
_widgetviews = RemoteViewsWrapper.createRemoteViews(processBA,R.layout.widget3_layout,"LayoutFile2","Widgr");
_update_counter = 0;
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
if ((_startingintent.getAction()).equals("android.appwidget.action.APPWIDGET_DELETED") == false) { 
// When the intent is not a widget event handled by the RemoteViews, the widget is refreshed
// directly.
if (_widgetviews.HandleWidgetEvents(processBA,_startingintent.getObject())==anywheresoftware.b4a.keywords.Common.False) { 
_widgr_requestupdate();
 };
// TicksPerMinute/4 is 15000 ms; after APPWIDGET_DISABLED no further start is scheduled.
if ((_startingintent.getAction()).equals("android.appwidget.action.APPWIDGET_DISABLED") == false) { 
// schedule the next run in a quarter of a minute
anywheresoftware.b4a.keywords.Common.StartServiceAt(processBA,"",anywheresoftware.b4a.keywords.Common.DateTime.getNow()+anywheresoftware.b4a.keywords.Common.DateTime.TicksPerMinute/4,anywheresoftware.b4a.keywords.Common.False);
 };
 };
return "";
}
// Looks the word up in the Italian, then the English list and returns the entry at the same index
// for the device language; otherwise tries the first and the second part of a two-part word.
public static String  _translateword(String _word) throws Exception{
int _i = 0;
String _lang = "";
String _p = "";
_i = _l_it.IndexOf(_word);
if (_i==-1) { 
_i = _l_en.IndexOf(_word);};
_lang = _getdevicelanguage();
if (_i>-1) { 
if (_lang.startsWith("")) { 
_word = BA.ObjectToString(_l_it.Get(_i));
 }else if(_lang.startsWith("")) { 
_word = BA.ObjectToString(_l_de.Get(_i));
 }else if(_lang.startsWith("")) { 
_word = BA.ObjectToString(_l_es.Get(_i));
 }else if(_lang.startsWith("")) { 
_word = BA.ObjectToString(_l_fr.Get(_i));
 }else if(_lang.startsWith("")) { 
_word = BA.ObjectToString(_l_ru.Get(_i));
 }else if(_lang.startsWith("")) { 
_word = BA.ObjectToString(_l_ja.Get(_i));
 }else {
_word = BA.ObjectToString(_l_en.Get(_i));
 };
 }else {
if (_word.indexOf(" ")>-1) { 
_p = _word.substring(0,_word.indexOf(" "));
if (_l_en.IndexOf(_p.toLowerCase())>-1) { 
_word = _translateword(_p);
 }else {
_p = _word.substring(_word.indexOf(" ")+1);
if (_l_en.IndexOf(_p.toLowerCase())>-1) { 
_word = _translateword(_p);
 };
 };
 };
 };
return _word;
}
// Returns the value following param= in txt (first occurrence if first is true, else last),
// cut at the next space or quote and with quotes removed.
public static String  _extractparam(String _txt,String _param,boolean _first) throws Exception{
int _pos_start = 0;
int _q1 = 0;
String _result = "";
if (_param.endsWith("=")==anywheresoftware.b4a.keywords.Common.False) { 
_param = _param+"=";};
if (_first==anywheresoftware.b4a.keywords.Common.True) { 
_pos_start = _txt.toLowerCase().indexOf(_param);}
else {
_pos_start = _txt.toLowerCase().lastIndexOf(_param);};
if (_pos_start>-1) { 
_q1 = _txt.toLowerCase().indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),_pos_start+_param.length()+1);
_result = _txt.substring(_pos_start+_param.length(),_txt.toLowerCase().indexOf(" ",_pos_start+_param.length())>-1 && (_txt.toLowerCase().indexOf(" ",_pos_start+_param.length())<_q1 || _q1==-1)?_txt.toLowerCase().indexOf(" ",_pos_start+_param.length()):_q1).replace(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(34)),"");};
return _result;
}
public static String  _widgr_disabled() throws Exception{
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
return "";
}
public static String  _widgr_requestupdate() throws Exception{
String _forecast = "";
String _condition = "";
String _row_text = "";
long _now = 0L;
String _stime = "";
_forecast = "";
_row_text = "";
_condition = "";
// the data files are read again only every 80th update
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo.txt") && _update_counter==0) { 
// dati.txt is read only when tempo.txt exists; the city name is everything before its first "|".
_row_text = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"dati.txt");
_city_name = _row_text.substring(0,_row_text.indexOf("|"));
_widgetviews.SetText(processBA,"LabelCa2",_city_name);
_forecast = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"tempo.txt");
// Row 1 fills the temperature, humidity and main icon. Rows 2 and 3 overwrite those fields, but
// only their day names and icons are used.
_condition = _parseforecast(_forecast,1);
_widgetviews.SetText(processBA,"LabelTe2",_temp_text);
_widgetviews.SetText(processBA,"LabelTe3",_humidity_text);
_widgetviews.SetImage(processBA,"Clima2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_mapconditiontoicon(_condition)).getObject());
_condition = _parseforecast(_forecast,2);
_widgetviews.SetText(processBA,"Label1",_translateword(_day_name));
_widgetviews.SetImage(processBA,"Image1",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_mapconditiontoicon(_condition)).getObject());
_condition = _parseforecast(_forecast,3);
_widgetviews.SetText(processBA,"Label2",_translateword(_day_name));
_widgetviews.SetImage(processBA,"Image2",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_mapconditiontoicon(_condition)).getObject());
 };
// 79 wraps to 0, so when the widget is driven only by the 15-second schedule the files are re-read
// about every 20 minutes; clicks also advance the counter.
_update_counter = (_update_counter+1)%80;
_now = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
// Example: 9:05 is shown as "09:05" rather than "9:5".
_stime = _padtwodigits(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetHour(_now)));
_stime = _stime+":"+_padtwodigits(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetMinute(_now)));
_widgetviews.SetText(processBA,"LabelOra",_stime);
// Pushes all the pending text and image changes to the widget in one update.
_widgetviews.UpdateWidget(processBA);
return "";
}
}

/*
 * Runs an Android service that drives a home-screen widget. It builds the widget's RemoteViews on
 * creation, and on each start it handles widget events, refreshes the clock and forecast, and
 * schedules itself again 15 seconds later. Lifecycle callbacks reach named subs through the shared
 * processBA, which raises service_create, service_start and service_destroy. _parseforecast and
 * _extractvalue cut day names, conditions, temperature and humidity out of tempo.txt into static
 * fields, which _widgr_requestupdate copies into the views. All of this state is static, so it
 * outlives any single service instance within the process.
 */
package it.lanronia.meteorealy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.RemoteViewsWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.collections.List;

import java.lang.reflect.Method;

public class widget1 extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy; the click handlers reach _main through it, so they
	 * need a live instance.
	 */
	static widget1 mostCurrent;
	public static BA processBA;
	public static RemoteViewsWrapper _remoteviews = null;
	public static String _cityname = "";
	public static String _tempo = "";
	public static String _umidita = "";
	public static String _giorno = "";
	/**
	 * Cycles through 0..79 in _widgr_requestupdate, and only a value of 0 rereads the data files;
	 * when every update comes from the 15-second reschedule, 80 updates span about 20 minutes.
	 */
	public static int _updatecounter = 0;
	/**
	 * These lists are read by index in parallel: _translateword finds a word's position in _l_it
	 * or _l_en and reads the same position from the list chosen for the device language, so all of
	 * them must share order and length.
	 */
	public static List _l_en = null;
	public static List _l_it = null;
	public static List _l_de = null;
	public static List _l_fr = null;
	public static List _l_es = null;
	public static List _l_ru = null;
	public static List _l_ja = null;
	private ServiceHelper _service;
	public Common __c = null;
	public main _main = null;
	public controlla _controlla = null;
	public widget2 _widget2 = null;
	public widget3 _widget3 = null;
	public widget4 _widget4 = null;
	public widget5 _widget5 = null;
	public widget6 _widget6 = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		processBA.runHook("onstartcommand", this, new Object[] { intent, flags, startId });
		// The system does not recreate the service after killing it; later starts come from the
		// StartServiceAt call in _service_start.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	public static Class<?> getObject() {
		return widget1.class;
	}

	@Override
	public void onCreate() {
		mostCurrent = this;
		// Process-wide setup runs once: the BA object, a reflective call to
		// main.initializeProcessGlobals, and loading subs into htSubs. Any failure becomes a
		// RuntimeException and aborts creation.
		if (processBA == null) {
			processBA = new BA(this, null, null, "it.lanronia.meteorealy", "it.lanronia.meteorealy.widget1");
			try {
				Class<?> c = Class.forName(BA.applicationContext.getPackageName() + ".main");
				c.getMethod("initializeProcessGlobals").invoke(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			processBA.loadHtSubs(this.getClass());
			ServiceHelper.init();
		}
		// This per-instance part runs on every creation, because each new instance needs its own
		// ServiceHelper and must be registered as processBA.service.
		_service = new ServiceHelper(this);
		processBA.service = this;
		processBA.setActivityPaused(false);
		if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "it.lanronia.meteorealy.widget1", processBA, _service);
		}
		BA.LogInfo("** Service (widget1) Create **");
		processBA.raiseEvent(null, "service_create");
		processBA.runHook("oncreate", this, null);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent);
	}

	private void handleStart(Intent intent) {
		BA.LogInfo("** Service (widget1) Start **");
		// Nothing is raised if no service_start sub was loaded. If the sub takes a parameter, it
		// gets the broadcast that widget1_BR stored under b4a_internal_intent, or otherwise the
		// start intent itself; a null intent leaves the wrapper unset.
		Method startEvent = processBA.htSubs.get("service_start");
		if (startEvent != null) {
			if (startEvent.getParameterTypes().length > 0) {
				anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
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
	public void onDestroy() {
		BA.LogInfo("** Service (widget1) Destroy **");
		processBA.raiseEvent(null, "service_destroy");
		// Clearing these after service_destroy lets that sub still use the running instance.
		processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
		processBA.runHook("ondestroy", this, null);
	}

	/**
	 * Forwards every broadcast to the service by storing it as an extra, so handleStart can unwrap
	 * the original intent.
	 */
	public static class widget1_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			android.content.Intent in = new android.content.Intent(context, widget1.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}

	}

	/**
	 * Refreshes the widget, then opens the main activity; this depends on mostCurrent being
	 * non-null.
	 */
	public static String _clima2_click() throws Exception {
		_widgr_requestupdate();
		Common.StartActivity(processBA, mostCurrent._main.getObject());
		return "";
	}

	public static String _imageviewr_click() throws Exception {
		_widgr_requestupdate();
		Common.ToastMessageShow("Refresh Meteo", false);
		return "";
	}

	/**
	 * Calls Locale.getDefault().getLanguage() through reflection and returns the lowercase
	 * language code, such as "en".
	 */
	public static String _getdevicelanguage() throws Exception {
		anywheresoftware.b4a.agraham.reflection.Reflection _jo = new anywheresoftware.b4a.agraham.reflection.Reflection();
		_jo.Target = _jo.RunStaticMethod("java.util.Locale",
				"getDefault", (Object[]) (Common.Null),
				(String[]) (Common.Null));
		return BA.ObjectToString(_jo.RunMethod("getLanguage"));
	}

	public static String _widgr_requestupdate() throws Exception {
		String _forecast = "";
		String _data = "";
		String _content = "";
		String _ts = "";
		long _now = 0;

		// Without tempo.txt, only the clock label changes.
		if ((anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(), "tempo.txt"))) {
			// With empty text, _parseforecast finds no marker and returns an empty condition,
			// leaving _giorno as the previous parse left it.
			_forecast = _parseforecast("", 5);
			_remoteviews.SetText(processBA, "Label4", _translateword(_giorno));
			_remoteviews.SetImage(processBA, "Image4", anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(), _weathericonfile(_forecast)).getObject());
			// the full refresh from the data files runs only when the counter wraps around
			if (_updatecounter == 0) {
				_data = anywheresoftware.b4a.keywords.Common.File
						.ReadString(anywheresoftware.b4a.keywords.Common.File
								.getDirInternal(), "dati.txt");
				// The city is everything before the first "|" in dati.txt; substring throws if the
				// file holds no "|".
				_cityname = _data.substring(0, _data
						.indexOf("|"));
				_remoteviews.SetText(processBA, "LabelCa2", _cityname);
				_content = anywheresoftware.b4a.keywords.Common.File
						.ReadString(anywheresoftware.b4a.keywords.Common.File
								.getDirInternal(), "tempo.txt");
				// Index 1 also fills _tempo and _umidita. Later calls recompute them to the same
				// values because _extractvalue searches the whole text regardless of the index.
				_forecast = _parseforecast(_content, 1);
				_remoteviews.SetText(processBA, "LabelTe2", _tempo);
				_remoteviews.SetText(processBA, "LabelTe3", _umidita);
				_remoteviews.SetImage(
						processBA,
						"Clima2",
						anywheresoftware.b4a.keywords.Common
								.LoadBitmap(
										anywheresoftware.b4a.keywords.Common.File
												.getDirAssets(),
										_weathericonfile(_forecast))
								.getObject());
				_forecast = _parseforecast(_content, 2);
				_remoteviews.SetText(processBA, "Label1", _translateword(_giorno));
				_remoteviews.SetImage(
						processBA,
						"Image1",
						anywheresoftware.b4a.keywords.Common
								.LoadBitmap(
										anywheresoftware.b4a.keywords.Common.File
												.getDirAssets(),
										_weathericonfile(_forecast))
								.getObject());
				_forecast = _parseforecast(_content, 3);
				_remoteviews.SetText(processBA, "Label2", _translateword(_giorno));
				_remoteviews.SetImage(
						processBA,
						"Image2",
						anywheresoftware.b4a.keywords.Common
								.LoadBitmap(
										anywheresoftware.b4a.keywords.Common.File
												.getDirAssets(),
										_weathericonfile(_forecast))
								.getObject());
				_forecast = _parseforecast(_content, 4);
				_remoteviews.SetText(processBA, "Label3", _translateword(_giorno));
				_remoteviews.SetImage(
						processBA,
						"Image3",
						anywheresoftware.b4a.keywords.Common
								.LoadBitmap(
										anywheresoftware.b4a.keywords.Common.File
												.getDirAssets(),
										_weathericonfile(_forecast))
								.getObject());
			}
		}
		// Example: 79 + 1 = 80, and 80 % 80 = 0, so the next call performs the full refresh.
		_updatecounter = (_updatecounter + 1) % 80;
		_now = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
		// Example: at 9:05 the hour "9" is padded and the label reads "09:05".
		_ts = _padtwodigits(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime
				.GetHour(_now)))
				+ ":"
				+ _padtwodigits(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime
						.GetMinute(_now)));
		_remoteviews.SetText(processBA, "LabelOra", _ts);
		// Only this call pushes the accumulated text and image changes to the widget.
		_remoteviews.UpdateWidget(processBA);
		return "";
	}

	public static String _widgr_disabled() throws Exception {
		anywheresoftware.b4a.keywords.Common.StopService(processBA, "");
		return "";
	}

	/**
	 * Every test runs and a later match replaces an earlier one, so the last matching test wins.
	 * For example, "Partly cloudy with rain" matches rain, cloud and then partly cloudy, and
	 * yields "variabile.png".
	 */
	public static String _weathericonfile(String _cond) throws Exception {
		StringBuilder _icon = new StringBuilder();
		_cond = _cond.toLowerCase();
		_icon.append("icon");
		if (_cond.indexOf("win") > -1) {
			_icon.setLength(0);
			_icon.append("vento");
		}
		if (_cond.indexOf("") > -1) {
			_icon.setLength(0);
			_icon.append("sole");
		}
		if (_cond.indexOf("clear") > -1) {
			_icon.setLength(0);
			_icon.append("limpido");
		}
		if (_cond.indexOf("rain") > -1 || _cond.indexOf("shower") > -1) {
			_icon.setLength(0);
			_icon.append("pioggia");
		}
		if (_cond.indexOf("cloud") > -1) {
			_icon.setLength(0);
			_icon.append("nuvoloso");
		}
		if (_cond.indexOf("") > -1) {
			_icon.setLength(0);
			_icon.append("nebbia");
		}
		if (_cond.indexOf("thunderstorms") > -1) {
			_icon.setLength(0);
			_icon.append("temporale");
		}
		if (_cond.indexOf("snow") > -1) {
			_icon.setLength(0);
			_icon.append("neve");
		}
		if (_cond.indexOf("partly cloudy") > -1) {
			_icon.setLength(0);
			_icon.append("variabile");
		}
		if (_cond.indexOf("mix") > -1) {
			_icon.setLength(0);
			_icon.append("variabile");
		}
		return BA.ObjectToString(_icon) + ".png";
	}

	public static String _labelte_click() throws Exception {
		_widgr_requestupdate();
		anywheresoftware.b4a.keywords.Common.StartActivity(processBA, mostCurrent._main
				.getObject());
		return "";
	}

	/**
	 * Pads only values shorter than two characters: "7" becomes "07", "12" is unchanged and ""
	 * becomes "0".
	 */
	public static String _padtwodigits(String _value) throws Exception {
		String _return = "";
		_return = _value;
		if (_value.length() < 2) {
			_return = "0" + _value;
		}
		return _return;

	}

	/**
	 * Each loop pass moves to the next "/>" after the "Forecast:" marker and takes the text up to
	 * the following "<". Only the last pass's values survive, so _i selects the entry and sets
	 * _giorno as a side effect. The line is split at its first "-" into day and rest. The
	 * condition is the rest up to its first ".", or up to "/" when one exists. A line with no "-",
	 * or with neither "." nor "/", makes substring throw.
	 */
	public static String _parseforecast(String _text, int _i) throws Exception {
		String _cond = "";
		int _start = 0;
		int _end = 0;
		int _j = 0;
		String _line = "";
		int _index = 0;
		int _fc = 0;
		_cond = "";
		_start = _text.indexOf("Forecast:");
		if (_start > -1) {
			_j = 1;
			while (_j <= _i) {
				_end = _text.indexOf("/>", _start) + 2;
				_start = _text.indexOf("<", _end);
				_line = _text.substring(_end, _start);
				_end = _line.indexOf("-");
				_giorno = _line.substring(0, _end).trim();
				_line = _line.substring(_end + 1).trim();
				_fc = _line.indexOf(".");
				_index = _line.indexOf("/");
				if (_index >= 0) {
					_fc = _index;
				}
				_cond = _line.substring(0, _fc).replace("", "")
						.replace("", "").trim();
				_tempo = " "
						+ _extractvalue(_text, "temp=", true) + ""
						+ _extractvalue(_text, "units temperature=", true);
				_umidita = _extractvalue(_text, "humidity=", false)
						+ "% ";
				_j = _j + 1;
			}
		}
		return _cond;

	}

	/**
	 * Example: for text containing temp="21.5" units and key "temp=", the start lands on the
	 * opening quote. The closing quote comes before the space, so it becomes the end, and removing
	 * quotes leaves 21.5. The search runs on lowercased text but cuts the original, which assumes
	 * lowercasing keeps the length. If neither a space nor a quote follows, substring throws.
	 * _first picks the first match; false picks the last.
	 */
	public static String _extractvalue(String _text, String _key, boolean _first)
			throws Exception {
		String _value = "";
		int _pos1 = 0;
		int _start = 0;
		int _end = 0;
		int _end2 = 0;
		_value = "";
		if (!_key.endsWith("=")) {
			_key = _key + "=";
		}
		if (_first == true) {
			_pos1 = _text.toLowerCase().indexOf(_key);
		} else {
			_pos1 = _text.toLowerCase().lastIndexOf(_key);
		}
		if (_pos1 > -1) {
			_start = _pos1 + _key.length();
			_end = _text.toLowerCase().indexOf(" ", _start);
			_end2 = _text.toLowerCase().indexOf(
					BA.ObjectToString(anywheresoftware.b4a.keywords.Common
							.Chr(34)), _start + 1);
			if (_end2 > -1 && (_end2 < _end || _end == -1))
				_end = _end2;
			_value = _text.substring(_start, _end).replace(
					BA.ObjectToString(anywheresoftware.b4a.keywords.Common
							.Chr(34)), "");
		}
		return _value;
	}

	/**
	 * Runs through the service_create event raised in onCreate. Resetting the counter makes the
	 * first update after creation a full refresh.
	 */
	public static String _service_create() throws Exception {
		_remoteviews = anywheresoftware.b4a.objects.RemoteViewsWrapper
				.createRemoteViews(processBA,
						R.layout.widget1_layout, "LayoutFile1", "Widgr");
		_updatecounter = 0;
		return "";
	}

	/**
	 * Cancels the pending 15-second restart so the widget stops refreshing once the service is
	 * destroyed.
	 */
	public static String _service_destroy() throws Exception {
		anywheresoftware.b4a.keywords.Common.CancelScheduledService(processBA,
				"");
		anywheresoftware.b4a.keywords.Common.StopService(processBA, "");
		return "";
	}

	public static String _service_start(
			anywheresoftware.b4a.objects.IntentWrapper _startingintent)
			throws Exception {
		// A deleted-widget intent does nothing and schedules no restart. Otherwise an update runs
		// only when HandleWidgetEvents reports that it did not handle the intent. The intent must
		// carry an action, since getAction is compared directly.
		if ((_startingintent.getAction().equals("android.appwidget.action.APPWIDGET_DELETED")) == false) {
			if (_remoteviews.HandleWidgetEvents(processBA,
					_startingintent.getObject()) == false) {
				_widgr_requestupdate();
			}
			if ((_startingintent
					.getAction()
					.equals("android.appwidget.action.APPWIDGET_DISABLED")) == false) {
				// schedule the next start in 15 seconds
				anywheresoftware.b4a.keywords.Common.StartServiceAt(processBA,
						"",
						(long) (anywheresoftware.b4a.keywords.Common.DateTime
								.getNow() + anywheresoftware.b4a.keywords.Common.DateTime.TicksPerMinute / 4.0), false);
			}
		}
		return "";
	}

	/**
	 * Resets all shared static state, including fresh lists that _translateword depends on.
	 */
	public static String _process_globals() throws Exception {
		_remoteviews = new RemoteViewsWrapper();
		_cityname = "";
		_tempo = "";
		_umidita = "";
		_giorno = "";
		_updatecounter = 0;
		_l_en = new List();
		_l_en = Common.ArrayToList(new String[] {
				BA.__b(new byte[] {}, 757333),
				BA.__b(new byte[] {}, 642785),
				BA.__b(new byte[] {}, 510635),
				BA.__b(new byte[] {}, 792956),
				BA.__b(new byte[] {}, 408785),
				BA.__b(new byte[] {}, 797324),
				BA.__b(new byte[] {}, 10149),
				BA.__b(new byte[] {}, 12615) });
		_l_it = new List();
		_l_it = Common.ArrayToList(new String[] {});
		_l_de = new List();
		_l_de = Common.ArrayToList(new String[] {});
		_l_fr = new List();
		_l_fr = Common.ArrayToList(new String[] {});
		_l_es = new List();
		_l_es = Common.ArrayToList(new String[] {});
		_l_ru = new List();
		_l_ru = Common.ArrayToList(new String[] {});
		_l_ja = new List();
		_l_ja = Common.ArrayToList(new String[] {});
		return "";
	}

	/**
	 * A word found in _l_it or _l_en is replaced by the entry at the same position in the list
	 * picked by the device language prefix. Otherwise, for a phrase with a space, the first part
	 * and then the rest are checked against _l_en in lowercase, and translation recurses on the
	 * part that matches. The recursion gets that part in its original case, so a part that matched
	 * only after lowercasing comes back unchanged. Unmatched words are returned as given.
	 */
	public static String _translateword(String _word) throws Exception {
		String _ret_word = "";
		String _w = "";
		int _p = 0;
		_ret_word = _word;
		_p = _l_it.IndexOf(_word);
		if (_p == -1) {
			_p = _l_en.IndexOf(_word);
		}
		_w = _getdevicelanguage();
		if (_p > -1) {
			if (_w.startsWith("")) {
				_ret_word = BA.ObjectToString(_l_it.Get(_p));
			} else if (_w.startsWith("")) {
				_ret_word = BA.ObjectToString(_l_de.Get(_p));
			} else if (_w.startsWith("")) {
				_ret_word = BA.ObjectToString(_l_es.Get(_p));
			} else if (_w.startsWith("")) {
				_ret_word = BA.ObjectToString(_l_fr.Get(_p));
			} else if (_w.startsWith("")) {
				_ret_word = BA.ObjectToString(_l_ru.Get(_p));
			} else if (_w.startsWith("")) {
				_ret_word = BA.ObjectToString(_l_ja.Get(_p));
			} else {
				_ret_word = BA.ObjectToString(_l_en.Get(_p));
			}
		} else {
			if (_word.indexOf(" ") > -1) {
				_w = _word.substring(0, _word.indexOf(" "));
				_p = _l_en.IndexOf(_w.toLowerCase());
				if (_p > -1) {
					_ret_word = _translateword(_w);
				} else {
					_w = _word.substring(_word.indexOf(" ") + 1);
					_p = _l_en.IndexOf(_w.toLowerCase());
					if (_p > -1) {
						_ret_word = _translateword(_w);
					}
				}
			}
		}
		return _ret_word;
	}
}

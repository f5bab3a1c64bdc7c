/*
 * Sends web-service calls for the current screen and turns each JSON reply into callbacks on an
 * IConnectionListener. CreateConnection picks the service path from the activity's simple class
 * name. SendData stores the method name and arguments in fields and checks GPS permission and the
 * network; for methods that need a position it waits for a GPS capture before ExecuteSendData
 * starts a RequestTask against the configured server. OnReceiveData splits the reply into named
 * settings, per-page UI texts, message errors and the Data payload, and on some messages logs in
 * again and replays the stored call through ResendData. Photos can be queued until Wi-Fi appears
 * and are then sent one after another by swapping the listener for a while, and a nested task asks
 * the Google Maps directions API for distance and duration. All requests share mobjRequestTask,
 * mstrMethodName and mobjArguments, so a new call aborts an unfinished one and replaces what a
 * retry would resend.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.Location.GPS;
import ch.gardatra.mobile.admiamobileterminal.Location.IListenerReady4Capture;
import ch.gardatra.mobile.admiamobileterminal.WebService.IRequestListener;
import ch.gardatra.mobile.admiamobileterminal.WebService.RequestTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Each instance keeps only its most recent call, so ResendData and the Repeat button repeat that
 * call and no earlier one.
 */
public class clsConnection
{
	/**
	 * Keys read from the reply JSON, and the character set used to encode the directions URL and
	 * to decode its reply.
	 */
	private static class Constants
	{
		/* json names */
		static final String CONNECTIONID = "ConnectionID";
		static final String MESSAGE = "Message";
		static final String SERVICEPAUSE = "ServicePause";
		static final String SETTINGS = "Settings";
		static final String UITEXTS = "UITexts";
		/* json names end */
		
		/* other */
		static final String ENCODING = "UTF-8";
		/* other end */
	}
	
	/**
	 * Supplies dialogs, string resources, system services and the GPS start; no dialog is shown
	 * once it is finishing.
	 */
	private Activity mActivity;
	
	/**
	 * Passed unchanged to each RequestTask that ExecuteSendData builds. Every SendData call sets
	 * it, so a resend through the two- or three-argument overloads sets it back to false.
	 */
	private Boolean mOneTryOnly;
	/**
	 * Photos waiting for Wi-Fi, sent oldest first; an entry is removed right after its send has
	 * been started.
	 */
	private List<clsPhoto> mlstPhoto= new ArrayList<clsPhoto>();
	/**
	 * Receiver for network state broadcasts, created and registered on the application context the
	 * first time a photo is queued.
	 */
	private WiFiState mobjWiFiState= null;
	private IConnectionListener listener;
	/**
	 * The one request task of this connection; ExecuteSendData aborts an unfinished task before
	 * starting the next one.
	 */
	private RequestTask mobjRequestTask= null;
	/**
	 * Path appended to the server address, chosen by CreateConnection; it is empty for an activity
	 * missing from that table.
	 */
	private String mstrServiceName;
	/**
	 * Method and argument map of the last SendData call. ListenForPosition, the Team_SetMode254
	 * branch and ResendData read these fields instead of their parameters.
	 */
	private String mstrMethodName= "";
	private HashMap<String, String> mobjArguments= null;
	/**
	 * Incremented once for each ResendData call.
	 */
	private Integer mNoDataCounter= 0;
	/**
	 * UI texts of the latest reply, used to translate the service-pause and unknown-error
	 * messages.
	 */
	private ArrayList<UIText> mUITexts= new ArrayList<UIText>();
	/**
	 * Queried for the Wi-Fi and mobile network state before each send.
	 */
	private ConnectivityManager mobjConnectivityManager;
	

	/**
	 * Takes the connectivity manager as a parameter; CreateConnection fetches it from the
	 * activity.
	 */
	public clsConnection(Activity activity, ConnectivityManager connectivityManager, String serviceName)
	{
		mActivity= activity;
		mobjConnectivityManager= connectivityManager;
		mstrServiceName= serviceName;
	}
	
	
	/**
	 * Maps the activity's simple class name, compared ignoring case, to a service path. For
	 * example, AbsenzAskActivity gives /AbsenzService.asmx. An activity that is not listed leaves
	 * the path empty, so its requests go to the bare server address.
	 */
	public static clsConnection CreateConnection(Activity activity)
	{
		String strServiceName= "";
		
		String strActivity= activity.getClass().getSimpleName();
		
		if (strActivity.equalsIgnoreCase("MainActivity") || strActivity.equalsIgnoreCase("SettingsActivity"))
		{
			strServiceName= "/NotificationService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("KostenstelleActivity"))
		{
			strServiceName= "/KostenstelleService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("AbsenzActivity") || strActivity.equalsIgnoreCase("AbsenzAskActivity"))
		{
			strServiceName= "/AbsenzService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("AuftragActivity") || strActivity.equalsIgnoreCase("AuftragInfoActivity") ||
				strActivity.equalsIgnoreCase("FoldersActivity") || strActivity.equalsIgnoreCase("DocumentsActivity") ||
				strActivity.equalsIgnoreCase("AuftragAddActivity") || strActivity.equalsIgnoreCase("RapportCheckListActivity") ||
				strActivity.equalsIgnoreCase("RapportFilterActivity") || strActivity.equalsIgnoreCase("RapportActivity") ||
				strActivity.equalsIgnoreCase("RapportSignEmployeeActivity") || strActivity.equalsIgnoreCase("RapportSignActivity") ||
				strActivity.equalsIgnoreCase("RapportSendActivity") || strActivity.equalsIgnoreCase("KundeActivity") ||
				strActivity.equalsIgnoreCase("KundeAddActivity") || strActivity.equalsIgnoreCase("NotizActivity") ||
				strActivity.equalsIgnoreCase("NotizEditActivity") || strActivity.equalsIgnoreCase("MengeActivity") ||
				strActivity.equalsIgnoreCase("CameraActivity"))
		{
			strServiceName= "/AuftragService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("OperationActivity") || strActivity.equalsIgnoreCase("OperationNewActivity"))
		{
			strServiceName= "/OperationService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("SaldoActivity") || strActivity.equalsIgnoreCase("UpdateZeiteintraegeActivity") ||
				strActivity.equalsIgnoreCase("TimeEntryActivity") || strActivity.equalsIgnoreCase("TrennenActivity"))
		{
			strServiceName= "/InfoService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("TeamActivity"))
		{
			strServiceName= "/TeamService.asmx";
		}
		else if (strActivity.equalsIgnoreCase("MaterialActivity") || strActivity.equalsIgnoreCase("MaterialEditActivity") ||
				strActivity.equalsIgnoreCase("MaterialCatalogActivity") || strActivity.equalsIgnoreCase("VerkehrActivity") ||
				strActivity.equalsIgnoreCase("SpesenActivity") || strActivity.equalsIgnoreCase("SpesenEditActivity") ||
				strActivity.equalsIgnoreCase("SpesenFilterActivity") || strActivity.equalsIgnoreCase("SpesenCatalogActivity"))
		{
			strServiceName= "/MiscellaneousService.asmx";
		}
		
		ConnectivityManager connectivityManager= (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return new clsConnection(activity, connectivityManager, strServiceName);
	}
	
	
	/**
	 * Swaps in a temporary listener on oldConnection that handles the Login reply. Both of its
	 * callbacks restore the original listener, method name and arguments, and then either pass on
	 * the error or replay the interrupted call.
	 */
	private void loginRequired(final clsConnection oldConnection, Activity activity)
	{
		final IConnectionListener listenerOld= oldConnection.listener;
		// Saved here because the Login SendData below overwrites the stored method and arguments.
		final HashMap<String, String> objArgsOld= mobjArguments;
		final String strMethodNameOld= mstrMethodName;
		
		oldConnection.setListener(new IConnectionListener() {

			@Override
			public void OnError(List<clsRequestError> message)
			{
				oldConnection.setListener(listenerOld);
				mstrMethodName= strMethodNameOld;
				mobjArguments= objArgsOld;
				oldConnection.listener.OnError(message);
			}

			@Override
			public void OnData(JSONObject data, HashMap<String, clsRequestSettings> settings, ArrayList<UIText> uiTexts)
			{
				// Reaching OnData means the login succeeded, so the state is set to OK before the
				// expiry flags are checked.
				clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_OK);

				// If the private account has expired, every stored credential and its LastConfig
				// copy is cleared.
				if (settings.containsKey("IsPrivateAccountExpired") && Boolean.parseBoolean(settings.get("IsPrivateAccountExpired").Value))
				{
					// das Loginformular kommt erneut
					clsStatic.Settings().SerialNumber("");
					clsStatic.Settings().LastConfigSerialNumber("");
					clsStatic.Settings().Server("");
					clsStatic.Settings().LastConfigServer("");
					clsStatic.Settings().PersonalNumber("");
					clsStatic.Settings().LastConfigPersonalNumber("");
				}
				else if (settings.containsKey("IsBusinessAccountExpired") && Boolean.parseBoolean(settings.get("IsBusinessAccountExpired").Value))
				{
					// das Loginformular kommt erneut
					// Passwort loeschen und Server/SerialNumber speichern
					clsStatic.Settings().PersonalNumber("");
					clsStatic.Settings().LastConfigPersonalNumber("");
				}
				else
				{
					// Otherwise the current serial number, personal number and server become the
					// last working configuration.
					clsStatic.Settings().LastConfigSerialNumber(clsStatic.Settings().SerialNumber());
					clsStatic.Settings().LastConfigPersonalNumber(clsStatic.Settings().PersonalNumber());
					clsStatic.Settings().LastConfigServer(clsStatic.Settings().Server());
				}

				oldConnection.setListener(listenerOld);
				mstrMethodName= strMethodNameOld;
				mobjArguments= objArgsOld;
				// ResendData goes through SendData again, so the GPS and network checks run a
				// second time for the replayed call.
				oldConnection.ResendData();
			}
		});
		
		// The login arguments come from the stored settings, and the call always goes to
		// /NotificationService.asmx, whatever service this connection uses.
		HashMap<String, String> objLogin= new HashMap<String, String>();
		objLogin.put("UniqueID", clsStatic.Settings().MAC());
		objLogin.put("Name", clsStatic.Settings().DeviceName());
		objLogin.put("PersonalNumber", clsStatic.Settings().PersonalNumber());
		oldConnection.SendData("Login", objLogin, "/NotificationService.asmx");
	}
	
	public void setListener(IConnectionListener listener)
	{
		this.listener= listener;
	}
	
	/**
	 * Aborts the HTTP call of the current task, if there is one, and drops the reference, so a
	 * second StopRequest does nothing.
	 */
	public void StopRequest()
	{
		if (mobjRequestTask != null)
		{
			mobjRequestTask.abortHttp();
		}
		
		mobjRequestTask= null;
	}
	
	/**
	 * Uses this connection's own service path with retries allowed.
	 */
	public boolean SendData(String methodName, HashMap<String, String> arguments)
	{
		return SendData(methodName, arguments, mstrServiceName);
	}
	
	public boolean SendData(String methodName, HashMap<String, String> arguments, String serviceName)
	{
		return SendData(methodName, arguments, serviceName, false);
	}
	
	/**
	 * Returns true once the request has been started or is waiting for a GPS capture. It returns
	 * false when GPS could not be started, no network was found or an exception occurred, and each
	 * of these paths hides the hourglass.
	 */
	public boolean SendData(String methodName, HashMap<String, String> arguments, String serviceName, Boolean oneTryOnly)
	{
		try 
		{
			mOneTryOnly = oneTryOnly;

			Boolean boSendOk= true;
			
			// Methods such as Login or LogOut are sent without GPS permission; for every other
			// method, GPS.CheckAndStart decides whether sending goes on.
			if (GPS.NeedSignal())
			{
				Boolean boMethodWithoutPermission= CheckMethodsWithoutPermission(methodName);
				if (! boMethodWithoutPermission) boSendOk= GPS.CheckAndStart(mActivity, true, false);
			}
			
			if (boSendOk)
			{
				// A null map is replaced so that the later puts of position, time zone and
				// ConnectionID work.
				if (arguments == null) arguments= new HashMap<String, String>();
				
				// Stored before sending so that ResendData and the GPS callback can repeat or
				// finish this call.
				mstrMethodName= methodName;
				mobjArguments= arguments;
				
				return PrepareSendData(methodName, arguments, serviceName);
			}
			else
			{
				clsStatic.HideHourglass();
				return false;
			}
		}
		catch (Exception ex)
		{
			clsStatic.HideHourglass();
			return false;
		}
	}
	
	/**
	 * Merges the position arguments from GPS.Data() into the stored arguments and sends them. When
	 * a signal is needed and no capture is ready yet, sending waits for OnReady4Capture. It always
	 * returns true, so callers report success even while the send is still pending.
	 */
	private Boolean ListenForPosition()
	{
		if (GPS.NeedSignal())
		{
			// Without a raw position yet, GPS is resumed so that a fix can arrive.
			if (GPS.Data().Raw() == null) GPS.Resume();
			
			if (GPS.Ready4Capture())
			{
				mobjArguments.putAll(GPS.Data().Arguments());
				ExecuteSendData(mstrMethodName, mobjArguments);
			}
			else
			{
				// This one-shot listener clears itself after sending, so a later capture does not
				// send the call again.
				GPS.Listener(new IListenerReady4Capture()
				{
					@Override
					public void OnReady4Capture()
					{
						mobjArguments.putAll(GPS.Data().Arguments());
						ExecuteSendData(mstrMethodName, mobjArguments);
						GPS.Listener(null);
					}
				});
			}
		}
		else
		{
			// Even when no signal is required, the current GPS.Data() arguments are merged in
			// before sending.
			mobjArguments.putAll(GPS.Data().Arguments());
			ExecuteSendData(mstrMethodName, mobjArguments);
		}
		
		return true;
	}
	
	/**
	 * Methods that may be sent while GPS permission is missing; the names are compared ignoring
	 * case.
	 */
	private Boolean CheckMethodsWithoutPermission(String methodName)
	{
		if (methodName.equalsIgnoreCase("LogOut") || methodName.equalsIgnoreCase("WaitForLogOut") ||
				methodName.equalsIgnoreCase("Login") || methodName.equalsIgnoreCase("GetCurrentState") ||
				methodName.equalsIgnoreCase("DeleteMail"))
			return true;
		else
			return false;
	}
	
	private Boolean PrepareSendData(String methodName, HashMap<String, String> arguments)
	{
		return PrepareSendData(methodName, arguments, mstrServiceName);
	}
	
	/**
	 * Routes by method name. Clock-in/out and booking methods go through ListenForPosition,
	 * Team_SetMode254 needs a position only in team mode, and every other method is sent at once.
	 * Without a usable network it shows a Wi-Fi or no-connection message and returns false.
	 */
	private Boolean PrepareSendData(String methodName, HashMap<String, String> arguments, String serviceName)
	{
		if (IsCommunicationAvailable())
		{
			if (methodName.equalsIgnoreCase("KommenGehen") || methodName.equalsIgnoreCase("KommenGehenWithAbsenz"))
			{
				// Servers from version 2.52 receive the device time zone. The raw offset is in
				// milliseconds and leaves out daylight saving; for example, UTC+1 gives
				// 3600000/1000 = 3600 seconds.
				if (clsStatic.Settings().ServerVersion() >= 2.52)
				{
					Integer intofs= (new GregorianCalendar()).getTimeZone().getRawOffset()/1000;
					mobjArguments.put("TimeZoneMobile", String.valueOf(intofs));
				}
				
				return ListenForPosition();
			}
			else if (methodName.equalsIgnoreCase("ExecuteKG") || methodName.equalsIgnoreCase("ExecuteKommenWithAbsenz") || methodName.equalsIgnoreCase("ExecuteGehenWithAbsenz") || methodName.equalsIgnoreCase("Change") || methodName.equalsIgnoreCase("ChangeManual") || methodName.equalsIgnoreCase("ProcessBarcode") || methodName.equalsIgnoreCase("Auswertung_CloseAuftrag") || methodName.equalsIgnoreCase("Auftrag_AddNew"))
			{
				return ListenForPosition();
			}
			else if (methodName.equalsIgnoreCase("Absenz_Change") || methodName.equalsIgnoreCase("Auftrag_Change") || methodName.equalsIgnoreCase("Kostenstelle_Change") || methodName.equalsIgnoreCase("Operation_Change") || methodName.equalsIgnoreCase("Operation_AddNew") || methodName.equalsIgnoreCase("Main_ProcessBarcode") || methodName.equalsIgnoreCase("Rapport_CloseAuftrag") || methodName.equalsIgnoreCase("Auftrag_Add"))
			{
				return ListenForPosition();
			}
			else if (methodName.equalsIgnoreCase("Team_SetMode254"))
			{
				// Team mode is recognised when Mode equals the ordinal of UserState_Team written
				// as a string.
				if (mobjArguments.containsKey("Mode") && mobjArguments.get("Mode").equals(String.valueOf(clsStatic.UserStateEnum.UserState_Team.ordinal())))
				{
					Integer intofs= (new GregorianCalendar()).getTimeZone().getRawOffset()/1000;
					mobjArguments.put("TimeZoneMobile", String.valueOf(intofs));
					
					return ListenForPosition();
				}
				else
				{
					// Outside team mode, an empty position, zero accuracy and a zero time-zone
					// offset are sent instead of a GPS fix.
					mobjArguments.put("GeoData", "");
					mobjArguments.put("Accuracy", "0");
					mobjArguments.put("TimeZoneMobile", "0");
					
					ExecuteSendData(methodName, arguments, serviceName);
					return true;
				}
			}
			else
			{
				ExecuteSendData(methodName, arguments, serviceName);
				return true;
			}
		}
		else
		{
			clsStatic.HideHourglass();
			// With the Wi-Fi-only setting, the message offers the Wi-Fi settings screen; otherwise
			// a plain no-connection notice is shown.
			if (clsStatic.Settings().SendDataOnlyOnWLAN())
				ShowMessageWLANSettings(clsStatic.Settings().TranslatedTexts().get("msgNoWLAN"));
			else clsStatic.ShowMessage(mActivity.getString(R.string.msgNoConnection), mActivity);
			
			return false;
		}
	}
	
	private void ExecuteSendData(String methodName, HashMap<String, String> arguments)
	{
		ExecuteSendData(methodName, arguments, mstrServiceName);
	}
	
	/**
	 * Puts the stored serial number into the argument map as ConnectionID. It then wraps
	 * OnReceiveData and the error dialogs in a request listener and starts a task at the server
	 * address plus the service path.
	 */
	private void ExecuteSendData(String methodName, HashMap<String, String> arguments, String serviceName)
	{
		// wird benötigt
		arguments.put(Constants.CONNECTIONID, clsStatic.Settings().SerialNumber());

		IRequestListener requestListener= new IRequestListener()
		{
			@Override
			public void OnData(JSONObject data)
			{
				OnReceiveData(data);
			}

			@Override
			public void OnAppError(String where, String message){}

			@Override
			public void OnProgress(int[]... progress){}

			@Override
			public void OnError(RequestTask.RequestErrorNames error)
			{
				// Out of memory only shows a notice. General, repeat and SSL errors show a dialog
				// whose Repeat button resends the stored call.
				switch (error)
				{
					case OUTOFMEMORY:
						clsStatic.HideHourglass();
						clsStatic.ShowMessage(mActivity.getString(R.string.msgErrorOutOfMemory), mActivity);
						break;
						
					case REPEATNOW:
					case REPEATINTERVAL:
					case ALLGEMEIN:
						ShowMessageSettingRepeat(R.string.msgErrorRequestAllgemein);
						break;
						
					case SSLCERTIFICATE:
						ShowMessageSettingRepeat(R.string.msgErrorSSLCertificate);
						break;
						
					case ERRORTIMEOUTSSL:
						ShowMessageSettingRepeat(R.string.msgErrorTimeOutSSL);
						break;
				}
				
				clsStatic.HideHourglass();
			}

			@Override
			public void WriteMobileException(String methodName, String message){};
		};
		
		// Only one request runs at a time: an unfinished earlier task is aborted before the new
		// one starts.
		if (mobjRequestTask != null)
		{
			if (mobjRequestTask.getStatus() != AsyncTask.Status.FINISHED)
				mobjRequestTask.abortHttp();
			
			mobjRequestTask= null;
		}
		
		mobjRequestTask = new RequestTask(clsStatic.Settings().Server()+serviceName, methodName, arguments, requestListener, mOneTryOnly);
		// The task runs asynchronously, and its reply arrives through OnData of the listener
		// above.
		mobjRequestTask.execute();
	}
	
	/**
	 * Repeats the stored method and arguments through SendData on this connection's own service
	 * path, with retries allowed.
	 */
	private void ResendData()
	{
		mNoDataCounter++;
		SendData(mstrMethodName, mobjArguments);
	}
	
	
	/**
	 * Parses the reply in this order: settings, UI texts, the service-pause flag, messages, then
	 * the payload. A pause ends processing with a message, and error messages end it with OnError.
	 * Error 40117 starts a login instead. Otherwise the listener gets the payload together with
	 * the settings and texts.
	 */
	private void OnReceiveData(JSONObject data)
	{
		// An empty reply reaches the listener as three nulls, and stored texts and settings stay
		// as they are.
		if (data.length() == 0)
		{
			if (listener != null) listener.OnData(null, null, null);
			return;
		}
		
		JSONObject json_data= null;

		HashMap<String, clsRequestSettings> settings= new HashMap<String, clsRequestSettings>();
		ArrayList<UIText> uiTexts= new ArrayList<UIText>();
		
		try
		{
			// Settings und UITexts separieren
			String key, value;
			JSONArray temp;
			JSONArray temp2;
			JSONObject tempobj;
			
			// Each clsSettings entry becomes a setting keyed by its Name.
			temp= JSONHelper.AsArray(data, Constants.SETTINGS, "clsSettings");
			
			if (temp != null)
			{
				// zuerst die Settings
				for(int i=0; i<temp.length(); i++)
				{ 
					key= JSONHelper.GetString(temp.getJSONObject(i), "Name");
					
					// A Value element without content gives an empty string. A missing Value
					// object makes getJSONObject throw, which ends in the unknown-error message.
					if (temp.getJSONObject(i).getJSONObject("Value").has("content"))
					{
						value= JSONHelper.GetString(temp.getJSONObject(i), "content", "Value");
					}
					else
					{
						value= "";
					}

					settings.put(key, new clsRequestSettings(key, value));
				}
			}
			
			// jetzt UITexts
			temp= new JSONArray();
			tempobj= new JSONObject();
			
			JSONArray temp3= JSONHelper.AsArray(data, Constants.UITEXTS);
			
			if (temp3 != null)
			{
				// Only the first element of UITexts is read.
				tempobj= temp3.getJSONObject(0); 
			}
			else
			{
				tempobj= null;
			}

			if (tempobj != null)
			{
				temp= new JSONArray();
				temp= new JSONArray();
				temp2= new JSONArray();
				
				if (tempobj.has("UIText"))
				{
					temp= JSONHelper.AsArray(tempobj, "UIText");
				}
				
				// An entry is used only if it has a Page and a Values element whose first item
				// holds SerializableNameValue pairs; other entries are skipped.
				for(int i=0; i<temp.length(); i++)
				{
					// tempobj ist temp.Element(ItemText)
					tempobj= temp.getJSONObject(i);
					
					// ist ein Page-Element da?
					if (tempobj.has("Page"))
					{
						String PageName= tempobj.getString("Page");
						
						// ist ein Values-Element da?
						if (tempobj.has("Values"))
						{
							// temp3 entspricht jetzt temp.Element("SerialableNameValue")
							temp3= JSONHelper.AsArray(tempobj, "Values");
							
							// item is null, wenn die App Aktiv=False gemeldet hat
							if ((temp3 != null) && (temp3.getJSONObject(0).has("SerializableNameValue")))
							{
								// temp2 entspricht jetzt Values.SerialableNameValue (der Rest, ausser Values nicht mehr richtig verwenden!)
								temp2= JSONHelper.AsArray(temp3.getJSONObject(0), "SerializableNameValue");
								
								UIText uiText= new UIText(PageName);
								
								for(int j=0; j<temp2.length(); j++)
								{
									// Each Name/Value pair is stored under its Name in the page's
									// Values.
									key= JSONHelper.GetString(temp2.getJSONObject(j), "Name");
									value= JSONHelper.GetString(temp2.getJSONObject(j), "Value");
									uiText.Values.put(key, value);
								}
								
								uiTexts.add(uiText);
							}
						}
					}
				}
			}
			
			// The texts are applied and kept even when the reply turns out to be a pause or an
			// error.
			clsStatic.SetTranslatedTexts(mActivity, uiTexts);
			mUITexts= uiTexts;
			
			// When the Active flag under ServicePause is true, the reply is dropped after a
			// message, and the listener is not called.
			if (JSONHelper.GetBoolean(data, "Active", Constants.SERVICEPAUSE))
			{
				clsStatic.HideHourglass();
				clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgServicePause", clsStatic.GetPageName(mActivity), mUITexts, mActivity.getString(R.string.msgServicePause)), mActivity);
				return;
			}
			else
			{
				Boolean NewLogin= false;
				List<clsRequestError> errors= new ArrayList<clsRequestError>();
				
				JSONArray messages= JSONHelper.AsArray(data, Constants.MESSAGE, "clsError");
				
				if (messages != null)
				{
					for(int i=0; i<messages.length(); i++)
					{
						int Error;
						String Text= "";
						String Type= "";
						
						// getInt throws if Number is missing, which ends in the unknown-error
						// message.
						Error= messages.getJSONObject(i).getInt("Number"); 
						
						switch (Error)
						{
							// 40102 adds no error; 50002 also adds none but stores its text as the
							// Information setting.
							case 40102:
							{
								// normale Loginantwort
								break;
							}
							case 50002:
							{
								// Text fuer Homedialog speichern
								Text= JSONHelper.GetString(messages.getJSONObject(i), "Text");
								
								settings.put("Information", new clsRequestSettings("Information", Text));
								break;
							}
							// A new session: the current credentials are saved as the last
							// configuration, and NewLogin keeps the collected errors from being
							// reported below.
							case 40114:
							case 40110:
							{
								// Es wurde eine neue SessionID erstellt, diese
								// muss gespeichert werden
								NewLogin= true;
								clsStatic.Settings().LastConfigSerialNumber(clsStatic.Settings().SerialNumber());
								clsStatic.Settings().LastConfigPersonalNumber(clsStatic.Settings().PersonalNumber());
								clsStatic.Settings().LastConfigServer(clsStatic.Settings().Server());
								break;
							}
							// 40113, 0 and any unlisted number each become an error with their
							// Text and Importance.
							case 40113:
							{
								Text= JSONHelper.GetString(messages.getJSONObject(i), "Text");
								Type= JSONHelper.GetString(messages.getJSONObject(i), "Importance");
								errors.add(new clsRequestError(Error, Text, Type));
								break;
							}
							case 40117:
							{
								//Die angegebene Mitarbeiternummer ist nicht gültig:
								//Login wird erneut ausgefuehrt, danach wird der Aufruf wiederholt
								loginRequired(this, mActivity);
								// Processing stops here, so the listener hears only the outcome of
								// the login and the replayed call.
								return;
							}
							case 40103:
							{
								//Der Account ist abgelaufen
								
								if (settings.containsKey("IsPrivateAccountExpired") && Boolean.parseBoolean(settings.get("IsPrivateAccountExpired").Value))
								{
									// das Loginformular kommt erneut
									clsStatic.Settings().SerialNumber("");
									clsStatic.Settings().LastConfigSerialNumber("");
									clsStatic.Settings().Server("");
									clsStatic.Settings().LastConfigServer("");
									clsStatic.Settings().PersonalNumber("");
									clsStatic.Settings().LastConfigPersonalNumber("");
								}
								else if (settings.containsKey("IsBusinessAccountExpired") && Boolean.parseBoolean(settings.get("IsBusinessAccountExpired").Value))
								{
									// das Loginformular kommt erneut
									// Passwort loeschen und Server/SerialNumber speichern
									clsStatic.Settings().PersonalNumber("");
									clsStatic.Settings().LastConfigPersonalNumber("");
								}
								else
								{
									// Text fuer Homedialog speichern
									Text= JSONHelper.GetString(messages.getJSONObject(i), "Text");
									
									settings.put("Information", new clsRequestSettings("Information", Text));
								}
								break;
							}
							case 0:
							{
								Text= JSONHelper.GetString(messages.getJSONObject(i), "Text");
								Type= JSONHelper.GetString(messages.getJSONObject(i), "Importance");
								errors.add(new clsRequestError(Error, Text, Type));
								break;
							}
							default:
							{
								Text= JSONHelper.GetString(messages.getJSONObject(i), "Text");
								Type= JSONHelper.GetString(messages.getJSONObject(i), "Importance");
								errors.add(new clsRequestError(Error, Text, Type));
								break;
							}
						}
					}
					
					// Errors reach the listener only when no new session was reported. If 40110 or
					// 40114 arrives in the same reply, the errors are dropped and the data is
					// delivered.
					if (!NewLogin && errors.size() > 0)
					{
						if (listener != null) listener.OnError(errors);
						return;
					}
				}
				
				// Filtere Daten aus - else - ohne Daten wie z.B. Sync-Meldung
				if (data.has("Data") && !JSONHelper.GetString(data, "Data").equals(""))
				{
					// A non-empty Data element becomes the payload.
					json_data= data.getJSONObject("Data");
				}
				else if(!data.has("Data") && data.has("content") && !JSONHelper.GetString(data, "content").equals(""))
				{
					// A reply that has only content is wrapped as an object with the key boolean.
					// getBoolean accepts true or false as values or strings and throws on anything
					// else.
					json_data= new JSONObject();
					json_data.put("boolean", data.getBoolean("content"));
				}
				else
				{
					// Otherwise the listener gets null data, for example for a reply that only
					// confirms.
					json_data= null;
				}
			}
			
			if (listener != null)
			{
				// jetzt ist definitiv belegt, dass die Verbindung verifiziert ist
				clsStatic.Settings().IsConnectionVerified(true);
				listener.OnData(json_data, settings, uiTexts);
			}
		}
		catch(Exception ex)
		{
			// Any parse failure hides the hourglass, shows a translated unknown-error message and
			// reports the exception, and the listener is not called.
			clsStatic.HideHourglass();
			clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgErrorUnknown", clsStatic.GetPageName(mActivity), mUITexts, mActivity.getString(R.string.msgErrorUnknown)), mActivity);
			clsStatic.ReportMobileException(mActivity, ex);
		}
	}
	
	
	/**
	 * Unless the activity is finishing, shows a dialog with Settings and Repeat buttons. Repeat
	 * shows the hourglass and resends the stored call, and Settings opens SettingsActivity.
	 * Exceptions while building the dialog are swallowed.
	 */
	private void ShowMessageSettingRepeat(int stringId)
	{
		if (!mActivity.isFinishing())
		{
			try 
			{
				if (clsStatic.IsHourglassActive())
				{
					clsStatic.HideHourglass();
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(R.string.msgTitle));
				builder.setMessage(mActivity.getString(stringId));
				builder.setCancelable(true);
				builder.setNeutralButton(R.string.Settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (clsStatic.IsHourglassActive())
						{
							clsStatic.HideHourglass();
						}
						
						mActivity.startActivity(new Intent(mActivity, SettingsActivity.class));
						dialog.cancel();
					}
				});
				builder.setNegativeButton(R.string.Repeat, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (!clsStatic.IsHourglassActive())
						{
							clsStatic.ShowHourglass(mActivity);
						}
						
						ResendData();
						
						dialog.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Builds the same kind of dialog with a Wi-Fi settings button and OK; the text comes from the
	 * translated msgNoWLAN entry.
	 */
	private void ShowMessageWLANSettings(String message)
	{
		if (!mActivity.isFinishing())
		{
			try 
			{
				if (clsStatic.IsHourglassActive())
				{
					clsStatic.HideHourglass();
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(R.string.msgTitle));
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setNeutralButton(R.string.Settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		    			mActivity.startActivity(intent);
		    			dialog.cancel();
					}
				});
				builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Builds a RequestTask only to read its URI for the stored method on this connection's
	 * service; the task is never executed.
	 */
	public String getDownloadPath()
	{
		RequestTask rt = new RequestTask(clsStatic.Settings().Server()+mstrServiceName, mstrMethodName, new HashMap<String, String>(), null, false);
		return rt.getUri();
	}
	
	
	// fuer SendPhoto mit WLANOnly (hier zwischenspeichern)
	void SendPhoto(Bitmap Photo, String IDANotiz)
	{
		// With the Wi-Fi-only setting and no Wi-Fi, the photo is queued, and the receiver's
		// listener starts the oldest queued photo once Wi-Fi becomes available.
		if (clsStatic.Settings().SendDataOnlyOnWLAN())
		{
			if (IsWiFiAvailable())
			{
				ExecuteSendPhoto(Photo, IDANotiz);
			}
			else
			{
				// erst an Liste anfuegen
				mlstPhoto.add(new clsPhoto(Photo, IDANotiz));
				
				// The receiver is created and registered once per connection; later queued photos
				// only replace its listener.
				if (mobjWiFiState == null)
				{
					mobjWiFiState= new WiFiState();
					mActivity.getApplicationContext().registerReceiver(mobjWiFiState, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
				}
				
				mobjWiFiState.setListener(new IWiFiListener()
				{
					@Override
					public void OnWiFiAvailable()
					{
						// Each availability event starts one photo, and the rest follow one at a
						// time through the OnData chain in ExecuteSendPhoto.
						if (mlstPhoto.size() > 0)
						{
							ExecuteSendPhoto(mlstPhoto.get(0).Photo, mlstPhoto.get(0).IDANotiz);
							mlstPhoto.remove(0);
						}
					}
				});
			}
		}
		else
		{
			ExecuteSendPhoto(Photo, IDANotiz);
		}
	}
	
	
	
	/**
	 * Wraps the current listener so that each photo reply first restores it, then starts the next
	 * queued photo, then passes the reply on. Servers below 2.56 get PNG and all others get JPG
	 * with PictureFormat; for example, version 2.55 gets PNG.
	 */
	private void ExecuteSendPhoto(Bitmap Photo, String IDANotiz)
	{
		final IConnectionListener lOldListener= listener;
		
		setListener(new IConnectionListener()
		{
			@Override
			public void OnError(List<clsRequestError> message)
			{
				setListener(lOldListener);
				listener.OnError(message);
			}
	
			@Override
			public void OnData(JSONObject data, HashMap<String, clsRequestSettings> settings, ArrayList<UIText> uiTexts)
			{
				setListener(lOldListener);
				if (mlstPhoto.size() > 0)
				{
					ExecuteSendPhoto(mlstPhoto.get(0).Photo, mlstPhoto.get(0).IDANotiz);
					mlstPhoto.remove(0);
				}
				
				lOldListener.OnData(data, settings, uiTexts);
			}
		});
		
		HashMap<String, String> objArgs= new HashMap<String, String>();
		objArgs.put("IDANotiz", IDANotiz);
		
		if (clsStatic.Settings().ServerVersion() < 2.56)
		{
			objArgs.put("Photo", clsStatic.SerializePNG(Photo));
		}
		else
		{
			objArgs.put("Photo", clsStatic.SerializeJPG(Photo));
			objArgs.put("PictureFormat", "JPG");
		}
		
		// Sent to this connection's own service, so it passes the same GPS and network checks as
		// any other call.
		SendData("Notiz_SavePhoto", objArgs);
	}
	
	
	/**
	 * With the Wi-Fi-only setting, a mobile connection does not count.
	 */
	private Boolean IsCommunicationAvailable()
	{
		if (clsStatic.Settings().SendDataOnlyOnWLAN())
		{
			return IsWiFiAvailable();
		}
		else
		{
			return IsWiFiAvailable() || IsMobileAvailable();
		}
	}
	
	/**
	 * SendPhoto also uses this, so under the Wi-Fi-only setting a photo is queued whenever it
	 * returns false.
	 */
	Boolean IsWiFiAvailable()
	{
		NetworkInfo wifiInfo= mobjConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi counts only when the network is connected and Wi-Fi is switched on.
		Boolean available= (wifiInfo != null) && wifiInfo.isConnected();
		if (available)
		{
		    WifiManager wifiManager= (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    available= (wifiManager != null) && wifiManager.isWifiEnabled();
		}
		return available;
	}
	
	/**
	 * Mobile data counts only in the CONNECTED state; connecting or suspended states count as
	 * unavailable.
	 */
	private Boolean IsMobileAvailable()
	{
		return ((mobjConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) &&
				(mobjConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED));
	}
	
	
	// von Google
	void GetJSONFromGoogleMaps(String Origin, String Destination)
	{
		// Runs asynchronously, and the result goes to the current listener as settings rather than
		// as data.
		RequestGoogleMaps task= new RequestGoogleMaps(Origin, Destination);
		task.execute();
	}
	
	
	
	
	/**
	 * Asks the directions service in the background, converts its XML reply to JSON and reports
	 * the leg's distance and duration as four settings.
	 */
	class RequestGoogleMaps extends AsyncTask<Void, int[], JSONObject>
	{
		private String mstrOrigin;
		private String mstrDestination;

		private RequestGoogleMaps(String Origin, String Destination)
		{
			mstrOrigin= Origin;
			mstrDestination= Destination;
		}
		
		@Override
		protected JSONObject doInBackground(Void... par)
		{
			DefaultHttpClient httpClient= new DefaultHttpClient(new BasicHttpParams());
			
			HttpPost httpPost;
			try
			{
				// Origin and destination are URL-encoded, so "&", "#" or "?" in an address stay part
				// of it. The reply is XML and is converted to JSON below.
				String strUrl= System.getProperty("DirectionsHost", "https://maps.googleapis.com") + "/maps/api/directions/xml?origin="+URLEncoder.encode(mstrOrigin, Constants.ENCODING)+"&destination="+URLEncoder.encode(mstrDestination, Constants.ENCODING)+"&language=de&sensor=true&key=YOUR_API_KEY";
				
				// Leerzeichen muessen als %20 gesendet werden
				strUrl= strUrl.replace(" ", "%20");
				
				httpPost = new HttpPost(strUrl);
			}
			catch (Exception ex)
	        {
	        	// A failure while building the request, such as a null origin, hides the
	        	// hourglass, reports the exception and yields null.
	        	clsStatic.HideHourglass();
	            // Fehler des RequestTask
	        	clsStatic.ReportMobileException(mActivity, ex);
	            return null;
	        }

	        /* richtiger Request */
	        try
			{
				HttpResponse httpResponse= httpClient.execute(httpPost);
				HttpEntity httpEntity= httpResponse.getEntity();
				InputStream is= httpEntity.getContent();
				
				// The reply is read line by line as UTF-8, and the line breaks are added back so
				// the XML text stays whole.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, Constants.ENCODING), 8);
				StringBuilder sb = new StringBuilder();
				
				String line= null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
				
				// XML.toJSONObject turns elements into nested objects, so the root element
				// DirectionsResponse becomes a key of the result.
				return XML.toJSONObject(sb.toString());
			}
			catch(Exception ex)
	        {
	        	clsStatic.HideHourglass();
	        	// Fehler des RequestTask
	        	clsStatic.ReportMobileException(mActivity, ex);
	            return null;
	        }
		}
		
		@Override
		protected void onPostExecute(JSONObject result)
		{
			clsRequestError error;
			List<clsRequestError> lstErrors= new ArrayList<clsRequestError>();
			
			try
			{
				// A null result means one of the steps in doInBackground failed, and the listener
				// gets one error with number 0.
				if (result == null)
				{
					error= new clsRequestError(0, "Es wurden keine Daten empfangen.", "ErrorImportance_Exclamation");
					lstErrors.add(error);
					
					if (listener != null)
					{
						listener.OnError(lstErrors);
					}
					
					return;
				}
				
				JSONObject objDirectionsResponse;
				objDirectionsResponse= result.optJSONObject("DirectionsResponse");
				
				if (objDirectionsResponse != null)
				{
					// Only the status OK leads to data. The listener then gets null data and null
					// texts, with the four values only in the settings.
					if (JSONHelper.GetString(objDirectionsResponse, "status").equalsIgnoreCase("OK"))
					{
						String strKey;
						HashMap<String, clsRequestSettings> settings= new HashMap<String, clsRequestSettings>();
						// XML.toJSONObject turns repeated elements into arrays, so if route or leg
						// occurs several times, getJSONObject throws and only the exception report
						// below follows.
						JSONObject objLeg= objDirectionsResponse.getJSONObject("route").getJSONObject("leg");
						
						strKey="Distanz";
						settings.put(strKey, new clsRequestSettings(strKey, JSONHelper.GetString(objLeg, "value", "distance")));
						
						strKey="DistanzText";
						settings.put(strKey, new clsRequestSettings(strKey, JSONHelper.GetString(objLeg, "text", "distance")));
						
						strKey="Dauer";
						settings.put(strKey, new clsRequestSettings(strKey, JSONHelper.GetString(objLeg, "value", "duration")));

						strKey="DauerText";
						settings.put(strKey, new clsRequestSettings(strKey, JSONHelper.GetString(objLeg, "text", "duration")));
						
						if (listener != null)
						{
							listener.OnData(null, settings, null);
						}
					}
					else
					{
						// Any other status gives one error for the listener.
						error= new clsRequestError(0, "Fehlerhafte Anfrage an Google-Maps", "ErrorImportance_Exclamation");
						lstErrors.add(error);
						
						if (listener != null)
						{
							listener.OnError(lstErrors);
						}
					}
				}
				else
				{
					// A reply without DirectionsResponse gives one error for the listener.
					error= new clsRequestError(0, "Falsche Anwort erhalten", "ErrorImportance_Exclamation");
					lstErrors.add(error);
					
					if (listener != null)
					{
						listener.OnError(lstErrors);
					}
				}
			}
			catch (Exception ex)
			{
				// Exceptions here never reach the listener; the hourglass is hidden and the
				// exception is reported.
				clsStatic.HideHourglass();
				// Fehler des RequestTask
				clsStatic.ReportMobileException(mActivity, ex);
			}
		}
		
	}
}

/*
 * Tracks the device position through the network and GPS providers with one shared listener
 * instance and static state, and signals when capture may proceed. CheckAndStart checks
 * permission, starts updates and verifies the providers; Resume re-registers after the activity
 * returns; Destroy tears everything down. The wait timer marks capture ready after Wait4Signal
 * seconds unless a good fix cancels it first. The need-new-signal timer clears the fix and
 * re-requests updates after 30 seconds without any fix.
 */
package ch.gardatra.mobile.admiamobileterminal.Location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;
import ch.gardatra.mobile.admiamobileterminal.Permission.Service;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GPS implements LocationListener
{
	private static GPS mSingleton;
	private static LocationManager mService;
	private static Timer mTimerWait4Signal;
	private static Timer mTimerNeedNewSignal;

	/**
	 * Set by the 30-second timer so that the next fix is stored regardless of its accuracy or age.
	 */
	private static Boolean mForceNewLocation = false;

	/**
	 * Threshold compared with Location.getAccuracy() in metres. It stays 0 until DesiredAccuracy
	 * is called.
	 */
	private static int mAccuracyValue;

	/**
	 * The order matters: StartLocationUpdates stops at the first disabled provider, so a disabled
	 * network provider also keeps GPS from being requested.
	 */
	private static List<String> mProviders = Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);

		//*************************************************************************
		//      Name: CheckAndStart
		//    Params: activity - The current Activity
		//   Returns: True if Geo-Permissions and Service okay
		//*************************************************************************
		public static boolean CheckAndStart(Activity activity, boolean navigate2SettingIfUnavailable, boolean forceStart)
		{
			boolean granted = Permission.CheckPermission(activity, navigate2SettingIfUnavailable, Permission.PermissionEnum.Permission_Location);
			if (granted && !IsStarted())
			{
				Start(activity, forceStart);
			}
			if (granted)
			{
				granted = CheckLocationService(navigate2SettingIfUnavailable, activity);
			}
			//Das Timeout läuft nur, wenn die Permission _und_ der Dienst aktiv sind. Deshalb hier der Neustart
			if (mTimerWait4Signal != null)
			{
				KillTimerWait4Signal();
				StartTimer();
			}
			// When permission or a provider is missing, updates, timers and stored data are
			// dropped and Ready4Capture becomes false.
			if (!granted) Destroy();
			return granted;
		}

		public static void Resume()
		{
			// mActivity is set only by Start, so this does nothing until CheckAndStart has run
			// once. Destroy does not clear it.
			if (mActivity != null)
			{
				//Timer stoppen, damit keiner abfeuert
				KillTimerNeedNewSignal();
				//Timer starten, damit bis zum ersten Neuladen von GPS eine Genauigkeit da ist.
				StartTimer();
				Ready4Capture(false);
				if (!IsStarted())
				{
					CheckAndStart(mActivity, false, false);
				}
				else
				{
					StartLocationUpdates(mActivity, null);
				}
			}
		}

		private static void Start(Activity activity)
		{
			Start(activity, false);
		}

		private static void Start(Activity activity, boolean forceStart)
		{
			// Reset first: when no signal is needed and the start is not forced, IsStarted stays
			// false and nothing is registered.
			_IsStarted = false;
			mActivity = activity;
			if (NeedSignal() || forceStart)
			{
				if (mSingleton == null) mSingleton = new GPS();

				if (mService == null)
				{
					mService = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
				}
				else
				{
					//GPS kann schon da sein, wenn die Activity abgewürgt wird.
					mService.removeUpdates(mSingleton);
				}
				StartTimer();
				StartLocationUpdates(activity, null);

				_IsStarted = true;
			}
		}

		public static void Destroy()
		{
			if ((mService != null && mSingleton != null)) mService.removeUpdates(mSingleton);
			KillTimerNeedNewSignal();
			KillTimerWait4Signal();
			mService = null;
			mSingleton = null;
			Data().RemoveData();
			_IsStarted = false;
			Ready4Capture(false);
		}

		private static boolean CheckLocationService(boolean navigate2SettingIfUnavailable, Activity activity)
		{
			// Start leaves mService unset when no signal is needed and the start is not forced.
			if (mService == null) mService = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
			boolean state = CheckLocationService();
			if (!state && navigate2SettingIfUnavailable)
			{
				Service.Navigate2LocationServiceAvailability(activity);
			}
			return state;
		}

		private static boolean CheckLocationService()
		{
			boolean result = true;
			for (String provider : mProviders)
			{
				try
				{
					result = (mService.isProviderEnabled(provider) ? result : false);
				}
				catch (Exception eE)
				{
					result = false;
				}
			}
			return result;
		}

		private static void StartLocationUpdates(Activity activity, Looper looper)
		{
			for (String provider : mProviders)
			{
				try
				{
					if (mService == null) return;
					// A disabled provider clears the stored data and ends the loop, so providers
					// after it are not requested.
					if (!mService.isProviderEnabled(provider))
					{
						Data().RemoveData();
						return;
					}
					//Testprovider entfernen, falls vorhanden
					try {mService.removeTestProvider(provider);} catch (SecurityException se) {}
					try
					{
						if (looper == null)
						{
							// Requests updates at a minimum interval of 1000 ms and a minimum
							// distance of 0. Without a looper, callbacks use the calling thread's
							// looper.
							mService.requestLocationUpdates(provider, 1000, 0, mSingleton);
						}
						else
						{
							mService.requestLocationUpdates(provider, 1000, 0, mSingleton, looper);
						}
					}
					catch (SecurityException sx)
					{
						// Asks for permission again only when an activity is given. The timer path
						// passes null and only clears the data.
						Data().RemoveData();
						if (activity != null) Permission.RequestPermission(activity, Permission.PermissionEnum.Permission_Location);
						break;
					}
				}
				catch (Exception eX)
				{
					break;
				}
			}
		}

		private static void StartTimer()
		{
			KillTimerWait4Signal();
			mTimerWait4Signal = new Timer();  //At this line a new Thread will be created
			// The delay is Wait4Signal seconds, so 10 gives 10000 ms. With 0 the task fires at
			// once and capture becomes ready without any fix.
			mTimerWait4Signal.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					Ready4Capture(true);
				}
			}, Wait4Signal() * 1000); //delay in milliseconds
		}

		private void SetData(Location location, float fltAccuracy)
		{
			Data().NewData(location, fltAccuracy);
		}

		private static void KillTimerWait4Signal()
		{
			if (mTimerWait4Signal == null) return;
			try
			{
				// The finally always drops the reference, so the next StartTimer creates a fresh
				// Timer; a cancelled Timer cannot be scheduled again.
				mTimerWait4Signal.cancel();
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					mTimerWait4Signal.purge();
				}
				catch (Exception ex)
				{
					mTimerWait4Signal = null;
				}
				finally
				{
					mTimerWait4Signal = null;
				}
			}
		}

		private static void KillTimerNeedNewSignal()
		{
			if (mTimerNeedNewSignal == null) return;
			try
			{
				mTimerNeedNewSignal.cancel();
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					mTimerNeedNewSignal.purge();
				}
				catch (Exception ex)
				{
					mTimerNeedNewSignal = null;
				}
				finally
				{
					mTimerNeedNewSignal = null;
				}
			}
		}

	//LOCATION-LISTENER
		//Setzt die Signal-Qualität
		@Override
		public void onLocationChanged(Location location)
		{
			if (location == null || !location.hasAccuracy()) return;

			float fltAccuracy = location.getAccuracy();
			// A mock fix keeps its real accuracy for the readiness check but is stored as 9999,
			// which is what Arguments later sends.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider())
			{
				fltAccuracy = 9999f;
			}

			// Every fix re-arms the 5000 * 6 ms (30 s) watchdog, even one rejected below, so it
			// fires only after 30 seconds with no fix at all.
			KillTimerNeedNewSignal();
			mTimerNeedNewSignal = new Timer();  //At this line a new Thread will be created
			mTimerNeedNewSignal.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					Ready4Capture(false);
					mForceNewLocation = true;
					Data().RemoveData();
					if (mService != null)
					{
						StartTimer();
						mService.removeUpdates(mSingleton);
						// Each Timer has its own thread with no looper, and this task runs once. A
						// looper is prepared before requesting updates, and callbacks go to the
						// main looper.
						Looper.prepare();
						StartLocationUpdates(null, Looper.getMainLooper());
					}
					else Start(mActivity);
				}
			}, 5000 * 6); //delay in milliseconds

			// A fix is stored when forced, when none is stored yet, or when it is at least as
			// accurate and newer. For example, with 25 m stored at time 100, a 20 m fix at time
			// 200 replaces it, but a 30 m fix does not. A zero accuracy is never stored.
			if (fltAccuracy != 0f && (mForceNewLocation || Data().Raw() == null || (location.getAccuracy() <= Data().Raw().getAccuracy() && location.getTime() > Data().Raw().getTime())))
			{
				mForceNewLocation = false;
				SetData(location, fltAccuracy);

				// For example, 25 m against the threshold of 30 (DesiredAccuracy 4) gives ready,
				// and the wait timer is then cancelled.
				Ready4Capture(location.getAccuracy() <= mAccuracyValue);
				if (_Ready4Capture) KillTimerWait4Signal();
			}
		}
		@Override public void onProviderDisabled(String s) {}
		@Override public void onProviderEnabled(String s) {}
		@Override public void onStatusChanged(String s, int i, Bundle bundle) {}
	//LOCATION-LISTENER

	//LISTENER
		private static IListenerReady4Capture _Listener;
		public static void Listener(IListenerReady4Capture listener)
		{
			_Listener = listener;
		}
	//LISTENER

	//PROPERTIES
		private static Activity mActivity;

		private static LocationData _Data = new LocationData();
		public static LocationData Data()
		{
			return _Data;
		}
		public static boolean NeedSignal()
		{
			return Wait4Signal() > 0;
		}

		private static boolean _Ready4Capture = false;
		public static boolean Ready4Capture()
		{
			return _Ready4Capture;
		}
		private static void Ready4Capture(boolean value)
		{
			// The listener fires only on a change from false to true, and it runs on whichever
			// thread calls this, including timer threads.
			if (_Ready4Capture != value && value && (_Listener != null)) _Listener.OnReady4Capture();
			_Ready4Capture = value;
		}

		private static int _DesiredAccuracy = 0;
		public static int DesiredAccuracy()
		{
			return _DesiredAccuracy;
		}
		public static void DesiredAccuracy(int value)
		{
			_DesiredAccuracy = value;
			// Level 0 accepts any accuracy, 1 gives 1000, 2 gives 100, 4 gives 30 and 5 gives 20.
			// Level 3 or any other value falls back to 50.
			switch (value)
			{
				case 0:
					mAccuracyValue = Integer.MAX_VALUE;
					break;
				case 1:
					mAccuracyValue = 1000;
					break;
				case 2:
					mAccuracyValue = 100;
					break;
				case 4:
					mAccuracyValue = 30;
					break;
				case 5:
					mAccuracyValue = 20;
					break;
				default:
					mAccuracyValue = 50;
					break;
			}
		}

		private static int _Wait4Signal = 0;
		public static int Wait4Signal()
		{
			return _Wait4Signal;
		}
		public static void Wait4Signal(int value)
		{
			_Wait4Signal = value;
		}

		private static boolean _IsStarted = false;
		public static boolean IsStarted()
		{
			return _IsStarted;
		}
	//PROPERTIES
}

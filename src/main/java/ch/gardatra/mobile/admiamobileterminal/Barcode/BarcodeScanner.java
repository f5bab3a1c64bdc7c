/*
 * Starts a ZXing scan limited to one-dimensional and QR formats, then turns the scanner's result
 * Intent into a string with some symbols rewritten. Scan only launches the scanner. The caller
 * passes the Intent that comes back to its activity to ParseResult.
 */
package ch.gardatra.mobile.admiamobileterminal.Barcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.Collection;

public class BarcodeScanner
{
	//SINGLETON
		static BarcodeScanner _Singleton;
		private BarcodeScanner()
		{
		}

		public static BarcodeScanner Singleton()
		{
			if (_Singleton == null)	_Singleton  = new BarcodeScanner();
			return _Singleton;
		}
	//SINGLETON

	public Boolean Scan(Activity activity)
	{
		try
		{
			IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
			scanIntegrator.setDesiredBarcodeFormats(GetTypes());

			scanIntegrator.initiateScan();
			// True means only that the scanner was launched. The barcode arrives later in the
			// returned Intent.
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			//NOTE: If the ZXing barcode app is not installed or is reachable, you should prompt to download the app from play store store
			return false;
		}
	}

	public String ParseResult(Intent intent)
	{
		String result = intent.getStringExtra("SCAN_RESULT");
		result = (result == null ? "" : result);
		// The order matters: "$T" must become char 20 before a lone "$" becomes "/D". So "A$T5%"
		// yields "A", char 20, "5/E", while "A$X" yields "A/DX".
		result = result.replace("%", "/E");
		result = result.replace("$T", Character.toString((char)20));
		result = result.replace("$", "/D");
		result = result.replace("#", "/C");
		return result;
	}

	@SuppressWarnings({"unchecked"})
	private Collection<String> GetTypes()
	{
		Collection<String> types = new ArrayList<>();

		types.addAll(IntentIntegrator.ONE_D_CODE_TYPES);
		types.addAll(IntentIntegrator.QR_CODE_TYPES);
		return types;
	}
}

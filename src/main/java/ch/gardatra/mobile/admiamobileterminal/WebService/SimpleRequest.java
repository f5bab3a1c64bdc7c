/*
 * Sends one blocking form-encoded POST and returns the XML reply converted to JSON, without the
 * retry, unwrapping and error mapping of RequestTask. sendRequest adds the device serial number as
 * ConnectionID, encodes the body, picks http or https from the same settings and lets every
 * failure propagate as an exception. It reads the SSL settings but never changes them.
 */
package ch.gardatra.mobile.admiamobileterminal.WebService;

import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.json.XML;

public class SimpleRequest {

    private HashMap<String, String> mParams;
    private String mUrl;
    private byte[] mURLData;
    private HttpURLConnection mConnection;


    public SimpleRequest(String url, HashMap<String, String> aServiceParams) {
        mParams = aServiceParams;
        mUrl = url;
    }

    /**
     * Runs on the calling thread and can block up to the 5 s timeouts; it writes ConnectionID into
     * the caller's map, replacing any existing entry.
     */
    public JSONObject sendRequest() throws Exception {

        mParams.put(Constants.CONNECTIONID, clsStatic.Settings().SerialNumber());

        StringBuilder putData = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            putData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            putData.append('=');
            putData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            putData.append('&');
        }
        mURLData = putData.substring(0, putData.length() - 1).getBytes("UTF-8");


        if (clsStatic.Settings().UseSSL() || clsStatic.Settings().TrySSL()) {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());

            mConnection = (HttpsURLConnection) new URL("https" + mUrl).openConnection();
            HttpsURLConnection httpsConnection = (HttpsURLConnection) mConnection;
            httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
        } else {
            mConnection = (HttpURLConnection) new URL("http" + mUrl).openConnection();
        }
        mConnection.setConnectTimeout(Constants.CONNECTIONTIMEOUTINMILLISECONDS);
        mConnection.setReadTimeout(Constants.CONNECTIONTIMEOUTINMILLISECONDS);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        mConnection.setRequestProperty("Content-Length", String.valueOf(mURLData.length));
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.getOutputStream().write(mURLData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bufferedInputStream;

        // The status is not returned: an error body is parsed and returned just like a success
        // body.
        if (mConnection.getResponseCode() >= 400)
            bufferedInputStream = new BufferedInputStream(mConnection.getErrorStream());
        else
            bufferedInputStream = new BufferedInputStream(mConnection.getInputStream());

        byte[] buffer = new byte[512];
        int size;
        while ((size = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, size);
        }
        // Returns the object keyed by the root element, e.g. {"boolean":…}, decoded with the
        // platform default charset.
        return XML.toJSONObject(new String(baos.toByteArray()));
    }

    private static class Constants {
        final static int CONNECTIONTIMEOUTINMILLISECONDS = 5000;
        final static String CONNECTIONID = "ConnectionID";
    }
}

/*
 * Runs one form-encoded POST to a web-service method on an AsyncTask and turns the XML reply into
 * JSON for an IRequestListener. onPreExecute encodes the parameters on the UI thread,
 * doInBackground sends them through HandleRequestToWebservice, and onPostExecute either passes the
 * unwrapped result to OnData or maps the error name to OnError. Failures in the background work
 * come back as JSON objects carrying a RequestError name built by CreateJSON. Shared settings in
 * clsStatic choose http or https, and a successful trial over https turns UseSSL on.
 */
package ch.gardatra.mobile.admiamobileterminal.WebService;

import android.os.AsyncTask;

import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class RequestTask extends AsyncTask<Void, int[], JSONObject> {

    private String mMethodName;
    private HashMap<String, String> mParams;
    private String mURL;
    /**
     * Form body built once in onPreExecute and reused by each attempt, including the retry in
     * doInBackground.
     */
    private byte[] mURLData;
    private IRequestListener mListener;
    /**
     * Kept in a field so abortHttp, called from another thread, can disconnect the request in
     * flight; it is reset at the start of each attempt.
     */
    private HttpURLConnection mConnection;
    private Boolean mOneTryOnly;

    public RequestTask(String aHost, String aMethod, HashMap<String, String> aServiceParams, IRequestListener aServiceListener) {
        this(aHost, aMethod, aServiceParams,aServiceListener, false);
    }

    public RequestTask(String aHost, String aMethod, HashMap<String, String> aServiceParams, IRequestListener aServiceListener, boolean oneTryOnly) {
        mMethodName = aMethod;
        mParams = aServiceParams;
        mListener = aServiceListener;
        mURL = String.format("://%s/%s", aHost, aMethod);
        mOneTryOnly = oneTryOnly;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground.
        try {
            StringBuilder putData = new StringBuilder();
            // HashMap order is unspecified, so the parameter order in the body can vary; e.g. {a=1
            // 2, b=x} may become "a=1+2&b=x".
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                putData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                putData.append('=');
                putData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                putData.append('&');
            }
            // Drops the trailing '&' left by the loop.
            mURLData = putData.substring(0, putData.length() - 1).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            RaiseOnAppError("RequestTask.onPreExecute", e);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            JSONObject retVal;
            // Only these three methods get a second attempt, and only for them can the SSL setting
            // flip between attempts.
            if (mMethodName.equals("Login") || mMethodName.equals("GetCurrentState") || mMethodName.equals("GetCurrentStateWithNumber")) {
                retVal = HandleRequestToWebservice();

                if (retVal.optString(Constants.REQUESTERROR, "").equals(RequestErrorNames.REPEATNOW.name()) || retVal.optString(Constants.REQUESTERROR, "").equals(RequestErrorNames.REPEATINTERVAL.name())) {
                    // While the connection is unverified, TrySSL is toggled: a failed plain
                    // attempt retries over https and a failed https trial retries over http,
                    // unless UseSSL is set, which forces https either way.
                    if (!clsStatic.Settings().IsConnectionVerified()) {
                        clsStatic.Settings().TrySSL(!clsStatic.Settings().TrySSL());
                    }

                    retVal = HandleRequestToWebservice();
                }
            } else {
                retVal = HandleRequestToWebservice();
            }

            // LogOut and one-try calls discard the result, so onPostExecute sees no RequestError
            // and calls OnData with an empty object even after a failure.
            if(mMethodName.equals("LogOut") || mOneTryOnly) {
                return new JSONObject();
            }

            return retVal;
        } catch (Exception e) {
            // Anything thrown here becomes an ALLGEMEIN error object instead of escaping the
            // worker thread.
            return CreateJSON(RequestErrorNames.ALLGEMEIN, e);
        }
    }

    @Override
    protected void onProgressUpdate(int[]... values) {
        super.onProgressUpdate(values);
        // Forwards progress only when a listener is set; the same null check guards every
        // callback.
        if (mListener != null)
            mListener.OnProgress(values);
    }


    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        try {
            // Any error except OUTOFMEMORY marks the login state as no connection before the
            // listener is told.
            if (response.has(Constants.REQUESTERROR) && !response.optString(Constants.REQUESTERROR,"").equals(RequestErrorNames.OUTOFMEMORY.name())) {
                clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_NoConnection);
            }

            // A missing RequestError reads as NOERROR and falls to the default branch, as does
            // TRYSSL; an unknown name makes valueOf throw, which ends in OnAppError.
            switch (RequestErrorNames.valueOf(response.optString(Constants.REQUESTERROR, RequestErrorNames.NOERROR.name()))) {
                case ERRORTIMEOUTSSL:
                    RaiseOnError(RequestErrorNames.ERRORTIMEOUTSSL);
                    break;
                case REPEATINTERVAL:
                    RaiseOnError(RequestErrorNames.REPEATINTERVAL);
                    break;
                case SSLCERTIFICATE:
                    RaiseOnError(RequestErrorNames.SSLCERTIFICATE);
                    break;
                case ALLGEMEIN:
                    RaiseOnError(RequestErrorNames.ALLGEMEIN);
                    break;
                case REPEATNOW:
                    RaiseOnError(RequestErrorNames.REPEATNOW);
                    break;
                case OUTOFMEMORY:
                    RaiseOnError(RequestErrorNames.OUTOFMEMORY);
                    break;
                default:
                    // Strips XML namespace attributes that XML.toJSONObject turns into top-level
                    // keys of the payload.
                    List<String> toDeleteProps = new ArrayList<String>() {
                        {
                            add("xmlns:xsi");
                            add("xmlns");
                            add("xmlns:xsd");
                        }
                    };

                    for (String toDeleteProp : toDeleteProps) {
                        if (response.has(toDeleteProp)) {
                            response.remove(toDeleteProp);
                        }
                    }

                    if (mListener != null) {
                        mListener.OnData(response);
                    }
                    break;
            }
        } catch (Exception  e) {
            RaiseOnAppError("RequestTask.onPostExecute",e);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Makes one request attempt and always returns a JSON object: the inner object of a recognised
     * root element, an empty object on cancellation, or an error object from CreateJSON. It reads
     * the settings for the scheme and may update them after a successful https trial.
     */
    private JSONObject HandleRequestToWebservice() {

        mConnection = null;
        try {

            // TrySSL forces https for this attempt even when UseSSL is off.
            if (clsStatic.Settings().UseSSL() || clsStatic.Settings().TrySSL()) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers mean the platform defaults are used.
                sc.init(null, null, new SecureRandom());

                mConnection = (HttpsURLConnection) new URL("https" + mURL).openConnection();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) mConnection;
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
            } else {
                mConnection = (HttpURLConnection) new URL("http" + mURL).openConnection();
            }
            mConnection.setConnectTimeout(Constants.CONNECTIONTIMEOUTINMILLISECONDS);
            mConnection.setReadTimeout(Constants.CONNECTIONTIMEOUTINMILLISECONDS);
            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the byte length of the encoded body, not its character count.
            mConnection.setRequestProperty("Content-Length", String.valueOf(mURLData.length));
            mConnection.setDoOutput(true);
            mConnection.setDoInput(true);
            mConnection.getOutputStream().write(mURLData);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bufferedInputStream;
            try {
                // For status 400 and up the body is read from the error stream, so it is still
                // parsed before the status check below.
                if (mConnection.getResponseCode() >= 400) {
                    bufferedInputStream = new BufferedInputStream(mConnection.getErrorStream());
                } else {
                    bufferedInputStream = new BufferedInputStream(mConnection.getInputStream());
                }
            } catch (SocketTimeoutException e) {
                return CreateJSON(RequestErrorNames.REPEATNOW, e);
            }

            byte[] buffer = new byte[512];
            int size;

            while ((size = bufferedInputStream.read(buffer, 0, buffer.length))!= -1) {
                // Cancellation is checked between 512-byte chunks, so abortHttp stops the read
                // within one chunk or when disconnect breaks the stream.
                if (this.isCancelled())
                    return new JSONObject();
                baos.write(buffer, 0, size);
            }
            // XML.toJSONObject keys the result by the root element, e.g.
            // <clsRetValTeam>…</clsRetValTeam> becomes {"clsRetValTeam":{…}}; bytes are decoded
            // with the platform default charset.
            JSONObject serviceResponse = XML.toJSONObject(new String(baos.toByteArray()));

            // A body that parsed over the trial https connection promotes it to UseSSL; this runs
            // before the status check, so a reply with an error status still counts.
            if (clsStatic.Settings().TrySSL()) {
                clsStatic.Settings().TrySSL(false);
                clsStatic.Settings().UseSSL(true);
            }
            int responseCode = mConnection.getResponseCode();

            // Error statuses become REPEATINTERVAL with the code under HTTPCODE, e.g.
            // {"HTTPCODE":"500", …}.
            if (responseCode >= 400) {
                return CreateJSON(Constants.HTTPCODE, String.valueOf(responseCode), RequestErrorNames.REPEATINTERVAL);
            }

            if (serviceResponse.length() == 0) {
                // For these methods an empty reply is a valid success and is returned as an empty
                // object.
                List<String> saveMethods = Arrays.asList("LogOut", "DeleteMail", "CloseCostOper", "LogMobileException");
                if (saveMethods.contains(mMethodName))
                    return serviceResponse;
                else
                    return CreateJSON(Constants.NODATA, RequestErrorNames.REPEATINTERVAL);
            }

            List<String> expectedResponses = new ArrayList<String>() {
                {
                    add("clsRetValPersonal");
                    add("clsRetValPersonal");
                    add("AnswerBaseOfFilterData");
                    add("clsRetValAuftrag");
                    add("clsRetValKostenstelle");
                    add("clsRetValOperation");
                    add("clsRetValInfoOverview");
                    add("clsRetValInfoDetail");
                    add("clsRetValAbsenz");
                    add("clsRetValTeam");
                    add("clsRetValMiscellaneous");
                    add("clsRetValAuftragInfo");
                    add("clsRetValKunde");
                    add("clsRetValMaterial");
                    add("clsRetValSpesen");
                    add("clsRetValAuswertung");
                    add("clsRetValDocumentList");
                    add("clsRetValEMail");
                    add("clsRetValChecklist");
                    add("clsRetValTimeEntry");
                    add("boolean");
                }
            };

            // The first listed root element that is present is unwrapped and returned; a response
            // with none of them is treated as unexpected data.
            for (String expectedResponse : expectedResponses) {
                if (serviceResponse.has(expectedResponse)) {
                    return serviceResponse.getJSONObject(expectedResponse);
                }
            }

            return CreateJSON(Constants.UNEXPECTEDDATA, RequestErrorNames.REPEATINTERVAL);
        } catch (SocketTimeoutException e) {
            return CreateJSON(RequestErrorNames.REPEATNOW, e);
        } catch (SSLPeerUnverifiedException e) {
            return CreateJSON(RequestErrorNames.REPEATINTERVAL, e);
        } catch (SSLHandshakeException e) {
            return CreateJSON(RequestErrorNames.REPEATNOW, e);
        } catch (Exception e) {
            return CreateJSON(RequestErrorNames.REPEATINTERVAL, e);
        } catch (OutOfMemoryError e) {
           return CreateJSON("OLDPHONE", RequestErrorNames.OUTOFMEMORY);
        } finally {
            // Runs on every exit, including the cancellation and error returns.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Builds the error object that onPostExecute switches on: the detail under currentError plus
     * URL, Method, Params and the RequestError name. A JSONException from put is ignored, so the
     * object may be partial.
     */
    private JSONObject CreateJSON(String currentError, String aError, RequestErrorNames aRequestErrorName) {
        JSONObject json = new JSONObject();
        try {
            json.put(currentError, aError);
            json.put("URL", mURL);
            json.put("Method", mMethodName);
            json.put("Params", mParams);
            json.put(Constants.REQUESTERROR, aRequestErrorName.name());
        } catch (JSONException ignored) {

        }
        return json;
    }

    private JSONObject CreateJSON(String currentError, RequestErrorNames aRequestErrorName) {
        return CreateJSON(currentError, "", aRequestErrorName);
    }


    /**
     * Stores the exception's toString under the key Exception.
     */
    private JSONObject CreateJSON(RequestErrorNames aRequestErrorName, Exception ex) {
        return CreateJSON("Exception", ex.toString(), aRequestErrorName);
    }

    /**
     * Unlike HandleRequestToWebservice it looks only at UseSSL, so during a TrySSL trial it
     * reports the http address.
     */
    public String getUri() {
        return (clsStatic.Settings().UseSSL() ? "https" : "http").concat(mURL);
    }

    /**
     * cancel(true) interrupts the worker and disconnect breaks any blocking read; any exception
     * from either step is ignored.
     */
    public void abortHttp() {
        try {
            this.cancel(true);
            mConnection.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a German text report only for HTTP-status, no-data and unexpected-data errors and
     * passes it to WriteMobileException; other errors return without a callback.
     */
    private void RaiseWriteMobileException(JSONObject aServiceResponse) {
        if (this.mListener != null) {
            StringBuilder contentBuilder = new StringBuilder();
            contentBuilder.append("Fehler: ").append(aServiceResponse.optString(Constants.REQUESTERROR, "Unbekannt")).append(clsStatic.LineSeparator());

            if (aServiceResponse.has(Constants.HTTPCODE)) {
                contentBuilder.append("HTTP-Status: ").append(aServiceResponse.optString(Constants.HTTPCODE, "000")).append(clsStatic.LineSeparator());
            } else if (aServiceResponse.has(Constants.NODATA)) {
                contentBuilder.append("Achtung: Es wurden keine Daten empfangen.").append(clsStatic.LineSeparator());
            } else if (aServiceResponse.has(Constants.UNEXPECTEDDATA)) {
                contentBuilder.append("Achtung: Das Datenpaket konnte nicht entschlüsselt werden.").append(clsStatic.LineSeparator());
            } else {
                return;
            }

            contentBuilder.append(clsStatic.LineSeparator()).append("Method: ").append(mMethodName).append(clsStatic.LineSeparator()).append("URL: ").append(mURL).append(clsStatic.LineSeparator()).append("Params: ").append(mParams);

            this.mListener.WriteMobileException(mMethodName, contentBuilder.toString());
        }
    }

    /**
     * Passes only the exception message, which may be null.
     */
    private void RaiseOnAppError(String where,Exception except) {
        if (this.mListener != null)
            this.mListener.OnAppError(where, except.getMessage());
    }

    private void RaiseOnError(RequestErrorNames aRequestErrorNames) {
        if (this.mListener != null)
            this.mListener.OnError(aRequestErrorNames);
    }


    /**
     * Values travel as name() strings under RequestError and are read back with valueOf in
     * onPostExecute, so each constant name must match between the two.
     */
    public enum RequestErrorNames {
        REPEATNOW,
        REPEATINTERVAL,
        //ErrorSSL
        TRYSSL,
        //ErrorSSL
        ERRORTIMEOUTSSL,
        //ErrorSSL
        SSLCERTIFICATE,
        ALLGEMEIN,
        //zu Wenig Speicher
        OUTOFMEMORY,
        //No Error
        NOERROR
    }

    private static class Constants {
        final static String REQUESTERROR = "RequestError"; // enum RequestErrorNames
        final static String HTTPCODE = "HTTPCODE";
        final static String NODATA = "NODATA";
        final static String UNEXPECTEDDATA = "UNEXPECTEDDATA";
        final static String NODATAMETHOD = "NODATAMETHOD";
        /**
         * Applied to the connect and to each blocking read, so an attempt can wait 30 s to connect
         * and again 30 s for each stalled read.
         */
        final static int CONNECTIONTIMEOUTINMILLISECONDS = 30000; // millisec
    }


}

/*
 * Uploads one file as Base64 text, together with its name and an AuftragID, through a
 * SimpleRequest when run. The reply is ignored. Failures and an empty encoding are reported
 * through clsStatic.ReportMobileException against the given activity.
 */
package ch.gardatra.mobile.admiamobileterminal.WebService;

import android.app.Activity;
import android.util.Base64;

import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class UploadFile implements Runnable {

    private Activity mActivity;
    private File mFile;
    private String mUrl;
    private String mAuftragID;
    private SimpleRequest mRequest;

    public UploadFile(Activity aActivity, String aUrl, File aFile,String aAuftragID) {
        mActivity = aActivity;
        mFile = aFile;
        mUrl = aUrl;
        mAuftragID = aAuftragID;
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("FileName", mFile.getName());
        params.put("AuftragID",mAuftragID);

        try {
            // An empty read is retried once after 500 ms; a file that is still empty then leads to
            // the report below.
            byte[] fileBytes = FileUtils.readFileToByteArray(mFile);
            if(fileBytes.length == 0)
            {
                Thread.sleep(500);
                fileBytes = FileUtils.readFileToByteArray(mFile);
            }

            // Base64.DEFAULT inserts line breaks, and zero bytes encode to an empty string, which
            // is what the check below detects.
            params.put("File", Base64.encodeToString(fileBytes,Base64.DEFAULT));
            if(params.get("File").equals("")) {
                clsStatic.ReportMobileException(mActivity,"UploadFile","readFileToByteArray","33",mFile.getName().concat(" konnte nicht zu Base64 gemacht werden"));
                return;
            }
            mRequest = new SimpleRequest(mUrl, params);

            // The response is discarded; only thrown exceptions are reported.
            mRequest.sendRequest();

        } catch (Exception e) {
            clsStatic.ReportMobileException(mActivity, e);

        }

    }
}

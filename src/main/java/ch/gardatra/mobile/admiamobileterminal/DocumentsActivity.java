/*
 * Shows the documents of one order, whose ID comes from the "IDAuftrag" intent extra. Tapping an
 * entry downloads the document into Downloads/GARDATRA and opens it in an external app chosen by
 * the user. On resume, files that clsStatic reports as changed are uploaded back. The activity
 * shares one clsConnection whose single listener is replaced before every request, so LoadData and
 * lblText_Click each install their own handler just before calling SendData. The "General" extra
 * switches between order and general documents and decides whether downloaded files get their
 * modification times recorded.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;
import ch.gardatra.mobile.admiamobileterminal.WebService.UploadFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentsActivity extends ListActivity {
    private DocumentsArrayAdapter mobjAdapter = null;
    /**
     * The most recently downloaded document, written by the download handler.
     */
    private File mobjFile = null;
    private clsConnection mobjConnection = null;
    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case. The catch keeps false when
     * the extras bundle is missing.
     */
    private Boolean mobjGeneral = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        mobjConnection = clsConnection.CreateConnection(this);
        clsStatic.SetTitle(this);
        try {
            mobjGeneral = Boolean.parseBoolean(getIntent().getExtras().getString("General"));
        } catch (Exception exException) {
            // keep the default
        }

        // The list request is sent before the storage permission check.
        LoadData();

        Permission.CheckPermissions(this, "Speicher Berechtigung benötigt um Dokumente zu lasden",
                Permission.PermissionEnum.Permission_ReadStorage, Permission.PermissionEnum.Permission_WriteStorage);
    }

    /**
     * Created only when there are changed files to upload; onStop shuts it down.
     */
    private ExecutorService mobjExecutor = null;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            ArrayList<String> arrChanged = clsStatic.GetChangedFiles();
            if (arrChanged.size() > 0) {
                // One thread per changed file, so all uploads start at the same time.
                mobjExecutor = Executors.newFixedThreadPool(arrChanged.size());
                for (String strFile : arrChanged) {
                    // The endpoint is built from the configured server plus the service path and
                    // the method name. Each upload is tagged with this activity's order ID.
                    mobjExecutor.submit(new UploadFile(this, String.format("://%s/%s",
                            clsStatic.Settings().Server() + "/AuftragService.asmx", "Auftrag_SaveDocument"),
                            new File(strFile), getIntent().getExtras().getString("IDAuftrag")));
                }
            }
        } catch (Exception exException) {
            // Any failure, including missing extras, is reported instead of crashing the resume.
            clsStatic.ReportMobileException(this, exException);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // shutdown lets the submitted uploads continue. onStop then blocks for up to two seconds
        // before interrupting the ones still running.
        if (mobjExecutor != null) {
            mobjExecutor.shutdown();
            try {
                if (!mobjExecutor.awaitTermination(2000, TimeUnit.MILLISECONDS)) {
                    mobjExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                mobjExecutor.shutdownNow();
            }
        }
        mobjConnection.StopRequest();
    }

    /**
     * The tapped text view's tag holds the document path set by DocumentsArrayAdapter. That path
     * is sent as "PathFile" to fetch the document content.
     */
    public void lblText_Click(View ctlControl) {
        clsStatic.ShowHourglass(this);
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }

            @Override
            public void OnData(JSONObject objSet, HashMap<String, clsRequestSettings> hashValues, ArrayList<UIText> arrFilter) {
                String strPath = "";
                String strName = "GARDATRA.unknown";
                try {
                    // A reply without "Document" does nothing except hide the hourglass in the
                    // finally block.
                    if (hashValues.containsKey("Document")) {
                        // The file name is chosen in this order: FileName, then "GARDATRA." plus
                        // Extension, then "GARDATRA.unknown".
                        if (hashValues.containsKey("FileName")) {
                            strName = hashValues.get("FileName").Value;
                        } else if (hashValues.containsKey("Extension")) {
                            strName = "GARDATRA." + hashValues.get("Extension").Value;
                        }
                        strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        File directory = new File(strPath, "GARDATRA");
                        // If the folder cannot be created the handler returns; the finally block
                        // still hides the hourglass.
                        if (!directory.exists() && !directory.mkdirs()) {
                            return;
                        }

                        mobjFile = new File(strPath + File.separator + "GARDATRA" + File.separator + strName);
                        // The separator is appended so a sibling folder such as "GARDATRA2" does not
                        // pass the prefix test. A name that resolves outside Downloads/GARDATRA, for
                        // example one containing "../", ends the handler without writing.
                        String strDirectory = directory.getCanonicalPath() + File.separator;
                        if (!mobjFile.getCanonicalPath().startsWith(strDirectory)) {
                            return;
                        }
                        // The "Document" value is Base64 text. It is read back as bytes and
                        // written to the target file decoded.
                        try (InputStream stream = new ByteArrayInputStream(hashValues.get("Document").Value.getBytes());
                             FileOutputStream outputStream = new FileOutputStream(mobjFile)) {
                            // decode the Base64 content chunk by chunk
                            while (stream.available() > 0) {
                                // 1024 is a multiple of 4, so each full chunk holds whole Base64
                                // groups and can be decoded on its own, provided the text contains
                                // no line breaks.
                                byte[] buffer = new byte[1024];
                                stream.read(buffer);
                                byte[] decoded = Base64.decode(buffer, Base64.DEFAULT);
                                outputStream.write(decoded, 0, decoded.length);
                            }
                        } catch (Exception exException) {
                            // A failed write is reported and the file is not opened.
                            clsStatic.ReportMobileException(GetActivity(), exException);
                            return;
                        }

                        // The file's modification time is stored in the settings map under its
                        // absolute path; a null map starts a new one. This happens when the server
                        // set OverrideOrderFiles or the activity is in general mode.
                        if (clsStatic.Settings().OverrideOrderFiles() || mobjGeneral) {
                            HashMap<String, String> hashDocumentsDate = clsStatic.Settings().DocumentChangeDates();
                            if (hashDocumentsDate == null) {
                                hashDocumentsDate = new HashMap<String, String>();
                            }
                            hashDocumentsDate.put(mobjFile.getAbsolutePath(), Long.toString(mobjFile.lastModified()));
                            clsStatic.Settings().DocumentChangeDates(hashDocumentsDate);
                        }

                        Uri uri = FileProvider.getUriForFile(DocumentsActivity.this, "ch.gardatra.mobile.fileprovider", mobjFile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_EDIT);
                        String strExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(mobjFile).toString());
                        String strType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExtension);
                        if (strExtension.equalsIgnoreCase("") || strType == null) {
                            // if there is no extension or there is no definite mime type, still try to open the file
                            intent.setDataAndType(uri, "*/*");
                        } else {
                            intent.setDataAndType(uri, strType);
                        }
                        // Read and write grants let the chosen app open the FileProvider URI and
                        // save changes back into the file.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        startActivity(Intent.createChooser(intent, "Bitte die Applikation auswählen:"));
                    }
                } catch (Exception exException) {
                    clsStatic.ReportMobileException(GetActivity(), exException);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });
        HashMap<String, String> hashValues = new HashMap();
        hashValues.put("PathFile", ctlControl.getTag().toString());
        mobjConnection.SendData("Auftrag_GetDocument", hashValues);
    }

    /**
     * Requests the document list for the folder and order in the intent extras, then fills the
     * list from the reply.
     */
    private void LoadData() {
        clsStatic.ShowHourglass(this);
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }

            @Override
            public void OnData(JSONObject objSet, HashMap<String, clsRequestSettings> hashValues, ArrayList<UIText> arrFilter) {
                DocumentsEntity objLine;
                ArrayList<DocumentsEntity> arrDocuments = new ArrayList();
                try {
                    // Stores the server's OverrideOrderFiles flag, which the download handler
                    // checks later.
                    if (hashValues.containsKey("OverrideOrderFiles")) {
                        try {
                            clsStatic.Settings().OverrideOrderFiles(Boolean.parseBoolean(hashValues.get("OverrideOrderFiles").Value));
                        } catch (Exception exException) {
                            clsStatic.Settings().OverrideOrderFiles(false);
                        }
                    }
                    if (objSet != null) {
                        // optJSONArray returns null when "clsDocumentList" is a single object
                        // rather than an array, so that case is read as one entry. A missing key
                        // makes getJSONObject throw, and the exception is reported.
                        JSONArray arrList = objSet.optJSONArray("clsDocumentList");
                        if (arrList == null) {
                            JSONObject objLineSet = objSet.getJSONObject("clsDocumentList");
                            objLine = new DocumentsEntity();
                            objLine.Text = objLineSet.getString("File");
                            objLine.Path = objLineSet.getString("Path");
                            objLine.Type = objLineSet.getString("Type");
                            arrDocuments.add(objLine);
                        } else {
                            for (int intPos = 0; intPos < arrList.length(); intPos++) {
                                objLine = new DocumentsEntity();
                                objLine.Text = arrList.getJSONObject(intPos).getString("File");
                                objLine.Path = arrList.getJSONObject(intPos).getString("Path");
                                objLine.Type = arrList.getJSONObject(intPos).getString("Type");
                                arrDocuments.add(objLine);
                            }
                        }
                        // The adapter is replaced only when a data set came back; otherwise the
                        // list keeps its previous contents.
                        mobjAdapter = new DocumentsArrayAdapter(DocumentsActivity.this, arrDocuments);
                        setListAdapter(mobjAdapter);
                    }
                } catch (Exception exException) {
                    clsStatic.ReportMobileException(GetActivity(), exException);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });

        HashMap<String, String> hashValues = new HashMap();
        hashValues.put("Folder", getIntent().getExtras().getString("Folder"));
        hashValues.put("AuftragID", getIntent().getExtras().getString("IDAuftrag"));
        // Servers at version 3.8 or later get the V38 method together with the General flag. Older
        // servers get the original method without that flag.
        if(clsStatic.Settings().ServerVersion() >= 3.8) {
            hashValues.put("General", mobjGeneral.toString());
            mobjConnection.SendData("Auftrag_GetDocumentList_V38", hashValues);
        } else {
            mobjConnection.SendData("Auftrag_GetDocumentList", hashValues);
        }
    }

    /**
     * Lets the anonymous listeners reach the activity, since inside them "this" is the listener.
     */
    private Activity GetActivity() {
        return this;
    }
}

/*
 * Holds a configuration file name and three exception strings given at construction, and writes
 * them as one error-level log entry when run; the context is stored but not read here.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.util.Log;

public class RunnableAudioCrashDiagnostic
implements Runnable {

    Context context;
    String strConfFile;
    String strExceptionName;
    String strExceptionDescription;
    String strExceptionDetails;

    public RunnableAudioCrashDiagnostic(Context context, String strConfFile, String strExceptionName, String strExceptionDescription, String strExceptionDetails) {
        this.context = context;
        this.strConfFile = strConfFile;
        this.strExceptionName = strExceptionName;
        this.strExceptionDescription = strExceptionDescription;
        this.strExceptionDetails = strExceptionDetails;
    }

    @Override
    public void run() {
        // Joins the fields with " - " in a fixed order, and a null field prints as "null".
        Log.e("RunnableAudioCrashDiagnostic", strConfFile + " - " + strExceptionName + " - " + strExceptionDescription + " - " + strExceptionDetails);
    }
}

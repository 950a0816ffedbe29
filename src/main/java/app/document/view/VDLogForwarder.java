/*
 * Passes each log call from the image-processing library to VDLogger, with its tag and message
 * unchanged.
 */
package app.document.view;

import com.talbetro.logger.VDLogger;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

public class VDLogForwarder implements ValiDas.IValiDasLogs
{
    @Override
    public void vdLog(String tag, String message)
    {
        VDLogger.logTag(tag, message);
    }
}

/*
 * Dialog listener for the missing or off-centre flash dialogs. Any button, whatever its index,
 * restarts capture through restartAfterFlashMiss, which returns the flow to the obverse search.
 */
package app.document.capture;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener 
{
    public final DocumentCaptureFragment owner;
    
    public RetryClickListener(DocumentCaptureFragment owner) 
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        DocumentCaptureFragment.restartAfterFlashMiss(owner);
    }
}

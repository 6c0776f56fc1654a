package com.evrorex.ui.builder.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.evrorex.R;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.ProgressListener;

public class FileDownloadAsyncTask extends InlineAsyncTask {
	/**
	 * Created in onPreExecute, advanced by the download's progress callback, and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog;
	private BaseActivity baseActivity;
	private String url;
	/**
	 * Passed to ShareHelper.getDownloadedPath when the local target path is chosen.
	 */
	private String extension;
	private OnEndProgressCallBackListener endProgressCallBackListener;

	public FileDownloadAsyncTask(BaseActivity baseActivity, String url, String extension, OnEndProgressCallBackListener endProgressCallBackListener) {
		this.baseActivity = baseActivity;
		this.url = url;
		this.extension = extension;
		this.endProgressCallBackListener = endProgressCallBackListener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Any failure while building or showing the dialog is swallowed, so the background work
		// still runs.
		try {
	    	if (progressDialog == null) {
	    		if (ActionBarBuilder.getInstance().isHolo()) {
				    progressDialog = new ProgressDialog( baseActivity );
	    		} else {
	    			progressDialog = new ProgressDialog( baseActivity, R.style.ProgressDialogStyle );
	    		}

		    	progressDialog.setMessage( ConfigHelper.localize( "retrieving_information_message" ));
		    	progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		    	// A maximum of 100 matches the percentages sent to progressUpdate, including the
		    	// 100 sent for a cached copy.
		    	progressDialog.setMax( 100 );
		    	progressDialog.setCancelable( false );
		    	progressDialog.getWindow().setGravity( Gravity.CENTER );
	    	}
		
			progressDialog.show();
		} catch (Throwable t) {}
	}
	
	@Override
    protected void onPostExecute(Object result) {
    	if (progressDialog != null) {
    		try {
    			progressDialog.dismiss();
        	} catch (Throwable t) {
        	}
    	}

    	if (endProgressCallBackListener != null) {
    		endProgressCallBackListener.onProgressEnd();
    	}
    }

	@Override
	protected Object doInBackground(Void... arg0) {
		String fileName;
		
		// Local cache and support paths are resolved without downloading
    	if (url.startsWith("cache://")
    			|| url.startsWith("support://") ) {		
    		String path = IOHelper.getExternalDirectory();
			String docPath = url.replace("cache://", "").replace("support://", "");
			
			// Strip any query string from the local path
			if (docPath != null && docPath.contains("?")) {
				docPath = docPath.substring(0, docPath.indexOf("?"));
			}
			
			fileName = path + "/" + docPath;		
    	} else {
			fileName = (String) downloadFile(baseActivity, url, new ProgressListener() {
			
				@Override
				public void progressUpdate(int percentage) {
					progressDialog.setProgress(percentage);
				}
			});
    	}
    	
		return fileName;
	}
	
	/**
     * Download a file unless a current copy already exists locally.
     * 
     * @param context
     * @param docPath
     * @param progressListener
     * @return the local path of the file, or null on failure
     */
    public String downloadFile(Context context, String docPath, ProgressListener progressListener) {
        String downloadedPath;
        
        try {
            // The local target path depends on the URL and on this task's extension.
            downloadedPath = ShareHelper.getDownloadedPath(context, docPath, extension);
            
            // A copy that exists and is current is reported as 100 percent done and returned
            // without downloading.
            if (ShareHelper.fileExistsAndCurrent(downloadedPath)) {
            	if (progressListener != null) {
            		progressListener.progressUpdate(100);
            	}
            	
                return downloadedPath;
            }
            
            String saveFile = IOHelper.saveFile(context, docPath, downloadedPath, progressListener);
            return saveFile;
        } catch (Exception e) {
            // Any exception is logged and the method returns null, so the task's result is then
            // null.
            Log.e("downloadFile", e.getMessage(), e);
        }
        
        return null;
    }

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	
	public BaseActivity getBaseActivity() {
		return baseActivity;
	}
	
	public String getUrl() {
		return url;
	}
	
	public OnEndProgressCallBackListener getEndProgressCallBackListener() {
		return endProgressCallBackListener;
	}

	public String getExtension() {
		return extension;
	}
}

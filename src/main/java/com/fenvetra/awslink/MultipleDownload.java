/*
 * Starts one S3 download for each (bucket, key, local path) triple through a shared
 * TransferManager and exposes them as a single MultipleTransfer. The constructor wires a
 * MultipleTransferWatcher into one progress listener chain shared by every download. It then
 * queues the downloads and records each input that fails to queue in skippedInputs. Only after
 * that does it open the watcher's latch, so progress events wait until queuing has finished. abort
 * stops the queued downloads and silences the watcher.
 */
package com.fenvetra.awslink;

import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListenerChain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MultipleDownload extends MultipleTransfer<Download> {

	private String[] bucketNames;

	
	 public MultipleDownload(TransferManager transferManagerIn,  String[] bucketNamesIn, String[] keysIn, String[] pathsIn, String[][] skippedInputsIn) {

		 this( transferManagerIn,  bucketNamesIn,  keysIn,  pathsIn,  skippedInputsIn, null, null);
		
	}
	 
	
	 public MultipleDownload( TransferManager transferManagerIn, String[] bucketNamesIn, String[] keysIn, String[] pathsIn, String[][] skippedInputsIn, S3ProgressListener wlListener) {
		 
		 this( transferManagerIn,  bucketNamesIn,  keysIn,  pathsIn,  skippedInputsIn, null, wlListener);
		
	 }
	 
	 public MultipleDownload(
			 TransferManager transferManagerIn, 
			 String[] bucketNamesIn,
			 String[] keysIn,
			 String[] pathsIn,
			 String[][] skippedInputsIn,
			 S3ProgressListenerChain s3ProgressListenerChain,
			 S3ProgressListener wlListener) {
		 
		 super( transferManagerIn, new LinkedList<Download>(), new ArrayList<String[]>( Arrays.asList(skippedInputsIn) ),  s3ProgressListenerChain, null );
		 
		 bucketNames = bucketNamesIn;
		 // Replaces the list handed to super with a fresh copy of skippedInputsIn; rows added
		 // below go into this copy, each shaped as {bucket, key, path, message}.
		 skippedInputs =  new ArrayList<String[]>( Arrays.asList(skippedInputsIn) );
		 
		 CountDownLatch latch = new CountDownLatch(1);
			
		 // The watcher expects one completion per path; each input that fails to queue lowers that
		 // count by one.
		 watcher = new MultipleTransferWatcher( wlListener, pathsIn.length, latch);
			
		 List<String> paths = Arrays.asList(pathsIn) ;
		 List<String> keys = Arrays.asList(keysIn) ;
		 List<String> targetBucketNames = Arrays.asList(bucketNamesIn) ;

		 LinkedList<Download> downloads = new LinkedList<Download>();
		 File f;
		 
		 // A chain passed in is reused with the watcher appended; otherwise a new chain holds the
		 // watcher alone.
		 if (s3ProgressListenerChain != null)  {

			 s3ProgressListenerChain.addProgressListener( watcher );


		 } else {

			 s3ProgressListenerChain = new S3ProgressListenerChain( 
					 new ProgressListener[] { watcher  }
					 );
		 }
		 progressListenerChain = s3ProgressListenerChain;


		 // Index i reads the same position of keysIn and bucketNamesIn, so both arrays need at
		 // least pathsIn.length entries.
		 for ( int i=0; i < paths.size(); i++ ) {

			 
			 String key = keys.get(i);
			 String bucketName = targetBucketNames.get(i);

			 try{

				 f = new File( paths.get(i) );

				 downloads.add( transferManager.download(new GetObjectRequest(bucketName, key), f, s3ProgressListenerChain));

			 } catch ( Exception e1 ) {
				 skippedInputs.add(
						 new String[] {
								 bucketName,
								 key,
								 paths.get(i),
								 e1.getMessage() 
						 }
						 );


				 watcher.modifyCountDown(-1);


			 }



		 }
		 subTransfers = downloads;
		 
		 // Opening the latch here lets the watcher's progressChanged calls, which block on it,
		 // proceed only after subTransfers is set.
		 latch.countDown();
		 
	 }
	 

	public String[] getBucketNames() {
		return bucketNames;
	}


    public boolean abort() throws Exception {
    	
    	if (! isAborted ){

    		this.isAborted = true;

    		watcher.userAbortWarning();


    		// If one abort throws, isAborted goes back to false and the exception propagates;
    		// downloads already aborted stay aborted and the watcher stays silenced.
    		for (Download transfer : subTransfers) {

    			try {
    				transfer.abort();

    			} catch ( Exception e1 ){

    				this.isAborted = false;
    				throw e1;

    			}

    		}

    	}

    	return this.isAborted;
    	
    }	 

}

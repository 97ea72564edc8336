/*
 * Uploads local files to one S3 bucket under given keys, exposed as a single MultipleTransfer. The
 * constructor first checks the bucket once; if that check fails, every input is recorded as
 * skipped with the same message and nothing is uploaded. Otherwise each path naming a regular file
 * is queued through the shared listener chain and its length added to transferSize. Each skip is
 * recorded as {path, key, message} and lowers the watcher's expected completion count. The latch
 * is opened last, so watcher callbacks run only after subTransfers is set.
 */
package com.fenvetra.awslink;

import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListenerChain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MultipleUpload extends MultipleTransfer<Upload> {

	private String bucketName;

	
	 public MultipleUpload(
			 	TransferManager transferManagerIn, 
				String bucketNameIn,  
				String[] pathsIn, 
				String[] keysIn,
				String[][] skippedInputsIn
			) {

		 this( transferManagerIn,  bucketNameIn,  pathsIn,  keysIn, skippedInputsIn, null, null);
		
	}
	 
	
	 public MultipleUpload(
			 TransferManager transferManagerIn, 
				String bucketNameIn,  
				String[] pathsIn, 
				String[] keysIn,
				String[][] skippedInputsIn,
				S3ProgressListener wlListener) {
		 
		 this( transferManagerIn,  bucketNameIn,  pathsIn,  keysIn,  skippedInputsIn, null, wlListener);
		
	 }
	 
	 public MultipleUpload(
				 TransferManager transferManagerIn,
				 String bucketNameIn,
				 String[] pathsIn,
				 String[] keysIn,
				 String[][] skippedInputsIn,
				 S3ProgressListenerChain s3ProgressListenerChain,
				 S3ProgressListener wlListener) {

		 super( transferManagerIn, new LinkedList<Upload>(), new ArrayList<String[]>( Arrays.asList(skippedInputsIn) ), s3ProgressListenerChain, null );

		
		 
		 this.bucketName = bucketNameIn;
		 

		 boolean bucketAccess = false;
		 
		 // Kept only if neither check below produces a more specific message.
		 String errormessage = "oops! The reason is unknown.";
		 // check that  bucket exists
		 try{

			 // The result of this call is discarded and bucketAccess comes from doesBucketExist.
			 // An AmazonS3Exception from either call leaves bucketAccess false and sets
			 // errormessage, using a fixed text when the message contains "forbidden" in any
			 // letter case.
			 transferManagerIn.getAmazonS3Client().doesObjectExist( bucketName, "hxw4zonzyoxhyu1ml60mqql4mcimm1htxp1ejyrb0hssgjer3l+?" );
			 bucketAccess = transferManagerIn.getAmazonS3Client().doesBucketExist( bucketName );
			 
			 if (! bucketAccess ){
				 errormessage = "the bucket "+bucketName+" does not exist.";
			 }

		 } 
		 catch ( AmazonS3Exception e ) {
			 
			 
			 if ( e.getMessage().toLowerCase().contains( "forbidden" ) ){
				 
				 errormessage = "the bucket "+bucketName+" access is forbidden.";
			 }
			 else { 

				 errormessage = e.getMessage(); 
			 }

		 } 
		
		 List<String> paths = Arrays.asList(pathsIn) ;
		 List<String> keys = Arrays.asList(keysIn) ;
			
		 CountDownLatch latch = new CountDownLatch(1);
			
		 // Starts with one expected completion per path; each skip below subtracts one.
		 watcher = new MultipleTransferWatcher( wlListener, pathsIn.length,latch);
		 
		 
		 // The size is set here from local file lengths, so getTransfertSize never sums progress
		 // totals. For example, files of 10 and 20 bytes give 30. A file whose upload call then
		 // throws is not counted.
		 transferSize = 0;

		 LinkedList<Upload> uploads = new LinkedList<Upload>();

		 File f;

		 // A chain passed in is reused with the watcher appended; otherwise a new chain holds the
		 // watcher alone.
		 if (s3ProgressListenerChain != null)  {

			 s3ProgressListenerChain.addProgressListener( watcher );


		 } else {

			 s3ProgressListenerChain = new S3ProgressListenerChain( 
					 new ProgressListener[] { watcher }
					 );
		 }
		 progressListenerChain = s3ProgressListenerChain;


		 // Index i pairs pathsIn with keysIn, so keysIn needs at least as many entries as pathsIn.
		 for ( int i=0; i < paths.size(); i++ ) {


			 if (bucketAccess) {

				 f = new File( paths.get(i) );

				 // Directories and missing paths fail isFile and are skipped without calling
				 // upload.
				 if (f.isFile()) {

					 String key = keys.get(i);

					 try{

						 uploads.add(
								 transferManager.upload(
										 new PutObjectRequest( bucketName, key, f
												 ),
										 s3ProgressListenerChain
										 )
								 );
						 transferSize += f.length();

					 } catch ( Exception e1 ) {

						 watcher.modifyCountDown(-1);
						 skippedInputs.add(
								 new String [] { 
										 paths.get(i), 
										 key, 
										 e1.getMessage() 
								 }
						 );

					 }

				 }else {

					 skippedInputs.add(
							 new String [] { 
									 paths.get(i), 
									 keys.get(i),
									 "path points to a non-valid file" 
							 }
							 );

					 watcher.modifyCountDown(-1);

				 }
			 } else {
				 
				 
				 skippedInputs.add(
						 new String [] { 
								 paths.get(i), 
								 keys.get(i),
								 errormessage
						 }
						 );

				 watcher.modifyCountDown(-1);

			 }
		 }
		 
		 subTransfers = uploads;
		 
		 // Releases the watcher's blocked progressChanged calls now that every upload is queued
		 // and subTransfers points at them.
		 latch.countDown();

	 }



	
	public String getBucketName() {
		return bucketName;
	}


    public boolean abort() throws Exception {
    	
    	if (! isAborted ){

    		this.isAborted = true;
    		
    		watcher.userAbortWarning();

    		// A failing abort restores isAborted to false and rethrows; uploads aborted earlier in
    		// the loop are not resumed, and the watcher stays silenced.
    		for (Upload transfer : subTransfers) {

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

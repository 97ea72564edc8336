/*
 * Filters the progress events of many transfers into a reduced stream for one wrapped listener.
 * Preparing, failed and canceled events pass straight through, while only the first started event
 * is forwarded. A completed event is forwarded only when the count of expected completions reaches
 * zero. Each event first waits on a latch that the owning MultipleTransfer opens after queuing
 * everything, and userAbortWarning stops all further forwarding.
 */
package com.fenvetra.awslink;

import com.amazonaws.SdkClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;

import java.util.concurrent.CountDownLatch;

public class MultipleTransferWatcher implements S3ProgressListener {

	private class  DefaultListener  implements S3ProgressListener{

		public synchronized void onPersistableTransfer(PersistableTransfer persistableTransferIn) {
		}

		public synchronized void progressChanged(ProgressEvent progressEventIn) {
		}

	}

	/**
	 * Falls back to a listener with empty methods when null is given, so forwarding needs no null
	 * check.
	 */
	private S3ProgressListener wlListener;

	private CountDownLatch latch;

	private volatile Boolean started;	
	private volatile int countdown;
	private long reportedTransferredByte;
	private volatile Boolean userAborted = false;


	public MultipleTransferWatcher(S3ProgressListener wlListener, int countdown, CountDownLatch latch) {
		
		
		if (wlListener != null)  {	
		this.wlListener = wlListener;
		}
		else {
		this.wlListener = new DefaultListener(); 
		}
		
	
		this.latch = latch;
		this.countdown = countdown;
		this.started = false;
		this.reportedTransferredByte = 0;

	}

	public synchronized void onPersistableTransfer(PersistableTransfer persistableTransferIn) {
	}

	public synchronized void progressChanged(ProgressEvent progressEventIn) {

		try {
			// Blocks until the owning transfer's constructor has opened the latch; an interrupt
			// here becomes an SdkClientException.
			latch.await();
		} catch (InterruptedException e) {

			throw new SdkClientException( "Couldn't wait for all downloads to be queued");
		}

		if (! userAborted ){

			switch (progressEventIn.getEventType()) {
			case TRANSFER_PREPARING_EVENT:
				wlListener.progressChanged( progressEventIn );
				break;

			case TRANSFER_STARTED_EVENT:
				if (!this.started) {
					this.started = true;

					wlListener.progressChanged( progressEventIn );

				}
				break;

			case TRANSFER_COMPLETED_EVENT:
				// Example: 3 paths with 1 skipped leave countdown at 2, so only the second
				// completion event reaches wlListener.
				countdown--;  
				if (countdown == 0) { 
					wlListener.progressChanged( progressEventIn );
				}
				break;

			case TRANSFER_FAILED_EVENT:

				wlListener.progressChanged( progressEventIn );
				break;

			case TRANSFER_CANCELED_EVENT:

				wlListener.progressChanged( progressEventIn );
				break;

			default:
				break;	
			}

		}

	}

	public synchronized void userAbortWarning() {

		this.userAborted = true;
	}
	
	public void modifyCountDown( int difference ){

		// Reaching zero through skipped inputs fires a synthetic completed event; for example,
		// when every input was skipped, wlListener still gets one completion.
		if (difference + this.countdown > 0){
			
			this.countdown = difference + this.countdown;
			
		}else {
			
			this.countdown = 0;
			wlListener.progressChanged(new ProgressEvent( ProgressEventType.TRANSFER_COMPLETED_EVENT ) );
			
		}
	}
	
	
	public S3ProgressListener getS3ProgressListener() {
		return wlListener ;
	}

}

/*
 * Combines a collection of S3 transfers of one kind into a single handle. State, total size, bytes
 * moved, percentage and completion are all computed by looping over subTransfers and adding up
 * each transfer's TransferProgress. Subclass constructors fill subTransfers, skippedInputs,
 * progressListenerChain and watcher, so these fields hold real values only once the subclass
 * constructor has returned. A transferSize of -1 means the size is not known yet and makes it be
 * summed lazily.
 */
package com.fenvetra.awslink;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.event.ProgressListenerChain;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferProgress;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultipleTransfer<T extends Transfer> {


	protected final TransferManager transferManager;
	protected ProgressListenerChain progressListenerChain;
	protected boolean isAborted;	
	protected Collection<? extends T> subTransfers;
	protected List<String[]> skippedInputs;
	/**
	 * -1 marks the size as not computed; a subclass may set it up front, as the upload constructor
	 * does.
	 */
	protected long transferSize = -1;
	protected MultipleTransferWatcher watcher;



	public MultipleTransfer(
			TransferManager transferManager,
			Collection<? extends T> subTransfers,
			List<String[]> skippedInputs,
			ProgressListenerChain progressListenerChain,
			MultipleTransferWatcher watcher) {

		this.isAborted = false;
		this.subTransfers = subTransfers;
		this.skippedInputs = skippedInputs;
		this.transferManager = transferManager;
		this.progressListenerChain = progressListenerChain;
		this.watcher = watcher;

	}


	public TransferManager getTransferManager(){
		return this.transferManager;
	}

	public String[][] getSkippedInputs(){
		// Each row is the String[] stored by the subclass; the row arrays themselves are not
		// copied.
		return skippedInputs.toArray(new String[skippedInputs.size()][]);
	}

	public String getState(){

		// An aborted handle reports "Aborted" even when all its transfers are done.
		if (this.isAborted){

			return "Aborted";

		} else if ( this.isDone() ) {

			return "Finished";

		} else {

			return "Running";
		}

	}

	public long getTransfertSize(){
		// Sums getTotalBytesToTransfer once and caches it; for example, totals of 100 and 50 give
		// 150, and later calls return 150 without asking the transfers again.
		if (this.transferSize == -1) {

			long total = 0;
			for (T transfer : subTransfers) {

				TransferProgress progress = transfer.getProgress();
				total += progress.getTotalBytesToTransfer();

			}

			this.transferSize = total;
			return total;

		} else {
			return this.transferSize;
		}

	}

	public long getBytesTransferred(){

		long bytesTransferred = 0;

		for (T transfer : subTransfers) {

			bytesTransferred += transfer.getProgress().getBytesTransferred();
		}

		return bytesTransferred;
	}

	public Double getPercentTransferred(){

		long transferred = 0;
		long total = 0;

		// Uses the cached size when known, otherwise sums totals on each call without caching
		// them.
		if (this.transferSize == -1) {

			for (T transfer : subTransfers) {

				TransferProgress progress = transfer.getProgress();
				transferred += progress.getBytesTransferred();
				total += progress.getTotalBytesToTransfer();
			}

		} else {
			total = this.transferSize;

			for (T transfer : subTransfers) {

				TransferProgress progress = transfer.getProgress();
				transferred += progress.getBytesTransferred();
			}

		}

		// Example: 30 of 150 bytes gives 20.0; with a total of 0, the double division yields NaN.
		return (0.0 + transferred) / total * 100.0;
	}



	public boolean isDone() {

		boolean isdone = true;

		// Stops at the first unfinished transfer; an empty collection counts as done.
		for (T transfer : subTransfers) {

			isdone = transfer.isDone();
			if (!isdone){
				break;
			}


		}

		return isdone;
	}


	/**
	 * Waits on the transfers one after another in collection order; the first exception thrown
	 * ends the wait.
	 */
	public void waitForCompletion() throws AmazonClientException, AmazonServiceException, InterruptedException {

		for (T transfer : subTransfers) {

			transfer.waitForCompletion();
		}
	}

	public Collection<? extends T> getSubTransfers() {
		return Collections.unmodifiableCollection(subTransfers );
	}


	/**
	 * Both listener methods act on the chain shared by all sub-transfers, so a listener added here
	 * sees events from every one of them.
	 */
	public synchronized void addProgressListener(ProgressListener listener) {
		progressListenerChain.addProgressListener(listener);
	}

	public synchronized void removeProgressListener(ProgressListener listener) {
		progressListenerChain.removeProgressListener(listener);
	}


}

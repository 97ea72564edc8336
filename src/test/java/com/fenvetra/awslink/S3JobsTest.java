/*
 * Each test drives one S3 job of the library against an in-memory S3Proxy, started once per class
 * on a free loopback port. All tests share one client, one transfer manager and one store that
 * outlives each test, so every test works in a bucket of its own name. Files come from a fresh
 * temporary folder per test. Tests on events synchronize with the SDK's progress-publishing
 * thread: waitTillCompletion drains it, and holdEvents blocks it so that listeners can be changed,
 * or an abort made, before any event is delivered.
 */
package com.fenvetra.awslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.SDKProgressPublisher;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.fenvetra.awslink.stubs.StandIns;

import org.gaul.s3proxy.S3Proxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The S3 jobs, through real SDK clients pointed at the S3 stand-in.
 */
public class S3JobsTest {

	private static final String[][] NONE_SKIPPED = new String[0][];

	private static S3Proxy s3Proxy;
	private static AmazonS3Client s3;
	private static TransferManager transferManager;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets S3Proxy take a free port. client() reads the chosen port back through
		// getPort(), so it must run after this start.
		s3Proxy = StandIns.startS3(URI.create("http://127.0.0.1:0"), "test-key", "test-secret");
		s3 = client("test-secret");
		transferManager = TransferManagerBuilder.standard().withS3Client(s3).build();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		// shutdownNow() also shuts down the shared client s3.
		transferManager.shutdownNow();
		s3Proxy.stop();
	}

	/**
	 * The key is always test-key. Any secret other than test-secret signs requests that the proxy
	 * refuses, which the forbidden case relies on.
	 */
	private static AmazonS3Client client(String secret) {
		return (AmazonS3Client) AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + s3Proxy.getPort(), "us-east-1"))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test-key", secret))).build();
	}

	private String file(String name, byte[] bytes) throws Exception {
		// Creates or overwrites the file in this test's folder and returns its path as a string.
		return Files.write(new File(folder.getRoot(), name).toPath(), bytes).toString();
	}

	/** Records the event types that it receives. */
	private static class Events implements S3ProgressListener {

		/**
		 * Synchronized because events are added on the SDK's event thread while the test thread
		 * reads the list.
		 */
		final List<ProgressEventType> types = Collections.synchronizedList(new ArrayList<ProgressEventType>());

		public void progressChanged(ProgressEvent progressEvent) {
			types.add(progressEvent.getEventType());
		}

		public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
		}

		int count(ProgressEventType type) {
			return Collections.frequency(types, type);
		}
	}

	/**
	 * Holds the SDK's event thread until the latch is counted down, so that the events published
	 * meanwhile are delivered only then.
	 */
	private static CountDownLatch holdEvents() {
		// The listener is not synchronous, so publishProgress hands it to the SDK's event thread.
		// There it waits on the latch, and every event published after it queues behind it.
		CountDownLatch hold = new CountDownLatch(1);
		SDKProgressPublisher.publishProgress(progressEvent -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		}, ProgressEventType.CLIENT_REQUEST_STARTED_EVENT);
		// Callers count down in a finally block. A latch left at one would block the event thread
		// for the rest of the run, and every later wait on it would hang.
		return hold;
	}

	@Test
	public void bucketListGivesNamesTimesAndOwners() {
		s3.createBucket("list-all");
		BucketList list = new BucketList(s3);
		int i = Arrays.asList(list.getBucketListNames()).indexOf("list-all");
		assertTrue(i >= 0);
		assertTrue(Math.abs(System.currentTimeMillis() - list.getBucketListTimes()[i]) < 600000);
		Owner owner = s3.getS3AccountOwner();
		// Each owner is a pair of display name and id.
		assertArrayEquals(new String[] { owner.getDisplayName(), owner.getId() }, list.getBucketListOwners()[i]);
	}

	@Test
	public void bucketListKeepsTheNamedBucketsThatExist() {
		for (String name : new String[] { "chosen-a", "chosen-b", "not-chosen" }) {
			s3.createBucket(name);
		}
		// The test expects chosen-a before chosen-b although chosen-b was asked first, so the
		// order follows the listing, not the argument. no-such-bucket is dropped.
		BucketList list = new BucketList(s3, new String[] { "chosen-b", "no-such-bucket", "chosen-a" });
		assertArrayEquals(new String[] { "chosen-a", "chosen-b" }, list.getBucketListNames());
	}

	@Test
	public void bucketContentPagesUpToTheLimit() {
		s3.createBucket("content");
		for (String key : new String[] { "a", "b", "c", "d", "dir/e", "f" }) {
			s3.putObject("content", key, "of " + key);
		}

		// The test expects pages of two keys and a limit of three to end inside the second page:
		// of c and d, only c is kept.
		BucketContent limited = new BucketContent(s3, new ListObjectsRequest("content", null, null, null, 2), 3);
		assertArrayEquals(new String[] { "a", "b", "c" }, limited.getObjectsListKeys());

		BucketContent all = new BucketContent(s3, new ListObjectsRequest("content", null, null, null, 2), -1);
		assertArrayEquals(new String[] { "a", "b", "c", "d", "dir/e", "f" }, all.getObjectsListKeys());
		// "of a" is 4 bytes and "of dir/e" is 8.
		assertArrayEquals(new Long[] { 4L, 4L, 4L, 4L, 8L, 4L }, all.getObjectsListSizes());
		assertEquals(s3.getObjectMetadata("content", "dir/e").getETag(), all.getETags()[4]);
		assertEquals(s3.getObjectMetadata("content", "dir/e").getLastModified().getTime(), (long) all.getObjectsListTimes()[4]);
		Owner owner = s3.getS3AccountOwner();
		assertArrayEquals(new String[] { owner.getDisplayName(), owner.getId() }, all.getObjectsListOwners()[5]);
		assertEquals("STANDARD", all.getObjectsListStorageClasses()[0]);

		// With the delimiter "/", dir/e rolls up into the common prefix dir/ and drops out of the
		// keys.
		BucketContent folders = new BucketContent(s3, new ListObjectsRequest("content", null, null, "/", 2), -1);
		assertArrayEquals(new String[] { "a", "b", "c", "d", "f" }, folders.getObjectsListKeys());
		assertArrayEquals(new String[] { "dir/" }, folders.getPrefixList());
	}

	@Test
	public void multipleUploadPutsFilesAndSkipsWhatIsNoFile() throws Exception {
		s3.createBucket("upload");
		String path = file("a.txt", "alpha".getBytes());
		String missing = new File(folder.getRoot(), "missing").getPath();
		MultipleUpload upload = new MultipleUpload(transferManager, "upload",
				new String[] { path, folder.getRoot().getPath(), missing }, new String[] { "in/a", "in/dir", "in/missing" }, NONE_SKIPPED);
		upload.waitForCompletion();

		assertEquals("alpha", s3.getObjectAsString("upload", "in/a"));
		// A skipped upload row is path, key, reason.
		assertArrayEquals(new String[][] {
				{ folder.getRoot().getPath(), "in/dir", "path points to a non-valid file" },
				{ missing, "in/missing", "path points to a non-valid file" } }, upload.getSkippedInputs());
	}

	@Test
	public void multipleUploadSkipsEveryInputOfABucketOutOfReach() throws Exception {
		String[] paths = { file("a.txt", "alpha".getBytes()), file("b.txt", "beta".getBytes()) };
		String[] keys = { "a", "b" };

		Events events = new Events();
		// With the bucket missing, both inputs are already skipped when the constructor returns.
		MultipleUpload missingBucket = new MultipleUpload(transferManager, "no-such-bucket", paths, keys, NONE_SKIPPED, events);
		assertEquals(2, missingBucket.getSkippedInputs().length);
		assertEquals("the bucket no-such-bucket does not exist.", missingBucket.getSkippedInputs()[1][2]);
		// A batch whose every input was skipped still reports its completion.
		assertEquals(Arrays.asList(ProgressEventType.TRANSFER_COMPLETED_EVENT), events.types);

		s3.createBucket("forbidden");
		TransferManager wrongSecret = TransferManagerBuilder.standard().withS3Client(client("wrong-secret")).build();
		MultipleUpload forbidden = new MultipleUpload(wrongSecret, "forbidden", paths, keys, NONE_SKIPPED);
		// Shutting down right after construction, and reading the skipped inputs afterwards, shows
		// that the bucket check and the skipping happen in the constructor.
		wrongSecret.shutdownNow();
		assertEquals("the bucket forbidden access is forbidden.", forbidden.getSkippedInputs()[0][2]);
		assertEquals(2, forbidden.getSkippedInputs().length);
	}

	@Test
	public void multipleUploadCountsOnlyTheFilesItQueued() throws Exception {
		s3.createBucket("stopped");
		TransferManager stopped = TransferManagerBuilder.standard().withS3Client(s3).build();
		// false stops only the manager's threads and leaves the shared client s3 open for other
		// tests. Queuing on this manager then fails, so the one file is skipped and adds nothing
		// to the size.
		stopped.shutdownNow(false);
		MultipleUpload upload = new MultipleUpload(stopped, "stopped", new String[] { file("a.txt", "alpha".getBytes()) },
				new String[] { "a" }, NONE_SKIPPED);
		assertEquals(1, upload.getSkippedInputs().length);
		assertEquals(0, upload.getTransfertSize());
	}

	@Test
	public void multipleDownloadWritesTheSameBytesAndSkipsMissingKeys() throws Exception {
		byte[] bytes = new byte[100000];
		// The fixed seed gives the same 100000 bytes on every run.
		new Random(7).nextBytes(bytes);
		s3.createBucket("download");
		s3.putObject("download", "data", new File(file("data", bytes)));

		// The folder back does not exist yet, so the download has to create it.
		String target = new File(folder.getRoot(), "back/data").getPath();
		String nowhere = new File(folder.getRoot(), "back/missing").getPath();
		MultipleDownload download = new MultipleDownload(transferManager, new String[] { "download", "download" },
				new String[] { "data", "missing" }, new String[] { target, nowhere }, NONE_SKIPPED);
		download.addProgressListener(new Events());
		download.waitForCompletion();

		assertArrayEquals(bytes, Files.readAllBytes(new File(target).toPath()));
		assertEquals(bytes.length, download.getTransfertSize());
		// A skipped download row is bucket, key, target path, then the error message, which should
		// contain the 404 status.
		String[] skipped = download.getSkippedInputs()[0];
		assertArrayEquals(new String[] { "download", "missing", nowhere }, Arrays.copyOf(skipped, 3));
		assertTrue(skipped[3], skipped[3].contains("404"));
	}

	@Test
	public void finishedBatchReportsItsProgress() throws Exception {
		s3.createBucket("follow");
		MultipleUpload upload = new MultipleUpload(transferManager, "follow",
				new String[] { file("a", new byte[10]), file("b", new byte[20]) }, new String[] { "a", "b" }, NONE_SKIPPED);
		// The test comment at this point expects 10 + 20 = 30 bytes, all transferred, hence 100
		// percent.
		upload.waitForCompletion();
		// Progress reaches the sub-transfers through the SDK's event thread.
		SDKProgressPublisher.waitTillCompletion();

		assertTrue(upload.isDone());
		assertEquals("Finished", upload.getState());
		assertEquals(30, upload.getTransfertSize());
		assertEquals(30, upload.getBytesTransferred());
		assertEquals(100.0, upload.getPercentTransferred(), 0.0);
	}

	@Test
	public void batchSendsOneStartedAndOneCompletedEvent() throws Exception {
		s3.createBucket("stream");
		Events events = new Events();
		MultipleUpload upload = new MultipleUpload(transferManager, "stream",
				new String[] { file("a", new byte[10]), file("b", new byte[20]), file("c", new byte[30]) },
				new String[] { "a", "b", "c" }, NONE_SKIPPED, events);
		upload.waitForCompletion();
		SDKProgressPublisher.waitTillCompletion();

		// Three files still give one started and one completed event, so the events belong to the
		// batch, not to each file.
		assertEquals(1, events.count(ProgressEventType.TRANSFER_STARTED_EVENT));
		assertEquals(1, events.count(ProgressEventType.TRANSFER_COMPLETED_EVENT));
	}

	@Test
	public void listenersAddedToABatchGetItsEvents() throws Exception {
		s3.createBucket("listeners");
		Events kept = new Events();
		Events removed = new Events();
		MultipleUpload upload;
		// Events stay held until the listeners are settled, so none is delivered before the add
		// and remove below.
		CountDownLatch hold = holdEvents();
		try {
			upload = new MultipleUpload(transferManager, "listeners",
					new String[] { file("a", new byte[10]) }, new String[] { "a" }, NONE_SKIPPED);
			upload.addProgressListener(kept);
			upload.addProgressListener(removed);
			// The removed listener must get nothing, even of events raised while it was attached,
			// since the held thread delivers them only after the removal.
			upload.removeProgressListener(removed);
		} finally {
			hold.countDown();
		}
		upload.waitForCompletion();
		SDKProgressPublisher.waitTillCompletion();

		assertEquals(1, kept.count(ProgressEventType.TRANSFER_COMPLETED_EVENT));
		assertEquals(0, removed.types.size());
	}

	@Test
	public void abortStopsTheBatchAndItsEvents() throws Exception {
		s3.createBucket("abort");
		Events events = new Events();
		MultipleUpload upload;
		CountDownLatch hold = holdEvents();
		try {
			upload = new MultipleUpload(transferManager, "abort",
					new String[] { file("big", new byte[10000000]) }, new String[] { "big" }, NONE_SKIPPED, events);
			assertTrue(upload.abort());
		} finally {
			hold.countDown();
		}
		// Drains the released events before checking that none arrived.
		SDKProgressPublisher.waitTillCompletion();

		assertEquals("Aborted", upload.getState());
		// No events at all, not even a started one, reach the listener after an abort.
		assertEquals(Collections.emptyList(), events.types);
	}

}

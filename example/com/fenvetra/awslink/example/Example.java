/*
 * Runs every job of the library once against one bucket. It uploads the named files under their
 * base names, lists the buckets and the bucket's content, downloads the same keys into the
 * download folder, and prints spot prices for one instance type. The S3 and EC2 clients share one
 * static credentials provider built from Settings, and endpoint() aims each one either at a custom
 * endpoint or at a region. The transfer manager wraps the S3 client and carries both batches.
 * follow() blocks on each batch before the next step, so the listing sees the uploaded objects and
 * the download finds them.
 */
package com.fenvetra.awslink.example;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.fenvetra.awslink.BucketContent;
import com.fenvetra.awslink.BucketList;
import com.fenvetra.awslink.MultipleDownload;
import com.fenvetra.awslink.MultipleTransfer;
import com.fenvetra.awslink.MultipleUpload;
import com.fenvetra.awslink.SpotPriceHistoryList;

import java.io.File;
import java.util.Arrays;

/**
 * Does the kernel's part: builds the AWS clients from the settings, then runs each job of the
 * library once and prints what it returns.
 * Usage: Example bucket file...
 */
public class Example {

	public static void main(String[] args) throws Exception {

		// With no arguments, args[0] throws ArrayIndexOutOfBoundsException. With only a bucket,
		// paths, keys and downloadPaths are all empty.
		String bucket = args[0];
		String[] paths = Arrays.copyOfRange(args, 1, args.length);
		String[] keys = new String[paths.length];
		String[] downloadPaths = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			// The key is the file's last name component, so a/x.txt and b/x.txt both get the key
			// x.txt and the same download path.
			keys[i] = new File(paths[i]).getName();
			downloadPaths[i] = new File(Settings.get("download.folder"), keys[i]).getPath();
		}

		AWSStaticCredentialsProvider credentials = new AWSStaticCredentialsProvider(
				new BasicAWSCredentials(Settings.get("access.key"), Settings.get("secret.key")));
		// Path-style access puts the bucket in the URL path rather than the host name, so an
		// endpoint given as a host and port still reaches every bucket.
		AmazonS3Client s3Client = (AmazonS3Client) endpoint(AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true), "s3.endpoint")
				.withCredentials(credentials).build();
		AmazonEC2Client ec2Client = (AmazonEC2Client) endpoint(AmazonEC2ClientBuilder.standard(), "ec2.endpoint")
				.withCredentials(credentials).build();
		TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();

		System.out.println("Upload to " + bucket + ":");
		follow(new MultipleUpload(transferManager, bucket, paths, keys, new String[0][], printer("upload")));

		BucketList buckets = new BucketList(s3Client);
		System.out.println("Buckets: " + Arrays.toString(buckets.getBucketListNames()));
		System.out.println("  created " + Arrays.toString(buckets.getBucketListTimes()));
		System.out.println("  owners " + Arrays.deepToString(buckets.getBucketListOwners()));

		// A limit of -1 gathers every page, as the test with six keys in pages of two shows.
		BucketContent content = new BucketContent(s3Client, new ListObjectsRequest().withBucketName(bucket), -1);
		System.out.println("Content of " + content.getBucketName() + ": " + Arrays.toString(content.getObjectsListKeys()));
		System.out.println("  sizes " + Arrays.toString(content.getObjectsListSizes()));
		System.out.println("  ETags " + Arrays.toString(content.getETags()));

		String[] bucketNames = new String[paths.length];
		// Every key is fetched from the one bucket, so the bucket array repeats it once per key.
		Arrays.fill(bucketNames, bucket);
		System.out.println("Download to " + Settings.get("download.folder") + ":");
		follow(new MultipleDownload(transferManager, bucketNames, keys, downloadPaths, new String[0][], printer("download")));

		SpotPriceHistoryList prices = new SpotPriceHistoryList(ec2Client, new DescribeSpotPriceHistoryRequest()
				.withInstanceTypes(Settings.get("spot.instanceType"))
				.withMaxResults(Integer.valueOf(Settings.get("spot.maxResults"))));
		System.out.println("Spot prices of " + Settings.get("spot.instanceType") + ":");
		Long[] times = prices.getTimesList();
		String[] zones = prices.getAvailabilityZonesList();
		String[] products = prices.getProductDescriptionsList();
		String[] spotPrices = prices.getSpotPricesList();
		// The four arrays are read as parallel: index i of each one describes the same price
		// record.
		for (int i = 0; i < times.length; i++) {
			System.out.println("  " + times[i] + " " + zones[i] + " " + products[i] + " " + spotPrices[i]);
		}

		// shutdownNow() also shuts down the S3 client that the transfer manager wraps, so only the
		// EC2 client needs its own shutdown.
		transferManager.shutdownNow();
		ec2Client.shutdown();
	}

	/**
	 * Points the client at the endpoint setting, or at AWS itself in the region setting when the
	 * endpoint is empty.
	 */
	private static <B extends AwsClientBuilder<B, ?>> B endpoint(B builder, String setting) {
		// Settings.get gives "" for a name set nowhere, so an unset endpoint also takes the region
		// branch.
		if (Settings.get(setting).isEmpty()) {
			return builder.withRegion(Settings.get("region"));
		}
		// The region setting serves here as the signing region of the custom endpoint.
		return builder.withEndpointConfiguration(new EndpointConfiguration(Settings.get(setting), Settings.get("region")));
	}

	private static S3ProgressListener printer(final String batch) {
		return new S3ProgressListener() {

			public void progressChanged(ProgressEvent progressEvent) {
				// Each event prints with its batch label, for example "  upload event:
				// TRANSFER_STARTED_EVENT".
				System.out.println("  " + batch + " event: " + progressEvent.getEventType());
			}

			// The resumable state the SDK offers here is not kept.
			public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
			}
		};
	}

	private static void follow(MultipleTransfer<?> batch) throws InterruptedException {
		// Blocks until the batch ends, so the skipped inputs and totals printed next come after
		// the transfers.
		batch.waitForCompletion();
		// Each skipped input is itself an array of strings, hence deepToString: for an upload,
		// path, key and reason.
		System.out.println("  skipped " + Arrays.deepToString(batch.getSkippedInputs()));
		System.out.println("  " + batch.getState() + ", " + batch.getBytesTransferred() + " of "
				+ batch.getTransfertSize() + " bytes (" + batch.getPercentTransferred() + "%)");
	}

}

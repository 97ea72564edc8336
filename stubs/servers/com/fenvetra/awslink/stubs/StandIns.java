/*
 * Starts, on loopback, the stand-ins of the services that these machines can't reach: S3Proxy
 * (org.gaul:s3proxy) with an in-memory store for Amazon S3, and SpotPriceServer for Amazon EC2.
 * Usage: StandIns bucket... (the buckets that the S3 stand-in starts with)
 */
package com.fenvetra.awslink.stubs;

import com.fenvetra.awslink.example.Settings;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Paths;

public class StandIns {

	/**
	 * Starts S3Proxy at the endpoint (port 0 takes a free one), checking signatures against the
	 * key and secret.
	 */
	public static S3Proxy startS3(URI endpoint, String accessKey, String secretKey, String... buckets) throws Exception {

		// The transient store keeps buckets and objects in memory only, so all of them are lost
		// when the process ends, unlike S3.
		BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		for (String bucket : buckets) {
			store.createContainerInLocation(null, bucket);
		}
		S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(endpoint)
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey).build();
		proxy.start();
		return proxy;
	}

	public static void main(String[] args) throws Exception {

		URI s3Endpoint = URI.create(Settings.get("s3.endpoint"));
		URI ec2Endpoint = URI.create(Settings.get("ec2.endpoint"));
		startS3(s3Endpoint, Settings.get("access.key"), Settings.get("secret.key"), args);
		new SpotPriceServer(new InetSocketAddress(ec2Endpoint.getHost(), ec2Endpoint.getPort()), Paths.get(Settings.get("ec2.prices")));

		System.out.println("S3 stand-in at " + s3Endpoint + " with buckets " + String.join(", ", args));
		System.out.println("EC2 stand-in at " + ec2Endpoint + " with the spot prices of " + Settings.get("ec2.prices"));
		System.out.println("Running; Ctrl-C stops them.");
	}

}

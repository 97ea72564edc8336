/*
 * Runs SpotPriceHistoryList through a real EC2 client against SpotPriceServer on a free loopback
 * port. The CSV supplies four matching m5.large Linux/UNIX records inside the window of request().
 * With MaxResults 1, each page carries one record, so the tests check three things: that pages are
 * joined in the order received, that an answer without a token is a single page, and that a kernel
 * interrupt stops the gathering after the first page.
 */
package com.fenvetra.awslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryRequest;
import com.fenvetra.awslink.stubs.SpotPriceServer;
import com.fenvetra.jlink.StdLink;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;

/**
 * The spot price history, through a real EC2 client pointed at the EC2 stand-in, which serves the
 * records of stubs/spot-prices.csv.
 */
public class SpotPriceHistoryListTest {

	private static SpotPriceServer server;
	private static AmazonEC2Client ec2;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 takes a free port, and getEndpoint() reports the port actually bound.
		server = new SpotPriceServer(new InetSocketAddress("127.0.0.1", 0), Paths.get("stubs/spot-prices.csv"));
		ec2 = (AmazonEC2Client) AmazonEC2ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(server.getEndpoint().toString(), "us-east-1"))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test-key", "test-secret"))).build();
	}

	@AfterClass
	public static void stopStandIn() {
		ec2.shutdown();
		server.stop();
	}

	/** Pages of one record: the m5.large Linux/UNIX prices from 10:00 on Nov 30 to 17:45 on Dec 1. */
	private static DescribeSpotPriceHistoryRequest request() {
		return new DescribeSpotPriceHistoryRequest().withInstanceTypes("m5.large").withProductDescriptions("Linux/UNIX")
				.withStartTime(Date.from(Instant.parse("2026-11-30T10:00:00Z")))
				.withEndTime(Date.from(Instant.parse("2026-12-01T17:45:00Z"))).withMaxResults(1);
	}

	@Test
	public void gathersEveryPageInOrder() {
		SpotPriceHistoryList list = new SpotPriceHistoryList(ec2, request());
		assertArrayEquals(new String[] { "0.0402", "0.0388", "0.0395", "0.0399" }, list.getSpotPricesList());
		assertArrayEquals(new String[] { "us-east-1b", "us-east-1a", "us-east-1c", "us-east-1b" }, list.getAvailabilityZonesList());
		// Times are epoch milliseconds, newest first, in the order the pages returned them.
		assertArrayEquals(new Long[] { Instant.parse("2026-12-01T17:30:00Z").toEpochMilli(), Instant.parse("2026-12-01T12:00:00Z").toEpochMilli(),
				Instant.parse("2026-12-01T06:00:00Z").toEpochMilli(), Instant.parse("2026-11-30T20:00:00Z").toEpochMilli() }, list.getTimesList());
	}

	@Test
	public void anAnswerWithoutATokenIsOnePage() {
		// Ten results per page covers all four records, so the server sends no nextToken and one
		// request suffices.
		SpotPriceHistoryList list = new SpotPriceHistoryList(ec2, request().withMaxResults(10));
		assertArrayEquals(new String[] { "0.0402", "0.0388", "0.0395", "0.0399" }, list.getSpotPricesList());
	}

	@Test
	public void anInterruptKeepsTheFirstPageAndIsCleared() {
		// The link is static and shared by every test. The interrupt is raised before the list is
		// built, and the test checks that the list clears it, so it cannot reach later calls.
		StdLink.getLink().interrupt();
		SpotPriceHistoryList list = new SpotPriceHistoryList(ec2, request());
		assertArrayEquals(new String[] { "0.0402" }, list.getSpotPricesList());
		assertFalse(StdLink.getLink().wasInterrupted());
	}

}

/*
 * Stand-in for Amazon EC2, which these machines can't reach: a loopback server that answers only
 * the query API's DescribeSpotPriceHistory action, from the records of a CSV file whose lines are
 * timestamp,instance type,product description,availability zone,price.
 */
package com.fenvetra.awslink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotPriceServer {

	private final List<String[]> records = new ArrayList<String[]>();

	private final HttpServer server;

	public SpotPriceServer(InetSocketAddress address, Path pricesFile) throws IOException {

		for (String line : Files.readAllLines(pricesFile)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				records.add(line.split(","));
			}
		}
		server = HttpServer.create(address, 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public URI getEndpoint() {
		return URI.create("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Signatures and credentials are never checked here, unlike EC2, which refuses a request whose
	 * signature does not match.
	 */
	private void answer(HttpExchange exchange) throws IOException {

		// The SDK posts its parameters as a form; a query string is read as well.
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		for (String pair : (form + "&" + (query == null ? "" : query)).split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).replaceAll("\\.\\d+$", "");
				params.computeIfAbsent(name, k -> new ArrayList<String>())
						.add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}

		String body;
		int status = 200;
		if (!List.of("DescribeSpotPriceHistory").equals(params.get("Action"))) {
			status = 400;
			body = "<Response><Errors><Error><Code>InvalidAction</Code><Message>The action " + params.get("Action")
					+ " is not valid for this web service.</Message></Error></Errors><RequestID>0</RequestID></Response>";
		} else {
			body = describeSpotPriceHistory(params);
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String describeSpotPriceHistory(Map<String, List<String>> params) {

		Instant start = params.containsKey("StartTime") ? Instant.parse(params.get("StartTime").get(0)) : Instant.MIN;
		Instant end = params.containsKey("EndTime") ? Instant.parse(params.get("EndTime").get(0)) : Instant.MAX;
		List<String[]> matches = new ArrayList<String[]>();
		for (String[] record : records) {
			Instant time = Instant.parse(record[0]);
			// Only these three parameters filter the records. Filter.N.Name and Filter.N.Value
			// keep their inner number and match nothing here, so such filters are ignored, while
			// EC2 applies them.
			if (matches(params.get("InstanceType"), record[1])
					&& matches(params.get("ProductDescription"), record[2])
					&& matches(params.get("AvailabilityZone"), record[3])
					&& !time.isBefore(start) && !time.isAfter(end)) {
				matches.add(record);
			}
		}

		// The token names the offset of the next page. The last of several pages has an empty one,
		// and an answer that fits on one page has none, as EC2 answers either way.
		int from = params.containsKey("NextToken") ? Integer.parseInt(params.get("NextToken").get(0)) : 0;
		int to = Math.min(matches.size(), from + (params.containsKey("MaxResults") ? Integer.parseInt(params.get("MaxResults").get(0)) : 1000));

		StringBuilder xml = new StringBuilder("<DescribeSpotPriceHistoryResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
				+ "<requestId>0</requestId><spotPriceHistorySet>");
		for (String[] record : matches.subList(from, to)) {
			xml.append("<item><instanceType>").append(record[1])
					.append("</instanceType><productDescription>").append(record[2])
					.append("</productDescription><spotPrice>").append(record[4])
					.append("</spotPrice><timestamp>").append(record[0])
					.append("</timestamp><availabilityZone>").append(record[3])
					.append("</availabilityZone></item>");
		}
		xml.append("</spotPriceHistorySet>").append(to < matches.size() ? "<nextToken>" + to + "</nextToken>" : from > 0 ? "<nextToken/>" : "");
		return xml.append("</DescribeSpotPriceHistoryResponse>").toString();
	}

	private static boolean matches(List<String> wanted, String value) {
		return wanted == null || wanted.contains(value);
	}

}

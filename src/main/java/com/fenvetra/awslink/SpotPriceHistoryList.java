package com.fenvetra.awslink;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryRequest;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryResult;
import com.amazonaws.services.ec2.model.SpotPrice;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.StdLink;

import java.util.List;

/**
 * this class manages the output of the AmazonEC2Client describeSpotPriceHistory method<br>
 * this method performs several calls
 */


public class SpotPriceHistoryList {

	private List<SpotPrice> spotPriceList;

    /**
     * This requests page after page of spot price history, following nextToken, and checks for a
     * kernel interrupt before each further page.
     */
    public SpotPriceHistoryList(AmazonEC2Client ec2ClientIn, DescribeSpotPriceHistoryRequest requestIn) {
    	
   
		// This is the J/Link link of the kernel call in progress. It is used to notice a user
		// abort.
		KernelLink link = StdLink.getLink();

    	DescribeSpotPriceHistoryRequest request = requestIn;
		DescribeSpotPriceHistoryResult submissionResult = ec2ClientIn.describeSpotPriceHistory(request);

		// Later pages are appended to this list with addAll.
		spotPriceList = submissionResult.getSpotPriceHistory();

		
		// Paging goes on while the latest result carries a non-empty token. The token is read from
		// each new result.
		for ( String nextToken = submissionResult.getNextToken(); nextToken != null && !( nextToken.isEmpty() ); nextToken = submissionResult.getNextToken() )
		{

			// On abort, the list keeps only the pages fetched so far. The interrupt is cleared,
			// and a failure to clear it is only printed.
			if ( link.wasInterrupted() ) {

	             System.out.println("SpotPriceHistoryList received aborted signal !");
	             try {
	                    link.clearInterrupt();
	                } catch ( Exception e ) {

	                    System.out.println(e.getMessage());
	                }
	              return;
	         }


			// withNextToken sets the token on the same request object, so requestIn itself is
			// changed.
			request = request.withNextToken(nextToken);
			submissionResult = ec2ClientIn.describeSpotPriceHistory(request);

			spotPriceList.addAll( submissionResult.getSpotPriceHistory() );

			
		}




	}


    /**

     * returns the java list of SpotPrice objects of a SpotPriceHistoryList object
     */

	public List<SpotPrice> getJavaList() {
		return spotPriceList;
	}


    /**

     * returns an array a InstanceTypes of a SpotPriceHistoryList object
     */


	public String[] getInstanceTypesList(){

		String[] instanceTypesAr = new String[spotPriceList.size()];

		for(int i = 0; i < spotPriceList.size(); i++) {

			instanceTypesAr[i] = spotPriceList.get(i).getInstanceType();
		}

		return instanceTypesAr;

	}


    /**

     * returns an array a ProductDescription of a SpotPriceHistoryList object
     */

	public String[] getProductDescriptionsList(){

		String[] productDescriptionsAr = new String[spotPriceList.size()];

		for(int i = 0; i < spotPriceList.size(); i++) {

			productDescriptionsAr[i] = spotPriceList.get(i).getProductDescription();
		}

		return productDescriptionsAr;

	}

    /**

     * returns an array of Times of a SpotPriceHistoryList object
     */

	public Long[] getTimesList(){

		Long[] timesAr = new Long[spotPriceList.size()];

		for(int i = 0; i < spotPriceList.size(); i++) {

			// The timestamp is given as milliseconds since the epoch.
			timesAr[i] = spotPriceList.get(i).getTimestamp().getTime();
		}

		return timesAr;

	}

    /**

     * returns an array of AvailabilityZones of a SpotPriceHistoryList object
     */

	public String[] getAvailabilityZonesList(){

		String[] availabilityZonesAr = new String[spotPriceList.size()];

		for(int i = 0; i < spotPriceList.size(); i++) {

			availabilityZonesAr[i] = spotPriceList.get(i).getAvailabilityZone();
		}

		return availabilityZonesAr;

	}


    /**

     * returns an array of SpotPrices of a SpotPriceHistoryList object
     */

	public String[] getSpotPricesList(){

		String[] spotPricesAr = new String[spotPriceList.size()];

		for(int i = 0; i < spotPriceList.size(); i++) {

			// The price is kept as the string the service returned.
			spotPricesAr[i] = spotPriceList.get(i).getSpotPrice();
		}

		return spotPricesAr;

	}
}

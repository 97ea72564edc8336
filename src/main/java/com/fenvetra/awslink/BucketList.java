package com.fenvetra.awslink;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.Owner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * this class manages the output of the s3 listBuckets operation<br>
 *
 */

public class BucketList {

	private List<Bucket> bucketList;

	public BucketList(AmazonS3Client s3clientIn) {


		bucketList = s3clientIn.listBuckets();

	}

    /**
     * keeps only the buckets of the user whose names are among the desired bucketNames<br>
     * If not specified the user access all its visible buckets<br>

     */



	public BucketList(AmazonS3Client s3clientIn, String[] bucketNamesIn) {



		List<Bucket> allBucketsList = s3clientIn.listBuckets();

		// The list starts empty. Buckets are added in listBuckets order, not in the order of
		// bucketNamesIn. Names with no matching bucket are simply left out.
		bucketList = new ArrayList<Bucket>();

		List<String> bucketNames = Arrays.asList(bucketNamesIn) ;

		// j counts the names not yet matched, so the scan stops early once every name is found. A
		// name given twice keeps j above zero, so the whole listing is scanned.
		int j = bucketNames.size();

		for ( int i = 0;  i < allBucketsList.size() && j > 0; i++ ){

			if ( bucketNames.contains( allBucketsList.get(i).getName() ) ){

				bucketList.add( allBucketsList.get(i) );
				j--;

			}

		}

	}

    /**
     * returns the list of buckets <b>java list of com.amazonaws.services.s3.model.Bucket objects</b><br>
     */

	public List<Bucket> getBucketList() {
		return bucketList;
	}

    /**

     * returns the array of name of the buckets that are contained by a BucketList object
     */

	public String[] getBucketListNames() {

		String[] bucketListNameAr = new String[ bucketList.size() ];

		for(int i = 0; i < bucketList.size(); i++) {

			bucketListNameAr[i] = bucketList.get(i).getName();

		}

		return bucketListNameAr;
	}


    /**

     * returns the array of Creation Times related to a BucketList object
     */


	public Long[] getBucketListTimes() {

		Long[] bucketListTimesAr = new Long[ bucketList.size() ];

		for(int i = 0; i < bucketList.size(); i++) {

			// The creation date is given as milliseconds since the epoch.
			bucketListTimesAr[i] = bucketList.get(i).getCreationDate().getTime();

		}

		return bucketListTimesAr;
	}

    /**

     * returns the array of Bucket Owners related to a BucketList object
     */

	public String[][] getBucketListOwners() {

		Owner owner ;
		String[][] ownersAr = new String[bucketList.size()][2];

		for(int i = 0; i < bucketList.size(); i++) {

			owner = bucketList.get(i).getOwner();
			// Each row is {display name, id}.
			ownersAr[i] = new String[] { owner.getDisplayName(), owner.getId() };


		}

		return ownersAr;

	}


}

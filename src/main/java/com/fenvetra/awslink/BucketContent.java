package com.fenvetra.awslink;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.List;

/**
 * this class manages the output of the AmazonS3Client listObjects method<br>
 * a single call of the s3 service only returns a limited number of objects,<br>
 * so this class retrieves them by several calls to AWS<br>
 * and gathers them in a single list<br>
 *
 */

public class BucketContent {


	private List<S3ObjectSummary> objectsList;

	private List<String> prefixList;

	private String  bucketName;

	private int maxKeys;

	public BucketContent(AmazonS3Client s3clientIn, ListObjectsRequest requestIn, int maxKeysIn) {


		// The first page comes from listObjects. Each later page is requested with
		// listNextBatchOfObjects, which carries on from the previous listing.
		ObjectListing lastObjectListing = s3clientIn.listObjects(requestIn);

		bucketName = requestIn.getBucketName();
		// Later pages are appended to these two lists with addAll, so they hold every page
		// fetched.
		objectsList =  lastObjectListing.getObjectSummaries();
		prefixList = lastObjectListing.getCommonPrefixes();
		maxKeys = maxKeysIn;

		// a maxKeysIn of -1 means no limit
		while ( lastObjectListing.isTruncated() && ( objectsList.size() < maxKeysIn || maxKeysIn == -1 ) ){

			// Paging goes on while S3 reports a truncated listing and fewer than maxKeysIn
			// summaries are held. A value of -1 removes the limit. The limit is only checked
			// before each request, so the total can pass maxKeysIn by up to one page.
			lastObjectListing = s3clientIn.listNextBatchOfObjects( lastObjectListing);
			objectsList.addAll( lastObjectListing.getObjectSummaries() );
			prefixList.addAll( lastObjectListing.getCommonPrefixes() );

		}

		if ( objectsList.size() > maxKeysIn && maxKeysIn != -1 ){


			// This trims the overshoot. For example, maxKeysIn 1500 with pages of 1000 gives 2000
			// summaries, cut to 1500. Common prefixes are never trimmed.
			objectsList = objectsList.subList(0, maxKeysIn );
		}

	}

	/**

     * returns the entire list of objects of interest  <b>java list of S3ObjectSummary objects</b><br>
     * this list respects the user constraint of max items<br>
     */

	public List<S3ObjectSummary> getObjectsList() {
		return objectsList;
	}

    /**

     * returns the bucket name of a BucketContent class
     */
	public String getBucketName() {
		return bucketName;
	}

    /**

     * returns the max number of keys requested for a BucketContent class object<br>
     * Note that the number of objects actually retrieved can be less than this value<br>
     * (it will be the case when the AWS bucket contains less objects than maxkeys)
     */

	public int getMaxKeys() {
		return maxKeys;
	}

    /**

     * returns the array of common prefixes related to a BucketContent class object<br>

     */

	public String[] getPrefixList() {


		String[] PrefixListAr = new String[ prefixList.size() ];
		PrefixListAr = prefixList.toArray( PrefixListAr );

		return PrefixListAr;
	}


    /**

     * returns a array of Midification Times related to a BucketContent class object<br>

     */

	public Long[] getObjectsListTimes() {

		Long[] timesTypesAr = new Long[objectsList.size()];

		for(int i = 0; i < objectsList.size(); i++) {

			// The last-modified date is given as milliseconds since the epoch.
			timesTypesAr[i] =  objectsList.get(i).getLastModified().getTime();

		}

		return timesTypesAr;
	}

    /**

     * returns a array of Keys related to a BucketContent class object<br>

     */

	public String[] getObjectsListKeys() {

		String[] keyTypesAr = new String[objectsList.size()];

		for(int i = 0; i < objectsList.size(); i++) {

			keyTypesAr[i] =  objectsList.get(i).getKey();

		}

		return keyTypesAr;
	}

    /**

     * returns a array of Sizes related to a BucketContent class object<br>

     */

	public Long[] getObjectsListSizes() {

		Long[] sizesTypesAr = new Long[objectsList.size()];

		for(int i = 0; i < objectsList.size(); i++) {

			sizesTypesAr[i] =  objectsList.get(i).getSize();

		}

		return sizesTypesAr;
	}

    /**

     * returns a array of ETags related to a BucketContent class object<br>

     */

	public String[] getETags() {

		String[] eTagsAr = new String[objectsList.size()];

		for(int i = 0; i < objectsList.size(); i++) {

			eTagsAr[i] =  objectsList.get(i).getETag();

		}

		return eTagsAr;
	}


    /**

     * returns a array of Owners related to a BucketContent class object<br>

     */

	public String[][] getObjectsListOwners() {

		Owner owner;
		String[][] ownersAr = new String[objectsList.size()][2];

		for(int i = 0; i < objectsList.size(); i++) {

			owner = objectsList.get(i).getOwner();
			// Each row is {display name, id}, in the order of getObjectsList.
			ownersAr[i] = new String[] {
					owner.getDisplayName(),
					owner.getId(),
			};

		}

		return ownersAr;
	}
    /**

     * returns a array of StorageClasses related to a BucketContent class object<br>

     */

	public String[] getObjectsListStorageClasses(){

		String[] storageClassesAr = new String[objectsList.size()];

		for(int i = 0; i < objectsList.size(); i++) {

			storageClassesAr[i] =  objectsList.get(i).getStorageClass();

		}

		return storageClassesAr;
	}

}

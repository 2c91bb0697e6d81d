/*
 * Uploads images and videos to a public-read bucket and returns their public address, or an empty
 * string on any failure. Each upload builds its own client from the AWS keys, sets acceleration
 * and the region, then lets useStorageSetting redirect it to another server. storage() builds the
 * returned address from the same property, so the two stay in step. Images get timestamped keys
 * and videos a key derived from the user id by getHash; the URL variant downloads a bitmap, saves
 * it to a temporary file and reuses the file upload.
 */
package com.solrelix.highthere.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.solrelix.highthere.utils.ApplicationData;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

public class Uploader {

    private static final String TAG = "UPLOADER";

    public static int userID = 0;

    /**
     * The address is set only after putObject returns; any exception, whether from the service,
     * the client or elsewhere, is logged and leaves the empty string.
     */
    public static String uploadToS3(AWS aws, File image) {
        String url = "";
        try {
            ObjectMetadata mdata = new ObjectMetadata();
            mdata.setContentType("image/jpeg");

            // Milliseconds are joined straight onto the file name, so a.jpg uploaded at
            // millisecond 1234 gets images/albums/1234a.jpg; two files with the same name in the
            // same millisecond share a key.
            String key = "images/albums/" + System.currentTimeMillis() + image.getName();
            BasicAWSCredentials credentials = new BasicAWSCredentials(aws.getK(), aws.getS());

            AmazonS3 s3Client = new AmazonS3Client(credentials);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            // Must follow setRegion, which sets the endpoint; the later setEndpoint then takes
            // effect. Its own setS3ClientOptions call replaces the acceleration options set above.
            useStorageSetting(s3Client);

            PutObjectRequest por = new PutObjectRequest("sample-media-bucket", key, image);
            por.setCannedAcl(CannedAccessControlList.PublicRead);
            por.setMetadata(mdata);
            s3Client.putObject(por);
            // Path-style address, which matches the client setup when the property is present.
            url = storage() + "/sample-media-bucket/" + key;
            Log.d(TAG, url);
        } catch (AmazonServiceException ase) {
            Log.d(TAG, "UPLOAD FAILED");
        } catch (AmazonClientException ace) {
            Log.d(TAG, "UPLOAD FAILED");
        } catch (Exception e) {
            Log.d(TAG, "UPLOAD FAILED");
        }
        return url;
    }

    /**
     * Fetches the picture on a background task while this thread waits, writes it to a temporary
     * image file and uploads that file. A malformed address, a failed download that yields a null
     * bitmap or an interrupted wait all return the empty string.
     */
    public static String uploadToS3(AWS aws, String picUrl) {
        String url = "";
        try {
            final URL imageUrl = new URL(picUrl);
            Log.d("FACEBOOK", "PIC URL: " + imageUrl.toString());
            AsyncTask<Void, Void, Bitmap> ast = new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;
                    try {
                        URLConnection connection = imageUrl.openConnection();
                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }
            };
            ast.execute();
            // Blocks until the download finishes
            Bitmap pic = ast.get();

            if (pic != null) {
                File file = Util.createTempImageFile(ApplicationData.getAppContext(), pic);
                return uploadToS3(aws, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Each user maps to one fixed key, so every upload from the same user writes to the same
     * object. The id is turned into text and parsed as an int; a value outside int range throws
     * NumberFormatException, which the last catch turns into an empty result.
     */
    public static String uploadVideoToS3(AWS aws, File video) {
        String url = "";
        try {
            ObjectMetadata mdata = new ObjectMetadata();
            mdata.setContentType("video/*");
            int userID = Integer.valueOf("" + UserHelper.getCurrentUser().getId());
            int hashedID = getHash(userID);
            String key = hashedID + ".mp4";
            PutObjectRequest por = new PutObjectRequest("sample-media-bucket", key, video);
            por.setCannedAcl(CannedAccessControlList.PublicRead);
            por.setMetadata(mdata);

            BasicAWSCredentials credentials = new BasicAWSCredentials(aws.getK(), aws.getS());
            AmazonS3 s3Client = new AmazonS3Client(credentials);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            useStorageSetting(s3Client);
            s3Client.putObject(por);
            url = storage() + "/sample-media-bucket/" + key;
            Log.d(TAG, url);
        } catch (AmazonServiceException ase) {
            ase.printStackTrace();
            Log.d(TAG, "UPLOAD FAILED");
        } catch (AmazonClientException ace) {
            ace.printStackTrace();
            Log.d(TAG, "UPLOAD FAILED");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "UPLOAD FAILED");
        }
        return url;
    }

    /**
     * Same upload as uploadVideoToS3, but the id comes from the caller rather than the current
     * user.
     */
    public static String uploadVideoToS3WithId(AWS aws, File video, int userId) {
        String url = "";
        try {
            ObjectMetadata mdata = new ObjectMetadata();
            mdata.setContentType("video/*");
            int hashedID = getHash(userId);
            String key = hashedID + ".mp4";
            PutObjectRequest por = new PutObjectRequest("sample-media-bucket", key, video);
            por.setCannedAcl(CannedAccessControlList.PublicRead);
            por.setMetadata(mdata);
            BasicAWSCredentials credentials = new BasicAWSCredentials(aws.getK(), aws.getS());
            AmazonS3 s3Client = new AmazonS3Client(credentials);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            useStorageSetting(s3Client);
            s3Client.putObject(por);
            url = storage() + "/sample-media-bucket/" + key;
            Log.d(TAG, url);
        } catch (AmazonServiceException ase) {
            Log.d(TAG, "UPLOAD FAILED");
        } catch (AmazonClientException ace) {
            Log.d(TAG, "UPLOAD FAILED");
        } catch (Exception e) {
            Log.d(TAG, "UPLOAD FAILED");
        }
        return url;
    }

    /**
     * The storage address: "http://s3.amazonaws.com", or the server the "highthere.s3" setting
     * names.
     */
    public static String storage() {
        return System.getProperty("highthere.s3", "http://s3.amazonaws.com");
    }

    /**
     * With the "highthere.s3" setting, the client stores to that server (path-style addresses)
     * instead of S3.
     */
    public static void useStorageSetting(AmazonS3 s3Client) {
        // Without the property, the client keeps the region endpoint and the options its caller
        // set.
        String endpoint = System.getProperty("highthere.s3");
        if (endpoint != null) {
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            s3Client.setEndpoint(endpoint);
        }
    }

    // Derives the video file name from the user id
    public static int getHash(int id) {
        // Computes 3 * id + 367, so id 5 gives 382 and the key 382.mp4. Because 3 is odd, wrapping
        // int multiplication is one-to-one, so different ids never share a result even after
        // overflow, though large ids can give negative keys.
        int tackOn = 3;
        int codeID = 367;
        int addedCode = (tackOn * id);
        return (addedCode + codeID);
    }

}

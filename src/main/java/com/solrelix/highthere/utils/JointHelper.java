/*
 * Keeps per-user joint state in the shared preferences file and handles joint text and media. The
 * joint list is stored as Gson JSON under CURRENT_JOINT plus the current user's id, so every read
 * and write depends on UserHelper.getCurrentUser() at call time. The detail-delete flag and the
 * pending joint id are set by one caller, read later, and cleared together by
 * clearJointIdToDelete. The text helpers pull @mentions and #tags out of input and turn raw @name@
 * markup into MentionSpan ranges and back. Media goes to a public-read S3 object whose URL is
 * returned, and deleteFromBucket later recovers the object key from that URL.
 */
package com.solrelix.highthere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.model.Uploader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JointHelper {

    /**
     * Same file name as UserHelper's PREFS, so both classes read and write one preferences file
     * and their keys must stay distinct.
     */
    private static final String PREFS = "HIGHTHERE_PREFS";
    private static final String TAG ="JointHelper";
    private static final String CURRENT_JOINT = "CURRENT_JOINT";
    /**
     * Key prefix; the current user's id is appended, giving one flag per user.
     */
    public static final String REMOVE_JOINT_ON_DETAIL_DELETE = "REFRESH_CONNECTIONS_ON_OPEN_CLOSE_";
    /**
     * Used as a whole key with no user id appended, so only one pending id exists on the device,
     * whichever user set it.
     */
    public static final String ID_JOINT_BEEN_DELETED = "ID_JOINT_BEEN_DELETED_";
    /**
     * Also a whole key, shared by every user on the device.
     */
    public static final String LAST_OPEN_JOINT_KEY_ = "LAST_OPEN_JOINT_KEY_";


    /**
     * True when the current user has no stored joints, whether nothing was ever saved or an empty
     * list was saved.
     */
    public static boolean isFirstLoad(){
        if(getCurrentJointList().size() == 0){
            return true;
        }
        return false;
    }

    /**
     * Reads and deserializes on every call, so the returned list is a new object and edits reach
     * storage only through saveCurrentJointList. With no entry stored, an empty mutable list is
     * returned without parsing.
     */
    public static List<JointModel> getCurrentJointList(){

        long uId = UserHelper.getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        String jsonJoints = prefs.getString(CURRENT_JOINT+uId, "");
        List<JointModel> jointList;
        if(jsonJoints.isEmpty()){
            jointList = new ArrayList<>();
        }
        else{
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type List<JointModel>, which Gson
            // needs to build JointModel elements rather than untyped maps.
            Type listType = new TypeToken<List<JointModel>>(){}.getType();
            jointList = gson.fromJson(jsonJoints, listType);
        }
        return jointList;
    }

    /**
     * Replaces the whole stored list for the current user; commit writes to disk before returning,
     * unlike apply.
     */
    public static void saveCurrentJointList(List<JointModel> joints) {
        Gson gson = new Gson();
        String jsonJoints = gson.toJson(joints);

        long uId = UserHelper.getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_JOINT+uId, jsonJoints);
        editor.commit();

    }

    /**
     * Removes only the current user's list; lists saved under other user ids stay.
     */
    public static void clearCurrentJointList(){
        long uId = UserHelper.getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CURRENT_JOINT+uId);
        editor.commit();
    }

    /**
     * Stored per user with apply, which writes to disk asynchronously, while the in-memory value
     * is visible to getDeleteJointFromDetail at once.
     */
    public static void setDeleteJointFromDetail(boolean deleteFromDetail){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        editor.putBoolean(REMOVE_JOINT_ON_DETAIL_DELETE+uId,deleteFromDetail);
        editor.apply();
    }
    /**
     * Defaults to false when the flag was never set or has been cleared.
     */
    public static boolean getDeleteJointFromDetail(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        return prefs.getBoolean(REMOVE_JOINT_ON_DETAIL_DELETE+uId,false);
    }

    public static void setJointIdToDelete(long idToDelete){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(ID_JOINT_BEEN_DELETED,idToDelete);
        editor.apply();
    }
    /**
     * Returns 0 when no id has been stored.
     */
    public static long getJointIdToDelete(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(ID_JOINT_BEEN_DELETED,0);

    }
    /**
     * Clears the pending id and the current user's detail-delete flag in one commit, so the pair
     * resets together.
     */
    public static void clearJointIdToDelete(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ID_JOINT_BEEN_DELETED);
        editor.remove(REMOVE_JOINT_ON_DETAIL_DELETE + UserHelper.getCurrentUser().getId());
        editor.commit();
    }

    /**
     * Does nothing when context is null; otherwise stores the value under one device-wide key.
     */
    public static void setLastOpenDailyJoints(Context context, long lastOpen){
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREFS, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_OPEN_JOINT_KEY_, lastOpen);
            editor.apply();
        }
    }

    /**
     * Returns 0 if nothing was stored. The context must be non-null, since getSharedPreferences is
     * called on it directly.
     */
    public static long getLastOpenDailyJoints(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        return prefs.getLong(LAST_OPEN_JOINT_KEY_,0);
    }

    public static void clearLastOpenDailyJoints(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LAST_OPEN_JOINT_KEY_);
        editor.commit();
    }

    // Get mentioned users
    public static List<String> getMentions(Editable text) {
        List<String> resultset = new ArrayList<>();
        // The lazy match pairs each @ with the next @, so "@Ann@ hi @Bob@" yields "Ann" and "Bob".
        // Since '.' does not match line breaks, a pair split across lines is not found.
        String regexPattern = "@(.*?)@";
        Pattern p = Pattern.compile(regexPattern);
        Matcher m = p.matcher(text);
        while(m.find()) {
            String mention = m.group(1);
            // Repeats are skipped, so each mention appears once, in first-seen order.
            if(!resultset.contains(mention))
                resultset.add(mention);
        }
        return resultset;

    }

    // Get #TAGS
    public static List<String> getTags(Editable text){

        List<String> resultset = new ArrayList<>();
        // Each # followed by letters, digits or underscores is kept with its #; repeats stay, so
        // "#fun, #fun!" gives "#fun" twice.
        String regexPattern = "(#\\w+)";
        Pattern p = Pattern.compile(regexPattern);
        Matcher m = p.matcher(text);

        while(m.find()) {
            String hashtag = m.group(1);
            resultset.add(hashtag);
        }

        return resultset;
    }

    /**
     * Edits s in place and returns the same object, with each MentionSpan's range swapped for its
     * mention's formatted text.
     */
    public static Editable getFormatedText(Editable s) {

        MentionSpan[] ms = s.getSpans(0, s.length(), MentionSpan.class);

        if (ms != null && ms.length > 0) {
            for (MentionSpan m : ms) {
                // Positions are read right before each replace, so they reflect length changes
                // made by earlier replacements.
                int start = s.getSpanStart(m);
                int end = s.getSpanEnd(m);
                s.replace(start, end, m.mention.getFormatedMention());
            }
        }

        return s;
    }

    /**
     * This method sets up mention spans for all text sequences enclosed in @ signs
     * and removes the closing @ of each.
     * @param text - Raw String
     * @param color - link color string
     * @return - CharSequence with formatted text and spans
     */
    public static CharSequence setUpSpans(String text, String color) {

        // A mention is @, a first word that may also contain '!', optional whitespace-separated
        // later words, then a closing @.
        Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Matcher matcher = mentionPattern.matcher(text);
        int matchesSoFar = 0; // this offset for all already found sequences
        while (matcher.find()) {
            // The matcher scans the unchanged text while ssb has lost one character per earlier
            // match, so both ends shift left by that count. For "hi @Ann@ and @Bob Lee@": the
            // first match 3..8 gets a span over 3..7 ("@Ann") and index 7 is deleted; the second
            // match 13..22 becomes 12..21, with a span over 12..20 ("@Bob Lee") and index 20
            // deleted.
            int start = matcher.start()-matchesSoFar;
            int end = matcher.end()-matchesSoFar;
            MentionSpan span = new MentionSpan(color);
            // The span ends before the closing @, so deleting that character next leaves the span
            // covering exactly the @ and the name.
            ssb.setSpan(span, start, end-1, 0);
            ssb.delete(end-1,end);
            matchesSoFar += 1;
        }

        return ssb;
    }

    /**
     * Only the first match is handled: it gets a MentionSpan in a fixed colour, then everything
     * past its first six characters is deleted. Text with no match comes back unchanged as a
     * SpannableStringBuilder.
     */
    public static CharSequence hackTheSpam(String text){

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        Matcher m = Pattern.compile("^* (joint:(.*)])").matcher(text);
        if (m.find()) {

            int start = m.start();
            int end = m.end();

            MentionSpan span = new MentionSpan("#ce263061");
            ssb.setSpan(span, start, end, 0);
            ssb.delete(start + 6, end);

        }
        return ssb;
    }
    /**
     * Blocks the calling thread until TransferManager finishes, then returns the object's public
     * URL. Any exception is caught and logged and yields an empty string, so callers must treat ""
     * as failure.
     */
    public static String uploadJointMediaToS3(AWS aws, File file, String type){

        String jointUrl = "";

        // Catch order matters: AmazonServiceException extends AmazonClientException, so it must
        // come first, and the final Exception clause takes everything else, such as an interrupted
        // wait.
        try {

            ObjectMetadata metadata = new ObjectMetadata();

            // "IMG" is checked first; a type containing neither "IMG" nor "VID" gets no content
            // type.
            if(type.contains("IMG")) {
                metadata.setContentType("image/jpeg");
            }
            else if (type.contains("VID")){
                metadata.setContentType("video/*");
            }

            String bucketName = "media-assets-bucket";
            // The current time in milliseconds is prepended to the file name, e.g. a.jpg at 123
            // gives joints/albums/123a.jpg; deleteFromBucket depends on this joints/albums/
            // segment appearing in the URL.
            String key = "joints/" + "albums/" + System.currentTimeMillis()+ file.getName();

            PutObjectRequest por = new PutObjectRequest(bucketName, key, file);
            // The public-read ACL lets the plain URL built below be fetched without signed
            // requests.
            por.setCannedAcl(CannedAccessControlList.PublicRead);
            por.setMetadata(metadata);

            AWSCredentials credentials = new BasicAWSCredentials(aws.getK(), aws.getS());

            TransferManager manager = new TransferManager(credentials);

            Upload upload = manager.upload(por);

            upload.waitForCompletion();
            // Set only after waitForCompletion returns without throwing; every failure path resets
            // the result to "".
            jointUrl = "http://s3.amazonaws.com/"+ bucketName + "/"+ key;

            Log.d(TAG, jointUrl);
            manager.shutdownNow();
			
        }catch (AmazonServiceException e)
        {
            Log.d(TAG, "UPLOAD FAILED");
            Log.d(TAG, e.toString());
            e.printStackTrace();
            jointUrl = "";

        }catch (AmazonClientException e){

            e.printStackTrace();
            Log.d(TAG, "UPLOAD FAILED");
            jointUrl = "";

        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "UPLOAD FAILED");
            jointUrl = "";
        }

        return jointUrl;

    }




    /**
     * Same contract as uploadJointMediaToS3, a public URL or "" on failure, but sends the object
     * with one synchronous putObject through an AmazonS3Client and takes the URL prefix from
     * Uploader.storage() instead of a fixed host.
     */
    public static String NEW_uploadJointMediaToS3(AWS aws, File file, String type){

        String jointUrl ="";

        try {
            ObjectMetadata metadata = new ObjectMetadata();

            if(type.contains("IMG")) {
                metadata.setContentType("image/jpeg");
            }
            else if (type.contains("VID")){
                metadata.setContentType("video/*");
            }

            String bucketName = "media-assets-bucket";
            String key = "joints/" + "albums/" + System.currentTimeMillis()+ file.getName();

            AmazonS3 s3Client = new AmazonS3Client(new BasicAWSCredentials(aws.getK(), aws.getS()));

            // Acceleration and the US_EAST_1 region are set before Uploader.useStorageSetting, so
            // whatever that call applies comes last.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());

            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            Uploader.useStorageSetting(s3Client);

            PutObjectRequest por = new PutObjectRequest(bucketName, key, file);
            por.setCannedAcl(CannedAccessControlList.PublicRead);
            por.setMetadata(metadata);

            s3Client.putObject(por);

            // Reached only when putObject returns without throwing.
            jointUrl = Uploader.storage() + "/" + bucketName + "/"+ key;
            Log.d(TAG, jointUrl);
        } catch (AmazonServiceException ase) {
            // Exception details go to standard output; the Android log gets only the failure line.
            Log.d(TAG,"UPLOAD FAILED");

            System.out.println("Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason.");
            System.out.println("Error Message:    " + ase.getMessage());
            System.out.println("HTTP Status Code: " + ase.getStatusCode());
            System.out.println("AWS Error Code:   " + ase.getErrorCode());
            System.out.println("Error Type:       " + ase.getErrorType());
            System.out.println("Request ID:       " + ase.getRequestId());
            jointUrl = "";

        } catch (AmazonClientException ace) {
            Log.d(TAG,"UPLOAD FAILED");

            System.out.println("Caught an AmazonClientException, which means the client encountered "
                    + "an internal error while trying to "
                    + "communicate with S3, "
                    + "such as not being able to access the network.");
            System.out.println("Error Message: " + ace.getMessage());
            jointUrl = "";

        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"UPLOAD FAILED");
            jointUrl = "";
        }

        return jointUrl;
    }



    /**
     * Deletes the S3 object behind an image or video joint on an AsyncTask and returns at once;
     * other joint types are ignored, and failures are only logged.
     */
    public static void deleteFromBucket(final JointModel joint, final AWS aws){

        if(joint.getType() == JointModel.IMAGE_JOINT || joint.getType() == JointModel.VIDEO_JOINT ) {

            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void,Void,Void>() {

                String jointUrl;
                String keyName;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // onPreExecute runs on the UI thread before doInBackground, so keyName is set
                    // before the delete request uses it.
                    jointUrl = joint.getJointUrl();
                    // Recovers the key from the URL made at upload, e.g.
                    // .../media-assets-bucket/joints/albums/123a.jpg gives joints/albums/123a.jpg.
                    // The URL must contain joints/albums/, or indexOf returns -1 and substring
                    // throws.
                    keyName = jointUrl.substring(jointUrl.indexOf("joints/" + "albums/"));
                }

                @Override
                protected Void doInBackground(Void... params) {


                    try {
                        AmazonS3 s3client = new AmazonS3Client(new BasicAWSCredentials(aws.getK(),aws.getS()));
                        Uploader.useStorageSetting(s3client);
                        // Same bucket name as both upload methods, so the key is looked up in that
                        // bucket whatever host the URL named.
                        s3client.deleteObject(new DeleteObjectRequest("media-assets-bucket", keyName));
                    } catch (AmazonServiceException ase) {
                        // AmazonServiceException is caught before its superclass
                        // AmazonClientException so this clause can be reached.
                        Log.d(TAG,"Caught an AmazonServiceException");
                        Log.d(TAG,"Error Message:    " + ase.getMessage());
                        Log.d(TAG,"HTTP Status Code: " + ase.getStatusCode());
                        Log.d(TAG,"AWS Error Code:   " + ase.getErrorCode());
                        Log.d(TAG,"Error Type:       " + ase.getErrorType());
                        Log.d(TAG,"Request ID:       " + ase.getRequestId());
                    } catch (AmazonClientException ace) {
                        Log.d(TAG,"Caught an AmazonClientException.");
                        Log.d(TAG, "Error Message: " + ace.getMessage());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                }
            };
            // AsyncTask.execute must be called from the UI thread.
            asyncTask.execute();
        }
    }
}

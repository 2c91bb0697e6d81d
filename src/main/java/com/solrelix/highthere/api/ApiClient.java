/*
 * Declares the app server's endpoints and builds the Retrofit service that carries them. getClient
 * creates the RestAdapter on its first call, pointing it at the highthere.api system property or a
 * default URL, and keeps the proxy in a static field for later calls. Every request goes through
 * an interceptor that reads the current user at send time and, when there is one, sends its
 * session string as the Cookie header. Methods that take a Callback run in the background and
 * report through it. getUser and the no-argument getAWS block the caller and return the parsed
 * body.
 */
package com.solrelix.highthere.api;

import com.google.gson.JsonElement;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class ApiClient {

    /**
     * Set by the first getClient call and reused afterwards, so the endpoint and interceptor
     * chosen then stay in effect.
     */
    private static HighThereApiInterface sHighThereService;

    public static HighThereApiInterface getClient() {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override public void intercept(RequestFacade request) {
                // The user is looked up for each request, so signing in or out after the service
                // is built changes the header without rebuilding it.
                User user = UserHelper.getCurrentUser();
                if (user != null) {
                    // The whole Cookie header is the session string as stored on the user.
                    request.addHeader("Cookie", user.getSession());
                }
            }
        };

        if (sHighThereService == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("highthere.api", "https://api.example/api"))
                    .setRequestInterceptor(requestInterceptor)
                    .build();

            sHighThereService = restAdapter.create(HighThereApiInterface.class);
        }

        return sHighThereService;
    }


    public interface HighThereApiInterface {

        @GET("/v1/")
        void ping(Callback<JsonElement> callback);

        /**
         * Synchronous: it blocks the calling thread and returns the body parsed into User, so it
         * cannot run on Android's main thread.
         */
        @GET("/v1/me")
        User getUser();

        /**
         * Asynchronous call on the v3 path. The body is parsed into User before reaching the
         * callback.
         */
        @GET("/v3/me")
        void getUserAsync(@Query("app_result") int app_result, Callback<User> user);

        /**
         * The id fills {id}, so deleteConnections("42", cb) sends DELETE
         * /v1/connections/42/delete.
         */
        @DELETE("/v1/connections/{id}/delete")
        void deleteConnections(@Path("id") String id, Callback<JsonElement> callback);

        /**
         * conversationId fills {id}; page, per_page and app_result go on the query string.
         */
        @GET("/v3/conversations/{id}")
        void getMessages(@Path("id") long conversationId, @Query("page") int page, @Query("per_page") int per_page,
                         @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * Two sendMessage overloads: v1 without app_result and v3 with it. Java picks one by
         * argument count, and both put the message text in the URL query, not the body.
         */
        @POST("/v1/messages")
        void sendMessage(@Query("message") String message, @Query("conversation_id") long conversationId, Callback<JsonElement> callback);


        @POST("/v3/messages")
        void sendMessage( @Query("message") String message, @Query("conversation_id") long conversationId, @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * This id is a String, unlike the long conversation id used by messageMarkAsRead below.
         */
        @DELETE("/v1/conversations/{id}/mark_delete")
        void markMessageDeleted(@Path("id") String id, @Query("message_id") String message_id, Callback<JsonElement> callback);

        @POST("/v1/conversations/{id}/mark_read")
        void messageMarkAsRead(@Path("id") long id, @Query("message_id") String message_id, Callback<JsonElement> callback);

        /**
         * searchGlobal and searchGlobal_v3 call the same path. The _v3 form leaves app_result off
         * the query.
         */
        @GET("/v3/connections/search_global")
        void searchGlobal(@Query("name") String name, @Query("page") int page, @Query("per_page") int per_page,
                          @Query("app_result") int app_result, Callback<JsonElement> connections);

        @GET("/v3/connections/search_global")
        void searchGlobal_v3(@Query("name") String name, @Query("page") int page, @Query("per_page") int per_page, Callback<JsonElement> connections);

        /**
         * Same name, page, per_page and app_result query shape as searchGlobal, on the requests
         * path. searchBuddies below uses the buddies path.
         */
        @GET("/v3/connections/search_requests")
        void searchRequest(@Query("name") String name, @Query("page") int page, @Query("per_page") int per_page,
                           @Query("app_result") int app_result, Callback<JsonElement> connections);

        @GET("/v3/connections/search_buddies")
        void searchBuddies(@Query("name") String name, @Query("page") int page, @Query("per_page") int per_page,
                           @Query("app_result") int app_result, Callback<JsonElement> connections);

        @GET("/v2/connections")
        void isBuddy(@Query("whatup") String whatup, @Query("person") long person, Callback<JsonElement> connection);

        /**
         * status is sent as a free-form string. The values the server accepts are not set here.
         */
        @GET("/v3/connections")
        void connections(@Query("page") int page, @Query("per_page") int per_page,
                         @Query("status") String status, @Query("app_result") int app_result, Callback<JsonElement> listCallback);

        @GET("/v3/connections/requests")
        void requests( @Query("page") int page, @Query("per_page") int per_page,
                         @Query("app_result") int app_result, Callback<JsonElement> listCallback);

        @GET("/v3/meet")
        void meet(@Query("gender") String gender, @Query("max_distance") int distance,
                  @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * meetConnect and meetSkip send a long connection_id, while meetApprove sends a String
         * hi_there_id and meetPass a String connection_id. All four are POSTs that carry only
         * query values.
         */
        @POST("/v1/meets/connect")
        void meetConnect(@Query("connection_id") long id, Callback<JsonElement> callback);

        @POST("/v1/meets/skip")
        void meetSkip(@Query("connection_id") long id, Callback<JsonElement> callback);

        @POST("/v1/meets/approve")
        void meetApprove(@Query("hi_there_id") String id, Callback<JsonElement> callback);

        @POST("/v1/meets/pass")
        void meetPass(@Query("connection_id") String id, Callback<JsonElement> callback);

        /**
         * Latitude and longitude are sent as strings, so the caller chooses their formatting and
         * precision. updateLocation_V3 below adds app_result and uses the v3 path.
         */
        @POST("/v1/update_location")
        void updateLocation(@Query("user[latitude]") String latitude, @Query("user[longitude]") String longitude,
                            @Query("user[country]") String country, @Query("user[state]") String state,
                            @Query("user[city]") String city, Callback<JsonElement> callback);

        @POST("/v3/update_location")
        void updateLocation_V3(@Query("user[latitude]") String latitude, @Query("user[longitude]") String longitude,
                            @Query("user[country]") String country, @Query("user[state]") String state,
                            @Query("user[city]") String city, @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * Both profile methods post to /v3/profile, and updateProfileWithName adds first_name and
         * last_name in front. interests is a single String under the user[interests][] key, so
         * exactly one value goes out per call.
         */
        @POST("/v3/profile")
        void updateProfile(@Query("user[energy_level]") String energy_level,
                           @Query("user[ingestion_method]") String ingestion_method,
                           @Query("user[interests][]") String interests, @Query("user[status]") String status,
                           @Query("user[latitude]") String latitude, @Query("user[longitude]") String longitude, @Query("user[my_story]") String my_story,
                           @Query("user[birth_date]") String birth_date, @Query("app_result") int app_result, Callback<JsonElement> callback);

        @POST("/v3/profile")
        void updateProfileWithName(@Query("user[first_name]") String first_name, @Query("user[last_name]") String last_name,
                        @Query("user[energy_level]") String energy_level,
                        @Query("user[ingestion_method]") String ingestion_method,
                        @Query("user[interests][]") String interests, @Query("user[status]") String status,
                        @Query("user[latitude]") String latitude, @Query("user[longitude]") String longitude, @Query("user[my_story]") String my_story,
                        @Query("user[birth_date]") String birth_date, @Query("app_result") int app_result, Callback<JsonElement> callback);


        /**
         * Likewise, one string is sent under user[image_urls][].
         */
        @POST("/v1/update_images")
        void updateImages(@Query("user[image_urls][]") String images, Callback<JsonElement> callback);

        /**
         * Sends registration_id as a query value.
         */
        @POST("/v1/add_device_id")
        void sendRegId(@Query("registration_id") String register_id, Callback<JsonElement> callback);

        /**
         * signIn and signInFacebook share a path. The server tells them apart by whether password
         * or fb_token is present. Both, like createAccount, send their fields in the form body.
         */
        @FormUrlEncoded
        @POST("/v1/users/sign_in")
        void signIn(@Field("user[email]") String email, @Field("user[password]") String password, Callback<JsonElement> callback);

        @FormUrlEncoded
        @POST("/v1/users/sign_in")
        void signInFacebook(@Field("user[email]") String email, @Field("user[fb_token]") String fb_token, Callback<JsonElement> callback);

        @FormUrlEncoded
        @POST("/v1/create_account")
        void createAccount(@Field("user[first_name]") String first_name,
                            @Field("user[last_name]") String last_name,
                            @Field("user[email]") String email, @Field("user[password]") String password,
                            @Field("user[gender]") String gender, @Field("user[birth_date]") String birth_date, Callback<JsonElement> callback);

        /**
         * A GET with no parameters. Apart from standard headers, the request carries only the
         * session cookie added by the interceptor.
         */
        @GET("/v1/logout")
        void logout(Callback<JsonElement> callback);

        /**
         * Only the email is sent, as a query value.
         */
        @POST("/v1/users/password")
        void forgotPassword(@Query("user[email]") String email, Callback<JsonElement> callback);

        /**
         * Every getDailyJoint*, getCurrentDailyJoint and getMyDailyJoints method calls GET
         * /v3/daily_joints and differs only in which query keys it adds. A long or int cannot be
         * left out, so each optional key such as viewed_id needs its own overload.
         */
        @GET("/v3/daily_joints")
        void getDailyJoint(@Query("viewed_id") long viewed_id, @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getCurrentDailyJoint(@Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getDailyJointHash(@Query("hashtag") String hashtag, @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * Java chooses among the getDailyJointHash overloads by argument count. This one adds
         * viewed_id after hashtag.
         */
        @GET("/v3/daily_joints")
        void getDailyJointHash(@Query("hashtag") String hashtag,
                               @Query("viewed_id") long viewed_id,
                               @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getDailyJointAuthor(@Query("author_name") String author_name, @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getDailyJointPreferred(@Query("suppliers") String suppliers, @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getDailyJointPreferred(@Query("suppliers") String suppliers,
                                    @Query("viewed_id") long viewed_id,
                               @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getDailyJointAuthor(@Query("author_name") String author_name, @Query("viewed_id") long viewed_id, @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * Three getMyDailyJoints overloads: one with size, one with neither, and one with
         * viewed_id. The mine string is sent as given.
         */
        @GET("/v3/daily_joints")
        void getMyDailyJoints(@Query("mine") String mine,
                              @Query("size") int size,@Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getMyDailyJoints(@Query("mine") String mine,
                              @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints")
        void getMyDailyJoints(@Query("mine") String mine,
                              @Query("viewed_id") long viewed_id, @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * The driver id fills the path segment.
         */
        @GET("/v2/hopper_drivers/{hopper_driver_id}")
        void getDriverLocation(@Path("hopper_driver_id") long hopper_driver_id, Callback<JsonElement> callback);

        @DELETE("/v1/delete_account")
        void deleteAccount(Callback<JsonElement> callback);

        @GET("/v1/aes")
        void getAES(Callback<JsonElement> callback);

        /**
         * The two v2 getDailyJointsFor overloads differ in whether size and app_result are sent
         * with user_id.
         */
        @GET("/v2/daily_joints")
        void getDailyJointsFor(@Query("user_id") long user_id, @Query("size") int size,
                               @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v2/daily_joints")
        void getDailyJointsFor(@Query("user_id") long user_id, Callback<JsonElement> callback);

        @GET("/v2/daily_joints/{id}")
        void getJointById(@Path("id") long id, Callback<JsonElement> callback);

        @GET("/v2/joint_hashtags")
        void getTrendingHashTags(Callback<JsonElement> callback);

        @GET("/v3/daily_joints/{daily_joint_id}/joint_comments")
        void getCommentsFromJoint(@Path("daily_joint_id") long daily_joint_id,
                                  @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * Same path as the overload above, with viewed_id added to the query.
         */
        @GET("/v3/daily_joints/{daily_joint_id}/joint_comments")
        void getCommentsFromJoint(@Path("daily_joint_id") long daily_joint_id,
                                  @Query("viewed_id") long viewed_id,
                                  @Query("app_result") int app_result, Callback<JsonElement> callback);

        @GET("/v3/daily_joints/{daily_joint_id}/joint_likes")
        void getLikesFromJoint(@Path("daily_joint_id") long daily_joint_id,
                               @Query("viewed_id") long viewed_id,
                               @Query("app_result") int app_result, Callback<JsonElement> callback);

        /**
         * hashtags is an array and goes out as one hashtags[] query pair per element. body and the
         * media URLs also go in the URL query, so long text lengthens the URL.
         */
        @POST("/v2/daily_joints")
        void postDailyJoint(@Query("body") String body,
                            @Query("image_url") String image_url,
                            @Query("video_url") String video_url,
                            @Query("hashtags[]") String[] hashtags, Callback<JsonElement> callback);

        /**
         * The comment body travels as a query value.
         */
        @POST("/v2/daily_joints/{daily_joint_id}/joint_comments")
        void addCommentToJoint(@Path("daily_joint_id") long daily_joint_id,
                               @Query("body") String body,
                               Callback<JsonElement> callback);

        @POST("/v2/daily_joints/{daily_joint_id}/joint_likes")
        void addLikesToJoint(@Path("daily_joint_id") long daily_joint_id, Callback<JsonElement> callback);


        /**
         * All three cannabis_legal fields go on the query string.
         */
        @POST("/v1/cannabis_legal")
        void cannabisLegal(@Query("cannabis_legal[email]") String email,
                           @Query("cannabis_legal[zip]") String zip_code,
                           @Query("cannabis_legal[device_type]") String device_type, Callback<JsonElement> callback);

        /**
         * report, reportComment and reportJoint post to the same path with the same three
         * report_profile keys. reportComment adds joint_comment_id and reportJoint adds
         * daily_joint_id.
         */
        @POST("/v1/report_profile")
        void report(@Query("report_profile[connection_id]") long connection_id,
                    @Query("report_profile[note]") String note,
                    @Query("report_profile[category]") String category,
                    Callback<JsonElement> callback);

        @POST("/v1/report_profile")
        void reportComment(@Query("report_profile[connection_id]") long connection_id,
                    @Query("report_profile[note]") String note,
                    @Query("report_profile[category]") String category,
                    @Query("joint_comment_id") long joint_comment_id,
                    Callback<JsonElement> callback);

        @POST("/v1/report_profile")
        void reportJoint(@Query("report_profile[connection_id]") long connection_id,
                    @Query("report_profile[note]") String note,
                    @Query("report_profile[category]") String category,
                    @Query("daily_joint_id") long daily_joint_id,
                    Callback<JsonElement> callback);

        @GET("/v1/report_profile/report_categories")
        void getReportCategories(Callback<JsonElement> callback);

        /**
         * Two getAWS forms: this one parses the body into AWS in the background and hands it to
         * the callback, while the one below blocks the caller and returns it.
         */
        @GET("/v1/aws")
        void getAWS(Callback<AWS> callback);

        @GET("/v1/aws")
        AWS getAWS();

        @DELETE("/v2/daily_joints/{id}")
        void deleteJoint(@Path("id") long id,
                         Callback<JsonElement> callback);

        @GET("/v3/joint_suppliers")
        void getFollowers(@Query("page") int page,
                               @Query("per_page") int per_page, @Query("app_result") int app_result,Callback<JsonElement> callback);

        @GET("/v2/hopper_routes/{hopper_route_id}")
        void updateRoute(@Path("hopper_route_id") long hopper_route_id, Callback<JsonElement> callback);

        /**
         * selectRoute sends the route id as a query value, while updateRoute puts it in the path.
         * Both are GETs.
         */
        @GET("/v2/hopper/select_route")
        void selectRoute(@Query("hopper_route_id") long hopper_route_id, Callback<JsonElement> callback);

        @GET("/v2/hopper_routes")
        void getHopperRoute(Callback<JsonElement> callback);

        /**
         * subscribeToSupplier sends the supplier id on the query. The two unSubscribeFromSupplier
         * overloads put the id in the path, and the second adds a quit string.
         */
        @POST("/v2/joint_suppliers")
        void subscribeToSupplier(@Query("supplier_id") long supplier_id, Callback<JsonElement> callback);

        @DELETE("/v2/joint_suppliers/{id}")
        void unSubscribeFromSupplier(@Path("id") long id ,Callback<JsonElement> callback);

        @DELETE("/v2/joint_suppliers/{id}")
        void unSubscribeFromSupplier(@Path("id") long id , @Query("quit") String quit, Callback<JsonElement> callback);

        /**
         * A POST whose only data is recipient_id on the query. The callback gets the raw JSON
         * reply.
         */
        @POST("/v1/messages/get_conversation_id")
        void getConversationId(@Query("recipient_id") long recipient_id, Callback<JsonElement> callback);


    }
}

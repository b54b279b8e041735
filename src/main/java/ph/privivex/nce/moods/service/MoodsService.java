/*
 * Declares the Retrofit endpoints of the Moods backend, each returning an RxJava Observable that
 * makes the HTTP call when subscribed. Each method takes the token first and sends it as the
 * Authorization header. Paths carry the ids of posts, comments, groups and notifications, and
 * lists page with a last or before cursor plus a limit. Writes that carry data are form-encoded
 * POSTs; the delete, leave and read calls are POSTs with only a path.
 */
package ph.privivex.nce.moods.service;

import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsGroupListModel;
import ph.privivex.nce.moods.model.MoodsGroupSettingsResponse;
import ph.privivex.nce.moods.model.MoodsLeaveGroupResponse;
import ph.privivex.nce.moods.model.MoodsNewsFeedResponse;
import ph.privivex.nce.moods.model.MoodsNotificationInqResponse;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;
import ph.privivex.nce.moods.model.MoodsUserWallResponse;
import ph.privivex.nce.moods.model.MoodsViewMemberResponse;
import ph.privivex.nce.moods.model.MoodsViewPreviousCommentsResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The Moods REST service. Every call carries the user's token; texts travel URL-encoded and post or
 * comment contents as the JSON of their content model.
 */
public interface MoodsService {

    /**
     * last is the paging cursor and limit the number of items to return.
     */
    @GET("moods/feed")
    Observable<MoodsNewsFeedResponse> getNewsFeed(@Header("Authorization") String token,
                                                  @Query("last") String lastFeed, @Query("limit") int limit);

    @GET("moods/groups/{groupId}/feed")
    Observable<MoodsNewsFeedResponse> getGroupFeed(@Header("Authorization") String token, @Path("groupId") String groupId,
                                                   @Query("last") String lastFeed, @Query("limit") int limit);

    /**
     * Callers pass "" as last for the newest page; Retrofit sends an empty value, while a null one
     * would leave the parameter out.
     */
    @GET("moods/wall")
    Observable<MoodsUserWallResponse> getUserWall(@Header("Authorization") String token, @Query("user") String user,
                                                  @Query("last") String lastWall, @Query("limit") int limit);

    /**
     * Retrofit leaves a null groupId out of the form entirely.
     */
    @FormUrlEncoded
    @POST("moods/posts")
    Observable<MoodsPostResponse> createPost(@Header("Authorization") String token, @Field("content") String content,
                                             @Field("group_id") String groupId);

    @FormUrlEncoded
    @POST("moods/posts/{postId}/edit")
    Observable<MoodsPostResponse> updatePost(@Header("Authorization") String token, @Path("postId") String postId,
                                             @Field("content") String content);

    /**
     * Has no form body; the post id in the path is the only input.
     */
    @POST("moods/posts/{postId}/delete")
    Observable<MoodsPostResponse> removePost(@Header("Authorization") String token, @Path("postId") String postId);

    /**
     * broadcast is 1 to show the post on the wall and 0 to hide it, as MoodsRetryCommentPresenter
     * uses it.
     */
    @FormUrlEncoded
    @POST("moods/posts/{postId}/broadcast")
    Observable<MoodsPostResponse> updatePostBroadcast(@Header("Authorization") String token, @Path("postId") String postId,
                                                      @Field("content") String content, @Field("broadcast") int broadcast);

    /**
     * comments limits how many of the newest comments come with the post.
     */
    @GET("moods/posts/{postId}")
    Observable<MoodsPostResponse> getPost(@Header("Authorization") String token, @Path("postId") String postId,
                                          @Query("comments") int commentLimit);

    /**
     * limit is passed as a string; an empty before asks for the newest comments.
     */
    @GET("moods/posts/{postId}/comments")
    Observable<MoodsViewPreviousCommentsResponse> getComments(@Header("Authorization") String token,
                                                              @Path("postId") String postId, @Query("limit") String limit,
                                                              @Query("before") String beforeCommentId);

    @FormUrlEncoded
    @POST("moods/posts/{postId}/comments")
    Observable<MoodsCommentResponse> postComment(@Header("Authorization") String token, @Path("postId") String postId,
                                                 @Field("content") String content);

    /**
     * The arguments run content and then commentId, the reverse of postComment's id-then-content
     * order, so calls must match this order.
     */
    @FormUrlEncoded
    @POST("moods/comments/{commentId}/edit")
    Observable<MoodsCommentResponse> updateComment(@Header("Authorization") String token, @Field("content") String content,
                                                   @Path("commentId") String commentId);

    @POST("moods/comments/{commentId}/delete")
    Observable<MoodsCommentResponse> removeComment(@Header("Authorization") String token, @Path("commentId") String commentId);

    /**
     * An emote of 0 takes the user's emote back.
     */
    @FormUrlEncoded
    @POST("moods/posts/{postId}/emote")
    Observable<MoodsEmoteResponse> sendEmote(@Header("Authorization") String token, @Path("postId") String postId,
                                             @Field("emote") int emote);

    @GET("moods/posts/{postId}/emotes")
    Observable<MoodsEmoteResponse> getEmotes(@Header("Authorization") String token, @Path("postId") String postId);

    @GET("moods/groups")
    Observable<MoodsGroupListModel> getGroups(@Header("Authorization") String token, @Query("limit") String limit,
                                              @Query("last") String lastId);

    /**
     * Settings, admins and members travel as single string fields.
     */
    @FormUrlEncoded
    @POST("moods/groups")
    Observable<MoodsCreateGroupResponse> createGroup(@Header("Authorization") String token, @Field("title") String title,
                                                     @Field("description") String description, @Field("logo") String logo,
                                                     @Field("settings") String settings, @Field("admins") String admins,
                                                     @Field("members") String members);

    /**
     * Shares its path with updateGroupByMember; this form also carries the member changes and
     * admins.
     */
    @FormUrlEncoded
    @POST("moods/groups/{groupId}/update")
    Observable<MoodsUpdateGroupResponse> updateGroup(@Header("Authorization") String token, @Path("groupId") String groupId,
                                                     @Field("title") String title, @Field("description") String description,
                                                     @Field("logo") String logo, @Field("settings") String settings,
                                                     @Field("added") String addedMembers, @Field("removed") String removedMembers,
                                                     @Field("admins") String admins);

    /**
     * Same path as updateGroup, but sends only title, description, logo and settings.
     */
    @FormUrlEncoded
    @POST("moods/groups/{groupId}/update")
    Observable<MoodsUpdateGroupResponse> updateGroupByMember(@Header("Authorization") String token, @Path("groupId") String groupId,
                                                             @Field("title") String title, @Field("description") String description,
                                                             @Field("logo") String logo, @Field("settings") String settings);

    @GET("moods/groups/{groupId}/members")
    Observable<MoodsViewMemberResponse> getGroupMembers(@Header("Authorization") String token, @Path("groupId") String groupId);

    @GET("moods/groups/{groupId}/settings")
    Observable<MoodsGroupSettingsResponse> getGroupSettings(@Header("Authorization") String token, @Path("groupId") String groupId);

    @POST("moods/groups/{groupId}/leave")
    Observable<MoodsLeaveGroupResponse> leaveGroup(@Header("Authorization") String token, @Path("groupId") String groupId);

    /**
     * page is an int while limit is a string.
     */
    @GET("moods/notifications")
    Observable<MoodsNotificationInqResponse> getNotifications(@Header("Authorization") String token, @Query("page") int page,
                                                              @Query("limit") String limit);

    /**
     * Read through MoodsViewPostPresenter, which ignores the reply body.
     */
    @POST("moods/notifications/{notifId}/read")
    Observable<MoodsNotificationInqResponse> readNotification(@Header("Authorization") String token, @Path("notifId") String notifId);
}

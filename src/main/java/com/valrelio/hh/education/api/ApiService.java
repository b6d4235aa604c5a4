/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method maps one relative path to
 * one of three request kinds: a GET with query parameters, a form-encoded POST with fields, or a
 * multipart upload. Every call returns an RxJava Observable whose item wraps the payload in
 * HttpResult, and every method that takes a page number gets a MultiPageEntity back. Primitive
 * parameters are always sent, even when zero, while boxed Integer, Double or String arguments left
 * null are dropped from the request. Paths have no leading slash, so they resolve beneath the base
 * URL of the Retrofit instance that creates this interface.
 */
package com.valrelio.hh.education.api;

import com.valrelio.hh.education.model.AdviserDetailEntity;
import com.valrelio.hh.education.model.AdviserListEntity;
import com.valrelio.hh.education.model.ArticleListEntity;
import com.valrelio.hh.education.model.BuyingListEntity;
import com.valrelio.hh.education.model.CollectListEntity;
import com.valrelio.hh.education.model.CouponListEntity;
import com.valrelio.hh.education.model.CourseClassifyEntity;
import com.valrelio.hh.education.model.CourseDetailEntity;
import com.valrelio.hh.education.model.CourseListEntity;
import com.valrelio.hh.education.model.CourseReplyEntity;
import com.valrelio.hh.education.model.CourseVideoEntity;
import com.valrelio.hh.education.model.DynamicListEntity;
import com.valrelio.hh.education.model.DynamicReplyEntity;
import com.valrelio.hh.education.model.FollowListEntity;
import com.valrelio.hh.education.model.FriendListEntity;
import com.valrelio.hh.education.model.GroupRecordEntity;
import com.valrelio.hh.education.model.HomeBannerEntity;
import com.valrelio.hh.education.model.HomeMenuEntity;
import com.valrelio.hh.education.model.HttpResult;
import com.valrelio.hh.education.model.InstituteDetailEntity;
import com.valrelio.hh.education.model.InstituteListEntity;
import com.valrelio.hh.education.model.MakeListEntity;
import com.valrelio.hh.education.model.MsgListEntity;
import com.valrelio.hh.education.model.MsgTypeEntity;
import com.valrelio.hh.education.model.MultiPageEntity;
import com.valrelio.hh.education.model.NoticeListEntity;
import com.valrelio.hh.education.model.RedPacketEntity;
import com.valrelio.hh.education.model.SearchResultEntity;
import com.valrelio.hh.education.model.TimetableEntity;
import com.valrelio.hh.education.model.UploadFileEntity;
import com.valrelio.hh.education.model.UserInfoEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The Chinese Javadoc above some methods names the screen data they fetch; methods without one
 * follow the same mapping rules, with argument order matching the annotation order.
 */
public interface ApiService {

    /**
     * 获取轮播图
     */
    @GET("app/Forup/GetIndexForup")
    Observable<HttpResult<ArrayList<HomeBannerEntity>>>getIndexBanners();

    /**
     * 获取咨询师轮播图
     */

    @GET("app/Forup/GetAdviserForup")
    Observable<HttpResult<ArrayList<HomeBannerEntity>>> getAdviserBanners();

    /**
     * 获取首页课程信息
     */
    @GET("app/Course/IndexCourse")
    Observable<HttpResult<List<HomeMenuEntity>>> getIndexCourses();

    /**
     * APP获取所有课程
     */
    @GET("app/Course/AllCourse")
    Observable<HttpResult<List<CourseClassifyEntity>>> getAllCourses();

    /**
     * Page is a primitive int, so page 0 is sent as a real value rather than omitted.
     */
    @GET("app/Bulletin/ListBulletin")
    Observable<HttpResult<MultiPageEntity<NoticeListEntity>>> listBulletins(@Query("page") int page);

    /**
     * Takes no arguments and yields a single NoticeListEntity instead of a page of them.
     */
    @GET("app/Bulletin/GetBulletin")
    Observable<HttpResult<NoticeListEntity>> getBulletin();

    /**
     * 查询用户信息
     */
    @GET("app/User/GetUserInfo")
    Observable<HttpResult<UserInfoEntity>> getUserInfo();

    /**
     * The mobile number goes into the URL query string, not into a form body.
     */
    @GET("app/User/FindUserByMobile")
    Observable<HttpResult<UserInfoEntity>> findUserByMobile(@Query("mobile") String mobile);

    /**
     * Looks up the same UserInfoEntity as findUserByMobile, keyed by the huanxinId value instead.
     */
    @GET("app/User/FindUserByHuanXinId")
    Observable<HttpResult<UserInfoEntity>> findUserByHuanxinId(
            @Query("huanxinId") String huanxinId);

    /**
     * 获取所有评论
     */
    @GET("app/comment/ListEvaluation")
    Observable<HttpResult<MultiPageEntity<CourseReplyEntity>>> listEvaluations(
            @Query("subjectId") int subjectId,
            @Query("page") int page);

    /**
     * 课程详情
     */
    @GET("app/Subject/GetSubjectInfo")
    Observable<HttpResult<CourseDetailEntity>> getSubjectInfo(
            @Query("subjectId") int subjectId,
            @Query("longitude") Double longitude,
            @Query("latitude") Double latitude);

    /**
     * 获取课程的分组记录
     */
    @GET("app/Subject/GetGroupByUser")
    Observable<HttpResult<MultiPageEntity<GroupRecordEntity>>> getGroupsByUser(
            @Query("subjectId") int subjectId,
            @Query("limit") int limit,
            @Query("page") int page);

    /**
     * 添加评论
     */
    @FormUrlEncoded
    @POST("app/comment/AddEvaluation")
    Observable<HttpResult<Object>> addEvaluation(
            @Field("subjectId") int subjectId,
            @Field("text") String text,
            @Field("level") int level);

    /**
     * 获取课程视频
     */
    @GET("app/Subject/GetVideoByStatus")
    Observable<HttpResult<MultiPageEntity<CourseVideoEntity>>> getVideosByStatus(
            @Query("subjectId") int subjectId,
            @Query("page") int page);

    /**
     * Fetches one video by id; listVideosBySubject below pages through all videos of a subject.
     */
    @GET("app/Subject/GetVideoById")
    Observable<HttpResult<CourseVideoEntity>> getVideoById(@Query("videoId") int videoId);

    /**
     * Takes the same subjectId and page pair as getVideosByStatus but calls a different server
     * path.
     */
    @GET("app/Subject/ListVideoBySubject")
    Observable<HttpResult<MultiPageEntity<CourseVideoEntity>>> listVideosBySubject(
            @Query("subjectId") int subjectId,
            @Query("page") int page);

    /**
     * Takes no arguments and returns an unpaged list of RedPacketEntity.
     */
    @GET("app/Offset/ListOfferByNew")
    Observable<HttpResult<List<RedPacketEntity>>> listNewOffers();

    /**
     * The learnId argument is sent under the subjectId key, together with specId; the result is an
     * unpaged CouponListEntity list.
     */
    @GET("app/Offset/GetOfferByPay")
    Observable<HttpResult<List<CouponListEntity>>> getOffersByPay(
            @Query("subjectId") int learnId,
            @Query("specId") int specId);

    /**
     * Like getOffersByPay but adds itemId and returns RedPacketEntity items; learnId is again sent
     * as subjectId.
     */
    @GET("app/Offset/GetOffsetByPay")
    Observable<HttpResult<List<RedPacketEntity>>> getOffsetsByPay(
            @Query("subjectId") int learnId,
            @Query("specId") int specId,
            @Query("itemId") int itemId);

    /**
     * isUse is a plain int filter, so it is sent on every request alongside page.
     */
    @GET("app/Offset/ListOfferByUser")
    Observable<HttpResult<MultiPageEntity<CouponListEntity>>> listOffersByUser(
            @Query("isUse") int isUse,
            @Query("page") int page);

    /**
     * Paged the same way as listOffersByUser but without a filter, yielding RedPacketEntity items.
     */
    @GET("app/Offset/ListOffsetByUser")
    Observable<HttpResult<MultiPageEntity<RedPacketEntity>>> listRedPacketsByUser(@Query("page") int page);

    /**
     * Pages through FollowListEntity items for the current session's user; likeAgency and
     * cancelAgency below change that set.
     */
    @GET("app/Agency/ListAgencyByUser")
    Observable<HttpResult<MultiPageEntity<FollowListEntity>>> listFollowedAgencies(@Query("page") int page);

    /**
     * Posts agencyId as a form field; the payload type is Object, so no model is mapped from the
     * response body.
     */
    @FormUrlEncoded
    @POST("app/Agency/LikeAgency")
    Observable<HttpResult<Object>> likeAgency(@Field("agencyId") int agencyId);

    /**
     * Counterpart of likeAgency, posting the same agencyId field to a different path.
     */
    @FormUrlEncoded
    @POST("app/Agency/canceAgency")
    Observable<HttpResult<Object>> cancelAgency(@Field("agencyId") int agencyId);


    /**
     * Returns CollectListEntity pages; collectSubject and cancelCollect below add and remove
     * entries.
     */
    @GET("app/Subject/ListSubjectByUser")
    Observable<HttpResult<MultiPageEntity<CollectListEntity>>> listCollectedSubjects(@Query("page") int page);

    /**
     * subjectId is a boxed Integer, so passing null drops the field from the form body entirely.
     */
    @FormUrlEncoded
    @POST("app/Subject/CollectSubject")
    Observable<HttpResult<Object>> collectSubject(@Field("subjectId") Integer subjectId);

    /**
     * Same boxed subjectId as collectSubject; a null value omits the field.
     */
    @FormUrlEncoded
    @POST("app/Subject/CancelCollect")
    Observable<HttpResult<Object>> cancelCollect(@Field("subjectId") Integer subjectId);

    /**
     * The adviser id is a String here, unlike the int ids of most other endpoints; payAdviser
     * takes the same String form.
     */
    @GET("app/Adviser/GetAdviserInfo")
    Observable<HttpResult<AdviserDetailEntity>> getAdviserInfo(
            @Query("adviserId") String adviserId);

    /**
     * Coordinates are primitive doubles and always sent; note that page comes before longitude and
     * latitude in this signature.
     */
    @GET("app/Adviser/ListAdviser")
    Observable<HttpResult<MultiPageEntity<AdviserListEntity>>> listAdvisers(
            @Query("type") int type,
            @Query("page") int page,
            @Query("longitude") double longitude,
            @Query("latitude") double latitude);

    /**
     * Argument order here is longitude, latitude, page, the reverse of listAdvisers, so callers
     * must match positions, not names.
     */
    @GET("app/Agency/ListAgency")
    Observable<HttpResult<MultiPageEntity<InstituteListEntity>>> listAgency(
            @Query("longitude") double longitude,
            @Query("latitude") double latitude,
            @Query("page") int page);

    /**
     * Returns the detail model for one agency, keyed by the same int id used by likeAgency and
     * listNews.
     */
    @GET("app/Agency/GetAgencyById")
    Observable<HttpResult<InstituteDetailEntity>> getAgencyById(
            @Query("agencyId") int agencyId);

    /**
     * Paged ArticleListEntity items with no filter besides page.
     */
    @GET("app/News/ListNewsByUser")
    Observable<HttpResult<MultiPageEntity<ArticleListEntity>>> listNewsByUser(@Query("page") int page);

    /**
     * Same item type as listNewsByUser, narrowed to one agencyId.
     */
    @GET("app/News/ListNews")
    Observable<HttpResult<MultiPageEntity<ArticleListEntity>>> listNews(
            @Query("agencyId") int agencyId,
            @Query("page") int page);

    /**
     * Paged BuyingListEntity items.
     */
    @GET("app/Subject/ListSubjectBuy")
    Observable<HttpResult<MultiPageEntity<BuyingListEntity>>> listBoughtSubjects(@Query("page") int page);

    /**
     * Paged MakeListEntity items from a separate path.
     */
    @GET("app/Subject/ListSubjectReserve")
    Observable<HttpResult<MultiPageEntity<MakeListEntity>>> listReservedSubjects(@Query("page") int page);


    /**
     * Unfiltered paging over CourseListEntity; the two methods below return the same item type
     * with filters.
     */
    @GET("app/Subject/ListSubjectPage")
    Observable<HttpResult<MultiPageEntity<CourseListEntity>>> listSubjects(@Query("page") int page);

    /**
     * courseId and minorId are primitives, so both are always sent, including a value of 0.
     */
    @GET("app/Subject/GetSubjectByCourse")
    Observable<HttpResult<MultiPageEntity<CourseListEntity>>> getSubjectsByCourse(
            @Query("courseId") int courseId,
            @Query("minorId") int minorId,
            @Query("page") int page);

    /**
     * isMaster and limit are plain ints sent with every call; limit sets the page size the server
     * is asked for.
     */
    @GET("app/Subject/ListSubjectByAgency")
    Observable<HttpResult<MultiPageEntity<CourseListEntity>>> listSubjectsByAgency(
            @Query("agencyId") int agencyId,
            @Query("isMaster") int isMaster,
            @Query("limit") int limit,
            @Query("page") int page);

    /**
     * 课程表
     */
    @GET("app/Schedule/ListSchedule")
    Observable<HttpResult<List<TimetableEntity>>> listSchedules();

    /**
     * day and num are boxed Integers, so a null value omits that field while name is still posted.
     */
    @FormUrlEncoded
    @POST("app/Schedule/UpdateSchedule")
    Observable<HttpResult<Object>> updateSchedule(
            @Field("name") String name,
            @Field("day") Integer day,
            @Field("num") Integer num);

    /**
     * Filters by a type code and returns an unpaged ArrayList.
     */
    @GET("app/Friend/ListFriends")
    Observable<HttpResult<ArrayList<FriendListEntity>>> listFriends(@Query("type") int type);

    /**
     * Identifies the applicant by huanxinId, while removeFriendApply below identifies it by
     * friendId.
     */
    @FormUrlEncoded
    @POST("app/Friend/AgreeFriendApply")
    Observable<HttpResult<Object>> agreeFriendApply(@Field("huanxinId") String huanxinId);

    /**
     * Posts friendId as a String form field.
     */
    @FormUrlEncoded
    @POST("app/Friend/RemoveFrienApply")
    Observable<HttpResult<Object>> removeFriendApply(@Field("friendId") String friendId);

    /**
     * Posts userId with an int type code, both always present.
     */
    @FormUrlEncoded
    @POST("app/Friend/UpdateFriendType")
    Observable<HttpResult<Object>> updateFriendType(
            @Field("userId") String userId,
            @Field("type") int type);

    /**
     * type is a boxed Integer: null leaves the filter out while page is always sent.
     */
    @GET("app/Circle/GetCircleByUser")
    Observable<HttpResult<MultiPageEntity<DynamicListEntity>>> getCirclesByUser(
            @Query("type") Integer type,
            @Query("page") int page);

    /**
     * Same item type and boxed type filter as getCirclesByUser, plus the userId whose data is
     * requested.
     */
    @GET("app/User/CatUserData")
    Observable<HttpResult<MultiPageEntity<DynamicListEntity>>> getUserData(
            @Query("userId") String userId,
            @Query("type") Integer type,
            @Query("page") int page);

    /**
     * likeCircle and recallLike post the same circleId field to two paths.
     */
    @FormUrlEncoded
    @POST("app/Circle/CircleLike")
    Observable<HttpResult<Object>> likeCircle(@Field("circleId") int circleId);

    /**
     * Counterpart of likeCircle.
     */
    @FormUrlEncoded
    @POST("app/Circle/RecallLike")
    Observable<HttpResult<Object>> recallLike(@Field("circleId") int circleId);

    /**
     * Posts circleId only; the payload is untyped.
     */
    @FormUrlEncoded
    @POST("app/Circle/RemoveCircle")
    Observable<HttpResult<Object>> removeCircle(@Field("circleId") int circleId);

    /**
     * Sends one string under the bgImage key.
     */
    @FormUrlEncoded
    @POST("app/Circle/UpdateCircleImage")
    Observable<HttpResult<Object>> updateCircleImage(@Field("bgImage") String bgImage);

    /**
     * circleId and answerId are boxed, so a null answerId leaves that field out; unlike most POSTs
     * here it returns a typed DynamicReplyEntity.
     */
    @FormUrlEncoded
    @POST("app/Circle/ReplyCircle")
    Observable<HttpResult<DynamicReplyEntity>> replyCircle(
            @Field("circleId") Integer circleId,
            @Field("toId") String toId,
            @Field("content") String content,
            @Field("answerId") Integer answerId);


    /**
     * Returns an unpaged list of MsgTypeEntity; listMessages below takes a type value and pages
     * one list.
     */
    @GET("app/Message/GetMsgByUser")
    Observable<HttpResult<List<MsgTypeEntity>>> getMessageTypes();

    /**
     * Both type and page are primitives and always sent.
     */
    @GET("app/Message/ListMsgByUser")
    Observable<HttpResult<MultiPageEntity<MsgListEntity>>> listMessages(
            @Query("type") int type,
            @Query("page") int page);

    /**
     * The payload is a bare Integer rather than a model class.
     */
    @GET("app/Message/GetIsReadByUser")
    Observable<HttpResult<Integer>> getUnreadCount();

    /**
     * Removes by type, posted as a form field, not by a single message id.
     */
    @FormUrlEncoded
    @POST("app/Message/RemoveMsg")
    Observable<HttpResult<Object>> removeMessage(@Field("type") int type);

    /**
     * A POST with no parameters and no FormUrlEncoded marker, so it carries no fields.
     */
    @POST("app/Message/UpdateIsReadMsgAll")
    Observable<HttpResult<Object>> markAllMessagesRead();

    /**
     * Unlike the other marking calls this is a GET; a null newsId is dropped from the query.
     */
    @GET("app/News/NewsRead")
    Observable<HttpResult<Object>> markNewsRead(@Query("newsId") Integer newsId);

    /**
     * The phone argument is sent under the mobile key with the SMS code.
     */
    @FormUrlEncoded
    @POST("app/User/UpdateBindMobile")
    Observable<HttpResult<Object>> updateBindMobile(
            @Field("mobile") String phone,
            @Field("code") String code);

    /**
     * Every field is a nullable type, so a caller can leave any of avatar, username, sex or
     * birthDate out of the form body.
     */
    @FormUrlEncoded
    @POST("app/User/UpdateUserInfo")
    Observable<HttpResult<Object>> updateUserInfo(
            @Field("avatar") String avatar,
            @Field("username") String name,
            @Field("sex") Integer sex,
            @Field("birthDate") String birth);

    /**
     * Posts the mobile number to the generic code path; the two variants below post the same field
     * to their own paths.
     */
    @FormUrlEncoded
    @POST("app/User/GetCode")
    Observable<HttpResult<Object>> getCode(@Field("mobile") String phone);

    /**
     * 修改密码时，用于获取短信验证码
     */
    @FormUrlEncoded
    @POST("app/User/GetCodeByChangePwd")
    Observable<HttpResult<Object>> getCodeForPasswordChange(@Field("mobile") String phone);

    /**
     * 更换手机号时，用于获取短信验证码
     */
    @FormUrlEncoded
    @POST("app/User/GetCodeByChangeMobile")
    Observable<HttpResult<Object>> getCodeForMobileChange(@Field("mobile") String phone);

    /**
     * Sends mobile, both password entries and the SMS code together in one form body.
     */
    @FormUrlEncoded
    @POST("app/User/UpdateUserPwd")
    Observable<HttpResult<Object>> updateUserPassword(
            @Field("mobile") String phone,
            @Field("password") String password,
            @Field("confirmPwd") String confirmPassword,
            @Field("code") String code);

    /**
     * Posts mobile, password and code; the payload is untyped.
     */
    @FormUrlEncoded
    @POST("app/User/Register")
    Observable<HttpResult<Object>> register(
            @Field("mobile") String phone,
            @Field("password") String password,
            @Field("code") String code);

    /**
     * The only auth call returning a model: a successful login yields a UserInfoEntity.
     */
    @FormUrlEncoded
    @POST("app/User/Login")
    Observable<HttpResult<UserInfoEntity>> login(
            @Field("mobile") String phone,
            @Field("password") String password);

    /**
     * All four ids are primitives, so a 0 offsetId or offerId is still posted.
     */
    @FormUrlEncoded
    @POST("app/PayReserve")
    Observable<HttpResult<Object>> reserveCourse(
            @Field("subjectId") int subjectId,
            @Field("payType") int payType,
            @Field("offsetId") int offsetId,
            @Field("offerId") int offerId);

    /**
     * Same fields as reserveCourse plus specId, posted to a different path.
     */
    @FormUrlEncoded
    @POST("app/AppPay")
    Observable<HttpResult<Object>> pay(
            @Field("subjectId") int subjectId,
            @Field("payType") int payType,
            @Field("offsetId") int offsetId,
            @Field("offerId") int offerId,
            @Field("specId") int specId);

    /**
     * Sends only subjectId and payType.
     */
    @FormUrlEncoded
    @POST("app/PayGroupBy")
    Observable<HttpResult<Object>> payGroup(
            @Field("subjectId") int subjectId,
            @Field("payType") int payType);

    /**
     * Takes the adviser's String id together with an int payType.
     */
    @FormUrlEncoded
    @POST("app/PayAdviser")
    Observable<HttpResult<Object>> payAdviser(
            @Field("adviserId") String adviserId,
            @Field("payType") int payType);

    /**
     * The code argument is posted under the exchangeNo key.
     */
    @FormUrlEncoded
    @POST("app/Offset/ExchangeOffer")
    Observable<HttpResult<Object>> exchangeOffer(@Field("exchangeNo") String code);

    /**
     * content is sent as article and all images as one string; shield and type are always-present
     * ints.
     */
    @FormUrlEncoded
    @POST("app/User/ReleaseCircle")
    Observable<HttpResult<Object>> releaseCircle(
            @Field("article") String content,
            @Field("images") String images,
            @Field("shield") int shield,
            @Field("type") int type);

    /**
     * The suggest argument is posted under the text key.
     */
    @FormUrlEncoded
    @POST("app/Suggest/AddSuggest")
    Observable<HttpResult<Object>> addSuggestion(@Field("text") String suggest);

    /**
     * key is sent as likeName; coordinates are primitives and so always included.
     */
    @GET("app/search/SearchSubject")
    Observable<HttpResult<SearchResultEntity>> searchSubjects(
            @Query("likeName") String key,
            @Query("longitude") double longitude,
            @Query("latitude") double latitude);

    /**
     * Each list element becomes its own part; since the Part annotation has no name, each
     * MultipartBody.Part must carry its own name.
     */
    @Multipart
    @POST("app/file/upload")
    Observable<HttpResult<UploadFileEntity>> uploadFile(@Part List<MultipartBody.Part> files);
}

/*
 * Sends the SDK's cloud requests and keeps a local SQLite queue of ultrasonic image records for
 * later upload. Nearly every public method builds a HashMap or takes an entity, serialises it with
 * the shared Gson and passes it to RequestUtil.post with a RequestCode endpoint, so results reach
 * the caller only through its RequestResultInterface. addLocalUltrasonicImage stores image records
 * and syncLocalUltrasonicImageToCloud uploads them. reportStatisticsInfo triggers that upload
 * after posting statistics and device details. Those details come from the BravolorDeviceManager
 * and BravolorFirmwareManager singletons.
 */
package com.bravolor.sdk.manager;

import com.google.gson.Gson;
import com.bravolor.sdk.common.RequestCode;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.BbsComment;
import com.bravolor.sdk.entity.Device;
import com.bravolor.sdk.entity.DeviceMedia;
import com.bravolor.sdk.entity.BravolorLog;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.StatisticsInfo;
import com.bravolor.sdk.entity.Suggest;
import com.bravolor.sdk.entity.UltrasonicImage;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.util.MD5Utils;
import com.bravolor.sdk.util.RequestUtil;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.HashMap;
import java.util.List;

/**
 * 处理和marvoto云服务相关的业务
 */
public class BravolorCloudManager {

    /**
     * Lock for singleton creation. The instance field is volatile, so a thread that skips the lock
     * still sees a fully built object.
     */
    private static Object obj = new Object();
    private static volatile BravolorCloudManager bravolorCloudManager;
    /**
     * One Gson instance serialises the maps and entities of all requests.
     */
    private Gson gson = new Gson();

    /**
     * =====================================使用xutils3 创建sqlite======================================
     */
    private DbManager dbManager = null;

    //定义SqlLite对象
    public BravolorCloudManager() {
        // Opens the xUtils database bravolor_cloud_db, schema version 1, under the cache directory
        // "db". The listener logs the name of each table the library creates.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("bravolor_cloud_db")
                .setDbVersion(1)//设置DB版本号
                .setDbDir(FileUtil.getCacheDir("db"))
                .setTableCreateListener(new DbManager.TableCreateListener() {
                    @Override
                    public void onTableCreated(DbManager db, TableEntity<?> table) {
                        LogUtil.i("==创建表成功，表名为：" + table.getName());
                    }
                });

        dbManager = x.getDb(daoConfig);
    }

    /**
     * Same double-checked pattern as the lock above; the constructor is public, so instances built
     * elsewhere get their own DbManager.
     */
    public static BravolorCloudManager getInstance() {
        if (bravolorCloudManager == null) {
            synchronized (obj) {
                if (bravolorCloudManager == null) {
                    bravolorCloudManager = new BravolorCloudManager();
                }
            }
        }
        return bravolorCloudManager;
    }

    /**
     * Queues one image record in the local table. A DbException is only printed, so the caller
     * gets no sign that the save failed.
     */
    public void addLocalUltrasonicImage(UltrasonicImage imageEntity){
        try {
            dbManager.save(imageEntity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads every stored image record, one POST each. A row is removed only when its response
     * has errorcode 0, using the id the server returns in data. Rows whose request fails stay in
     * the table and are posted again on the next call.
     */
    public void syncLocalUltrasonicImageToCloud(){
        try {
            List<UltrasonicImage> list = dbManager.findAll(UltrasonicImage.class);
            if(list != null && list.size() > 0){
                for (UltrasonicImage image:list) {
                    // createTime is cleared on the loaded object before serialising, and Gson
                    // skips null fields by default, so the field is absent from the JSON.
                    image.setCreateTime(null);
                    RequestUtil.post(gson.toJson(image),RequestCode.REQUEST_API_add_image_statistics,new RequestResultInterface(){
                        @Override
                        public void onSuccess(RespMsg msg) {
                            if(msg.getErrorcode() == 0) {
                                // A fresh entity holding only the id parsed from the response is
                                // what the delete matches on. Integer.parseInt throws if data is
                                // not a decimal integer.
                                UltrasonicImage syncedImage = new UltrasonicImage();
                                syncedImage.setId(Integer.parseInt(msg.getData()));
                                try {
                                    dbManager.delete(syncedImage);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String msg) {

                        }
                    });
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * apiType and isForeign are passed through unchanged next to the phone number, which goes
     * under the key mobile.
     */
    public void sendVerificationCode(final String phone,String apiType, boolean isForeign,final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("mobile", phone);
        paramMap.put("apiType",apiType);
        paramMap.put("isForeign",isForeign);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_verification_code, systemtCallBack);
    }

    /**
     * Phone registration uses registerType 1 and shares the register_v2 endpoint with
     * registerEmail, which sends 2. The password is sent as its MD5Utils.MD5 digest.
     */
    public void register(String userName, String passWord, String codeNum, final RequestResultInterface systemtCallBack) {//注册
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", userName);
        paramMap.put("passWord", MD5Utils.MD5(passWord));
        paramMap.put("codeNum", codeNum);
        paramMap.put("registerType", 1);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_register_v2, systemtCallBack);
    }

    public void registerEmail(String email, String passWord, final RequestResultInterface systemtCallBack) {//注册
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("email", email);
        paramMap.put("passWord", MD5Utils.MD5(passWord));
        paramMap.put("registerType", 2);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_register_v2, systemtCallBack);
    }

    /**
     * The password is hashed with MD5Utils.MD5 before sending, as in register. loginType and
     * countryAreaCode go through as given.
     */
    public void login(String countryAreaCode,String userName, String passWord, Integer loginType, final RequestResultInterface systemtCallBack) {//登录
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", userName);
        paramMap.put("passWord", MD5Utils.MD5(passWord));
        paramMap.put("loginType",loginType);
        paramMap.put("countryAreaCode",countryAreaCode);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_login_v2, systemtCallBack);
    }

    public void loginBySmsCode(String phone, String codeNum, final RequestResultInterface systemtCallBack) {//登录
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", phone);
        paramMap.put("codeNum", codeNum);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_login_by_code, systemtCallBack);
    }

    /**
     * passWord goes into the map exactly as passed, with no MD5Utils.MD5 step.
     */
    public void findPassWordByPhone(String phone, String passWord, String codeNum, final RequestResultInterface systemtCallBack) {//通过手机找回密码
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("mobile", phone);
        paramMap.put("passWord", passWord);
        paramMap.put("codeNum", codeNum);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_find_password_by_phone, systemtCallBack);
    }

    public void findPassWordByEmail(String email, final RequestResultInterface systemtCallBack) {//通过邮箱找回密码
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("email", email);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_find_password_by_email, systemtCallBack);
    }

    /**
     * curPage is sent as the page number of the log query for userId.
     */
    public void queryLog(String userId, int curPage, final RequestResultInterface systemtCallBack) {//查询日志
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        paramMap.put("curPage", curPage);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_query_log, systemtCallBack);
    }

    public void queryLogById(String logId, final RequestResultInterface systemtCallBack) {//查询日志（通过id）
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("logId", logId);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_get_log_by_id, systemtCallBack);
    }

    /**
     * The id argument is sent under the key logId, the same key queryLogById uses.
     */
    public void delLogById(String id, final RequestResultInterface systemtCallBack) {//删除日志（通过id）
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("logId", id);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_del_log, systemtCallBack);
    }

    /**
     * The whole log entity is serialised, so its non-null fields become the request body.
     */
    public void addBravolorLog(BravolorLog bravolorLog, final RequestResultInterface systemtCallBack) {//添加日志
        RequestUtil.post(gson.toJson(bravolorLog), RequestCode.REQUEST_API_add_log, systemtCallBack);
    }

    public void updateLog(BravolorLog bravolorLog, final RequestResultInterface systemtCallBack) {//更新日志
        RequestUtil.post(gson.toJson(bravolorLog), RequestCode.REQUEST_API_update_log, systemtCallBack);
    }

    public void queryUserById(String userId, final RequestResultInterface systemtCallBack) {//查询用户（通过用户id）
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_get_user, systemtCallBack);
    }

    public void updateUser(User user, final RequestResultInterface systemtCallBack) {//更新信息
        RequestUtil.post(gson.toJson(user), RequestCode.REQUEST_API_set_user, systemtCallBack);
    }

    /**
     * appType is fixed to "android", so only the package name varies between calls.
     */
    public void queryAppInfo(String packageName,final RequestResultInterface systemtCallBack){
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("packageName",packageName);
        paramMap.put("appType","android");
        RequestUtil.post(gson.toJson(paramMap),RequestCode.REQUEST_API_get_appinfo,systemtCallBack);
    }

    /**
     * Overwrites the caller's statisticsInfo imei with the device MAC before posting. It then
     * starts two more calls without waiting for the first: a device report for the entity's userId
     * and an upload of queued image records. Only the statistics result reaches systemtCallBack.
     */
    public void reportStatisticsInfo(final StatisticsInfo statisticsInfo,final RequestResultInterface systemtCallBack) {
        String mac = BravolorDeviceManager.getInstance().getDeviceMac();
        statisticsInfo.setImei(mac);
        RequestUtil.post(gson.toJson(statisticsInfo),RequestCode.REQUEST_API_add_statistics, systemtCallBack);
        reportDeviceInfo(statisticsInfo.getUserId());
        syncLocalUltrasonicImageToCloud();
    }

    /**
     * Does nothing when userId is null. The Device is filled from the device and firmware managers
     * at call time, and the empty callback discards its response.
     */
    private void reportDeviceInfo(String userId){
        if(BravolorDeviceManager.getInstance() != null && userId != null){
            Device device = new Device();
            device.setMac(BravolorDeviceManager.getInstance().getDeviceMac());
            device.setSn(BravolorDeviceManager.getInstance().getDeviceSn());
            device.setPmode(BravolorDeviceManager.getInstance().getDeviceMode());
            device.setSoftVersion(BravolorFirmwareManager.getInstance().getSimpleDeviceVersion());
            device.setUserId(userId);
            reportDeviceInfo(device, new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg msg) {}
                @Override
                public void onFailure(String msg) {}
            });
        }
    }

    public void reportDeviceInfo(Device device,final RequestResultInterface systemtCallBack){
        RequestUtil.post(gson.toJson(device),RequestCode.REQUEST_API_add_device, systemtCallBack);
    }

    /**
     * Sets systemType on the passed object itself, so the caller's Suggest is changed too.
     */
    public void reportSugguestInfo(Suggest suggest,final RequestResultInterface systemtCallBack){
        suggest.setSystemType("Android");
        RequestUtil.post(gson.toJson(suggest),RequestCode.REQUEST_API_add_suggest, systemtCallBack);
    }

    /**
     * Overload that takes sn from BravolorDeviceManager before delegating to the four-argument
     * form.
     */
    public void  queryFirmwareInfo(String firmwareMode,String firmwareName,final RequestResultInterface systemtCallBack) {//获取固件信息
        String sn = BravolorDeviceManager.getInstance().getDeviceSn();
        queryFirmwareInfo(firmwareMode,firmwareName,sn,systemtCallBack);
    }

    //获取固件信息
    public void  queryFirmwareInfo(String firmwareMode,String firmwareName,String sn,final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("firmwareName", firmwareName);
        paramMap.put("firmwareMode",firmwareMode);
        paramMap.put("sn",sn);
        RequestUtil.post(gson.toJson(paramMap),RequestCode.REQUEST_API_get_firmwareinfo, systemtCallBack);
    }

    public void syncMedia(DeviceMedia media,final RequestResultInterface systemtCallBack){
        RequestUtil.post(gson.toJson(media),RequestCode.REQUEST_API_sync_media, systemtCallBack);
    }

    /**
     * Serialises the whole list as one JSON array in a single request, whereas syncMedia sends one
     * object.
     */
    public void syncListMedia(List<DeviceMedia> media,final RequestResultInterface systemtCallBack){
        RequestUtil.post(gson.toJson(media),RequestCode.REQUEST_API_sync_list_media, systemtCallBack);
    }

    public void queryMedia(String userId,final RequestResultInterface systemtCallBack){
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_query_media, systemtCallBack);
    }

    /**
     * 获取STS授权密钥
     *
     * @param callback
     */
    public void getStsAccessKey(Callback.CommonCallback<String> callback) {
        // Goes through x.http() directly instead of RequestUtil.post, so the reply reaches
        // callback as a raw String, not a RespMsg.
        RequestParams requestParams = RequestUtil.initStsServerRequestParams("sts", "sts");
        System.out.println(requestParams.toString());
        x.http().post(requestParams, callback);
    }

    public void changeUserMobile(String userId,String newMobile,String codeNum,final RequestResultInterface systemtCallBack){
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId",userId);
        paramMap.put("newMobile",newMobile);
        paramMap.put("codeNum",codeNum);
        RequestUtil.post(gson.toJson(paramMap),RequestCode.REQUEST_API_change_phone,systemtCallBack);
    }


    /**
     * oldPassWord and newPassWord are sent as passed, with no MD5Utils.MD5 step.
     */
    public void modifyPassWord(String userId,String oldPassWord,String newPassWord,final RequestResultInterface systemtCallBack){
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId",userId);
        paramMap.put("oldPassWord",oldPassWord);
        paramMap.put("newPassWord",newPassWord);
        RequestUtil.post(gson.toJson(paramMap),RequestCode.REQUEST_API_modify_password,systemtCallBack);
    }

    /**
     * deviceType is sent under the key type; unboundUserInfo uses the same key.
     */
    public void boundUserInfo(String userId,String mode,Integer deviceType,final RequestResultInterface systemtCallBack){
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId",userId);
        paramMap.put("mode",mode);
        paramMap.put("type",deviceType);
        RequestUtil.post(gson.toJson(paramMap),RequestCode.REQUEST_API_bound_user,systemtCallBack);
    }

    public void unboundUserInfo(String userId,Integer deviceType,final RequestResultInterface systemtCallBack){
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId",userId);
        paramMap.put("type",deviceType);
        RequestUtil.post(gson.toJson(paramMap),RequestCode.REQUEST_API_unbound_user,systemtCallBack);
    }

    /**
     * 照片美颜系列接口
     *
     * @param userId
     * @param systemtCallBack
     */

    public void commitBeautify(String userId, String unbeautifyImg,String sn,String fileNmae,final RequestResultInterface systemtCallBack) {
        // fileNmae is sent under the key fileName, and unbeautifyImg under unBeautifyImg.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        paramMap.put("unBeautifyImg", unbeautifyImg);
        paramMap.put("sn", sn);
        paramMap.put("fileName",fileNmae);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_commit_beautify, systemtCallBack);
    }

    public void queryBeautify(String userId, final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_query_beautify, systemtCallBack);
    }

    public void isReadBeautify(String userId, final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_is_read_beautify, systemtCallBack);
    }


    public void queryBeautifyServerNum(String sn, final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("sn", sn);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_sel_beautify_num, systemtCallBack);
    }

    /**
     * 重新登录
     *
     * @param userName
     * @param email
     * @param passWord
     * @param systemtCallBack
     */
    public void againLogin(String userName, String email, String passWord, final RequestResultInterface systemtCallBack) {
        // Both userName and email are sent even if one is null. passWord goes as passed, without
        // MD5Utils.MD5.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", userName);
        paramMap.put("email", email);
        paramMap.put("passWord", passWord);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_again_login, systemtCallBack);
    }

    /**
     * 获取开屏页图片
     * @param packageName
     * @param position
     * @param systemtCallBack
     */
    public void queryAdview(String packageName ,Integer position,final RequestResultInterface systemtCallBack) {
        // position is an Integer, so it may be null; Gson then leaves the key out of the body.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("packageName", packageName);
        paramMap.put("position", position);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_query_adview, systemtCallBack);
    }

    /**
     * currentPage is sent under curPage, the paging key queryLog also uses.
     */
    public void queryBbsList(String tag,String title,int currentPage,final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("tag", tag);
        paramMap.put("title", title);
        paramMap.put("curPage", currentPage);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_query_bbs_list, systemtCallBack);
    }

    public void queryBbsById(Integer bbsId,final RequestResultInterface systemtCallBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("bbsId", bbsId);
        RequestUtil.post(gson.toJson(paramMap), RequestCode.REQUEST_API_query_bbs_by_id, systemtCallBack);
    }

    /**
     * The comment entity is serialised whole into the request body.
     */
    public void addBbsComment(BbsComment bbsComment,final RequestResultInterface systemtCallBack) {
        RequestUtil.post(gson.toJson(bbsComment), RequestCode.REQUEST_API_add_bbs_comment, systemtCallBack);
    }

}

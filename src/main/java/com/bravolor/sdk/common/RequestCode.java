/*
 * Holds the fixed request names the SDK uses to identify server API operations, one public string
 * constant per request, covering accounts, fat records, logs, media, family members, devices,
 * beautify and statistics calls. The class has no state or methods, and callers read the constants
 * directly.
 */
package com.bravolor.sdk.common;

/**
 * Each field is a compile-time constant, so Java copies its value into every class that reads it;
 * after changing a value, those callers must be recompiled or they keep sending the old string.
 */
public class RequestCode {

    /**
     * 登录
     */
    public static final String REQUEST_API_login = "user_login";
    /**
     * 用户注册
     */
    public static final String REQUEST_API_register = "user_register";
    /**
     * 修改密码
     */
    public static final String REQUEST_API_modify_password = "modify_password";
    /**
     * 忘记密码修改密码邮箱
     */
    public static final String REQUEST_API_find_password_by_email = "find_password_by_email";
    /**
     * 忘记密码修改密码手机
     */
    public static final String REQUEST_API_find_password_by_phone = "find_password_by_phone";
    /**
     * 新增记录
     */
    public static final String REQUEST_API_add_fat_record = "add_fat_record";
    /**
     * 更新记录
     */
    public static final String REQUEST_API_update_log = "update_log";
    /**
     * 查询记录
     */
    public static final String REQUEST_API_query_log = "query_log";
    /**
     * 绑定用户
     */
    public static final String REQUEST_API_bound_user = "bound_user";
    /**
     * 解绑用户
     */
    public static final String REQUEST_API_unbound_user = "unbound_user";
    /**
     * 检查版本信息
     */
    public static final String REQUEST_API_get_appinfo = "get_appinfo";
    /**
     * 图片获取
     */
    public static final String REQUEST_API_query_media = "query_media";
    /**
     * 图片获取
     */
    public static final String REQUEST_API_sync_list_media = "sync_list_media";
    /**
     * 发送验证码
     */
    public static final String REQUEST_API_verification_code = "verification_code";
    /**
     * 修改手机号码或邮箱
     */
    public static final String REQUEST_API_change_phone = "user_change_phone";
    /**
     * 上传意见
     */
    public static final String REQUEST_API_add_suggest = "add_suggest";
    /**
     * From here through query_member_by_id, each value equals the constant name without its
     * REQUEST_API_ prefix, so a request name seen in logs maps straight back to its constant.
     */
    public  static final  String REQUEST_API_set_user = "set_user";
    public  static final  String REQUEST_API_del_fat_record = "del_fat_record";
    /**
     * These by_date, by_recently, by_week_avg and by_month_avg names differ only in their suffix,
     * so picking the wrong constant still compiles and sends a different request.
     */
    public  static final  String REQUEST_API_query_fat_record_by_date = "query_fat_record_by_date";
    public  static final  String REQUEST_API_query_fat_record_by_recently = "query_fat_record_by_recently";
    public  static final  String REQUEST_API_query_fat_record_by_week_avg = "query_fat_record_by_week_avg";
    public  static final  String REQUEST_API_query_fat_record_by_month_avg = "query_fat_record_by_month_avg";
    public  static final  String REQUEST_API_get_firmwareinfo = "get_firmwareinfo";
    public  static final  String REQUEST_API_sync_media = "sync_media";
    public  static final  String REQUEST_API_query_fat_record = "query_fat_record";
    /**
     * Differs from query_fat_record_by_recently only by the extra all_ segment in both the name
     * and the value.
     */
    public  static final  String REQUEST_API_query_all_fat_record_by_recently = "query_all_fat_record_by_recently";
    public  static final  String REQUEST_API_del_log = "del_log";
    public  static final  String REQUEST_API_get_log_by_id = "get_log_by_id";
    public  static final  String REQUEST_API_query_bbs_list = "query_bbs_list";
    public  static final  String REQUEST_API_query_bbs_by_id = "query_bbs_by_id";
    public  static final  String REQUEST_API_get_user = "get_user";
    public  static final  String REQUEST_API_query_adview = "query_adview";
    public  static final  String REQUEST_API_add_bbs_comment = "add_bbs_comment";
    /*统计数据*/
    public  static final  String REQUEST_API_add_statistics = "add_statistics";
    public  static final  String REQUEST_API_add_log = "add_log";
    /*添加设备*/
    public  static final  String REQUEST_API_add_device = "add_device";
    public  static final  String REQUEST_API_get_snapshot = "get_snapshot";
    public  static final  String REQUEST_API_again_login = "again_login";
    public  static final  String REQUEST_API_commit_beautify = "commit_beautify";
    public  static final  String REQUEST_API_query_beautify = "query_beautify";
    public  static final  String REQUEST_API_add_image_statistics = "add_image_statistics";
    public  static final  String REQUEST_API_query_member_by_id = "query_member_by_id";
    /*更新已用账号家庭成员*/
    public  static final  String REQUEST_API_save_or_update_member = "add_member";
    /*查询所用账号家庭成员*/
    public  static final  String REQUEST_API_query_member_list = "query_member_by_userid";
    /*获取自己亲属*/
    public static  final String REQUEST_API_query_member_relation_list = "query_member_relation_list";
    /**
     * Like login, register and change_phone above, this value carries a user_ prefix that the
     * constant name lacks.
     */
    public static  final String REQUEST_API_login_by_code = "user_login_by_code";
    public static  final String REQUEST_API_is_read_beautify = "is_read_beautify";
    public static  final String REQUEST_API_sel_beautify_num  = "sel_beautify_num";
    /**
     * The v2 login and register names sit beside the plain user_login and user_register ones, and
     * callers choose which request string goes out by picking the constant.
     */
    public static  final String REQUEST_API_login_v2 = "user_login_v2";
    public static  final String REQUEST_API_register_v2 = "user_register_v2";
    /**
     * The value carries a query_ prefix that the constant name leaves out.
     */
    public static  final String REQUEST_API_del_member = "query_del_member";
}

/*
 * Collects the server endpoint addresses the app calls, as public static strings fixed when the
 * class initializes. Most are built by joining BASE_USER_URL, BASE_PREFIX and a path; the others
 * are full addresses passed one by one through host(). host() lets the system property hs.server
 * take the place of scheme, host and port, so the property must be set before this class
 * initializes. The fields are not final, so changing BASE_USER_URL afterwards leaves every
 * already-built address unchanged.
 */
package com.alberia.hs.request;

/**
 * 网络请求
 */
public class HttpConstants {
    /** The system property hs.server (e.g. "http://127.0.0.1:PORT/"), if set before this class loads, replaces every host below. */
    private static String host(String url) {
        // In this class host() is only called from field initializers, so the property's value
        // during static initialization is what every field keeps.
        String server = System.getProperty("hs.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+/", server);
    }

    public static int serverRequestOK = 200;//服务器请求成功
    /**
     * Passed through host() once; the relative endpoints below concatenate its already-rewritten
     * value, so they need no host() call of their own and pick up hs.server through this field.
     */
    public static String BASE_USER_URL = host("http://203.0.113.10:8086/");//服务器地址
    /**
     * Kept out of host(): only the host part of an address is replaced, so this path prefix stays
     * on every derived endpoint.
     */
    public static String BASE_PREFIX = "HongShan/";//地址前缀

    public static String PHONE_REGIST_URL = BASE_USER_URL+BASE_PREFIX+"user/phone";//电话号码注册接口
    public static String WX_REGIST_URL = BASE_USER_URL+BASE_PREFIX+"user/third_party";//微信号注册接口
    public static String PWD_RESET_URL = BASE_USER_URL+BASE_PREFIX+"user/reset";//重置密码
    public static String PHONE_LOGIN_URL = BASE_USER_URL+BASE_PREFIX+"user/login";//登录
    public static String USER_EDIT_URL = BASE_USER_URL + BASE_PREFIX + "user";//修改个人信息
    public static String USER_BINGDING_URL = BASE_USER_URL + BASE_PREFIX + "user/bingding";//绑定手机微信
    public static String USER_ISEXIT_URL = BASE_USER_URL + BASE_PREFIX + "user/isExist";//判断手机是否已经注册
    public static String BINGDING_PWD_URL = BASE_USER_URL + BASE_PREFIX + "user/setPwd";//设置密码
    public static String LOGOUT_USER_URL = BASE_USER_URL + BASE_PREFIX + "user/selfDestroying";//注销用户

    /**
     * Ends with "/" so a further path segment can be appended; the same holds for the other
     * constants below that end in a slash.
     */
    public static String GET_USER_INFO = BASE_USER_URL + BASE_PREFIX + "user/";
    //饮食
    public static String ADD_DIY_FOOD = BASE_USER_URL + BASE_PREFIX + "diet/diyFood";//新增自定义饮食
    /**
     * Holds the same string as FOOD_COLLECTION; likewise GET_FOOD_RECORD equals ADD_DAY_FOOD and
     * GET_SPORT_DETAIL equals EDIT_SPORT_DETAIL.
     */
    public static String FOOD_COLLECTION_LIST = BASE_USER_URL + BASE_PREFIX + "diet/collection";//饮食收藏列表
    public static String FOOD_SEARCH_URL = BASE_USER_URL + BASE_PREFIX + "diet/fuzzy";//饮食模糊搜索
    public static String GET_FOOD_RECORD = BASE_USER_URL + BASE_PREFIX + "diet/diet_records";//获取某天饮食记录
    public static String FOOD_COLLECTION = BASE_USER_URL + BASE_PREFIX + "diet/collection";//收藏饮食
    public static String FOOD_CANCEL_COLLECTION = BASE_USER_URL + BASE_PREFIX + "diet/collection/";//取消收藏饮食
    public static String ADD_DAY_FOOD = BASE_USER_URL + BASE_PREFIX + "diet/diet_records";//添加早中晚饮食
    public static String GET_FOOD_DETAIL = BASE_USER_URL + BASE_PREFIX + "diet/";//获取早中晚饮食详情

    //运动
    public static String SPORT_ADD_URL = BASE_USER_URL + BASE_PREFIX + "sport/add";//新增运动
    public static String GET_SPORT_DETAIL = BASE_USER_URL + BASE_PREFIX + "sport/";//运动详情
    public static String GET_SPORT_LIST = BASE_USER_URL + BASE_PREFIX + "sport/list";//获取运动列表
    public static String EDIT_SPORT_DETAIL = BASE_USER_URL + BASE_PREFIX + "sport/";//编辑运动

    // 血压相关
    public static String RECORD_XY_URL = BASE_USER_URL + BASE_PREFIX + "health/record_blood_pressure";//记录血压接口
    public static String RECORD_XY_LIST = BASE_USER_URL + BASE_PREFIX + "health/blood_pressure_list";//血压历史记录列表
    // 体重相关
    public static String RECORD_BMI_URL = BASE_USER_URL + BASE_PREFIX + "health/record_weight";//记录体重接口
    public static String RECORD_BMI_LIST = BASE_USER_URL + BASE_PREFIX + "health/weight_list";//体重历史记录列表
    // 心电相关
    public static String RECORD_ECG_URL = BASE_USER_URL + BASE_PREFIX + "health/record_ecg";//记录心电接口
    public static String RECORD_ECG_LIST = BASE_USER_URL + BASE_PREFIX + "health/ecg_list";//记录心电列表接口
    public static String RECORD_ECG_DETAIL = BASE_USER_URL + BASE_PREFIX + "health/record_ecg/";//记录心电详情
    // 血脂相关
    public static String RECORD_XZ_URL = BASE_USER_URL + BASE_PREFIX + "health/record_lipid";//记录血脂接口
    public static String RECORD_XZ_LIST = BASE_USER_URL + BASE_PREFIX + "health/lipid_list";//血脂历史记录列表
    // 血糖相关
    public static String RECORD_XT_URL = BASE_USER_URL + BASE_PREFIX + "health/record_GLU";//记录血糖接口
    public static String RECORD_XT_LIST = BASE_USER_URL + BASE_PREFIX + "health/GLU_list";//血糖历史记录列表
    // 尿酸相关
    public static String RECORD_NS_URL = BASE_USER_URL + BASE_PREFIX + "health/record_uric_acid";//记录尿酸接口
    /**
     * Its path differs from RECORD_NS_URL ("record_uricAcid" versus "record_uric_acid"), so the
     * two are separate constants and cannot be merged into one.
     */
    public static String DEL_NS_URL = BASE_USER_URL + BASE_PREFIX + "health/record_uricAcid";//删除尿酸记录接口
    public static String RECORD_NS_LIST = BASE_USER_URL + BASE_PREFIX + "health/uric_acid_list";//尿酸历史记录列表

    //获取各项数据的历史平均值
    public static String GET_HEALTH_AVG = BASE_USER_URL + BASE_PREFIX + "health/history_avg";
    //最近一条数据，各种数据类型
    public static String GET_LAST_NS = BASE_USER_URL + BASE_PREFIX + "health/uricAcid_recent";
    public static String GET_LAST_ECG = BASE_USER_URL + BASE_PREFIX + "health/ecg_recent";
    public static String GET_LAST_WEIGHT = BASE_USER_URL + BASE_PREFIX + "health/weight_recent";
    public static String GET_LAST_XY = BASE_USER_URL + BASE_PREFIX + "health/blood_pressure_recent";
    public static String GET_LAST_XZ = BASE_USER_URL + BASE_PREFIX + "health/lipid_recent";
    public static String GET_LAST_XT = BASE_USER_URL + BASE_PREFIX + "health/Glu_recent";

    //获取某天运动消耗卡路里
    public static String DATE_SPORT_CAL = BASE_USER_URL + BASE_PREFIX + "sport/burn_calories";

    //我需要分享自己信息的用户列表
    public static String SHARE_LIST_URL = BASE_USER_URL + BASE_PREFIX + "data_share/toUserList";
    //删除我需要分享信息的某个用户,接口地址： data_share/to/userId2
    public static String DEL_SHARE_URL = BASE_USER_URL + BASE_PREFIX + "data_share/to/";
    //添加一个需要分享自己信息的用户
    public static String ADD_SHARE_URL = BASE_USER_URL + BASE_PREFIX + "data_share/addToUser";
    //我可查看好友健康数据的好友用户列表
    public static String GET_ME_SHARE_LIST = BASE_USER_URL + BASE_PREFIX + "data_share/selectFromUserList";
    //删除我可查看好友健康数据的某个好友用户，接口地址：data_share/from/userId2
    public static String DEL_SHARE_USER = BASE_USER_URL + BASE_PREFIX + "data_share/from/";
    //获取某个用户正在同步体检报告的用户列表
    public static String GET_TJ_USER = BASE_USER_URL + BASE_PREFIX + "report/list";
    //添加某个用户同步体检报告的用户
    public static String ADD_TJ_USER = BASE_USER_URL + BASE_PREFIX + "report/add";
    //删除某个用户的某个同步体检报告的用户,接口地址为 report/{id}
    public static String DEL_TJ_USER = BASE_USER_URL + BASE_PREFIX + "report/";
    //获取目标体重
    public static String GET_WEIGHT_TARGET = BASE_USER_URL + BASE_PREFIX + "health/weight_target";


    // 获取设备的最新固件版本
    public static String GET_DEVICE_VERSION = host("http://203.0.113.20:8081/intellingence-web/getHardwareVersion.do");
    // 上传心电数据
    public static String UPLOAD_ECG_URL = host("http://203.0.113.30:8082/marathon-web/sport/upload.do");
    // 上传图片
    public static String UPLOAD_IMG_URL = host("http://203.0.113.20:8082/marathon-web/uploadPicture.do");


    // 意见反馈
    public static String FEEDBACK_URL = host("http://203.0.113.10:8085/YangYi/feedback/feedback");

    // 免责声明
    public static String DISCLAIMER_URL = host("http://203.0.113.10:8086/HongShan/upload/yinsizhengce.html");
    // 免责声明 - F 版本
    public static String DISCLAIMER_URL_F = host("http://203.0.113.10:8086/HongShan/upload/hongshanyinsizhengce_F.html");
    // 用户协议
    public static String USER_URL = host("http://203.0.113.10:8086/HongShan/upload/yonghuxieyi.html");
    // 用户协议 - F 版本
    public static String USER_URL_F = host("http://203.0.113.10:8086/HongShan/upload/hongshanyonghuxieyi_F.html");



    // 公司网址
    public static String COMPANY_URL = "http://www.company.example/";
    /**
     * The "s?" in the pattern also matches https, so with hs.server set the WeChat OAuth endpoints
     * are redirected as well, e.g. to the server plus "sns/oauth2/access_token".
     */
    public static String WX_GET_TOKEN = host("https://api.weixin.qq.com/sns/oauth2/access_token");//微信授权获取用户令牌
    public static String WX_GET_USER = host("https://api.weixin.qq.com/sns/userinfo");//微信授权获取用户信息
}

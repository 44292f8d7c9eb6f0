/*
 * Holds shared static values: two login placeholder strings, string keys for cached and settings
 * data, and integer codes for sport type, sex, food advice, food health level and diabetes type.
 * Apart from APP_ID and AppSecret, every field is non-final. Any code in the process can reassign
 * these fields, and every reader then sees the new value.
 */
package com.alberia.hs.constants;

/**
 * 常量
 */
public class Constants {



    /** 微信登录相关的常量*/
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String AppSecret = "YOUR_WECHAT_APP_SECRET";
    /**
     * local
     * 缓存
     * */
    public static String USER_UNIT_KEY = "user_unit_key";
    public static String USER_LOGIN_NAME = "user_login_name";
    /**
     * Because this is non-final, it acts as a process-wide switch that any code can flip at run
     * time.
     */
    public static boolean SPORT_IS_OURDOOR = true;// true 表示是室外定位 false 表示室内

    /**
     * This defaults to false, and HAS_USER_NUM and LAST_USER_NUM default to 0, until some code
     * assigns them.
     */
    public static boolean IS_NEW_USER;

    public static int HAS_USER_NUM;
    public static int LAST_USER_NUM;

    public static String RECOMMEND_CAL_KEY="rcal_key";
    public static String AVG_CACHE_KEY="avg_cache_key";
    public static String SPORT_CACHE_KEY="sport_cache_key";
    public static String FOOD_RECENT_KEY="food_recent_key";

    public static String LOGIN_TIPS_DIALOG="login_tips_dialog";

    public static int XUEYA_SHU_MAX=150;
    public static int XUEYA_SHOU_MAX=250;

    public static int HUAIYUN_TYPE=1;
    public static int MEIHUAIYUN_TYPE=0;

    //运动
    //保存静息心率
    public static String SPORT_BASE_HEART="sport_base_heart";

    public static String MSG_YAO_KEY="msg_yao_key";
    public static String MSG_SPORT_KEY="msg_sport_key";
    public static String MSG_CE_KEY="msg_ce_key";
    public static String MSG_OFFLINE_KEY="msg_offline_key";


    public static String RUNSET_IS_OPEN="runset_is_open";
    public static String RUNSET_DATA_TIPS="runset_data_tips";
    public static String RUNSET_HEART_TIME_10="runset_heart_10";
    public static String RUNSET_HEART_TIME_5="runset_heart_5";
    public static String RUNSET_AUTO_STOP="runset_auto_stop";
    public static String RUNSET_MAP_TYPE="runset_map_type";
    /**
     * The map type codes are strings, so compare them with equals rather than ==.
     */
    public static String MAP_TYPE_PING="1";
    public static String MAP_TYPE_WEI="2";


    /**
     * 微信登录验证码
     * */
    public static String VERIFY_CODE = "14374727";

    /**
     * 运动类型*/
    public static int SPORT_TYPE_OUTDOOR=2;
    /**
     * Sport type codes use 2 for outdoor and 1 for indoor, which is a separate encoding from the
     * SPORT_IS_OURDOOR boolean.
     */
    public static int SPORT_TYPE_INDOOR=1;

    /**
     * 用户性别
     */
    public static int USER_SEX_MALE = 1;// 男
    public static int USER_SEX_FEMALE = 2;// 女


    /**
     * 摄入建议
     */
    public static int FOOD_FEN_HAOSHENG = 1;
    public static int FOOD_FEN_KE = 0;

    /**
     * 摄入等级
     */

    public static int FOOD_HELATH_RED = 2;
    /**
     * The health levels rise 0, 1, 2 from green to red, so a larger number is nearer the red end.
     */
    public static int FOOD_HELATH_YELLOR = 1;
    public static int FOOD_HELATH_GREEN = 0;


    /**
     * 糖尿病类型
     * */
    public static int DM_TYPE_NONE=0;
    /**
     * The diabetes type codes run from 0 to 4 with no gaps, and 0 stands for none.
     */
    public static int DM_TYPE_1=1;
    public static int DM_TYPE_2=2;
    public static int DM_TYPE_REN=3;
    public static int DM_TYPE_OTHER=4;



}

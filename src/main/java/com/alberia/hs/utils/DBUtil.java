package com.alberia.hs.utils;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * The app's local database (xUtils): ECG records waiting for upload.
 */
public class DBUtil {

    private static final DbManager.DaoConfig DAO_CONFIG = new DbManager.DaoConfig().setDbName("hs.db").setDbVersion(1);

    public static DbManager getDbManager() {
        return x.getDb(DAO_CONFIG);
    }
}

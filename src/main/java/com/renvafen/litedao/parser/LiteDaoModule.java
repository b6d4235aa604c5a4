package com.renvafen.litedao.parser;

import java.util.List;

/**
 * The app's database setup: the file name (it may change, see LiteDao.refreshLiteDao), the model
 * classes that get a table each, and the schema version.
 */
public interface LiteDaoModule {

    String getDbName();

    List<Class<?>> getClassList();

    int getVersion();
}

/*
 * Resolves layout and view ids from their names through Resources.getIdentifier, searching the
 * package of the given context; getIdentifier returns 0 when no resource of that name and type
 * exists.
 */
package com.melvetec.wappay.utils;

import android.content.Context;

/**
 * 描述：按名称在当前应用的包中查找资源 id
 */
public class ResUtils {

    /**
     * 获取布局 id
     */
    public static int layout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    /**
     * 获取控件 id
     */
    public static int id(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

/*
 * Wraps android.util.Log so that each logger carries a fixed tag and drops messages below one
 * level shared by all instances. The varargs of each call are joined into one message, with
 * throwables expanded to their stack traces. getInstance() with no argument derives the tag from
 * the class that called it.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.util.Log;

/**
 * Logger for EX.
 * */
public class EXLogger {
    /**
     * Full name of this class, used by callerClassName to skip the stack frames that belong to the
     * logger itself.
     */
    private static final String        className    = EXLogger.class.getName(); // 获取类名
    private String                     tag          = "";
    /**
     * Lowest priority that is emitted, compared with the android.util.Log constants. With the
     * default, every level passes until setLevel raises it.
     */
    private static int                 level        = Log.VERBOSE;

    public EXLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Changes the threshold for every instance at once, because the level is static; for example,
     * setLevel(Log.INFO) silences v and d but keeps i, w and e.
     */
    public static final void setLevel(int level) {
        EXLogger.level = level;
    }

    /**
     * 以调用者类名为标签构造
     */
    public static EXLogger getInstance() {
        return new EXLogger(callerClassName());
    }

    /**
     * 带值构造
     */
    public static EXLogger getInstance(String tag) {
        return new EXLogger(tag);
    }

    public void v(final Object... obj) {
        if (Log.VERBOSE >= level)
            Log.v(tag, buildMessage(obj));
    }

    public void d(final Object... obj) {
        if (Log.DEBUG >= level)
            Log.d(tag, buildMessage(obj));
    }

    public void i(final Object... obj) {
        if (Log.INFO >= level)
            Log.i(tag, buildMessage(obj));
    }

    public void w(final Object... obj) {
        if (Log.WARN >= level)
            Log.w(tag, buildMessage(obj));
    }

    /**
     * Error messages bypass the level check, so they are emitted whatever value setLevel was
     * given.
     */
    public void e(final Object... obj) {
        Log.e(tag, buildMessage(obj));
    }

    /**
     * Joins the parts with no separator; for ("Fail to copyFile to ", path, e) the result is the
     * text, then the path, then the stack trace of e between two line breaks. A null part becomes
     * the text null.
     */
    private static final String buildMessage(final Object... obj) {
        StringBuilder sb = new StringBuilder();

        for (Object object : obj) {
            if (object == null) {
                sb.append("null");
            } else if (object instanceof Throwable) {
                // 打印堆栈信息
                sb.append('\n')
                        .append(Log.getStackTraceString((Throwable) object))
                        .append('\n');
            } else {
                sb.append(object.toString());
            }
        }
        return sb.toString();
    }

    private static final String callerClassName() {
        final StackTraceElement[] stackTraceElements = Thread.currentThread()
                .getStackTrace();
        final int len = stackTraceElements.length;
        // 注意这里就是以当前类为参照。
        // 所有从2开始 中间匹配当前类目
        for (int i = 2; i < len; i++) {
            // The first frame from another class is taken as the caller; for a.b.Foo the tag
            // becomes Foo.
            String name = stackTraceElements[i].getClassName();
            if (!name.equals(className)) {
                // 获取调用者 Class的名字
                return name.substring(name.lastIndexOf('.') + 1);
            }
        }
        // Reached only when every frame from index 2 on belongs to this class; the full name is
        // then used as the tag.
        return className;
    }

}

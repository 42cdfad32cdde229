// Stand-in for the video library's log interface (outside code that cannot be had here).
package com.netease.vcloud.video;

/**
 * Stand-in for the video library's log hook: the interface its logger implements.
 */
public abstract class AbstractLog {
    public interface VcloudLog {
        void v(String module, String msg);

        void i(String module, String msg, boolean block);

        void i(String module, String msg);

        void d(String module, String msg);

        void w(String module, String msg);

        void w(String module, String msg, Throwable tr);

        void e(String module, String msg);

        void e(String module, String msg, boolean block);

        void e(String module, String msg, Throwable tr);
    }
}

// Stand-in for the render view (outside code that cannot be had here).
package com.netease.vcloud.video.render;

import android.content.Context;
import android.view.View;

import java.util.ArrayDeque;

/**
 * Stand-in for the render view: keeps the last frame shown with how it was to be shown (mirror,
 * visible marks) and counts the frames shown in the last second.
 */
public class NeteaseView extends View {
    public int contentWidth, contentHeight;
    public byte[] frame;
    public int frameWidth, frameHeight;
    public boolean mirror, waterMarkShown, dynamicWaterMarkShown, graffitiShown;
    private final ArrayDeque<Long> shown = new ArrayDeque<>();

    public NeteaseView(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        requestLayout();
    }

    public synchronized void render(byte[] frame, int width, int height, boolean mirror,
                                    boolean waterMark, boolean dynamicWaterMark, boolean graffiti) {
        this.frame = frame;
        frameWidth = width;
        frameHeight = height;
        this.mirror = mirror;
        waterMarkShown = waterMark;
        dynamicWaterMarkShown = dynamicWaterMark;
        graffitiShown = graffiti;
        shown.addLast(System.currentTimeMillis());
        getRenderFps();
        // Invalidating paints nothing here, since onDraw is not overridden, unlike a real render
        // view, which would show the frame.
        postInvalidate();
    }

    public synchronized float getRenderFps() {
        long now = System.currentTimeMillis();
        while (!shown.isEmpty() && now - shown.peekFirst() >= 1000) {
            shown.pollFirst();
        }
        return shown.size();
    }
}

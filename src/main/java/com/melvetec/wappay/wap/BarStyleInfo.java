/*
 * Holds the title text, size and color, the back-button image and the top bar's height and
 * background that SyfPayActivity applies to its title bar, and lets them travel as a serializable
 * Intent extra. The back Bitmap is transient, so writeObject and readObject carry it as one PNG
 * byte array written after the default fields. Both methods must handle that single extra object
 * in the same order.
 */
package com.melvetec.wappay.wap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 描述：顶部导航栏配置相关类
 */
public class BarStyleInfo implements Serializable {

    /**
     * A fixed UID keeps previously serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -1975980218009059628L;

    private String titleContent;
    private float titleSize;
    private int titleColor;
    /**
     * Used only when no backBitmap is set, and ignored unless greater than zero.
     */
    private int backResId;
    /**
     * Takes precedence over backResId in the activity and is carried through serialization only by
     * the custom writeObject and readObject below.
     */
    private transient Bitmap backBitmap;
    /**
     * Given in dp and converted to pixels by the activity; zero or a negative value leaves the
     * layout's own height.
     */
    private int layoutHeightDP;
    private int barBackgroundResId;

    public String getTitleContent() {
        return titleContent;
    }

    public void setTitleContent(String titleContent) {
        this.titleContent = titleContent;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getBackResId() {
        return backResId;
    }

    public void setBackResId(int backResId) {
        this.backResId = backResId;
    }

    public Bitmap getBackBitmap() {
        return backBitmap;
    }

    public void setBackBitmap(Bitmap backBitmap) {
        this.backBitmap = backBitmap;
    }

    public int getLayoutHeightDP() {
        return layoutHeightDP;
    }

    public void setLayoutHeightDP(int layoutHeightDP) {
        this.layoutHeightDP = layoutHeightDP;
    }

    public int getBarBackgroundResId() {
        return barBackgroundResId;
    }

    public void setBarBackgroundResId(int barBackgroundResId) {
        this.barBackgroundResId = barBackgroundResId;
    }

    /**
     * Bitmap 不能序列化：返回图片以 PNG 字节写出，没有时写 null
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default fields go first so that defaultReadObject in readObject lines up, and the PNG
        // array always follows as one extra object.
        out.defaultWriteObject();
        byte[] png = null;
        if (null != backBitmap) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect and the image
            // round-trips pixel for pixel.
            backBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            png = bytes.toByteArray();
        }
        out.writeObject(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] png = (byte[]) in.readObject();
        // A null array means no bitmap was written, so backBitmap stays null after reading.
        if (null != png) backBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}

/*
 * Two distinct integer codes that tell a refresh from a load-more.
 */
package cn.calvadex.client.widget.pulltorefresh;

public class Const {

    public static final int REFRESH = 0;
    public static final int LOADMORE = 1;
}

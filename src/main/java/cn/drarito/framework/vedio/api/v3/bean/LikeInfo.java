/*
 * Holds the like and unlike counts for an item as plain ints. Both counts are 0 until set, and
 * there are no checks on the values.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * 喜欢的数量
 */
public class LikeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int likeCount;
    private int unLikeCount;

    public int getLikeCount() {
        return likeCount;
    }

    public int getUnLikeCount() {
        return unLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setUnLikeCount(int unLikeCount) {
        this.unLikeCount = unLikeCount;
    }
}

/*
 * Node of a group tree that links down through childList and up through parent. setChildList and
 * setParent are independent, so whoever builds the tree must set both sides. findById searches
 * down the tree, while getAllParent and getRootGroup climb up it. isChannelOnDemand falls back to
 * the root's flag. Equality depends only on id. clone copies a subtree downward only, without
 * parent links.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 分组信息
 */
public class GroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    public String id = null;
    public String name = null;
    public String desc = null;
    public String imageUrl = null;
    public boolean isLeaf = false;
    public GroupInfo parent = null;
    /**
     * A null value means no children. getChildList turns that into an immutable empty list, so
     * code that adds to the returned list must first call setChildList.
     */
    public List<GroupInfo> childList = null;
    public int ctype; // 全局ID分组的类型
    public int type; // 全局ID分组的子类型
    public String linkUri = null;

    // 分组是否是"频道点播"功能
    public boolean isChannelOnDemand = false;
    public VedioDetailInfo channelOnDemandInfo = null;

    /**
     * Two groups with the same id are equal whatever their other fields hold. The result is false
     * whenever either id is null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof GroupInfo) {
            return ((GroupInfo) o).id != null && ((GroupInfo) o).id.equals(id);
        }

        return false;
    }

    /**
     * Searches depth-first, parent before children, and returns the first match. For a tree
     * A[B[D],C], a search for D checks A, then B, then D, and stops there without visiting C. A
     * null or empty id returns null at once.
     */
    public GroupInfo findById(String groupId) {
        if (StringUtils.isEmpty(groupId)) {
            return null;
        }

        if (groupId.equals(id)) {
            return this;
        }

        if (childList == null) {
            return null;
        }

        for (GroupInfo g : childList) {
            GroupInfo temp = g.findById(groupId);
            if (temp != null) {
                return temp;
            }
        }

        return null;

    }

    /**
     * The list starts with this node and ends with the topmost ancestor. For D, whose parent is B,
     * whose parent is A, the result is [D, B, A].
     */
    public List<GroupInfo> getAllParent() {
        List<GroupInfo> list = new ArrayList<>();

        list.add(this);

        GroupInfo temp = this;
        // The parent links must not form a cycle, or this loop never ends.
        while (temp.getParent() != null) {
            temp = temp.getParent();
            list.add(temp);
        }

        return list;
    }

    /**
     * @return the channelOnDemandInfo
     */
    public VedioDetailInfo getChannelOnDemandInfo() {
        return channelOnDemandInfo;
    }

    public List<GroupInfo> getChildList() {
        return (childList == null ? Collections.emptyList() : childList);
    }

    /**
     * 得到全局ID分组的类型
     */
    public int getCtype() {
        return ctype;
    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUri() {
        return linkUri;
    }

    public String getName() {
        return name;
    }

    public GroupInfo getParent() {
        return parent;
    }

    public GroupInfo getRootGroup() {
        // getAllParent always contains at least this node, so its last element is the root. A node
        // with no parent is its own root.
        List<GroupInfo> parent = getAllParent();
        if (parent != null && !parent.isEmpty()) {
            return parent.get(parent.size() - 1);
        }
        return this;
    }

    /**
     * 得到全局ID分组的子类型
     */
    public int getType() {
        return type;
    }

    /**
     * @return the isChannelOnDemand
     */
    public boolean isChannelOnDemand() {

        // Only this node's own flag and the root's flag are checked, never the groups in between.
        // For a root set true, any descendant returns true even when its own flag is false.
        if (isChannelOnDemand) {
            return true;
        }

        GroupInfo rootGroup = getRootGroup();
        return rootGroup.isChannelOnDemand;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * @param isChannelOnDemand
     *            the isChannelOnDemand to set
     */
    public void setChannelOnDemand(boolean isChannelOnDemand) {
        this.isChannelOnDemand = isChannelOnDemand;
    }

    /**
     * @param channelOnDemandInfo
     *            the channelOnDemandInfo to set
     */
    public void setChannelOnDemandInfo(VedioDetailInfo channelOnDemandInfo) {
        this.channelOnDemandInfo = channelOnDemandInfo;
    }

    public void setChildList(List<GroupInfo> childList) {
        this.childList = childList;
    }

    /**
     * 设置全局ID分组类型
     * 
     * @param ctype
     */
    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setLinkUri(String linkUri) {
        this.linkUri = linkUri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(GroupInfo parent) {
        this.parent = parent;
    }

    /**
     * 设置全局ID分组的子类型
     * 
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Renders the name followed by the children in brackets, recursively. A with children B[D]
        // and C gives "A[B[D],C]". A null name prints as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(name);

        List<GroupInfo> childList = getChildList();

        if (childList != null && childList.isEmpty() == false) {
            sb.append("[");
            for (GroupInfo g : childList) {
                sb.append(g.toString());
                sb.append(",");
            }
            String tempString = sb.toString();
            // Each child is followed by a comma, so the last character is always a surplus comma
            // when there are children.
            tempString = tempString.substring(0, tempString.length() - 1); // 截取掉最后一个","
            sb = new StringBuffer(tempString);
            sb.append("]");
            return sb.toString();
        }

        return sb.toString();
    }

    @Override
    public GroupInfo clone() {
        GroupInfo newInfo = new GroupInfo();
        newInfo.id = this.id;
        newInfo.name = this.name;
        newInfo.desc = this.desc;
        newInfo.imageUrl = this.imageUrl;
        newInfo.isLeaf = this.isLeaf;
        
        
        if(this.childList!=null && !this.childList.isEmpty()){
            newInfo.childList = new ArrayList<>();
            for(GroupInfo child:this.childList){
                newInfo.childList.add(child.clone());
            }
        }

        return newInfo;
    }
}

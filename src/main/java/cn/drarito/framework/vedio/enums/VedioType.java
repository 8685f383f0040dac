/*
 * Video kinds whose ID identifies the kind and whose TYPE groups it into one of three controller
 * families.
 */
package cn.drarito.framework.vedio.enums;

/*
三种视频类型：点播VOD，直播LIVE，单点播COD；
TYPE: 0表示点播；1表示直播；2表示单点播；
 */
public enum VedioType {
    VOD(0,0,"VOD"),
    LINK_VOD(1,0,"LINK_VOD"),
    SCHEDULE(2,0,"SCHEDULE"),
    LINK_VOD_CHILD(3,0,"LINK_VOD_CHILD"),
    VIRTUAL_LIVE(5,1,"VIRTUAL_LIVE"),
    LIVE(6,1,"LIVE"),
    COD(7,2,"COD");

    public final int ID;
    public final int TYPE;
    public final String NAME;
    VedioType(int id, int type, String name){
        ID = id;
        TYPE = type;
        NAME = name;
    }

    /**
     * Returns null for an id with no constant, such as 4.
     */
    public static VedioType get(int id){
        for (VedioType type : VedioType.values()){
            if (type.ID == id){
                return type;
            }
        }
        return null;
    }

    /**
     * Collapses a kind to its family by TYPE, e.g. LINK_VOD_CHILD (TYPE 0) gives VOD; any TYPE
     * other than 0 or 1 gives COD.
     */
    public VedioType getControllerType(){
        if (TYPE == 0){
            return VedioType.VOD;
        }
        if (TYPE == 1){
            return VedioType.LIVE;
        }
        return VedioType.COD;
    }

}

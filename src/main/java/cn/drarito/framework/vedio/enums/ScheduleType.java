/*
 * Schedule kinds with a numeric ID and a name; get looks a constant up by ID.
 */
package cn.drarito.framework.vedio.enums;

public enum ScheduleType {
    NULL(0,""),
    VOD(1,"VOD"),
    LIVE(3,"LIVE"),
    PLAY_BACK(2,"PLAY_BACK"),
    AD(4,"AD");

    public final int ID;
    public final String NAME;
    ScheduleType(int id, String name){
        ID = id;
        NAME = name;
    }

    public static ScheduleType get(int id){
        for (ScheduleType type : ScheduleType.values()){
            if (type.ID == id){
                return type;
            }
        }
        // Unknown ids return null, not the NULL constant.
        return null;
    }

}

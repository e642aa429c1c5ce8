/*
 * Holds a push payload: an int success value and a PushDetail data block. PushDetail is a
 * non-static inner class, so each instance belongs to an enclosing PushDat.
 */
package com.evneren.app.type;

/**
 * 推送消息结构
 */

public class PushDat {
    public int success;

    public PushDetail data;

    public class PushDetail {
        // 消息ID
        public String id;
        // 消息说明
        public String description;
        // 消息标题
        public String title;
        // 消息类型
        public int type;
        // 订单编号
        public String order_sn;
        // 订单状态
        public String order_status;
    }
}

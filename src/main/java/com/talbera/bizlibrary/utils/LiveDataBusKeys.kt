/*
 * Defines the string constants used as event keys for coupon selection, side menu, unread counts,
 * permission changes, screenshot toggling and login and payment results.
 */
package com.talbera.bizlibrary.utils

/**
 * Values must stay distinct, since two constants sharing a string would make separate events
 * resolve to the same key.
 */
object LiveDataBusKeys {

    // 刷新实例信息event
    const val REFRESH_INSTANCE_INFO = "refresh_instance_info"

    // 操作选中了优惠券的event
    const val PURPOSE_SELECT_COUPON = "select_coupon"

    // 展开侧边菜单
    const val PURPOSE_OPEN_MENU_SIDE = "menu_side_open"


    // 侧边菜单订阅配置
    const val PURPOSE_MENU_SIDE_SUBSCRIBE_CONFIG = "menu_side_subscribe_config"

    // 回到顶部Event
    const val PURPOSE_TO_TOP = "purpose_to_top"

    // 客服配置信息
    const val CUSTOMER_SERVICE_CONFIG = "customer_service_config"

    // 刷新消息未读个数
    const val REFRESH_MSG_UNREAD = "refresh_msg_unread"

    // 权限变更
    const val PERMISSION_CHANGE = "permission_change"

    // 微信登录code
    const val WX_LOGIN_CODE = "wx_login_code"

    // 微信支付结果
    const val WX_PAY_CODE = "wx_pay_code"

    // 截图开关
    const val PURPOSE_SCREENSHOTS_ON_OFF = "purpose_screenshots_on_off"
}

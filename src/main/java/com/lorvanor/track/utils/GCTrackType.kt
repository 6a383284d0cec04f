/*
 * Defines tracked event names as compile-time string constants that callers share. Most values
 * match their constant's name; FIRST_OPEN and PURCHASE carry different strings.
 */
package com.lorvanor.track.utils

object GCTrackType {

    const val FIRST_PURCHASE: String = "FIRST_PURCHASE" //首次充值

    /**
     * Value differs from the constant name, so log searches for FIRST_OPEN won't find this event.
     */
    const val FIRST_OPEN: String = "gcsdk_first_open" //首次打开游戏
    const val PRIVACY_OPEN: String = "PRIVACY_OPEN" //弹出隐私协议弹窗
    const val PRIVACY_AGREE: String = "PRIVACY_AGREE" //同意隐私协议
    const val RESOURCES_CHECK: String = "RESOURCES_CHECK" //点击开始检查资源
    const val RESOURCES_CHECKED: String = "RESOURCES_CHECKED" //资源检查完毕
    const val RESOURCES_DL: String = "RESOURCES_DL" //开始下载资源
    const val RESOURCES_DLED: String = "RESOURCES_DLED" //下载资源完毕结果


    /**
     * Shares the af_ prefix used by the GCTrackParams keys, unlike the other event names.
     */
    const val PURCHASE: String = "af_purchase" //粗粒度付费转化

    const val SDK_OPEN: String = "SDK_OPEN"
    const val SDK_LOGIN: String = "SDK_LOGIN" //发出账号登录请求
    const val SDK_LOGINED: String = "SDK_LOGINED" //登录成功结果

    const val LEVEL_UP: String = "LEVEL_UP" //最高关卡提升

    /**
     * These omit the String type, which const val infers from the literal, so they behave like the
     * typed ones above.
     */
    const val TUTORIAL_START = "TUTORIAL_START" //触发新手引导
    const val TUTORIAL_ED = "TUTORIAL_ED" //完成新手引导
    const val TUTORIAL_USERNAME = "TUTORIAL_USERNAME" //填写玩家名字
    const val TUTORIAL_CHARA = "TUTORIAL_CHARA" //完成珍娜首抽
    const val TUTORIAL_CHARA_UP = "TUTORIAL_CHARA_UP" //珍娜升5星
    const val TUTORIAL_EQ = "TUTORIAL_EQ" //创建队伍
    const val TUTORIAL_EQED = "TUTORIAL_EQED" //完成队伍创建
    const val TUTORIAL_NEW_MAP = "TUTORIAL_NEW_MAP" //解锁二主线地图
    const val TUTORIAL_CG = "TUTORIAL_CG" //引导CG通关
    const val TUTORIAL_GACHA = "TUTORIAL_GACHA" //引导抽卡
    const val TUTORIAL_CHALLENGE = "TUTORIAL_CHALLENGE" //引导挑战副本
    const val GAME_START: String = "GAME_START" //对局开始
    const val ENTER_GAME: String = "ENTER_GAME" //进入游戏
}

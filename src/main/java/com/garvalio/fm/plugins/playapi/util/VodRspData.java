/*
 * Mutable value object describing one playable video returned by a lookup.
 */
package com.garvalio.fm.plugins.playapi.util;

public class VodRspData {
    //视频地址，用于播放
    public String url;
    //封面图片地址
    public String cover;
    //视频标题
    public String title;
    //视频时长
    public int duration;
}

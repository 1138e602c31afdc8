package com.garvalio.fm.plugins.playapi.tx;

/**
 * A request for a video's play info, as TXCVodPlayerNetListener names it.
 */
public class TXCVodPlayerNetApi {
}

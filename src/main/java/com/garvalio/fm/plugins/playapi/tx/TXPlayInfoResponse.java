package com.garvalio.fm.plugins.playapi.tx;

/**
 * The play info that a TXCVodPlayerNetApi request answers, as TXCVodPlayerNetListener names it.
 */
public class TXPlayInfoResponse {
}

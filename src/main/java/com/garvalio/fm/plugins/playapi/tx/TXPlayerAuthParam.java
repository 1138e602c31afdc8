/*
 * Mutable holder for authorization parameters with public fields; toString quotes every string
 * field but prints the int exper bare, and null strings appear as 'null'.
 */
package com.garvalio.fm.plugins.playapi.tx;

public class TXPlayerAuthParam {
    public String appId;

    public String fileId;

    public String timeout;

    public int exper;

    public String us;

    @Override
    public String toString() {
        return "TXPlayerAuthParam{" +
                "appId='" + appId + '\'' +
                ", fileId='" + fileId + '\'' +
                ", timeout='" + timeout + '\'' +
                ", exper=" + exper +
                ", us='" + us + '\'' +
                '}';
    }
}
